package eu.selvoza.webtools.fragments;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.ScrollableViewHelper;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.adapters.ReferenceAdapter;
import eu.selvoza.webtools.adapters.RegexButtonAdapter;
import eu.selvoza.webtools.adapters.RegexKeyAdapter;
import eu.selvoza.webtools.interfaces.ButtonTextListener;
import eu.selvoza.webtools.interfaces.ColorClickListener;
import eu.selvoza.webtools.interfaces.ColorHostListener;
import eu.selvoza.webtools.interfaces.NavigationHost;
import eu.selvoza.webtools.dialogs.AlreadyExistsDialog;
import eu.selvoza.webtools.dialogs.ButtonHintDialog;
import eu.selvoza.webtools.dialogs.SaveColorDialog;
import eu.selvoza.webtools.dialogs.TextInputDialog;
import eu.selvoza.webtools.dialogs.regex.RegexKeyDialog;
import eu.selvoza.webtools.dialogs.regex.RegexPredefinedDialog;
import eu.selvoza.webtools.dialogs.regex.ReplacementErrorDialog;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.Entry;
import eu.selvoza.webtools.model.EntryPart;
import eu.selvoza.webtools.tasks.TextFormatTask;
import eu.selvoza.webtools.utils.AppUtils;
import eu.selvoza.webtools.views.NestedScrollViewInterceptTouch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Regex Testing Fragment
 *
 * @see TextInputDialog
 * @see Fragment
 */
public class RegexTesterFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        RegexKeyAdapter.RegexKeyActionListener, ColorClickListener, ButtonTextListener {

    // the log tag - uses class simple name so the log can be easier seen in logcat
    private static final String TAG = RegexTesterFragment.class.getSimpleName();

    private NestedScrollViewInterceptTouch parentScrollView; // needed for slide up panel

    // the linear layout that will hold the test inputs
    private LinearLayout testDataContainer;

    // holds the frame layout of the holder for the test rows
    private FrameLayout testDataHolder;

    // the card view which will hold the replace text input
    private CardView replaceCard;

    // linear layout for the replace container
    private LinearLayout replaceContainer;

    // the replace text input
    private TextInputLayout replaceInputLayout;

    // the undo button to undo the replace action
    private ImageButton replaceUndoButton;

    // the regex entry field
    private TextInputLayout regexEntryLayout;

    // a list to hold the test data inputs so can be iterated over easily
    // ie: showing highlighting
    private ArrayList<TextInputEditText> testInputs;

    // array of ints used for highlighting matches
    private int highlightColors[];

    // checkboxes for the regex flags
    private AppCompatCheckBox dotMatchesAllCheckBox, caseInsensitiveCheckBox,
            matchLineBreaksCheckBox;

    // edit text for editing the regex name
    private AppCompatEditText nameEditText;

    // holds the replace the button
    private ImageButton replaceButton;

    // text view to show any regex validation errors to the user
    private AppCompatTextView validationLabel;

    // the card holding the validation label
    private CardView validationCard;

    // the recycler holding the regex buttons
    private RecyclerView buttonRecycler;

    private SlidingUpPanelLayout slidingLayout; // the sliding layout

    private Menu menu; // the menu which allows updating of menu

    private NavigationHost bottomBar; // interface to show or hide bottom bar
    private ColorHostListener drawerControl;    // interface to toggle the drawer

    private ArrayList<String> initialTestData, undoTestData; // array lists to hold the test data

    private AppCompatButton pendingButton; // the button that will be changed
    private int pendingIndex = -1; // the position/index of the button on the recycler

    // the Entry for this fragment (maybe null)
    private Entry savedRegex = null;

    private TextFormatTask formatTask = null; // the async task formatting the regex text
    private Handler handler; // the handler for this fragment
    private long clickDelay = 0; // keeps track of duration for click cooldown
    private boolean replaceEnabled = true; // allows the replace action to be clicked
    private RegexKeyDialog keyChooserDialog = null;

    // Fragment request codes
    private static final int SAVE_REQ = 706;
    private static final int SAVE_DATA_REQ = 707;
    private static final int SAVE_BUTTON_REQ = 708;
    private static final int REGEX_COOKBOOK_REQ = 709;
    private static final int KEYWORD_SEARCH = 710;
    private static final int KEY_CHOOSER_REQUEST = 705;

    // the save name of the regex pending save
    private String pendingSaveName;

    // whether or not the learned hint has been shown
    private boolean learnedHintShown = false;

    public RegexTesterFragment() {
        // required empty constructor
    }

    /**
     * Initializes all controls by assigning it to it's java reference
     *
     * @param root             the root view in the regex fragment layout
     * @param savedInstanceState the saved instance state bundle
     */
    private void bindViews(View root, final Bundle savedInstanceState) {
        testInputs = new ArrayList<>(); // initialise the test inputs array list
        initialTestData = new ArrayList<>(); // array list containing the test data strings
        if (savedInstanceState != null) { // set the initial test strings (from saved bundle)
            initialTestData = savedInstanceState.getStringArrayList("testData");
        }

        parentScrollView = root.findViewById(R.id.parentScrollView); // set the parent scroll view

        replaceCard = root.findViewById(R.id.regexReplaceCard); // find the replace card view

        // set replace linear layout container
        replaceContainer = root.findViewById(R.id.regexReplaceLL);

        // set the replace text input
        this.replaceInputLayout = root.findViewById(R.id.regexReplaceTIL);

        // the button to run the replacement
        replaceButton = root.findViewById(R.id.regexReplaceBTN);

        // the text input for the regex string
        this.regexEntryLayout = root.findViewById(R.id.regexEntryTIL);

        // sets the error label to show when the regex is invalid
        validationLabel = root.findViewById(R.id.regexValidationLabel);

        // the validation holder card
        validationCard = root.findViewById(R.id.validationCard);

        // the checkbox that takes the 'dot all' value
        dotMatchesAllCheckBox = root.findViewById(R.id.dotMatchesAllRB);

        // the checkbox that takes the 'case insensitive' value
        caseInsensitiveCheckBox = root.findViewById(R.id.caseInsensitiveRB);

        // the checkbox that takes the 'match line breaks' value
        matchLineBreaksCheckBox = root.findViewById(R.id.matchLineBreaksRB);

        // the recycler view for the quick regex buttons
        buttonRecycler = root.findViewById(R.id.regexBtnRecycler);

        // the sliding layout reference
        slidingLayout = root.findViewById(R.id.sliding_layout);

        // the edit text for editing the regex name
        nameEditText = root.findViewById(R.id.editRegexNameET);

        // sets the frame layout for the test rows
        testDataHolder = root.findViewById(R.id.frameHolder);

        // gets the recycler to hold the reference information
        RecyclerView references = root.findViewById(R.id.recyclerReferences);
        references.setNestedScrollingEnabled(false); // disable nested scrolling
        references.setLayoutManager(new LinearLayoutManager(getActivity())); // set recyclers layout manager
        // list to contain the regex key options
        List<String> keys = new LinkedList<>(Arrays.asList(getActivity().getResources().getStringArray(R.array.regex_keys)));
        // list to contain the regex key descriptions
        List<String> descriptions = new LinkedList<>(Arrays.asList(getActivity().getResources().getStringArray(R.array.regex_key_descriptions)));
        // remove the first items as they are for the dialog not the recycler
        keys.remove(0);
        descriptions.remove(0);
        // get the adapter for the view, and set the recycler adapter
        references.setAdapter(new ReferenceAdapter(keys, descriptions, getActivity(), this));

        // the undo button and it's click listener
        replaceUndoButton = root.findViewById(R.id.regexReplaceUndoBTN);
        replaceUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // if undo test data is not null and is not empty and
                // the array size is equal to the test inputs array size
                if (undoTestData != null && !undoTestData.isEmpty() && undoTestData.size() == testInputs.size()) {
                    // Rows are restored by position. onClick stores only non-empty rows, so the
                    // sizes match only when every row had text and no row was added or removed
                    // since; otherwise this does nothing.
                    for (int i = 0; i < undoTestData.size(); i++) {
                        // for each edittext set it's text to the string in the
                        // undo test data array at index i
                        testInputs.get(i).setText(undoTestData.get(i));
                    }
                    // now set the undo test data to null as not needed anymore
                    undoTestData = null;
                    // hide the undo button now as we've restored the test data to original values
                    replaceUndoButton.setVisibility(View.GONE);

                    // now set the layout params so it's back first
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0.9f);
                    // A weight of 0.9 gives back the space that the 0.8 weight left for the undo
                    // button.
                    replaceInputLayout.setLayoutParams(layoutParams);
                }
            }
        });

        // initial check as sets card visibility to boolean value in shared prefs
        setReplaceVisibility(PreferencesHelper.getDefaultBoolean(getActivity().getString(R.string.pref_key_regex_replace),
                false, getActivity()) ? View.VISIBLE : View.GONE);

        // if saved instance state is not equal to null i.e not first creation
        if (savedInstanceState != null) {
            // if pref replace data key is true
            if (PreferencesHelper.getDefaultBoolean(getActivity().getString(R.string.pref_key_regex_replace), false, getActivity())
                    && savedInstanceState.containsKey("testDataUndoListKey")) {
                // set undo test data array to the array stored in bundle
                undoTestData = savedInstanceState.getStringArrayList("testDataUndoListKey");
                // layout params for the text input
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f);
                // Undo data is restored only while the replace preference is still on, because the
                // replace views are hidden otherwise.
                replaceInputLayout.setLayoutParams(layoutParams); // set them for the text input
                replaceUndoButton.setVisibility(View.VISIBLE); // and make sure the undo button is visible
            }

            // if savedRegex is not a new fragment
            if (savedRegex != null) {
                // set the edit text to the last name of entry
                String name = savedInstanceState.getString("savedItemNameKey");
                // "savedItemNameKey" is written only when savedRegex is non-null, matching this
                // check. savedRegex is already set by onCreate at this point.
                nameEditText.setText(name);
                nameEditText.setSelection(name.length());
            }

            if (bottomBar != null) { // as long as bottom bar is not null
                bottomBar.setShadowHidden(savedInstanceState.getBoolean("isShowingBottomBar"));
            }
            // delayed task to run and sets the visibility of the save menu item
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The menu is created after onCreateView, so this runs 250 ms later and is
                    // skipped if the menu still doesn't exist. It needs the handler created in
                    // onCreateView before bindViews.
                    if (menu != null) {
                        menu.findItem(R.id.action_save_regex).setVisible(savedInstanceState.getBoolean("isShowingSaveIcon"));
                    }
                }
            }, 250);

            // if was a saved regex and not a new one
            // toggle the drawer so the menu is updated
            if (savedInstanceState.getBoolean("isSavedRegex") && drawerControl != null) {
                drawerControl.configureNavigationIcon(true);
            }

            // tells the activity whether to hide or show the bottom bar
            if (bottomBar != null) {
                // This replaces the value set above, and onCreateView then applies the saved panel
                // state again, so the saved state is what finally holds.
                bottomBar.setShadowHidden((savedRegex != null));
            }

            // post should stop the auto focus
            regexEntryLayout.post(new Runnable() {
                @Override
                public void run() {
                    // Posted so it runs after the framework restores focus to the field.
                    regexEntryLayout.clearFocus();
                }
            });
        }
    }

    /**
     * Adds a new test input row to linear layout
     *
     * @param entry the saved {@link Entry} if saved regex is being edited or added
     * @param index the position of the test  data during view load
     * @return the view for the test row
     */
    @SuppressLint("InflateParams")
    private LinearLayout createTestRow(final Entry entry, final int index) {
        // get the test input row layout
        final LinearLayout row = (LinearLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.row_test_data, null);

        // the delete image button from row
        ImageButton deleteRow = row.findViewById(R.id.regexDeleteDataBTN);
        // find the text input layout in row
        final TextInputLayout testDataLayout = row.findViewById(R.id.testDataTil);
        // get the text input edit text from layout
        final TextInputEditText input = (TextInputEditText) testDataLayout.getEditText();

        // if index equals -1 its a newly added view
        if (index != -1 && index < initialTestData.size()) {
            // get the String in initialTestData array list at position index
            // set it to the text in the newly added edit text
            input.setText(initialTestData.get(index));
        }

        // if index is 0 then it's the initial edit text
        if (index == 0) {
            // The first row has no delete button, so at least one row always remains;
            // updateSaveVisibility reads row 0.
            deleteRow.setVisibility(View.GONE); // so can't delete
            // set the layout params so it adjusts to the delete button hiding
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            testDataLayout.setLayoutParams(layoutParams);
        } else {
            // request focus on the regex field edit text
            regexEntryLayout.getEditText().requestFocus();
        }

        // whenever text is changed
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Only this row is re-highlighted; a change of the regex re-highlights all rows.
                highlightMatches(input); // match any regex to found patterns
                input.post(new Runnable() {
                    @Override
                    public void run() {
                        // The line count is valid only after layout, hence the post. The same
                        // applies to the other setLines posts.
                        input.setLines(input.getLineCount()); // make the number of lines equal to the lines of text
                    }
                });

                // if saved regex is not null
                if (entry != null) {
                    // if the menu has been loaded
                    if (menu != null) {
                        // For the saved regex, save is shown while any field differs from it. For
                        // a cookbook entry, it is shown when the row count differs from the stored
                        // parts or when this row differs from the part at the same index. The
                        // count check comes first, so get(index) runs only when the counts match.
                        menu.findItem(R.id.action_save_regex).setVisible(entry == savedRegex ? isSavedRegexEdited()
                                : entry.getParts().size() != testInputs.size()
                                || !entry.getParts().get(index).getData().equals(editable.toString()));
                    }
                } else {
                    updateSaveVisibility(); // update visibility of menu item save
                }
            }
        });

        // not 0 as that's the initial edittext with focus request on activity first create
        if (index != 0) {
            // request focus for text input
            input.requestFocus();
        }

        // adds input to test array list
        testInputs.add(input);

        // if saved regex not equal to null and the flag is not newly added
        if (entry != null && index != -1) {
            // set the text of the edittext from the entry part
            input.setText(entry.getParts().get(index).getData());
            // The text is set after the watcher is attached and the row is added to testInputs, so
            // the watcher fires with this row already counted.
            input.post(new Runnable() {
                @Override
                public void run() {
                    input.setLines(input.getLineCount()); // match lines with number of lines of text
                }
            });
        }

        // the on click listener for the delete row button
        deleteRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // if there's a text input row and the test inputs contains saved input
                if (testDataLayout != null && testInputs.contains(input)) {
                    // The row leaves the list before its view is removed, so later highlighting
                    // and collecting skip it.
                    testInputs.remove(input); // remove form list
                    // saved regex is not null
                    if (entry != null) {
                        // After a delete, save visibility for a cookbook entry depends only on
                        // the row count.
                        menu.findItem(R.id.action_save_regex).setVisible(entry == savedRegex ? isSavedRegexEdited()
                                : testInputs.size() != entry.getParts().size());
                    }
                    // remove the row from the other rows
                    // the added LayoutTransition animates the removal
                    testDataContainer.removeView(row);
                }
            }
        });
        return row;
    }

    /**
     * Collects test strings from the test edit text views
     *
     * @param regexId the id of the regex
     * @return the list fo test strings
     */
    private ArrayList<EntryPart> collectTestData(long regexId) {
        // New parts get id -1 and the regex id passed in.
        ArrayList<EntryPart> parts = new ArrayList<>();
        for (TextInputEditText testInput : testInputs) {
            parts.add(new EntryPart(-1, regexId, testInput.getText().toString()));
        }

        // update the id's of the parts
        if (savedRegex != null) {
            // Stored ids are reused by position. With 3 saved parts and 2 rows, two ids are reused
            // and the third part is left out; with 2 saved parts and 4 rows, the last two rows
            // keep -1.
            int minSize = Math.min(testInputs.size(), savedRegex.getParts().size());
            for (int i = 0; i < minSize; i++) {
                parts.get(i).setId(savedRegex.getParts().get(i).getId());
            }
        }
        return parts;
    }

    /**
     * Changes the visibility of the replace input field based on
     * the given value
     *
     * @param visibility the visibility of the replace views
     */
    private void setReplaceVisibility(int visibility) {
        // Every nested replace view is set, so the whole replace area shows or hides together.
        replaceCard.setVisibility(visibility);
        replaceContainer.setVisibility(visibility);
        replaceInputLayout.setVisibility(visibility);
        replaceInputLayout.getEditText().setVisibility(visibility);
        replaceButton.setVisibility(visibility);
    }

    /**
     * Shows a validation label to the user with the message of {@code msg}
     *
     * @param input the text input layout
     * @param msg   the error message
     */
    private void showValidationError(TextInputEditText input, String msg) {
        // set the labels text color to red
        validationLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.material_red));
        // set the label text
        validationLabel.setText(msg);
        // make the card that holds the label visible
        validationCard.setVisibility(View.VISIBLE);
        // make the label visible
        validationLabel.setVisibility(View.VISIBLE);
        // clear highlights
        ThemeHelper.clearSpans(input.getText(), CharacterStyle.class);
    }

    /**
     * Sets our listeners for the elements views
     *
     * @param root the root view for the fragment
     */
    private void setupListeners(View root) {
        // set the 'this' click listener for these views
        dotMatchesAllCheckBox.setOnCheckedChangeListener(this);
        caseInsensitiveCheckBox.setOnCheckedChangeListener(this);
        matchLineBreaksCheckBox.setOnCheckedChangeListener(this);
        replaceButton.setOnClickListener(this);

        // add test row button
        // the click listener for the add button
        final ImageButton addNewRow = root.findViewById(R.id.addRegexFieldIB);
        addNewRow.setOnClickListener(this);

        // listens for when the replace text is changed
        replaceInputLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                replaceInputLayout.getEditText().post(new Runnable() {
                    @Override
                    public void run() {
                        replaceInputLayout.getEditText().setLines(replaceInputLayout.getEditText().getLineCount()); // match lines with number of lines of text
                    }
                });
                if (savedRegex != null) {
                    if (menu != null) {
                        // saved regex not null: save shows while any field differs from the saved regex
                        menu.findItem(R.id.action_save_regex).setVisible(isSavedRegexEdited());
                    }
                } else {
                    updateSaveVisibility(); // saved regex is null so call this
                }
            }
        });

        // The name watcher is attached only for a saved regex, since the name field is shown only
        // then.
        if (savedRegex != null) {
            // need to enable the save name option
            // for saved regexes
            nameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (menu != null) {
                        // show save if the name or any other field differs from the saved regex
                        menu.findItem(R.id.action_save_regex).setVisible(isSavedRegexEdited());
                    }
                }
            });
        }

        // arrow image to show when the bottom layout is shown
        final ImageView arrowImg = root.findViewById(R.id.slidingArrowImg);
        // sets the ScrollableViewHelper for the sliding layout
        slidingLayout.setScrollableViewHelper(new ScrollableViewHelper());

        // adds a listener to listen when the view panel is opened or closed
        slidingLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
                // no implementation needed
            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                arrowImg.clearAnimation(); // clear animation if any
                // if the state is dragging
                if (newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                    // set arrow rotation to 90 degrees with duration of 0.1 seconds
                    arrowImg.animate().rotation(90f).setDuration(100);
                } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) { // if the state is collapsed
                    // When collapsed, the parent scroll view handles scrolling again.
                    parentScrollView.setScrollable(true); // let the parent scroll view scroll again
                    // The bottom bar is toggled only for a new regex; for a saved regex onCreate
                    // already shows it.
                    if (savedRegex == null) { // if a new regex (ie not saved)
                        bottomBar.setShadowHidden(false); // hide the bottom navigation
                    }
                    arrowImg.animate().rotation(0f).setDuration(100); // reset the arrow state
                } else if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) { // if the state is expanded
                    // When expanded, the parent stops scrolling so the panel's content gets the
                    // touches.
                    parentScrollView.setScrollable(false); // set the parent scroll view to not be scrollable
                    if (savedRegex == null) { // if a new regex (ie not saved)
                        bottomBar.setShadowHidden(true); // show the bottom navigation
                    }
                    arrowImg.animate().rotation(180f).setDuration(100); // turn the arrow around
                }

            }
        });

        // the on click listener for whenever fade view is clicked (this is shown whne a panel is expanded)
        slidingLayout.setFadeOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the faded area collapses the panel.
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED); // collapse the panel
            }
        });

        // finds the scroll view for bottom data
        LinearLayout scrollChild = root.findViewById(R.id.bottom_layout);

        // if the enabled option from shared preferences is true
        if (PreferencesHelper.getDefaultBoolean(getActivity().getString(R.string.pref_key_hide_ref_card), false,
                getActivity())) {
            scrollChild.setVisibility(View.GONE); // hide the reference table of cheat sheet and notes
        }

        // apply theme to the regex entry field
        ThemeHelper.applyTheme(regexEntryLayout, getActivity());

        // add a text changed listener to our edit text
        regexEntryLayout.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // clear the validation error once there is input text
                if (regexEntryLayout.isErrorEnabled()) {
                    // disable errors for the text input layout
                    regexEntryLayout.setErrorEnabled(false);
                }
                // A change of the regex reformats it and re-highlights every row.
                startFormatTask(editable); // format the regex text
                for (TextInputEditText input : testInputs) {
                    highlightMatches(input);
                }

                regexEntryLayout.getEditText().post(new Runnable() {
                    @Override
                    public void run() {
                        regexEntryLayout.getEditText().setLines(regexEntryLayout.getEditText().getLineCount()); // make the lines equal to the number of lines of text
                    }
                });

                if (savedRegex != null) { // saved regex has a value (ie is not a new regex)
                    if (menu != null) {
                        // saved regex is not null: save shows while any field differs from the saved item
                        menu.findItem(R.id.action_save_regex).setVisible(isSavedRegexEdited());
                    }
                } else if (menu != null) { // menu is not null
                    updateSaveVisibility(); // saved regex is null so call this
                }
            }
        });
    }

    /**
     * Loads the regex
     *
     * @param regex the {@link Entry} object fragment is being editing
     * @param root  the root view for the fragment
     */
    private void loadRegex(Entry regex, View root) {
        if (regex != null) {
            // No watcher is attached yet, so this setText fires nothing; the format task is posted
            // below instead.
            regexEntryLayout.getEditText().setText(regex.getRegex()); // set the saved regex
            // match saved regex to test data
            regexEntryLayout.getEditText().post(new Runnable() {
                @Override
                public void run() {
                    regexEntryLayout.getEditText().setLines(regexEntryLayout.getEditText().getLineCount()); // make the lines equal to the number of lines of text
                    startFormatTask(regexEntryLayout.getEditText().getText());
                }
            });

            // The replace views are shown whenever the entry has replacement text, whatever the
            // preference says.
            if (!TextUtils.isEmpty(regex.getReplacement())) { // if the sved replacement is not null or empty
                setReplaceVisibility(View.VISIBLE);
                replaceInputLayout.getEditText().setText(regex.getReplacement()); // set the saved replacement
                // set our text input to line size.
                // post method waits for the layout to fully render
                // and drawn before giving us the line count
                replaceInputLayout.getEditText().post(new Runnable() {
                    @Override
                    public void run() {
                        replaceInputLayout.getEditText().setLines(replaceInputLayout.getEditText().getLineCount()); // make the lines equal to the number of lines of text
                    }
                });
            }

            nameEditText.setVisibility(View.VISIBLE); // set name edittext visible
            nameEditText.setText(regex.getName()); // set the text of the edittext

            // check the checkbox if their respective flags are set
            caseInsensitiveCheckBox.setChecked(regex.isCaseInsensitive());
            matchLineBreaksCheckBox.setChecked(regex.isMultiline());
            dotMatchesAllCheckBox.setChecked(regex.isDotAll());

            // if the saved regex does not equal the passed regex
            if (savedRegex != regex) {
                // On first load savedRegex is the same entry and nothing is removed; loading a
                // different entry from the cookbook removes the old rows first.
                testDataHolder.removeAllViews(); // remove all views from the holder
            }

            // build test inputs for this regex as passed is not null
            buildTestInputs(regex);
        } else {
            buildTestInputs(null);
        }

    }

    /**
     * Highlights the matches that have been found
     *
     * @param input the edittext for the text input
     */
    private void highlightMatches(TextInputEditText input) {
        try {
            Editable regex = regexEntryLayout.getEditText().getText();
            Editable testString = input.getText();

            // findMatches runs before clearSpans, so on a syntax error the old spans are cleared
            // by showValidationError instead of here.
            List<Pair<Integer, Integer>> matches = findMatches(
                    regex.toString(),
                    testString.toString());

            // clear previous spans from input text
            ThemeHelper.clearSpans(testString, CharacterStyle.class);

            // The colour index wraps around the palette: with 3 colours and 5 matches the colours
            // used are 0, 1, 2, 0, 1.
            int colorPointer = 0; // var to keep track of the color to highlight
            // Each match is highlighted over [start, end). SPAN_INCLUSIVE_INCLUSIVE makes text
            // typed at either edge join the highlight until the next pass, and a zero-length match
            // gives an empty span.
            for (Pair<Integer, Integer> match : matches) {
                // if there are matches to be done
                if (matches.size() > 0) {
                    // if the count is more than available colours
                    if (colorPointer == highlightColors.length) {
                        // point to the first
                        colorPointer = 0;
                    }
                    // color the given start and end indexes with the proceeding colour
                    testString.setSpan(new BackgroundColorSpan(highlightColors[colorPointer]),
                            match.first, match.second, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    colorPointer++; // increment color pointer
                }

            }

            // Any pattern that compiles hides the error, even when it matches nothing.
            hideValidationError(); // hide error as no exception
        } catch (PatternSyntaxException error) {
            showValidationError(input, error.getMessage()); // show error to user as exception has been caught
        }
    }

    /**
     * Loads the various on screen controls
     *
     * @param root root view from inflation
     */
    private void loadControls(final View root) {
        highlightColors = getResources().getIntArray(R.array.colorHighlights);
        if (savedRegex != null) { // if regex selected
            LinearLayout regexNameWrapper = root.findViewById(R.id.editRegexNameLL);
            regexNameWrapper.setVisibility(View.VISIBLE);
            loadRegex(savedRegex, root);
        } else {
            loadRegex(null, root);
            root.findViewById(R.id.edit_shadow).setVisibility(View.GONE);
        }

        // start a worker thread so can load in background
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs off the UI thread; only the adapter is set on the UI thread, through
                // runOnUiThread.
                String[] regexChars = getResources().getStringArray(R.array.regex_btn_default_text);
                boolean[] showRows = getButtonRowFlags();
                // On first use the 18 defaults are written and all of them are shown, whatever the
                // row flags say.
                if (!PreferencesHelper.initializeKeys(getActivity())) { // keys not initialized
                    // loop through each string and add it's text to the shared preferences
                    for (int i = 0; i < regexChars.length; i++) {
                        // integer index of the button will be the key and it's default text
                        // the value
                        PreferencesHelper.setRegexPref(String.valueOf(i), regexChars[i], getActivity());
                    }
                } else { // else they are
                    if (showRows[0] || showRows[1] || showRows[2]) { // if at least one row shown
                        // reload the regex buttons from the shared preferences
                        regexChars = loadButtonTexts();
                    } else {
                        // With every row hidden no adapter is set and the recycler stays empty.
                        regexChars = null;
                    }
                }
                if (regexChars != null) {
                    // get final reference so inner class can access
                    final String[] texts = regexChars;
                    // runs on UI thread and sets the regex text adapter
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 6 buttons per row (18 in total) so 3 rows in grid
                            buttonRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 6));

                            // create a new regex adapter for the buttons
                            // and set it or the recycler
                            buttonRecycler.setAdapter(new RegexButtonAdapter(texts, RegexTesterFragment.this));
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Allows a row of test data input/s to be added
     *
     * @param entry the saved {@link eu.selvoza.webtools.model.Entry} entry class if this is a saved regex
     */
    private void buildTestInputs(Entry entry) {
        // test data linear layout
        testDataContainer = new LinearLayout(getActivity());
        testDataContainer.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // LayoutTransition animates rows being added and removed.
        testDataContainer.setLayoutTransition(new LayoutTransition());
        testDataContainer.setLayoutParams(params);

        // A new regex starts with one row, or with as many rows as were restored; a saved entry
        // gets one row per stored part.
        int amount = 1;

        // if entry is not null
        if (entry != null) {
            amount = entry.getParts().size(); // set the amount to size of entry part array
        } else if (initialTestData.size() != 0) { // else if it's not empty, set the amount to test data size array size
            amount = initialTestData.size();
        }

        // loop through each part and add it to the container
        for (int i = 0; i < amount; i++) {
            testDataContainer.addView(createTestRow(entry, i));
        }

        // add the test data container to the holder
        testDataHolder.addView(testDataContainer);
    }

    /**
     * Updates the save option item visibility
     */
    private void updateSaveVisibility() {
        // if the replace edit text is not empty
        // OR the regex entry layout is not null or empty
        // OR the first test input edit text is not null or empty
        // this will add the save menu item
        boolean updateSave = !TextUtils.isEmpty(replaceInputLayout.getEditText().getText().toString()) ||
                !TextUtils.isEmpty(regexEntryLayout.getEditText().getText().toString()) ||
                !TextUtils.isEmpty(testInputs.get(0).getText().toString());
        // Only the first test row is considered, and testInputs must hold at least one row.
        if (menu != null) {
            // if the menu has been loaded
            MenuItem saveItem = menu.findItem(R.id.action_save_regex);
            // The menu may not contain the save item yet, so it is checked before use.
            if (saveItem != null) { // prevents unexplained null menu item
                menu.findItem(R.id.action_save_regex).setVisible(updateSave); // set the visibility to boolean value
            }
        }
    }

    /**
     * Tells whether the form differs from the saved regex being edited, which must not be null
     *
     * @return true if the name, regex, replacement, flags or any test row differ
     */
    private boolean isSavedRegexEdited() {
        // the argument order (case, dot-all, line breaks) must match buildFlags
        boolean edited = !savedRegex.getName().equals(nameEditText.getText().toString())
                || !savedRegex.getRegex().equals(regexEntryLayout.getEditText().getText().toString())
                || !savedRegex.getReplacement().equals(replaceInputLayout.getEditText().getText().toString())
                || savedRegex.getFlags() != savedRegex.buildFlags(caseInsensitiveCheckBox.isChecked(),
                dotMatchesAllCheckBox.isChecked(), matchLineBreaksCheckBox.isChecked())
                || savedRegex.getParts().size() != testInputs.size();
        // test rows are compared with the stored parts by position
        for (int i = 0; !edited && i < testInputs.size(); i++) {
            edited = !savedRegex.getParts().get(i).getData().equals(testInputs.get(i).getText().toString());
        }
        return edited;
    }

    /**
     * Gets an array of booleans to show which button rows to display
     *
     * @return booleans for the button row
     */
    private boolean[] getButtonRowFlags() {
        // Every row defaults to shown when its preference was never set.
        boolean[] showRows = {PreferencesHelper.getDefaultBoolean(getActivity().getString(R.string.pref_key_reggex_btn_row_one), true, getActivity()),
                PreferencesHelper.getDefaultBoolean(getActivity().getString(R.string.pref_key_reggex_btn_row_two), true, getActivity()),
                PreferencesHelper.getDefaultBoolean(getActivity().getString(R.string.pref_key_reggex_btn_row_three), true, getActivity())};
        return showRows;
    }

    /**
     * Loads custom regex button names
     * from the shared preference settings
     * by looping through the array which
     * contains the each default preference
     * and retrieving the corresponding value
     */
    private String[] loadButtonTexts() {
        List<String> buttonTexts = new ArrayList<>();
        // Button texts are stored under keys "0" to "17"; row r holds indices 6r to 6r+5.
        for (int i = 0; i < 18; i++) {
            buttonTexts.add(PreferencesHelper.getRegexPref(String.valueOf(i), getActivity()));
        }

        boolean[] showRows = getButtonRowFlags();
        // Rows are removed from last to first so the earlier sublist indices still point at their
        // rows. With rows one and three hidden, removing 12 to 18 and then 0 to 6 leaves the six
        // texts of row two.
        if (!showRows[2]) {
            buttonTexts.subList(12, 18).clear();
        }
        if (!showRows[1]) {
            buttonTexts.subList(6, 12).clear();
        }
        if (!showRows[0]) {
            buttonTexts.subList(0, 6).clear();
        }
        return buttonTexts.toArray(new String[buttonTexts.size()]);
    }

    /**
     * Saves the changes to an existing regex entry
     */
    private void saveExistingRegex() {
        if (!validateInputs()) { // inputs are not validated
            return; // return/exit
        }

        // A visible save icon is the marker for unsaved changes; with no changes nothing is
        // written.
        if (menu.findItem(R.id.action_save_regex).isVisible()) {
            // A pinned entry is never changed; the edited form is added as a new entry, which
            // populateFromForm marks as unpinned.
            if (savedRegex.isPinned()) {
                Entry entry = new Entry();
                populateFromForm(entry);
                DataRepository.getInstance().addEntry(entry, getActivity());
            } else {
                savedRegex.setName(nameEditText.getText().toString());
                populateFromForm(savedRegex);
                DataRepository.getInstance().updateEntry(savedRegex, getActivity());
            }
            Toast.makeText(getActivity(), getActivity()
                    .getString(R.string.toast_msg_data_item_updated, getString(R.string.save_type_regex)), Toast.LENGTH_SHORT).show();
            menu.findItem(R.id.action_save_regex).setVisible(false);
        }
    }

    private void showKeyChooser() {
        // The reference is kept so onAction can dismiss this dialog.
        keyChooserDialog = new RegexKeyDialog();
        keyChooserDialog.setTargetFragment(this, KEY_CHOOSER_REQUEST);
        keyChooserDialog.show(getActivity().getSupportFragmentManager(), "regexKeyChooserDialog");
        regexEntryLayout.getEditText().clearFocus();
    }

    /**
     * Hide the regex validation label
     */
    private void hideValidationError() {
        // make all error views views gone
        validationLabel.setVisibility(View.GONE);
        // reset the text
        validationLabel.setText("");
        // hide the card
        validationCard.setVisibility(View.GONE);
    }

    /**
     * Shows the save dialog associated with the current regex (if validated)
     */
    private void showSaveDialog() {
        if (!validateInputs()) { // validation failed
            return; // return/exit
        }
        // pendingSaveName pre-fills the dialog and is null on the first save.
        SaveColorDialog dialog = SaveColorDialog.newInstance(getString(R.string.save_type_regex), pendingSaveName);
        dialog.setTargetFragment(this, SAVE_DATA_REQ);
        dialog.show(getFragmentManager().beginTransaction(), "dialogSaveDataItemKey");
    }

    /**
     * Validates the name (for saved regexes) and ensures the
     * user entered regex is not empty.
     *
     * @return the validation result
     */
    private boolean validateInputs() {

        // Both checks always run, so both errors can show at once.
        boolean isValidated = true; // boolean value to hold the validation value to return

        // if the name edit text is null or empty
        if (savedRegex != null && TextUtils.isEmpty(nameEditText.getText().toString())) {
            nameEditText.setError(getActivity().getString(R.string.error_alert_et_name_required));
            isValidated = false;
        }

        // if our regex input is empty (null)
        if (TextUtils.isEmpty(regexEntryLayout.getEditText().getText().toString())) {
            regexEntryLayout.setError(getActivity().getString(R.string.error_til_blank_regex));
            regexEntryLayout.setErrorEnabled(true);
            isValidated = false;
        } else {
            regexEntryLayout.setErrorEnabled(false);
        }

        return isValidated;
    }

    /**
     * Whenever the click cooldown is in effect we must be able to disable the button
     * to prevent the user from click the button numerous times.
     */
    private void startCooldown() {
        // The counter is reset so each replace gets the full two seconds.
        clickDelay = 0; // initialise click delay to 0
        handler.post(cooldownTask); // initialise the post to runnable
    }

    /**
     * Saves the new Entry to the data repository
     */
    private void saveNewRegex() {
        // if pending save name is not null (it has call setup beforehand)
        if (pendingSaveName != null) {
            // create a new entry
            Entry entry = new Entry();

            // fill the entry from the form
            populateFromForm(entry);

            // add it to the data repository so it is available in the app
            DataRepository.getInstance().addEntry(entry, getActivity());

            // hide the save option as the item has been saved
            menu.findItem(R.id.action_save_regex).setVisible(false);

            // show a toast to the user to notify
            // the item was created successfully
            Toast.makeText(getActivity(), getString(R.string.toast_msg_data_item_saved,
                    getString(R.string.save_type_regex)), Toast.LENGTH_SHORT).show();

            // as the item has been created clear the name
            pendingSaveName = null;
        } else {
            // A save without a chosen name only shows a failure toast.
            Toast.makeText(getActivity(), R.string.toast_msg_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Sets up the variables needed for async class and executes it.
	 *
	 * @param text the text for the regex input field
	 */
	public void startFormatTask(final Editable text) {
		// Cancelling the previous task keeps only the latest regex text being formatted.
		if (formatTask != null) {
			formatTask.cancel(true);
		}

		formatTask = new TextFormatTask(text, new TextFormatTask.TextCallback() {
			@Override
			public void onResult(String result) {
				// The result is written back into the same Editable the task was started with.
				ThemeHelper.setFormattedText(result, text);
			}
		});
		formatTask.execute();
	}

	/**
	 * Populate the Entry class from the activity's form
	 *
	 * @param entry the entry object to use
	 */
	private void populateFromForm(Entry entry) {
		// A saved regex takes its name from the name field, and a new one takes the name chosen in
		// the save dialog.
		entry.setName(savedRegex != null ? nameEditText.getText().toString() : pendingSaveName);
		entry.setRegex(regexEntryLayout.getEditText().getText().toString());
		entry.setReplacement(replaceInputLayout.getEditText().getText().toString());
		// Parts of a new regex get regex id -1.
		entry.setParts(collectTestData(savedRegex != null ? savedRegex.getId() : -1));
		entry.setMultiline(matchLineBreaksCheckBox.isChecked());
		entry.setDotAll(dotMatchesAllCheckBox.isChecked());
		entry.setCaseInsensitive(caseInsensitiveCheckBox.isChecked());
		entry.setPinned(false);
	}

    /**
     * Finds the match positions of the regex in the the given input
     *
     * @param pattern the regex pattern
     * @param chars   the string to look for matches in
     * @return list of found positions
     */
    public List<Pair<Integer, Integer>> findMatches(String pattern, String chars) {

        // a list to hold the positions of any matches found
        List<Pair<Integer, Integer>> foundPositions = new ArrayList<>();
        // an invalid pattern throws a PatternSyntaxException to the caller
        int flags = 0;

        // The same checkbox-to-flag mapping is used in loadRegex, populateFromForm and onCheckedChanged.
        if (caseInsensitiveCheckBox.isChecked()) { // case-insensitive checkbox is set
            flags = Pattern.CASE_INSENSITIVE | flags; // add the flag to the flags variable
        }

        if (dotMatchesAllCheckBox.isChecked()) { // dot matches all checkbox set
            flags = Pattern.DOTALL | flags;
        }

        // if match line breaks is set
        if (matchLineBreaksCheckBox.isChecked()) {
            // "Match line breaks" maps to MULTILINE, so ^ and $ also match at each line boundary.
            flags = Pattern.MULTILINE | flags;
        }

        // An invalid pattern throws PatternSyntaxException from here; highlightMatches catches it
        // and shows the message.
        Pattern p = Pattern.compile(pattern, flags); // compile the regex with or without flags
        Matcher matcher = p.matcher(chars); // create the matcher with the given chars

        // while we find matches
        while (matcher.find()) {
            // add the match start and end positions to the list
            foundPositions.add(Pair.create(matcher.start(), matcher.end()));
        }
        return foundPositions; // return the found positions
    }

    @Override
    public void onAction() {
        // The chooser is dismissed before the text input dialog opens so that only one dialog
        // shows.
        if (keyChooserDialog != null) {
            keyChooserDialog.dismiss();
            keyChooserDialog = null;
        }
        TextInputDialog dialog = TextInputDialog.newInstance(getActivity().getString(R.string.alert_hint_custom_regex_key), SAVE_BUTTON_REQ);
        dialog.setTargetFragment(this, SAVE_BUTTON_REQ);
        dialog.show(getFragmentManager(), "singleETDialog");
    }

    /**
     * Applies the replacement to the given test text
     */
    public void applyReplacement(TextInputEditText inputEditText) {
        // if case-insensitive checkbox is set
        int flags = 0;

        // Flags are built exactly as in findMatches so the highlights and the replacement use the
        // same pattern; change both together.
        if (caseInsensitiveCheckBox.isChecked()) { // case-insensitive checkbox is set
            flags = Pattern.CASE_INSENSITIVE | flags; // add the flag to the flags variable
        }

        if (dotMatchesAllCheckBox.isChecked()) { // dot matches all checkbox set
            flags = Pattern.DOTALL | flags;
        }

        // if match line breaks is set
        if (matchLineBreaksCheckBox.isChecked()) {
            flags = Pattern.MULTILINE | flags;
        }

        Pattern pattern;
        try {
            // An invalid regex shows the error and returns before matching, leaving this row's
            // text unchanged.
            pattern = Pattern.compile(regexEntryLayout.getEditText().getText().toString(), flags); // compile the regex with or without flags
        } catch (PatternSyntaxException error) {
            showValidationError(inputEditText, error.getMessage()); // invalid regex, show the error instead of replacing
            return;
        }
        Matcher matcher = pattern.matcher(inputEditText.getText().toString());

        String replaceWith = replaceInputLayout.getEditText().getText().toString();

        // now check the replace references if they are valid
        ArrayList<String> groups = new ArrayList<>(Arrays.asList(replaceWith
                .replaceAll("[^0-9]", "")
                .split("")));
        // remove the blank and null values
        groups.removeAll(Arrays.asList(new String[]{null, ""}));
        // now find the highest value in the list.
        int highestValue = Integer.MIN_VALUE;
        // Every digit in the replacement counts as its own group number, because all non-digits
        // are stripped and split("") yields single characters. For "$1-$12" the digits are 1, 1
        // and 2, so the highest is 2; a literal digit such as in "x9" also counts and demands nine
        // groups.
        for (int i = 0; i < groups.size(); i++) {
            int groupNumber;
            if ((groupNumber = Integer.parseInt(groups.get(i).trim())) > highestValue) {
                highestValue = groupNumber;
            }
        }

        // if the highest referenced group is greater than the group count
        if (highestValue > matcher.groupCount()) {
            // highest is invalid so don't run the replace (return from method)
            // Integer.MIN_VALUE means no group was referenced
            if (highestValue != Integer.MIN_VALUE) {
                // Reached only when a referenced digit is above groupCount, so the replacement
                // never runs with an out-of-range group here.
                String message;
                // With no capture groups any digit at all is out of range, so this case gets its
                // own message.
                if (matcher.groupCount() == 0) {
                    message = getActivity().getString(R.string.alert_msg_no_groups);
                } else if (highestValue <= matcher.groupCount()) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.toast_msg_no_matches_found),
                            Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The message gets the referenced number, the group count and the singular or
                    // plural word; "$3" against "(a)b" gives 3, 1 and the singular.
                    message = getActivity().getString(R.string.alert_msg_regex_replace_error,
                            highestValue, matcher.groupCount(), (matcher.groupCount() == 1)
                                    ? getActivity().getString(R.string.alert_msg_group)
                                    : getActivity().getString(R.string.alert_msg_groups));
                }
                ReplacementErrorDialog.newInstance(message).show(getActivity().getFragmentManager(), "regexReplaceErrorDialog");
            }
            return;
        }

        // Reached when no digit was found, since highestValue then stays Integer.MIN_VALUE, which
        // is never above groupCount, or when every digit is within range. Matcher.replaceAll reads
        // $ and backslash in replaceWith as group references and escapes; an unescaped literal one
        // shows the error dialog instead.
        String result;
        try {
            result = matcher.replaceAll(replaceWith);
        } catch (IllegalArgumentException error) { // e.g. "$x" or a trailing backslash
            ReplacementErrorDialog.newInstance(error.getMessage()).show(getActivity().getFragmentManager(), "regexReplaceErrorDialog");
            return;
        }
        String initial = inputEditText.getText().toString();

        if (result != null) {
            inputEditText.setText(result);
        }

        // if it equals the original (no replacements) display a message to the user
        if (result.equals(initial)) {
            Toast.makeText(getActivity(), R.string.toast_msg_no_matches_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Updates the button text from the dialog and the preferences
     *
     * @param text the new text for the regex button
     */
    public void applyButtonText(String text) {
        // -1 means no button is pending. Both values are reset afterwards, so a later result with
        // nothing pending is ignored.
        if (pendingButton != null && pendingIndex != -1) {
            pendingButton.setText(text); // set the chosen text
            // The adapter position counts only the shown rows (unless all 18 are shown); map it
            // back to its key "0".."17", the same key loadButtonTexts reads.
            int key = pendingIndex;
            boolean[] showRows = getButtonRowFlags();
            for (int row = 0; row < 3 && buttonRecycler.getAdapter().getItemCount() < 18; row++) {
                if (!showRows[row] && row * 6 <= key) {
                    key += 6;
                }
            }
            PreferencesHelper.setRegexPref(String.valueOf(key), text, getActivity()); // set the pending index to the chosen name

            // update the button data with new name
            // for the recyclerview data set at the index that it was clicked
            ((RegexButtonAdapter) buttonRecycler.getAdapter()).updateChars(loadButtonTexts(), pendingIndex);
            pendingButton = null; // reset the pending buttons
            pendingIndex = -1; // reset pending index
        }
    }

    /**
     * Called when an activity called by this fragment finishes
     *
     * @param requestCode the request code for the new fragment
     * @param resultCode  the result code sent from the child
     * @param data        the bundled data from the child fragment
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // clears the focus if focused for regex input tex input
        if (regexEntryLayout.getEditText().isFocused()) {
            regexEntryLayout.getEditText().clearFocus();
        }

        // same as above but for the replace input field
        if (replaceInputLayout.getEditText().isFocused()) {
            replaceInputLayout.getEditText().clearFocus();
        }

        // same thing for the test inputs
        for (TextInputEditText testInput : testInputs) {
            // Focus is cleared on every field after a dialog returns so that none of them keeps
            // it.
            if (testInput.isFocused()) {
                testInput.clearFocus();
            }
        }

        Intent intent;

        // depending on the request code if from the save dialog ie requestCode = SAVE_REQ
        // AND the result passed is Activity.RESULT_OK ie
        // the user chose to save under that name, saveNewRegex() is called.
        switch (requestCode) {
            // Both requests return the chosen text under "regexSaveNameKey" and go to the pending
            // button.
            case KEY_CHOOSER_REQUEST:
            case SAVE_BUTTON_REQ:
                Bundle buttonExtras = data.getExtras();
                if (buttonExtras != null) {
                    String alias = buttonExtras.getString("regexSaveNameKey");
                    if (alias != null) {
                        applyButtonText(alias); // apply the user set button name
                    }
                }
                break;
            case SAVE_REQ:
                if (resultCode == Activity.RESULT_OK) {
                    saveNewRegex();
                } else { // else let the user choose another name
                    // Declining to overwrite reopens the save dialog with pendingSaveName filled
                    // in.
                    showSaveDialog();
                }
                break;
            case SAVE_DATA_REQ:
                // The name is checked for uniqueness before saving; a clash asks through
                // AlreadyExistsDialog, which comes back as SAVE_REQ.
                if (resultCode == Activity.RESULT_OK) {
                    // get the name from the bundle that was passed and make the pending name
                    // the name chosen from the dialog fragment
                    pendingSaveName = data.getBundleExtra("dataItemBundleKey").getString("dataItemSaveNameKey");
                    // as pendingSavedName is now the name
                    // check if the regex already exists by calling the method
                    if (!DataRepository.getInstance().hasEntryNamed(pendingSaveName)) {
                        // save the new entry
                        saveNewRegex();
                    } else {
                        AlreadyExistsDialog alreadyExists = AlreadyExistsDialog.newInstance(getActivity().getString(R.string.save_type_regex));
                        alreadyExists.setTargetFragment(this, SAVE_REQ);
                        alreadyExists.show(getFragmentManager().beginTransaction(), "alreadyExistDialog");
                    }
                }
                break;
            case REGEX_COOKBOOK_REQ:
                // set the saved regex chosen from the users predefined regex's dialog
                int pos = data.getExtras().getInt("id"); // get the submitted id
                // -1 means nothing was chosen; otherwise pos indexes the pinned entries list.
                if (pos != -1) {
                    Entry entry = DataRepository.getInstance().getPinnedEntries().get(pos);
                    if (entry != null) { // if entry fetched is not null
                        View rootView;
                        // loadRegex never reads its root argument; it writes into the views bound
                        // in bindViews, so this inflated view is not shown.
                        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_regex, null);
                        // The list is reset so it tracks only the rows built for the new entry.
                        testInputs = new ArrayList<>();
                        loadRegex(entry, rootView); // load the new regex entry
                    }
                }
                break;
            case KEYWORD_SEARCH:
                Bundle onlineCookbookExtras = data.getExtras();
                if (onlineCookbookExtras != null) {
                    String keywordToFind = onlineCookbookExtras.getString("regexSaveNameKey");
                    if (keywordToFind != null) { // as long as keyword is not null open, browser and search
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.online_cookbook_search_keyword, Uri.encode(keywordToFind))));
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // if the activity is an instance of MainActivity
        // it can be casted to an NavigationHost to interface with it
        if (activity instanceof MainActivity) {
            // casting activity to NavigationHost
            bottomBar = (NavigationHost) activity;
            // The bottom bar is hidden on attach. Only MainActivity provides both interfaces; for
            // any other activity they stay null.
            bottomBar.setShadowHidden(false);

            // cast activity to ColorHostListener
            // used for toggling the drawer
            drawerControl = (ColorHostListener) activity;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        compoundButton.setChecked(checked);
        // will match the regex to the current test inputs
        for (TextInputEditText testInput : testInputs) {
            // Changing any flag re-highlights every row.
            highlightMatches(testInput); // self explanatory
        }

        // Save is shown for a saved regex only while the flags or another field differ from it.
        if (savedRegex != null && menu != null) {
            // saved regex not null and the form does not match what's in db
            menu.findItem(R.id.action_save_regex).setVisible(isSavedRegexEdited());
        }
    }

    /**
     * Callback for all on click listeners declared on controls in
     * test regex fragment.
     *
     * @param view the clicked view
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.addRegexFieldIB) {
            testDataContainer.addView(createTestRow(null, -1));
        } else if (view.getId() == R.id.regexReplaceBTN) {
            // validates the replace text and show an error if empty
            boolean isValidated = ThemeHelper.validateField(replaceInputLayout, getString(R.string.error_til_regex_replace), getActivity());
            if (isValidated) { // only continue if validated
                // Further clicks are ignored until cooldownTask re-enables replace.
                if (replaceEnabled) { // prevent multiple clicks
                    replaceEnabled = false; // set to false to disable option

                    // A fresh undo list is built for each replace. Only non-empty rows are
                    // recorded and replaced.
                    undoTestData = new ArrayList<>(); // create the new arraylist

                    // for each test input
                    // check it has text and
                    // call the replace method which will set the tests
                    // text to the replaced string.
                    for (TextInputEditText testInput : testInputs) {
                        if (!TextUtils.isEmpty(testInput.getText())) {
                            undoTestData.add(testInput.getText().toString());
                            applyReplacement(testInput);
                        }
                    }

                    // set the layout params so the undo button is shown
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f);
                    // The narrower weight leaves room for the undo button shown next to it.
                    replaceInputLayout.setLayoutParams(layoutParams);
                    replaceUndoButton.setVisibility(View.VISIBLE);
                    startCooldown(); // start the click cooldown
                } else { // else the cooldown is in effect
                    Log.d(TAG, "regexReplace button click disabled for 2 seconds");
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // has an options menu
        Bundle arguments = getArguments();
        if (arguments != null) {
            // The entry is looked up by the "id" argument. drawerControl is already set here,
            // because onAttach runs before onCreate.
            savedRegex = DataRepository.getInstance().findEntryById(arguments.getLong("id"));
            if (drawerControl != null) {
                drawerControl.configureNavigationIcon(true); // toggle drawer
            }
        }

        if (savedRegex != null) { // if passed regex is not null
            if (bottomBar != null) { // bottom bar is not null
                bottomBar.setShadowHidden(true);
            }
        }

        // Handler to update the online cookbook item
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Delayed so the options menu exists; updateOnlineCookbookState does nothing while
                // it doesn't.
                updateOnlineCookbookState();
            }
        }, 250);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_regex, menu); // inflate options menu
        this.menu = menu; // make our menu this menu
        // Save stays hidden until something is edited.
        menu.findItem(R.id.action_save_regex).setVisible(false); // hide the save icon initially
        MenuItem replaceItem = menu.findItem(R.id.action_show_replacement);
        if (replaceItem != null) {
            replaceItem.setChecked(
                    PreferencesHelper.getDefaultBoolean(getActivity().getString(R.string.pref_key_regex_replace), false, getActivity()));
        }

        // if saved regex is not null (if is not a new object)
        if (savedRegex != null) {
            MenuItem showCookbook = menu.findItem(R.id.action_show_cookbook);
            MenuItem onlineCookbook = menu.findItem(R.id.action_online_cookbook);
            if (showCookbook != null && onlineCookbook != null) {
                // The cookbook actions are hidden while a saved regex is being edited.
                showCookbook.setVisible(false);
                onlineCookbook.setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout resource file
        View rootView = inflater.inflate(R.layout.fragment_regex, container, false);
        // The handler must exist before bindViews, which posts to it.
        handler = new Handler(); // initialize our handler
        // The order matters: loadControls sets the regex text and the checkboxes before
        // setupListeners attaches watchers, so loading neither marks the form as changed nor fires
        // onCheckedChanged.
        bindViews(rootView, savedInstanceState); // bind our views found in XML file
        loadControls(rootView); // setup our controls for the fragment
        setupListeners(rootView); // setup our listeners for the fragment

        // restore our bottomBar state
        if (savedInstanceState != null) { // if savedInstanceState is not null
            // tells the activity whether to hide or show the bottom bar
            bottomBar.setShadowHidden(savedInstanceState.getBoolean("isShowingBottomBar"));
        }
        return rootView;
    }

    /**
     * Handles user selection for action bar items selected
     *
     * @param item the item that was clicked on
     * @return always true
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save_regex:
                if (savedRegex != null) { // if loaded from db (ie not new)
                    saveExistingRegex();
                } else {
                    showSaveDialog();
                }
                break;
            case R.id.action_show_replacement:
                // The toggle is also stored in preferences, so the replace views keep their
                // visibility on the next launch.
                item.setChecked(!item.isChecked());
                PreferencesHelper.setDefaultBoolean(getActivity().getString(R.string.pref_key_regex_replace), item.isChecked(), getActivity());
                setReplaceVisibility(item.isChecked() ? View.VISIBLE : View.GONE);
                break;
            case R.id.action_share_regex:
                String shareRegex = regexEntryLayout.getEditText().getText().toString();

                boolean isValidated = ThemeHelper.validateField(regexEntryLayout, getString(R.string.error_til_blank_regex), getActivity());
                if (isValidated) { // regex is populated
                    startActivity(Intent.createChooser(AppUtils.createShareIntentWithSubject(getActivity()
                            .getString(R.string.text_subject_shared_regex), shareRegex), getString(R.string.title_share)));
                }
                break;
            case R.id.action_show_cookbook: // action item to view the saved regexes in text inputs
                // create the new dialog and set it's target so can return
                RegexPredefinedDialog dialog = new RegexPredefinedDialog();
                dialog.setTargetFragment(this, REGEX_COOKBOOK_REQ);
                dialog.show(getFragmentManager(), "regexCookbookDialog");
                break;
            case R.id.action_online_cookbook:
                TextInputDialog search = TextInputDialog.newInstance(getActivity().getString(R.string.alert_hint_keyword), KEYWORD_SEARCH);
                search.setTargetFragment(this, KEYWORD_SEARCH);
                search.show(getFragmentManager(), "singleETDialog");
                break;
        }
        // Every item is reported as handled.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setCurrentFragment(this);

        if (getActivity() != null && getActivity().getWindow() != null) {
            // keep the soft keyboard hidden
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        if (bottomBar != null) { // if the bottom bar exists (as long as not null will)
            // The title depends on whether a saved regex is being edited.
            bottomBar.setToolbarTitle(
                    savedRegex != null
                            ? getString(R.string.fragment_title_edit_type, getString(R.string.save_type_regex))
                            : getString(R.string.nav_title_regex_tester));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // saves the fragment variable changes so can restore the
        // state of the app on screen rotation
        boolean isSaved = false;

        // if saved regex is not null
        // (ie it's not newly created)
        if (savedRegex != null) {
            isSaved = true;
        }

        if (isSaved) { // if a saved regex
            // store the name of the chosen saved regex to restore
            // on screen rotation
            outState.putString("savedItemNameKey", nameEditText.getText().toString());
        }

        if (slidingLayout != null) {
            // store the slide bottom pannels state
            outState.putBoolean("isShowingBottomBar",
                    slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
        }

        if (menu != null) {
            MenuItem saveItem = menu.findItem(R.id.action_save_regex);
            if (saveItem != null) { // prevent unexpecedly null item
                outState.putBoolean("isShowingSaveIcon", saveItem.isVisible());
            }
        }

        // store whether or not this is a saved regex
        outState.putBoolean("isSavedRegex", isSaved);

        ArrayList<String> tests = new ArrayList<>();
        if (testInputs != null) {
            for (TextInputEditText testInput : testInputs) {
                tests.add(testInput.getText().toString());
            }
        }
        // The test texts are read back by bindViews as initialTestData.
        outState.putStringArrayList("testData", tests);

        // Undo data is stored only when non-empty, and bindViews restores it only while the
        // replace preference is on.
        if (undoTestData != null && !undoTestData.isEmpty()) {
            outState.putStringArrayList("testDataUndoListKey", undoTestData);
        }
    }

    /**
     * Whenever the cooldown handler calls the {@code runnable}
     * increment the click delay by 1 second (each handler
     * is posted 1 second apart).
     * <p>
     * If less than 2 seconds then increment and re-post.
     * If more or equal to 2 seconds then enable the button click action.
     */
    private Runnable cooldownTask = new Runnable() {
        @Override
        public void run() {
            // startCooldown posts this at once. It runs at 0 s (delay 0 to 1000), at 1 s (1000 to
            // 2000) and at 2 s, when replace is enabled again.
            if (clickDelay < 2000) { // if delay is less than 2 seconds
                clickDelay += 1000; // increment by 1 second
                handler.postDelayed(cooldownTask, 1000); // re post in 1 second
            } else { // else it has reached 2 seconds
                replaceEnabled = true; // enable the button
            }
        }
    };

    @Override
    public void onStop() {
        if (regexEntryLayout != null) {
            ThemeHelper.applyTheme(regexEntryLayout, getActivity());
        }

        if (handler != null) {
            // This drops every pending post, including the cooldown and the delayed menu restore,
            // so replace is enabled again here.
            handler.removeCallbacksAndMessages(null);
            replaceEnabled = true;
        }
        super.onStop();
    }

    /**
     * Called on long click of recycler button and sets the pending button and index
     * which is needed when returning from the alias dialog
     *
     * @param button      the button being edited
     * @param buttonIndex the index of the button
     */
    @Override
    public void onButtonEdit(AppCompatButton button, int buttonIndex) {
        pendingButton = button; // set the button to the passed button
        pendingIndex = buttonIndex; // set index to passed index
        showKeyChooser();
    }

    /**
     * Called from regex cheat sheet adapter when item is clicked
     * and it's alias is returned to be copied to the clipboard.
     *
     * @param value the text to be copied to clipboard
     */
    @Override
    public void onTextChosen(String value) {
        AppUtils.copyToClipboard(value, getActivity());
    }

    /**
     * Updates the online cookbook menu item depending on network availability
     */
    public void updateOnlineCookbookState() {
        // The delayed call from onCreate can come after the user has left this screen, when the
        // shared menu holds another screen's items.
        if (menu != null && isAdded()) {
            // if network is available set the menu item enabled attribtue
            menu.findItem(R.id.action_online_cookbook).setEnabled(AppUtils
                    .isNetworkAvailable(getActivity()));
        }
    }

    /**
     * Inserts the string into the regex edit text where the selection start/end is.
     *
     * @param text the string to insert into the regex field
     */
    @Override
    public void insertText(String text) {
        // The hint shows at most once per fragment instance, and never once the learned preference
        // is set.
        if (!learnedHintShown && !PreferencesHelper.getDefaultBoolean(getString(R.string.pref_key_user_learned_regex_btns), false, getActivity())) {
            new ButtonHintDialog().show(getActivity().getFragmentManager(), "regexBtnDialog");
            learnedHintShown = true;
        }
        String regex = regexEntryLayout.getEditText().getText().toString(); // the regex text
        int cursorPosition = regexEntryLayout
                .getEditText()
                .getSelectionEnd(); // int pos where cursors end point is
        // A cursor at the end stays at the end after inserting.
        boolean placeAtEnd = cursorPosition == regexEntryLayout.getEditText().getText().length(); // if the selection ends at the end
        // split the new string at the curors end
        String preSplit = regex.substring(0, cursorPosition); // from beginning to cursor
        String postSplit = regex.substring(cursorPosition, regexEntryLayout.getEditText().getText().length()); // from cursor to end

        // append them with the given string and set the regex entry to it
        StringBuilder newString = new StringBuilder(preSplit)
                .append(text)
                .append(postSplit);
        // set the text
        regexEntryLayout.getEditText().setText(newString.toString());
        // move the cursor
        if (placeAtEnd) {
            regexEntryLayout.getEditText().setSelection(newString.length());
        } else {
            // the cursor pos + length of appended string
            regexEntryLayout.getEditText().setSelection(preSplit.length() + text.length());
        }
    }

    /**
     * Checks for any unsaved changes of a saved regex and asks
     * the user whether to save them
     */
    public void checkUnsavedChanges() {
        // Nothing happens for a new regex or when validation fails; in the latter case the back
        // stack is not popped either.
        if (savedRegex != null && validateInputs()) {
            // build a temporary entry from the current form values
            if (menu.findItem(R.id.action_save_regex).isVisible()) {
                // show dialog to double check they want to save changes
                final Entry editedRegex = new Entry();
                editedRegex.setName(nameEditText.getText().toString());
                editedRegex.setRegex(regexEntryLayout.getEditText().getText().toString());
                editedRegex.setReplacement(replaceInputLayout.getEditText().getText().toString());
                editedRegex.setParts(collectTestData(savedRegex.getId()));

                // show an alert dialog to the user to double check he wants to save
                final AlertDialog confirmDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialog_Theme).create();
                confirmDialog.setTitle(getActivity().getString(R.string.alert_title_save_changes));
                confirmDialog.setMessage(getActivity().getString(R.string.alert_msg_save_changes));
                // click ok and is then handed off to onClick call back
                confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.alert_btn_save), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // update saved regex with the entered data
                        savedRegex.setName(editedRegex.getName());
                        savedRegex.setRegex(editedRegex.getRegex());
                        savedRegex.setReplacement(editedRegex.getReplacement());
                        // The flags are read from the checkboxes when save is clicked, not when
                        // the dialog opens.
                        savedRegex.setDotAll(dotMatchesAllCheckBox.isChecked());
                        savedRegex.setMultiline(matchLineBreaksCheckBox.isChecked());
                        savedRegex.setCaseInsensitive(caseInsensitiveCheckBox.isChecked());
                        savedRegex.setParts(editedRegex.getParts());
                        DataRepository.getInstance().updateEntry(savedRegex, getActivity());
                        dialog.dismiss(); // dismiss dialog
                    }
                });
                confirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.alert_btn_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss(); // dismiss dialog
                    }
                });
                // show alert to user
                confirmDialog.show();

                // Either button dismisses the dialog, so the back stack is popped whether the user
                // saves or cancels.
                confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            getActivity().getSupportFragmentManager().popBackStack();
                        }
                    }
                });

            } else if (getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // With no unsaved changes the back stack is popped at once.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }
}
