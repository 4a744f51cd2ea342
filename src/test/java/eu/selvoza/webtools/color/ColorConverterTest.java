/*
 * Drives the colour converter screen through its widgets in Robolectric and checks what it shows,
 * shares and stores. The helpers open the screen from the drawer, type a hex and press Done, fill
 * and confirm the naming dialog, and seed a saved record so the saved-colours list has a row to
 * edit. Each action is followed by running the main looper so that posted work lands before the
 * assertions. The activity, its controller and lookups such as view, tapAction, latestDialog,
 * menuItem and storedColors come from ColorTestBase.
 */
package eu.selvoza.webtools.color;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.fragments.ColorConverterFragment;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.DualFieldRecord;

import static eu.selvoza.webtools.TestSupport.idle;
import static eu.selvoza.webtools.TestSupport.idleFor;
import static eu.selvoza.webtools.TestSupport.openFromDrawer;
import static eu.selvoza.webtools.TestSupport.title;
import static eu.selvoza.webtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The colour converter, opened from the drawer or from the saved-colours list. It starts on the
 * default #A74EBC (167, 78, 188).
 */
public class ColorConverterTest extends ColorTestBase {

    void openConverter() {
        openFromDrawer(activity, R.id.nav_color_converter);
    }

    /**
     * Returns the field's text as shown, which the assertions expect without a leading '#', e.g.
     * "A74EBC".
     */
    String hex() {
        return ((EditText) view(R.id.hexCodeET)).getText().toString();
    }

    SeekBar bar(int id) {
        return view(id);
    }

    /**
     * Casts the preview's background to ColorDrawable and returns its full ARGB int, so a
     * translucent colour shows in the top byte, e.g. 0x7FA74EBC.
     */
    int preview() {
        return ((ColorDrawable) view(R.id.colorView).getBackground()).getColor();
    }

    /**
     * Setting the text is followed by the Done editor action, which is what these tests use to
     * have the typed value applied; idle then runs whatever that action posted before the caller
     * asserts.
     */
    void enterHex(String hex) {
        EditText field = view(R.id.hexCodeET);
        field.setText(hex);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    /**
     * Fills the name field inside the dialog's TextInputLayout and confirms with the positive
     * button; the dialog that appears next, if any, is read afterwards through latestDialog.
     */
    void name(AlertDialog dialog, String name) {
        ((TextInputLayout) dialog.findViewById(R.id.tilNewFolder)).getEditText().setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * The third value goes to setArgb as given, so tests can store both the current "R,G,B,alpha"
     * text and an older alpha-first one; the record is added through the repository with the
     * activity as context.
     */
    DualFieldRecord seed(String name, String hex, String rgba) {
        DualFieldRecord record = new DualFieldRecord();
        record.setName(name);
        record.setHex(hex);
        record.setArgb(rgba);
        DataRepository.getInstance().addItem(record, activity);
        return record;
    }

    /** Saved colours list: tap the only row, then Edit in the bottom sheet. */
    void openSaved() throws Exception {
        openFromDrawer(activity, R.id.nav_saved_colors);
        final RecyclerView list = view(R.id.recyclerSavedData);
        // The list fills after the drawer tap, so the looper is run until a row exists, failing
        // after 10 s.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() > 0;
            }
        });
        // Exactly one record is seeded before this is called, so child 0 is that record's row; the
        // tap opens a dialog whose Edit entry is clicked next.
        list.getChildAt(0).performClick();
        idle();
        latestDialog().findViewById(R.id.bottomSheetViewEditItemLL).performClick();
        // Moves the looper clock on 300 ms so work posted with a delay after the Edit tap has run
        // before the test looks at the editor.
        idleFor(300);
    }

    @Test
    public void opensOnTheLastColor() {
        openConverter();
        assertEquals("Color converter", title(activity));
        assertEquals("A74EBC", hex());
        assertEquals(167, bar(R.id.redSeekBar).getProgress());
        assertEquals(78, bar(R.id.greenSeekBar).getProgress());
        assertEquals(188, bar(R.id.blueSeekBar).getProgress());
        assertEquals(0xFFA74EBC, preview());
        // The alpha switch starts off, so the bar stays hidden and the hex has six digits while
        // the preview is opaque.
        assertEquals(View.GONE, view(R.id.alphaSeekBar).getVisibility());
    }

    @Test
    public void barsUpdatePreviewAndHex() {
        openConverter();
        bar(R.id.redSeekBar).setProgress(5);
        bar(R.id.blueSeekBar).setProgress(255);
        // Red 5 becomes 05, green stays at 4E and blue 255 becomes FF, giving "054EFF"; the
        // tooltip text is trimmed before parsing.
        assertEquals("054EFF", hex());
        assertEquals(Color.rgb(5, 78, 255), preview());
        assertEquals(5, Integer.parseInt(((TextView) view(R.id.redToolTipTV)).getText().toString().trim()));
    }

    @Test
    public void typedHexSetsTheBars() {
        openConverter();
        // 00FF80 splits into 0x00, 0xFF and 0x80, so the bars read 0, 255 and 128.
        enterHex("00FF80");
        assertEquals(0, bar(R.id.redSeekBar).getProgress());
        assertEquals(255, bar(R.id.greenSeekBar).getProgress());
        assertEquals(128, bar(R.id.blueSeekBar).getProgress());
        assertEquals(0xFF00FF80, preview());
        // eight digits with the alpha switch on: alpha 0x80 is the bar's 50 %
        view(R.id.alphaSwitch).performClick();
        enterHex("80FF0000");
        assertEquals(50, bar(R.id.alphaSeekBar).getProgress());
        assertEquals(255, bar(R.id.redSeekBar).getProgress());
        // The typed 80 comes back as 7F: 128 shows as 50 on the percent bar, and that 50 % is
        // written back as 0x7F.
        assertEquals("7FFF0000", hex());
    }

    @Test
    public void rejectedHexShowsErrorAndReopensOnTheLastGoodColor() {
        openConverter();
        EditText field = view(R.id.hexCodeET);
        // Three rejections of different kinds: only three digits, a sign character, and letters
        // outside hex; after each one the red bar must still read 167, so a rejected value never
        // reaches the bars.
        for (String bad : new String[]{"FFF", "-12345", "GG0000"}) {
            enterHex(bad);
            assertEquals(activity.getString(R.string.error_et_hex), field.getError().toString());
            assertEquals(167, bar(R.id.redSeekBar).getProgress());
        }
        // leaving with the rejected text, then coming back
        openFromDrawer(activity, R.id.nav_color_picker);
        openConverter();
        // Coming back shows A74EBC again, so the rejected text was not kept as the last colour.
        assertEquals("A74EBC", hex());
    }

    @Test
    public void alphaSwitchShowsAlphaAndIsRemembered() {
        openConverter();
        view(R.id.alphaSwitch).performClick();
        assertEquals(View.VISIBLE, view(R.id.alphaSeekBar).getVisibility());
        // With the switch on the hex gains an FF alpha prefix; bar 50 then gives 7F, matching the
        // preview's top byte.
        assertEquals("FFA74EBC", hex());
        bar(R.id.alphaSeekBar).setProgress(50);
        assertEquals("7FA74EBC", hex());
        assertEquals(0x7FA74EBC, preview());
        // The preference is read with a default of false, so this passes only if the switch stored
        // true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.pref_key_show_alpha), false));
        view(R.id.alphaSwitch).performClick();
        assertEquals(View.GONE, view(R.id.alphaSeekBar).getVisibility());
        assertEquals("A74EBC", hex());
    }

    @Test
    public void copyHex() {
        openConverter();
        view(R.id.copyHexBtn).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("A74EBC", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsRgbaAndHex() {
        openConverter();
        tapAction(R.id.action_share_color);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The started activity carries the share intent under EXTRA_INTENT; alpha is written with
        // two decimals, as "1.00" for an opaque colour.
        assertEquals("RGBA(167,78,188,1.00)\nHex: #A74EBC", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.text_subject_shared_color), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void saveNewColorThenDuplicateName() {
        openConverter();
        // Green 80 is 0x50, hence the stored hex A750BC and the stored text "167,80,188,1.00" with
        // alpha last.
        bar(R.id.greenSeekBar).setProgress(80);
        tapAction(R.id.action_save_color);
        name((AlertDialog) latestDialog(), "Orchid");
        assertEquals("Color saved", ShadowToast.getTextOfLatestToast());
        // Once saved, the save action hides until the colour changes again.
        assertFalse(menuItem(R.id.action_save_color).isVisible());
        List<DualFieldRecord> stored = storedColors();
        assertEquals("Orchid", stored.get(0).getName());
        assertEquals("A750BC", stored.get(0).getHex());
        assertEquals("167,80,188,1.00", stored.get(0).getArgb());
        // a change shows the save action again; the same name asks first
        bar(R.id.greenSeekBar).setProgress(81);
        tapAction(R.id.action_save_color);
        name((AlertDialog) latestDialog(), "Orchid");
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, storedColors().size());
    }

    @Test
    public void savedFieldsDoNotFollowTheLocale() {
        Locale before = Locale.getDefault();
        // Germany's locale writes decimals with a comma; the expected "0.50" shows the stored
        // alpha is formatted with a dot regardless, and the finally block restores the JVM-wide
        // default for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            openConverter();
            view(R.id.alphaSwitch).performClick();
            enterHex("80A74EBC");
            tapAction(R.id.action_save_color);
            name((AlertDialog) latestDialog(), "Half");
            assertEquals("167,78,188,0.50", storedColors().get(0).getArgb());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void editSavedColorRenameAndUpdate() throws Exception {
        // Seeded with lowercase hex and a one-decimal alpha; green 139 is 0x8B.
        DualFieldRecord sea = seed("Sea", "2e8b57", "46,139,87,1.0");
        openSaved();
        assertEquals("Edit Color", title(activity));
        EditText name = view(R.id.editColorNameET);
        assertEquals("Sea", name.getText().toString());
        assertEquals(139, bar(R.id.greenSeekBar).getProgress());
        // While editing, the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) view(R.id.drawer_layout)).getDrawerLockMode(android.view.Gravity.START));
        // a picker-saved (lowercase) colour moved away and back is not a change
        bar(R.id.greenSeekBar).setProgress(140);
        bar(R.id.greenSeekBar).setProgress(139);
        assertFalse(menuItem(R.id.action_save_color).isVisible());
        name.setText("Ocean");
        bar(R.id.redSeekBar).setProgress(0);
        // In edit mode the save action stores at once without asking for a name; the unchanged id
        // shows the record was updated rather than added, and its hex comes back uppercase.
        tapAction(R.id.action_save_color);
        assertEquals("Color updated", ShadowToast.getTextOfLatestToast());
        DualFieldRecord stored = storedColors().get(0);
        assertEquals(sea.getId(), stored.getId());
        assertEquals("Ocean", stored.getName());
        assertEquals("008B57", stored.getHex());
    }

    @Test
    public void oldAlphaFirstRecordIsReadAndRewritten() throws Exception {
        // The alpha-first text puts 0.50 before red, green and blue.
        seed("Old", "7F2E8B57", "0.50,46,139,87");
        openSaved();
        assertEquals(46, bar(R.id.redSeekBar).getProgress());
        assertEquals(87, bar(R.id.blueSeekBar).getProgress());
        assertEquals(50, bar(R.id.alphaSeekBar).getProgress());
        assertEquals(View.VISIBLE, view(R.id.alphaSeekBar).getVisibility());
        // Opening it rewrites the record with alpha last, written here as "0.5".
        assertEquals("46,139,87,0.5", storedColors().get(0).getArgb());
    }

    @Test
    public void backWithChangesAsksThenSaves() throws Exception {
        seed("Sea", "2E8B57", "46,139,87,1.00");
        openSaved();
        // Blue 0 turns 2E8B57 into 2E8B00, which is what the positive answer must store.
        bar(R.id.blueSeekBar).setProgress(0);
        activity.onBackPressed();
        idle();
        AlertDialog prompt = (AlertDialog) latestDialog();
        // The dialog's title is read through the alertTitle view inside it.
        assertEquals(activity.getString(R.string.alert_title_save_changes),
                ((TextView) prompt.findViewById(R.id.alertTitle)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2E8B00", storedColors().get(0).getHex());
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ColorConverterFragment);
    }

    @Test
    public void backWithoutChangesLeavesAtOnce() throws Exception {
        seed("Sea", "2E8B57", "46,139,87,1.00");
        openSaved();
        activity.onBackPressed();
        idle();
        // With nothing changed, back raises no prompt and one idle is enough to leave the
        // converter.
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ColorConverterFragment);
    }

    @Test
    public void lastColorIsRemembered() {
        openConverter();
        enterHex("123456");
        openFromDrawer(activity, R.id.nav_color_picker);
        // Checked after switching to the picker; the stored value carries a '#' while the field
        // shows the hex without one.
        assertEquals("#123456", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(activity.getString(R.string.pref_key_color_converter_lst_color), null));
        openConverter();
        assertEquals("123456", hex());
        // 0x34 is 52, the green part of 123456.
        assertEquals(0x34, bar(R.id.greenSeekBar).getProgress());
    }

    @Test
    public void rotationKeepsTranslucentColor() {
        openConverter();
        view(R.id.alphaSwitch).performClick();
        bar(R.id.alphaSeekBar).setProgress(40);
        String before = hex();
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(40, bar(R.id.alphaSeekBar).getProgress());
        assertEquals(before, hex());
        // 40 % of 255 is 102, so the recreated screen must show alpha 102 and the same hex;
        // recreate replaces the activity, so the field is reloaded from the controller.
        assertEquals(Color.argb(102, 167, 78, 188), preview());
    }
}
