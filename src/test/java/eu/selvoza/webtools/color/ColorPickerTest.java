package eu.selvoza.webtools.color;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.Callable;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.model.DualFieldRecord;
import eu.selvoza.webtools.views.CircleDrawable;
import eu.selvoza.webtools.views.CirclePickerView;
import eu.selvoza.webtools.views.TouchImageView;

import static eu.selvoza.webtools.TestSupport.idle;
import static eu.selvoza.webtools.TestSupport.openFromDrawer;
import static eu.selvoza.webtools.TestSupport.title;
import static eu.selvoza.webtools.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The colour picker, opened from the drawer. The test image is 200x100, left half red, right half
 * blue; the image view is 320x210 px, so it is fitted at 1.6x to x 0..320, y 25..185.
 */
public class ColorPickerTest extends ColorTestBase {

    /**
     * Red fills x 0..100 and blue x 100..200 of a 200x100 bitmap; PNG is lossless, so the decoded
     * pixels stay exactly Color.RED and Color.BLUE, which the exact assertions depend on.
     */
    static byte[] redBluePng() {
        Bitmap bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint();
        p.setColor(Color.RED);
        c.drawRect(0, 0, 100, 100, p);
        p.setColor(Color.BLUE);
        c.drawRect(100, 0, 200, 100, p);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    void openPicker() {
        openFromDrawer(activity, R.id.nav_color_picker);
    }

    void pickFromGallery() {
        pickFromGallery(redBluePng());
    }

    void pickFromGallery(byte[] png) {
        tapAction(R.id.action_open_gallery);
        // The sent intent is checked first, so the helper fails if the gallery action started
        // anything else.
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, sent.getAction());
        assertEquals("image/*", sent.getType());
        Uri uri = Uri.parse("content://test.images/1");
        // The stream must be registered before receiveResult, since the result handling opens the
        // Uri.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Touches the locked image so that the ring (56 px above the finger) sits on x, y. */
    void pick(float x, float y) {
        CirclePickerView picker = view(R.id.imageViewLocked);
        long t = SystemClock.uptimeMillis();
        // Both events are at y + 56; e.g. pick(240, 105) touches (240, 161).
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y + 56, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y + 56, 0));
        idle();
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Locking comes after the image has loaded, since the lock action only shows once an image is
     * there.
     */
    void loadAndLock() {
        openPicker();
        pickFromGallery();
        tapAction(R.id.action_lock_image);
    }

    /**
     * Taps the save button, fills the name and confirms; the dialog returned is whatever shows
     * next, which is the duplicate warning for a used name or the name dialog still open when the
     * name is refused.
     */
    AlertDialog saveAs(String name) {
        view(R.id.saveColorIB).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) latestDialog();
        ((TextInputLayout) dialog.findViewById(R.id.tilNewFolder)).getEditText().setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return (AlertDialog) latestDialog();
    }

    @Test
    public void opensEmpty() {
        openPicker();
        assertEquals("Color picker", title(activity));
        assertEquals(View.VISIBLE, view(R.id.emptyLayoutLL).getVisibility());
        assertEquals(View.GONE, view(R.id.imageViewHolder).getVisibility());
        assertFalse(menuItem(R.id.action_lock_image).isVisible());
        assertFalse(menuItem(R.id.action_unlock_image).isVisible());
        // Before any pick the hex text is "#00ffff", lowercase with '#', unlike the converter's
        // field.
        assertEquals("#00ffff", text(R.id.hexColorPicker));
    }

    @Test
    public void galleryImageShowsTintedByDominantColor() throws Exception {
        final Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The tint is worked out on another thread, where an exception would not fail the test by
        // itself, so the default handler records it and the test asserts none occurred; the
        // previous handler is put back once the tint has appeared.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                crash[0] = e;
            }
        });
        openPicker();
        pickFromGallery();
        assertEquals(View.GONE, view(R.id.emptyLayoutLL).getVisibility());
        final TouchImageView image = view(R.id.imageView);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The shown bitmap keeps the full 200 px width and blue at (150, 50).
        assertEquals(200, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(150, 50));
        assertTrue(menuItem(R.id.action_lock_image).isVisible());
        // the dominant colour, worked out on a thread, tints the background at alpha 0x7F
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return image.getBackground() instanceof ColorDrawable;
            }
        });
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertNull(crash[0]);
        int tint = ((ColorDrawable) image.getBackground()).getColor();
        assertEquals(0x7F, Color.alpha(tint));
        // Both halves have equal area, so either red or blue may come out dominant; the test
        // accepts a strong channel in either.
        assertTrue(Color.red(tint) > 0xE0 || Color.blue(tint) > 0xE0);
    }

    /**
     * Stands in for the system media provider: a file:// camera output goes through its scanner
     * (Intent.migrateExtraStreamToClipData), which here answers with the file's own Uri, where the
     * platform's gives a content Uri of that file.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * arg is taken as a file path and answered with that file's own Uri under EXTRA_STREAM;
         * every other method returns null, 0 or true.
         */
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle answer = new Bundle();
            answer.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return answer;
        }

        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void cameraPhotoLoadsAndItsFileIsDeleted() throws Exception {
        // Registering the provider under the media store's authority routes the store's call to
        // MediaScanner, and the resolve info gives ACTION_IMAGE_CAPTURE an activity to start.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        openPicker();
        tapAction(R.id.action_open_camera);
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.getAction());
        // The output path points at a file the app created before launching the camera, named with
        // a JPEG_ prefix; the test writes PNG bytes into it and returns no data, as a camera
        // writing to EXTRA_OUTPUT does.
        File photo = new File(((Uri) sent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertTrue(photo.getName().startsWith("JPEG_") && photo.exists());
        FileOutputStream out = new FileOutputStream(photo);
        out.write(redBluePng());
        out.close();
        shadowOf(activity).receiveResult(sent, Activity.RESULT_OK, null);
        idle();
        TouchImageView image = view(R.id.imageView);
        // (50, 50) is in the red half, so this shows the file's content was loaded; the next
        // assertions check the view shows and the file is gone.
        assertEquals(Color.RED, ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(50, 50));
        assertEquals(View.VISIBLE, view(R.id.imageViewHolder).getVisibility());
        assertFalse(photo.exists());
    }

    @Test
    public void lockThenTouchPicksThePixel() {
        loadAndLock();
        assertEquals(View.VISIBLE, view(R.id.imageViewLocked).getVisibility());
        assertEquals(View.GONE, view(R.id.imageView).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.colorInfoCardView).getVisibility());
        assertTrue(menuItem(R.id.action_unlock_image).isVisible());
        assertFalse(menuItem(R.id.action_lock_image).isVisible());
        assertFalse(menuItem(R.id.action_open_gallery).isVisible());
        assertFalse(menuItem(R.id.action_open_camera).isVisible());
        // With the 1.6x fit starting at y 25, view (240, 105) maps to image (150, 50), blue; the
        // hex is lowercase with '#', the RGB text comma-spaced.
        pick(240, 105);
        assertEquals("#0000ff", text(R.id.hexColorPicker));
        assertEquals("0, 0, 255", text(R.id.rgbColorPicker));
        assertTrue(view(R.id.colorView).getBackground() instanceof CircleDrawable);
        // View (80, 105) maps to image (50, 50), in the red half.
        pick(80, 105);
        assertEquals("#ff0000", text(R.id.hexColorPicker));
    }

    @Test
    public void pinchZoomAndPanAreWhatLockCaptures() {
        openPicker();
        pickFromGallery();
        TouchImageView image = view(R.id.imageView);
        // pinch apart around (160, 105) from a span of 200 to 440 (minimum scaling span: 170),
        // then drag 100 px right
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 105, 0));
        for (int i = 0; i <= 6; i++)
            image.dispatchTouchEvent(twoFingers(t, t + 10 + 10 * i, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << 8)
                    : MotionEvent.ACTION_MOVE, 100 + 20 * i));
        image.dispatchTouchEvent(twoFingers(t, t + 90, MotionEvent.ACTION_POINTER_UP | (1 << 8), 220));
        // After the second finger lifts, the first lifts where it stood at half-span 220, 160 -
        // 220 = -60.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, -60, 105, 0));
        t += 500;
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 200, 100, 0));
        float[] m = new float[9];
        image.getImageMatrix().getValues(m);
        // m[0] is the x scale, about 1.6 times the pinch's 2.2, so near 3.5; m[2] is the x
        // translation, still negative after the 100 px pan, so the image overhangs the left edge.
        assertTrue(m[0] > 2.5f && m[2] < 0);
        // Locking takes over the zoomed and panned matrix, which is why the next pick lands on
        // red.
        tapAction(R.id.action_lock_image);
        // unzoomed, (200, 15) is above the image and blue would be under x 200; zoomed and
        // panned, red fills it
        pick(200, 15);
        assertEquals("#ff0000", text(R.id.hexColorPicker));
    }

    /** Two fingers on y 105, symmetric about x 160, each halfSpan from it. */
    static MotionEvent twoFingers(long down, long time, int action, float halfSpan) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 160 + (i == 0 ? -halfSpan : halfSpan);
            coords[i].y = 105;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers with ids 0 and 1 at half-span either side of x 160; the remaining arguments
        // set meta and button state 0, precision 1 and device, edge flags, source and flags 0.
        return MotionEvent.obtain(down, time, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void paletteListsSwatchesAndTapCopiesHex() throws Exception {
        loadAndLock();
        final RecyclerView palette = view(R.id.paletteRecycler);
        // The palette adapter is filled after the image is analysed, so the looper is run until it
        // has items.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return palette.getAdapter() != null && palette.getAdapter().getItemCount() > 0;
            }
        });
        assertTrue(palette.getAdapter().getItemCount() <= 6);
        // Measuring and laying out the list at 320x56 exactly makes its first row exist so its
        // text and click can be checked.
        palette.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(56, View.MeasureSpec.EXACTLY));
        palette.layout(0, 0, 320, 56);
        View row = palette.getChildAt(0);
        String hex = ((TextView) row.findViewById(R.id.titleTV)).getText().toString();
        // Swatch labels are lowercase six-digit hex with '#', and the same text goes to the
        // clipboard.
        assertTrue(hex.matches("#[0-9a-f]{6}"));
        row.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(hex, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        // the arrow hides and shows the palette
        view(R.id.showPaletteIB).performClick();
        assertEquals(View.GONE, view(R.id.paletteCardView).getVisibility());
        view(R.id.showPaletteIB).performClick();
        assertEquals(View.VISIBLE, view(R.id.paletteCardView).getVisibility());
    }

    @Test
    public void shareSendsRgbAndHex() {
        loadAndLock();
        pick(240, 105);
        view(R.id.shareColorIB).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The picker wraps its share in a chooser; the text uses "RGB(r, g, b)" and lowercase hex
        // with '#', unlike the converter's RGBA form.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("RGB(0, 0, 255)\nHex: #0000ff", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.text_subject_shared_color), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void saveStoresTheColorAndDuplicateNameAsks() {
        loadAndLock();
        pick(80, 105);
        saveAs("Poppy");
        assertEquals("Color saved", ShadowToast.getTextOfLatestToast());
        List<DualFieldRecord> stored = storedColors();
        assertEquals(1, stored.size());
        assertEquals("Poppy", stored.get(0).getName());
        // The picker stores lowercase hex without '#' and alpha with one decimal, "1.0".
        assertEquals("ff0000", stored.get(0).getHex());
        assertEquals("255,0,0,1.0", stored.get(0).getArgb());
        // the same name again: the warning; Cancel asks for a name again, Save stores a second one
        AlertDialog warning = saveAs("Poppy");
        // Cancel on the warning opens the name dialog again as a new dialog, which assertNotEquals
        // confirms.
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog again = (AlertDialog) latestDialog();
        assertNotEquals(warning, again);
        ((TextInputLayout) again.findViewById(R.id.tilNewFolder)).getEditText().setText("Poppy");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, storedColors().size());
    }

    @Test
    public void emptyNameIsRefused() {
        loadAndLock();
        AlertDialog dialog = saveAs("");
        // An empty name keeps the name dialog open with the required-name error and stores
        // nothing.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_alert_et_name_required),
                ((TextInputLayout) dialog.findViewById(R.id.tilNewFolder)).getError().toString());
        assertEquals(0, storedColors().size());
    }

    @Test
    public void unlockReturnsToTheZoomableImage() {
        loadAndLock();
        tapAction(R.id.action_unlock_image);
        assertEquals(View.VISIBLE, view(R.id.imageView).getVisibility());
        assertEquals(View.GONE, view(R.id.imageViewLocked).getVisibility());
        assertEquals(View.GONE, view(R.id.colorInfoCardView).getVisibility());
        // Unlocking brings back the lock, gallery and zoomable image and hides the colour card and
        // the unlock action.
        assertTrue(menuItem(R.id.action_lock_image).isVisible());
        assertTrue(menuItem(R.id.action_open_gallery).isVisible());
        assertFalse(menuItem(R.id.action_unlock_image).isVisible());
    }

    @Test
    public void pickerReadsTheImagePixelUnderTheRingWhenScaled() {
        // A standalone picker outside the activity layout, so only its own measure and layout set
        // the fit.
        CirclePickerView picker = new CirclePickerView(activity);
        picker.setImageBitmap(BitmapFactory.decodeByteArray(redBluePng(), 0, redBluePng().length));
        // the 200x100 image is fitted at 2x into 400x200, so view (180, 60) is image (90, 30): red
        picker.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        picker.layout(0, 0, 400, 200);
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 180, 60 + 56, 0));
        // A down event alone updates the active colour; no up is needed.
        assertEquals(Color.RED, picker.getActiveColor());
    }

    @Test
    public void savedStateStaysSmallWithAPhoto() {
        openPicker();
        // 1600 x 1200 pixels at 4 bytes each are 7,680,000 bytes, so the saved state must not
        // carry the pixels for the parcel to stay under 512 KB.
        Bitmap photo = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        pickFromGallery(png.toByteArray());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // the binder transaction that carries it when the app is left holds at most 1 MB
        assertTrue(parcel.dataSize() < 512 * 1024);
    }

    @Test
    public void rotationKeepsImageAndLock() {
        loadAndLock();
        // Recreate builds a new activity; the image, lock, menu and pixel mapping must all come
        // back, so pick(240, 105) still reads blue.
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(View.VISIBLE, view(R.id.imageViewLocked).getVisibility());
        assertEquals(200, ((BitmapDrawable) ((TouchImageView) view(R.id.imageView)).getDrawable()).getBitmap().getWidth());
        assertTrue(menuItem(R.id.action_unlock_image).isVisible());
        assertFalse(menuItem(R.id.action_lock_image).isVisible());
        pick(240, 105);
        assertEquals("#0000ff", text(R.id.hexColorPicker));
    }
}
