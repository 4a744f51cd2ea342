/*
 * Keeps one color as red, green and blue channels plus an alpha of 0..255 in fields, and keeps the
 * seekbars, the hex field, the preview box and the shadow view in step with those fields. Seekbar
 * moves go through onProgressChanged, which sets a channel and calls updatePreview to rewrite the
 * hex text. A hex entered with Done, Search or Enter goes the other way through applyHexInput,
 * which sets the fields and then the bars. A new color is named in SaveColorDialog and, after an
 * optional duplicate-name warning, added to DataRepository; a color opened through an "id"
 * argument is updated in place. The save menu item's visibility, driven by text watchers on the
 * hex and name fields, marks unsaved changes and gates updates, while onStop stores a valid hex in
 * preferences that onCreate reads back as the starting color.
 */
package eu.selvoza.webtools.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.interfaces.ColorHostListener;
import eu.selvoza.webtools.interfaces.NavigationHost;
import eu.selvoza.webtools.dialogs.AlreadyExistsDialog;
import eu.selvoza.webtools.dialogs.SaveColorDialog;
import eu.selvoza.webtools.helpers.PreferencesHelper;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.DualFieldRecord;
import eu.selvoza.webtools.utils.AppUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Converts a color between RGB(A) seekbars and a hex code, and saves it as a DualFieldRecord with
 * the hex and "red,green,blue,alpha" as its argb values. The instance is retained, so the
 * fields outlive a rotation while the views are rebuilt.
 */
@SuppressWarnings("ConstantConditions")
public class ColorConverterFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Log tag for the hex text handled in the editor action listener.
     */
    private final static String TAG = ColorConverterFragment.class.getSimpleName();

    /**
     * Record loaded from DataRepository by the "id" argument in onCreate, or null for a new color.
     * Being non-null picks update over add on save, shows the name field, and makes isNameValid
     * check the name.
     */
    private DualFieldRecord colorItem = null;

    /**
     * Color channels 0..255, set from Color.red/green/blue of a parsed color, from a stored
     * record, or from seekbar progress.
     */
    private int red;
    private int green;
    private int blue;
    /**
     * Always 0..255: 255 or a parsed stored fraction times 255 at first, then from the alpha
     * seekbar callback, e.g. progress 50 gives 0.5 * 255 = 127.5, truncated to 127.
     */
    private float alpha;

    /**
     * Tinted with the parsed hex by setShadowColor. It is null until onCreateView runs, which
     * setShadowColor checks.
     */
    private View insideShadowView;
    private RelativeLayout colorView;
    private AppCompatSeekBar redSeekBar, greenSeekBar, blueSeekBar, alphaSeekBar;
    private AppCompatTextView redToolTip, greenToolTip, blueToolTip, alphaToolTip, alphaTitle;
    /**
     * Scratch rectangle, reassigned from a thumb drawable's bounds just before each tooltip is
     * placed, so it carries nothing between uses.
     */
    private Rect thumbBounds;
    /**
     * Left padding of the red seekbar, added to a thumb's left bound to give a tooltip's x. The
     * red, blue and alpha tooltips use it, while the green branch in onProgressChanged reads its
     * own bar's padding.
     */
    private int thumbPaddingLeft;
    private AppCompatEditText hexCodeEditText;
    private AppCompatEditText colorNameEditText;
    private SwitchCompat alphaSwitch;
    /**
     * Created in onCreateView and used for the delayed save-icon restore; onStop removes whatever
     * is still queued on it.
     */
    private Handler handler;
    /**
     * Options menu from onCreateOptionsMenu, null until that runs, which is why the watchers and
     * delayed runnables check it before findItem.
     */
    private Menu menu;
    /**
     * Both host interfaces are set only when the attached activity is a MainActivity, so they stay
     * null under any other host, and each use checks them.
     */
    private NavigationHost hostCallback;
    private ColorHostListener hostListener;
    /**
     * Hex of the last item this fragment added, null until then. Before the first save the hex
     * watcher shows the save icon for any text; after it, only for a different hex.
     */
    private String lastSavedHex;
    /**
     * Set from the save dialog's result in onActivityResult, kept while the duplicate-name dialog
     * is open, and cleared by saveNewColor once the item is added.
     */
    private String pendingSaveName = null; // pending saved name for new item
    /**
     * Request codes passed to setTargetFragment, so onActivityResult can tell the name dialog's
     * result from the duplicate warning's.
     */
    private static final int REQ_SAVE_DATA_ITEM = 707;
    private static final int REQ_WARN_ABOUT_SAME_NAME = 706;
    /**
     * Hex that Color.parseColor accepts: 6 digits (RGB) or 8 (ARGB).
     */
    private static final String HEX_PATTERN = "[0-9a-fA-F]{6}([0-9a-fA-F]{2})?";


    /**
     * Empty public constructor, which the framework uses when it recreates the fragment.
     */
    public ColorConverterFragment() {
    }

    /**
     * Applies hex input inside hex code editor
     *
     * @param hexValue hex value to process
     */
    private void applyHexInput(String hexValue) {
        // Anything but 6 or 8 hex digits only flags the field and leaves the color unchanged.
        if (hexValue.matches(HEX_PATTERN)) {
            // Both lengths go through R.string.hex_color into Color.parseColor, which reads 8
            // digits with alpha first, e.g. 80FF0000 gives alpha byte 128 and red 255.
            String colorHex = getString(R.string.hex_color, hexValue);
            int color = Color.parseColor(colorHex);
            red = Color.red(color);
            green = Color.green(color);
            blue = Color.blue(color);
            int alphaByte = Color.alpha(color);
            // Alpha byte to a percentage with two decimals: 128 gives 50.196, formatted with US
            // symbols as "50.20" so parseFloat accepts it, then rounded to progress 50, which
            // onProgressChanged turns into alpha 127.
            float alphaPercent = Float.parseFloat(new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(((float) alphaByte / 255) * 100));
            // With the switch off the alpha digits are ignored and alpha keeps its value.
            if (alphaSwitch.isChecked()) alphaSeekBar.setProgress(Math.round(alphaPercent));
            // Redraws with the new channels before the bars move. The bar updates then reach
            // onProgressChanged, which redraws again and rewrites the hex text from the fields, so
            // an 8-digit entry becomes 6 digits while the switch is off.
            updatePreview();
            redSeekBar.setProgress(red);
            greenSeekBar.setProgress(green);
            blueSeekBar.setProgress(blue);
        } else {
            hexCodeEditText.setError(getActivity().getString(R.string.error_et_hex));
        }
    }

    /**
     * Updates the existing color item in the {@link DataRepository}
     */
    @SuppressLint("DefaultLocale")
    private void updateExistingColor() {
        // Does nothing unless the name check passes and the save icon is visible. The icon is
        // hidden at the end, so a repeated call writes nothing.
        if (isNameValid() && menu.findItem(R.id.action_save_color).isVisible()) {
            //update fields
            colorItem.setName(colorNameEditText.getText().toString());
            colorItem.setHex(hexCodeEditText.getText().toString());
            // Alpha is written first as a two-decimal fraction, e.g. alpha 127 and rgb 167,78,188
            // give "0.50,167,78,188". buildColorString puts alpha last, and onCreate reads this
            // leading-alpha form in its catch branch.
            colorItem.setArgb(String.format(Locale.US, "%.2f", alpha / 255) + "," + red + "," + green + "," + blue);
            DataRepository.getInstance().updateItem(colorItem, getActivity());
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.toast_msg_data_item_updated, getString(R.string.save_type_color)),
                    Toast.LENGTH_SHORT).show();
            // colorItem now holds the current name and hex, so the watchers compare later edits
            // against these values.
            menu.findItem(R.id.action_save_color).setVisible(false);
        }
    }

    /**
     * Builds a color formatted string to save in {@link DualFieldRecord}
     *
     * @return comma separated red, green, blue and alpha values
     */
    private String buildColorString() {
        // Example: red 167, green 78, blue 188 and alpha 255 give "167,78,188,1.00". Locale.US
        // keeps the decimal point that onCreate's parseFloat needs.
        return red + "," + green + "," + blue + "," + String.format(Locale.US, "%.2f", alpha / 255);
    }

    /**
     * Handle the visibility of the alpha seekbar/multiplier
     */
    private void updateAlphaVisibility() {
        // Hiding the controls leaves alpha as it is; updatePreview ignores it while the switch is
        // off.
        if (alphaSwitch.isChecked()) {
            alphaSeekBar.setVisibility(View.VISIBLE);
            alphaToolTip.setVisibility(View.VISIBLE);
            alphaTitle.setVisibility(View.VISIBLE);
        } else {
            alphaSeekBar.setVisibility(View.GONE);
            alphaToolTip.setVisibility(View.GONE);
            alphaTitle.setVisibility(View.GONE);
        }
    }


    /**
     * Updates the currently shows color preview rectangle/box/square
     * according to {@link #alpha} and {@link #alphaSwitch}
     */
    private void updatePreview() {
        // Writing the hex text fires the hex watcher, so each redraw also re-evaluates the save
        // icon.
        if (alphaSwitch.isChecked()) {
            colorView.setBackgroundColor(Color.argb((int) alpha, red, green, blue));
            // Example: alpha 127 and rgb 167,78,188 give "7fa74ebc"; with the switch off the same
            // color gives "a74ebc".
            hexCodeEditText.setText(String.format("%02x%02x%02x%02x",
                    (int) alpha, red, green, blue));
        } else {
            colorView.setBackgroundColor(Color.rgb(red, green, blue));
            hexCodeEditText.setText(String.format("%02x%02x%02x", red, green, blue));

        }
        // The shadow is parsed from the text just written rather than from the fields, so it
        // matches the hex field in either length.
        setShadowColor(Color.parseColor(getString(R.string.hex_color,
                hexCodeEditText.getText().toString())));
    }

    /**
     * @return true if the name of the color is not empty
     */
    private boolean isNameValid() {
        // True whenever no record is open, since the name field is only shown for a saved color.
        // False only for an open record with an empty name, which also sets the field error.
        boolean isValid = true;
        if (colorItem != null && TextUtils.isEmpty(colorNameEditText.getText().toString())) {
            colorNameEditText.setError(getActivity().getString(R.string.error_alert_et_name_required));
            isValid = false;
        }
        return isValid;
    }


    /**
     * Shows {@link SaveColorDialog} allowing user to set the name of
     * this data item which will be stored inside the {@link DataRepository}
     */
    private void showSaveNameDialog() {
        if (isNameValid()) {
            // The target fragment and request code route the dialog's result to onActivityResult
            // under REQ_SAVE_DATA_ITEM.
            SaveColorDialog saveColorDialog = SaveColorDialog.newInstance(getString(R.string.save_type_color), null);
            saveColorDialog.setTargetFragment(this, REQ_SAVE_DATA_ITEM);
            saveColorDialog.show(getFragmentManager().beginTransaction(), "dialogSaveDataItemKey");
        }
    }

    /**
     * Saves a new color item if {@link #pendingSaveName} is not null
     * and switches off {@link #pendingSaveName}
     *
     * @see DataRepository#addItem
     */
    private void saveNewColor() {
        // With no pending name, e.g. when the dialog's bundle held none, only the failure toast
        // shows.
        if (pendingSaveName != null) {
            // New record built from the current hex text and buildColorString, with argb in
            // red,green,blue,alpha order.
            DualFieldRecord newItem = new DualFieldRecord();
            newItem.setName(pendingSaveName);
            newItem.setHex(hexCodeEditText.getText().toString());
            newItem.setArgb(buildColorString());
            DataRepository.getInstance().addItem(newItem, getActivity());
            menu.findItem(R.id.action_save_color).setVisible(false);
            Toast.makeText(getActivity(), getString(R.string.toast_msg_data_item_saved, getString(R.string.save_type_color)), Toast.LENGTH_SHORT).show();
            hexCodeEditText.clearFocus();
            pendingSaveName = null;
            // Lets the hex watcher keep the icon hidden until the hex changes. colorItem stays
            // null, so the next save adds another record rather than updating this one.
            lastSavedHex = newItem.getHex();
        } else {
            Toast.makeText(getActivity(), R.string.toast_msg_save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows an alertdialog warning about unsaved changes
     * if true the {@link #colorItem} will update with the new changes
     * otherwise it will dismiss the dialog
     */
    @SuppressLint("DefaultLocale")
    public void promptUnsavedChanges() {
        // Acts only for an open record with a non-empty name. For a new color or an empty name it
        // returns without navigating, and an empty name leaves the field error shown.
        if (colorItem != null && isNameValid()) {
            if (menu.findItem(R.id.action_save_color).isVisible()) {
                // Copies the current name, hex and leading-alpha argb before the dialog opens, so
                // Save writes the values as they were when the prompt appeared.
                final DualFieldRecord snapshot = new DualFieldRecord();
                snapshot.setName(colorNameEditText.getText().toString());
                snapshot.setArgb(String.format(Locale.US, "%.2f", alpha / 255) + "," + red + "," + green + "," + blue);
                snapshot.setHex(hexCodeEditText.getText().toString());
                AlertDialog dialog = new AlertDialog.Builder(getActivity(),
                        ThemeHelper.darkTheme ? R.style.AlertDialog_Theme_Dark : R.style.AlertDialog_Theme).create();
                dialog.setTitle(getActivity().getString(R.string.alert_title_save_changes));
                dialog.setMessage(getActivity().getString(R.string.alert_msg_save_changes));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.alert_btn_save),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                colorItem.setName(snapshot.getName());
                                colorItem.setArgb(snapshot.getArgb());
                                colorItem.setHex(snapshot.getHex());
                                DataRepository.getInstance().updateItem(colorItem, getActivity());
                                dialogInterface.dismiss();
                            }
                        });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.alert_btn_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                dialog.show();

                // when the dialog is dismissed
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs after either button and after any other dismissal, so the back
                        // stack is popped whether or not the changes were saved.
                        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            getActivity().getSupportFragmentManager().popBackStack(); //go back
                        }
                    }
                });

            } else if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // With no unsaved changes it goes back at once, again only when a back stack entry
                // exists.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Sets the background color for the inside of the
     * card item containing the color view
     *
     * @param color color to set the background to
     */
    public void setShadowColor(int color) {
        if (insideShadowView != null)
            insideShadowView.setBackground(new ColorDrawable(color));
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_SAVE_DATA_ITEM:
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen name is kept in pendingSaveName, so saveNewColor can use it now
                    // or after the duplicate warning.
                    Bundle dataBundle = data.getBundleExtra("dataItemBundleKey");
                    pendingSaveName = dataBundle.getString("dataItemSaveNameKey");
                    // warn of duplicate
                    if (DataRepository.getInstance().hasItemNamed(pendingSaveName)) {
                        // An existing name opens AlreadyExistsDialog, whose result comes back
                        // under REQ_WARN_ABOUT_SAME_NAME.
                        AlreadyExistsDialog alreadyExistsDialog = AlreadyExistsDialog.newInstance(getActivity().getString(R.string.save_type_color));
                        alreadyExistsDialog.setTargetFragment(this, REQ_WARN_ABOUT_SAME_NAME);
                        alreadyExistsDialog.show(getFragmentManager().beginTransaction(), "alreadyExistDialog");
                    } else {
                        saveNewColor();
                    }
                }
                break;

            case REQ_WARN_ABOUT_SAME_NAME:
                if (resultCode == Activity.RESULT_OK) {
                    // Confirming adds the record under the same name as the existing one, so two
                    // records can share it.
                    saveNewColor();
                } else {
                    // Any other result opens the name dialog again, and pendingSaveName stays
                    // until the next result replaces it.
                    showSaveNameDialog();
                }
                break;
        } // switch
    } // method

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // MainActivity is cast to both host interfaces, and the toolbar shadow is hidden as soon
        // as the fragment attaches.
        if (activity instanceof MainActivity) {
            hostCallback = (NavigationHost) activity;
            hostCallback.setShadowHidden(true);
            hostListener = (ColorHostListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With a retained instance, onCreate runs once per instance, so the defaults and the
        // record load below are not repeated on rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // default colour from saved preferences
        String savedColor = PreferencesHelper.getDefaultString(getActivity().getString(R.string.pref_key_color_converter_lst_color), "#a74ebc", getActivity());
        // The stored hex is the 6 or 8 digit string onStop wrote; the default a74ebc gives red
        // 167, green 78, blue 188. Alpha is reset to 255 even when the stored hex carries alpha
        // digits.
        int color = Color.parseColor(savedColor);
        red = Color.red(color);
        green = Color.green(color);
        blue = Color.blue(color);
        alpha = 255f;

        // get data item if it exists
        Bundle args = getArguments();
        if (args != null) {
            // getLong returns 0 when the bundle has no "id" key.
            long id = args.getLong("id");
            colorItem = DataRepository.getInstance().findItemById(id);
            if (colorItem != null) {
                // Split at commas into four values. RGBA order has an integer first, while
                // leading-alpha order starts with a fraction like "0.50", which fails parseInt and
                // sends control to the catch.
                String[] parts = colorItem.getArgb().split(",");

                // the values may be stored in the older alpha-first order

                try {
                    // RGBA order
                    red = Integer.parseInt(parts[0].trim());
                    green = Integer.parseInt(parts[1].trim());
                    blue = Integer.parseInt(parts[2].trim());
                    // Alpha is stored as a fraction 0..1, e.g. "1.00".
                    alpha = Float.parseFloat(parts[3].trim());

                } catch (NumberFormatException ex) {
                    // older ARGB order
                    alpha = Float.parseFloat(parts[0].trim());
                    red = Integer.parseInt(parts[1].trim());
                    green = Integer.parseInt(parts[2].trim());
                    blue = Integer.parseInt(parts[3].trim());
                    // Rewritten in RGBA order with alpha as a float string, e.g. 0.5 gives
                    // "167,78,188,0.5", which the try branch reads next time.
                    colorItem.setArgb(red + "," + green + "," + blue + "," + alpha);
                    // store it again in RGBA order
                    DataRepository.getInstance().updateItem(colorItem, getActivity());
                }
                // stored as a fraction, kept as 0..255
                alpha *= 255;
                // tell the host a saved item is being viewed
                if (hostListener != null)
                    hostListener.configureNavigationIcon(true);
            }
        }
    } // method

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_color_converter, menu);
        // Kept so the watchers, save paths and onSaveInstanceState can read and toggle the save
        // item; each newly created menu replaces the previous reference.
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_color_converter, container, false);

        // A new Handler each time the view is built, using the looper of the calling thread, here
        // the main thread.
        handler = new Handler();
        colorView = (RelativeLayout) view.findViewById(R.id.colorView);
        insideShadowView = view.findViewById(R.id.insideShadow);
        redSeekBar = (AppCompatSeekBar) view.findViewById(R.id.redSeekBar);
        greenSeekBar = (AppCompatSeekBar) view.findViewById(R.id.greenSeekBar);
        blueSeekBar = (AppCompatSeekBar) view.findViewById(R.id.blueSeekBar);
        alphaSeekBar = (AppCompatSeekBar) view.findViewById(R.id.alphaSeekBar);
        redToolTip = (AppCompatTextView) view.findViewById(R.id.redToolTipTV);
        greenToolTip = (AppCompatTextView) view.findViewById(R.id.greenToolTipTV);
        blueToolTip = (AppCompatTextView) view.findViewById(R.id.blueToolTipTV);
        alphaToolTip = (AppCompatTextView) view.findViewById(R.id.alphaToolTipTV);
        hexCodeEditText = (AppCompatEditText) view.findViewById(R.id.hexCodeET);
        colorNameEditText = (AppCompatEditText) view.findViewById(R.id.editColorNameET);
        alphaSwitch = (SwitchCompat) view.findViewById(R.id.alphaSwitch);
        alphaTitle = (AppCompatTextView) view.findViewById(R.id.titleAlphaTV);
        ImageButton copyHexBtn = (ImageButton) view.findViewById(R.id.copyHexBtn);
        LinearLayout editColorNameLL = (LinearLayout) view.findViewById(R.id.editColorNameLL);

        // Uppercases typed hex; HEX_PATTERN accepts both cases anyway.
        hexCodeEditText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
        hexCodeEditText.clearFocus();

        hexCodeEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) { //hide when not focused
                    ThemeHelper.hideKeyboard(hexCodeEditText, getActivity());
                }
            }
        });

        // editing a saved color: show and fill the name field
        if (colorItem != null) {
            editColorNameLL.setVisibility(View.VISIBLE);
            colorNameEditText.setVisibility(View.VISIBLE);
            // so we don't reset if config change happens(like rotating)
            if (savedInstanceState == null)
                colorNameEditText.setText(colorItem.getName());
            // Here the save icon follows the name alone: shown when it differs from the record's
            // name. The hex watcher below sets the same item from the hex, so whichever field
            // changed last decides.
            colorNameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (ColorConverterFragment.this.menu != null) {
                        ColorConverterFragment.this.menu.findItem(R.id.action_save_color).
                                setVisible(!colorItem.getName().equals(editable.toString()));
                    }
                }
            });
        }

        // a translucent color always turns the `alphaSwitch` on,
        // otherwise its last saved value is read from preferences
        if (alpha < 255f)
            alphaSwitch.setChecked(true);
        else
            alphaSwitch.setChecked(PreferencesHelper.getDefaultBoolean(getActivity().getString(R.string.pref_key_show_alpha), false, getActivity()));

        // Added after the initial setChecked, so that call neither writes the preference nor
        // redraws; the first redraw happens in the layout listener.
        alphaSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                compoundButton.setChecked(isChecked);
                // Each toggle becomes the preference read above for opaque colors. updatePreview
                // then switches the hex between 6 and 8 digits.
                PreferencesHelper.setDefaultBoolean(getActivity().getString(R.string.pref_key_show_alpha), isChecked, getActivity());
                updateAlphaVisibility();
                updatePreview();
            }
        });

        // padding needed to position tool tip properly
        thumbPaddingLeft = redSeekBar.getPaddingLeft();
        // Runs on typing and on every setText, including each updatePreview, so the save icon
        // tracks typed and slider-driven changes alike.
        hexCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // update the visibility of the save icon in the action bar
                if (menu != null) {
                    MenuItem saveMenuItem = menu.findItem(R.id.action_save_color);
                    if (saveMenuItem != null) {
                        if (colorItem != null) { //if were viewing an existing color
                            // For a saved record, the icon shows whenever the hex differs from the
                            // stored hex value.
                            saveMenuItem.setVisible(!colorItem.getHex().equalsIgnoreCase(editable.toString()));
                        } else { // if new color
                            // A never-saved new color always offers saving. After a save, only a
                            // hex different from lastSavedHex does, compared case-sensitively.
                            if (lastSavedHex == null) {
                                saveMenuItem.setVisible(true);
                            } else { //has been saved i.e.: viewing/editing
                                saveMenuItem.setVisible(!lastSavedHex.equals(editable.toString()));
                            }
                        }
                    }
                }
            }
        });

        copyHexBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { // copy the hex code
                AppUtils.copyToClipboard(hexCodeEditText.getText().toString(), getActivity());
            }
        });

        // Listeners are attached before the initial progress is set. Each setProgress that changes
        // a bar runs onProgressChanged, which, for the alpha bar, sets alpha from it (0..255).
        redSeekBar.setOnSeekBarChangeListener(this);
        greenSeekBar.setOnSeekBarChangeListener(this);
        blueSeekBar.setOnSeekBarChangeListener(this);
        // The alpha bar's callback replaces alpha with progress hundredths times 255, truncated,
        // so a loaded fraction is rounded to whole percent: stored 0.333 gives 84.9, progress 33,
        // then alpha 84.
        alphaSeekBar.setOnSeekBarChangeListener(this);
        // Read from the alpha bar now, but every tooltip step reassigns it before use.
        thumbBounds = alphaSeekBar.getThumb().getBounds();

        //set initial/default values from first launch and/or saved item in DB
        redSeekBar.setProgress(red);
        greenSeekBar.setProgress(green);
        blueSeekBar.setProgress(blue);
        // 0..255 to progress, e.g. 255 gives 100 and 127 gives 50.
        alphaSeekBar.setProgress(Math.round(alpha / 255 * 100));

        // Hex is applied only on Done, Search or an Enter key-down. Returning true consumes the
        // event; false leaves other actions to default handling.
        hexCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    Log.d(TAG, "Color from ET: " + textView.getText().toString());
                    applyHexInput(textView.getText().toString());
                    ThemeHelper.hideKeyboard(hexCodeEditText, getActivity());
                    return true;
                }
                return false;
            }
        });

        // Fires after layout, when the thumb drawables have real bounds. It repeats
        // onProgressChanged's placement for bars whose initial setProgress changed nothing and so
        // raised no callback.
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onGlobalLayout() {
                // position the tooltips once the seekbars have been laid out

                thumbBounds = redSeekBar.getThumb().getBounds();
                redToolTip.setX(thumbPaddingLeft + thumbBounds.left);
                // Three string resources chosen by digit count: under 10, under 100, and 100 or
                // more.
                if (red < 10) {
                    redToolTip.setText(getActivity().getString(R.string.rgb_less_than_10, red));
                } else if (red < 100) {
                    redToolTip.setText(getActivity().getString(R.string.rgb_less_than_100, red));
                } else {
                    redToolTip.setText(getActivity().getString(R.string.rgb_greater_than_100, red));
                }

                thumbBounds = greenSeekBar.getThumb().getBounds();
                greenToolTip.setX(thumbPaddingLeft + thumbBounds.left);
                if (green < 10) {
                    greenToolTip.setText(getActivity().getString(R.string.rgb_less_than_10, green));
                } else if (green < 100) {
                    greenToolTip.setText(getActivity().getString(R.string.rgb_less_than_100, green));
                } else {
                    greenToolTip.setText(getActivity().getString(R.string.rgb_greater_than_100, green));
                }

                thumbBounds = blueSeekBar.getThumb().getBounds();
                blueToolTip.setX(thumbPaddingLeft + thumbBounds.left);
                if (blue < 10) {
                    blueToolTip.setText(getActivity().getString(R.string.rgb_less_than_10, blue));
                } else if (blue < 100) {
                    blueToolTip.setText(getActivity().getString(R.string.rgb_less_than_100, blue));
                } else {
                    blueToolTip.setText(getActivity().getString(R.string.rgb_greater_than_100, blue));
                }

                thumbBounds = alphaSeekBar.getThumb().getBounds();
                alphaToolTip.setX(thumbPaddingLeft + thumbBounds.left);
                // Progress is read as hundredths: 0 uses the integer resource with 0, 99 the
                // postfix resource, and others the prefix resource. For example, 50 is formatted
                // as 0.50 with the default locale's separator.
                int progressAlpha = alphaSeekBar.getProgress();

                if (progressAlpha == 0) {
                    alphaToolTip.setText(getActivity().getString(R.string.rgb_less_than_10, 0));
                } else if (progressAlpha == 99) {
                    alphaToolTip.setText(getActivity().getString(R.string.postfix_space,
                            String.format("%.02f", (float) progressAlpha / 100)));
                } else {
                    alphaToolTip.setText(getActivity().getString(R.string.prefix_space,
                            String.format("%.02f", (float) progressAlpha / 100)));
                }

                // First full redraw of preview, hex and shadow, and the first time the alpha
                // controls follow the switch.
                updatePreview();
                updateAlphaVisibility();
                // only needed once
                ViewTreeObserver obs = view.getViewTreeObserver();
                obs.removeOnGlobalLayoutListener(this);
            }
        });

        // restore item names once an orientation change happens
        if (savedInstanceState != null) {
            // The record is retained with the instance; only the typed name comes from the bundle,
            // and onSaveInstanceState writes that key whenever colorItem is set. The cursor goes
            // after the name.
            if (colorItem != null) {
                String savedItemName = savedInstanceState.getString("savedItemNameKey");
                colorNameEditText.setText(savedItemName);
                colorNameEditText.setSelection(savedItemName.length());
            }

            // restore the save/check icon after rotation
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs on handler after 250 ms and reads menu only then. onStop removes it if
                    // it is still queued, and a null menu skips it.
                    if (menu != null)
                        menu.findItem(R.id.action_save_color).setVisible(savedInstanceState.getBoolean("isShowingSaveIcon"));
                }
            }, 250L);

            // Restores the host's navigation icon, which onCreate set only when the instance was
            // first created.
            if (savedInstanceState.getBoolean("isSavedColor") && hostListener != null)
                hostListener.configureNavigationIcon(true);
            if (hostCallback != null)
                hostCallback.setShadowHidden(colorItem != null);
            // Setting the saved hex fires the hex watcher; the delayed runnable runs later, so its
            // saved icon visibility wins when menu is set.
            if (savedInstanceState.containsKey("hexColorKey"))
                hexCodeEditText.setText(savedInstanceState.getString("hexColorKey"));
        } // savedState/config change/rotation
        else {
            // make sure the save icon is not showing on first launch
            if (colorItem != null) { // if the item exists in DB
                // Posted on a separate Handler, so onStop's removeCallbacksAndMessages on handler
                // does not cancel it. It hides an icon that the initial setProgress and setText
                // calls may have shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (menu != null)
                            menu.findItem(R.id.action_save_color).setVisible(false);
                    }
                }, 100L);
            }
        }
        // Queued on the field, so the cursor moves after this method's own setText calls.
        hexCodeEditText.post(new Runnable() {
            @Override
            public void run() {
                // move the cursor to the end of the text
                hexCodeEditText.setSelection(hexCodeEditText.getText().length());
            }
        });

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save updates the open record or, for a new color, starts the naming flow.
        if (item.getItemId() == R.id.action_save_color) {
            if (colorItem != null) {
                updateExistingColor();
            } else {
                showSaveNameDialog();
            }
        } else if (item.getItemId() == R.id.action_share_color) {
            // Shared text example: "RGBA(167,78,188,1.00)", a newline, then "Hex: #" followed by
            // the field's text.
            StringBuilder sb = new StringBuilder();
            sb.append("RGBA(" + buildColorString() + ")").
                    append("\n")
                    .append("Hex: #" + hexCodeEditText.getText().toString());
            startActivity(Intent.createChooser(AppUtils.createShareIntentWithSubject(getActivity()
                            .getString(R.string.text_subject_shared_color),
                    sb.toString()), getString(R.string.title_share)));
        }
        // Reports every item as handled, including ones this menu does not define.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Clearing focus fires the hex field's focus listener, which hides the keyboard.
        if (hexCodeEditText.isFocused())
            hexCodeEditText.clearFocus(); //if focused when changing color clear it as its not valid
        // Routes by view id. Each channel branch stores progress as the channel, moves that bar's
        // tooltip to its thumb and relabels it, and every path ends in updatePreview.
        if (seekBar.getId() == R.id.redSeekBar) {
            red = progress;
            thumbBounds = seekBar.getThumb().getBounds();
            redToolTip.setX(thumbPaddingLeft + thumbBounds.left);
            if (progress < 10) {
                redToolTip.setText(getActivity().getString(R.string.rgb_less_than_10, red));
            } else if (progress < 100) {
                redToolTip.setText(getActivity().getString(R.string.rgb_less_than_100, red));
            } else {
                redToolTip.setText(getActivity().getString(R.string.rgb_greater_than_100, red));
            }
        } else if (seekBar.getId() == R.id.greenSeekBar) {
            green = progress;
            thumbBounds = seekBar.getThumb().getBounds();
            greenToolTip.setX(seekBar.getPaddingLeft() + thumbBounds.left);
            if (progress < 10) {
                greenToolTip.setText(getActivity().getString(R.string.rgb_less_than_10, green));
            } else if (progress < 100) {
                greenToolTip.setText(getActivity().getString(R.string.rgb_less_than_100, green));
            } else {
                greenToolTip.setText(getActivity().getString(R.string.rgb_greater_than_100, green));
            }
        } else if (seekBar.getId() == R.id.blueSeekBar) {
            blue = progress;
            thumbBounds = seekBar.getThumb().getBounds();
            blueToolTip.setX(thumbPaddingLeft + thumbBounds.left);
            if (progress < 10) {
                blueToolTip.setText(getActivity().getString(R.string.rgb_less_than_10, blue));
            } else if (progress < 100) {
                blueToolTip.setText(getActivity().getString(R.string.rgb_less_than_100, blue));
            } else {
                blueToolTip.setText(getActivity().getString(R.string.rgb_greater_than_100, blue));
            }
        } else if (seekBar.getId() == R.id.alphaSeekBar) {
            // Example: progress 33 gives 0.33 * 255 = 84.15, stored as 84; progress 0 and 100 give
            // 0 and 255.
            if (progress == 0) {
                alpha = 0;
            } else {
                alpha = (float) progress / 100;
            }
            alpha = (int) (alpha * 255);
            thumbBounds = seekBar.getThumb().getBounds();
            alphaToolTip.setX(thumbPaddingLeft + thumbBounds.left);
            if (progress == 0) {
                alphaToolTip.setText(getActivity().getString(R.string.rgb_less_than_10, 0));
            } else if (progress == 99) {
                alphaToolTip.setText(getActivity().getString(R.string.postfix_space,
                        String.format("%.02f", (float) progress / 100)));
            } else {
                alphaToolTip.setText(getActivity().getString(R.string.prefix_space,
                        String.format("%.02f", (float) progress / 100)));
            }
        }
        // Runs for every bar, including progress set in code, so the hex text is rewritten after
        // each change.
        updatePreview();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hostCallback != null) {
            // The title depends on whether a saved record is open, and the shadow is hidden again
            // on each resume with a host.
            String title = colorItem != null ? getString(R.string.fragment_title_edit_type, getString(R.string.save_type_color)) : getString(R.string.nav_title_color_converter);
            hostCallback.setToolbarTitle(title);
            hostCallback.setShadowHidden(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreateView reads when savedInstanceState is
        // non-null.
        boolean isViewingColor = colorItem != null; //true if viewing color
        if (isViewingColor)
            outState.putString("savedItemNameKey", colorNameEditText.getText().toString());
        MenuItem saveItem = menu.findItem(R.id.action_save_color);
        if (saveItem != null)
            outState.putBoolean("isShowingSaveIcon", saveItem.isVisible());
        outState.putBoolean("isSavedColor", isViewingColor);
        // The hex text is saved as it stands, even when it does not match HEX_PATTERN.
        outState.putString("hexColorKey", hexCodeEditText.getText().toString());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStop() {
        if (hexCodeEditText != null) {
            // Hides the keyboard and drops queued runnables, such as the 250 ms icon restore,
            // before the hex is stored.
            ThemeHelper.hideKeyboard(hexCodeEditText, getActivity());
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        //save the color to get it back on next launch; only a valid hex, since onCreate parses it
        if (hexCodeEditText.getText().toString().matches(HEX_PATTERN))
            PreferencesHelper.setDefaultString(getString(R.string.pref_key_color_converter_lst_color),
                    getString(R.string.hex_color, hexCodeEditText.getText().toString()), getActivity());
        super.onStop();
    }
}
