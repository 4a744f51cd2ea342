/*
 * Lets the user load a photo from the camera or gallery into a zoomable image view, then lock it
 * so a circle picker reports the colour of the chosen pixel as hex and RGB, which can be saved,
 * shared or copied from a palette. A menu action starts the camera or gallery, onActivityResult
 * decodes and scales the returned bitmap, shows it and computes a dominant colour on a worker
 * thread. Locking draws the visible, possibly zoomed, image view into a new bitmap for the picker
 * and starts a Palette whose swatches arrive in onGenerated. Saving runs through a name dialog and
 * an optional duplicate dialog, both returning through onActivityResult before saveColor writes
 * the record. The lock flag, menu, dominant colour and loaded bitmap are shared fields kept across
 * rotation by the retained instance and the saved-state bundle.
 */
package eu.selvoza.webtools.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.adapters.ColorPaletteAdapter;
import eu.selvoza.webtools.activities.MainActivity;
import eu.selvoza.webtools.interfaces.ColorClickListener;
import eu.selvoza.webtools.interfaces.NavigationHost;
import eu.selvoza.webtools.dialogs.AlreadyExistsDialog;
import eu.selvoza.webtools.dialogs.SaveColorDialog;
import eu.selvoza.webtools.helpers.ThemeHelper;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.DualFieldRecord;
import eu.selvoza.webtools.utils.AppUtils;
import eu.selvoza.webtools.views.CircleDrawable;
import eu.selvoza.webtools.views.CirclePickerView;
import eu.selvoza.webtools.views.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment which allows to use the device camera/gallery to take an image using the camera
 * or select one using the gallery. Once an image is selected and locked a {@link CirclePickerView} will be displayed. The user can then
 * select a single pixel of color whose Hexadecimal and RGB codes are displayed and can be shared or saved.
 *
 * @see CirclePickerView
 */
public class ColorPickerFragment extends Fragment implements Palette.PaletteAsyncListener, View.OnClickListener, ColorClickListener {

    private static final String TAG = ColorPickerFragment.class.getSimpleName();

    /**
     * Keys for the bundle written in onSaveInstanceState and read back in onCreateView.
     */
    private static final String CAPTURED_IMAGE_KEY = "capturedImageKey";
    private static final String HAS_BITMAP_KEY = "hasBitmapKey";
    private static final String IMAGE_VIEW_IS_LOCKED_KEY = "ivIsLockedKey";
    private static final String DOMINANT_COLOR_KEY = "dominantColorKey";
    /**
     * Request codes that let onActivityResult tell apart the camera and gallery results from the
     * two dialogs that target this fragment.
     */
    private static final int TAKE_IMAGE_REQUEST = 102;
    private static final int SELECT_IMAGE_REQUEST = 103;
    private static final int SHOW_DIALOG_REQUEST = 707;
    private static final int SHOW_ALREADY_EXIST_DIALOG_REQUEST = 706;
    private TouchImageView touchImageView;
    private ImageView colorView;
    private AppCompatTextView emptyText;
    private AppCompatTextView rgbText;
    private AppCompatTextView hexText;
    private ImageView emptyIcon;
    private ImageButton saveButton;
    private CirclePickerView circlePickerView;
    private ImageButton shareButton;
    private CardView colorInfoCard;
    private LinearLayoutCompat selectedColorLayout;
    private LinearLayoutCompat emptyLayout;
    private LinearLayoutCompat imageViewHolder;
    private CardView paletteCard;
    private ImageButton showPaletteButton;
    private AppCompatTextView showPaletteTitle;
    private View imageShadow;
    private RecyclerView paletteRecycler;
    /**
     * Path of the file the camera app writes to; set in openCamera just before launching, saved in
     * the bundle, and cleared once the result is handled.
     */
    private String capturedImagePath = null;
    /**
     * Set in onAttach only when the host is MainActivity, so every use checks it for null.
     */
    private NavigationHost callbacks;
    private boolean imageLocked;
    /**
     * Null until onCreateOptionsMenu runs, so menu updates before then are skipped.
     */
    private Menu menu;
    /**
     * Written only on the UI thread by the runnable posted in extractDominantColor; stays 0 until
     * then, so showDominantColor gives a fully transparent background.
     */
    private int dominantColor;
    /**
     * The image loaded from the gallery or camera. The retained instance keeps it across rotation,
     * as a photo is far too large for the saved state.
     */
    private Bitmap loadedImage;
    /**
     * Name returned by the save dialog; saveColor refuses to save while it is null.
     */
    private String saveName;

    /**
     * Default constructor
     */
    public ColorPickerFragment() {

    }

    /**
     * Captures the current view (ImageView) to a bitmap which can then be set to CirclePickerView
     *
     * @param view the view to capture
     * @return the bitmap
     */
    public Bitmap captureView(View view) {
        // Returns null when the view has not been laid out yet (width or height 0); otherwise a
        // bitmap the size of the view, e.g. 1080x1200 at 4 bytes per pixel takes 5,184,000 bytes.
        Bitmap bitmap = null;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Re-applies the view's current bounds before drawing, so the bitmap holds exactly
            // what is on screen, including the present zoom and pan of the image view.
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            view.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Locking works on the visible region rather than the full image, so the picker samples the
     * zoomed view. The palette result comes back asynchronously through onGenerated because this
     * fragment is the listener.
     */
    private void lockImage() {

        Bitmap bitmap = captureView(touchImageView);
        if (bitmap != null) {
            circlePickerView.setImageBitmap(bitmap);

            // Palette generation only starts once the picker actually holds the captured image.
            if (circlePickerView.getDrawable() != null)
                Palette.from(bitmap).generate(this);
        } else
            Log.e(TAG, "Error loading bitmap from ImageView: view height or width is less than 0");

        // The UI switches to the locked state even when capture failed, leaving the picker empty.
        updateLockedUi(true);
    }

    /**
     * Alpha is ignored. For example Color.CYAN (0xFF00FFFF) gives r 0, g 255, b 255, so the hex
     * text is "#00ffff" in lower case and the RGB text is "0, 255, 255".
     */
    private void showColor(int pixel) {
        colorView.setBackground(new CircleDrawable(pixel));
        int r = Color.red(pixel);
        int g = Color.green(pixel);
        int b = Color.blue(pixel);
        String hex = String.format("#%02x%02x%02x", r, g, b);
        hexText.setText(hex);
        rgbText.setText(r + ", " + g + ", " + b);
    }

    /**
     * Each call starts a new thread so the dominant-colour scan does not block the UI; posting
     * through touchImageView brings the result back to the UI thread.
     */
    private void extractDominantColor(final Bitmap bitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final int color = ThemeHelper.getDominantColor(bitmap);
                // views and the field the UI reads may only be touched on the UI thread
                touchImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        dominantColor = color;
                        showDominantColor(touchImageView);
                    }
                });
            }
        }).start();
    }

    /**
     * The mask clears only the top bit of the alpha, so an opaque 0xFF336699 becomes 0x7F336699,
     * formatted "#7F336699", a roughly half-transparent tint. Colours whose alpha is already below
     * 0x80 pass through unchanged.
     */
    private void showDominantColor(ImageView view) {
        int transparent = 0x7fffffff & dominantColor;
        String color = String.format("#%08X", transparent);
        view.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * True shows the placeholder icon and text and hides the image holder and its shadow; false
     * does the reverse. The host is told to hide its own shadow while an image is shown.
     */
    private void setLayoutState(boolean empty) {
        emptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        emptyIcon.setVisibility(empty ? View.VISIBLE : View.GONE);
        imageShadow.setVisibility(empty ? View.GONE : View.VISIBLE);
        emptyText.setVisibility(empty ? View.VISIBLE : View.GONE);
        imageViewHolder.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (callbacks != null)
            callbacks.setShadowHidden(!empty);
    }

    private void unlockImage() {
        updateLockedUi(false);
    }

    /**
     * Switches between the zoomable view (unlocked) and the circle picker (locked). Locking also
     * reveals the colour card, the save, share and palette controls, and the palette list.
     */
    private void updateLockedUi(boolean locked) {
        circlePickerView.setVisibility(locked ? View.VISIBLE : View.GONE);
        touchImageView.setVisibility(locked ? View.GONE : View.VISIBLE);
        // onSaveInstanceState saves this flag, and onCreateOptionsMenu reads it.
        imageLocked = locked;
        // Must follow the flag update, because updateLockMenu reads imageLocked.
        updateLockMenu();

        paletteCard.setVisibility(locked ? View.VISIBLE : View.GONE);
        colorInfoCard.setVisibility(locked ? View.VISIBLE : View.GONE);
        hexText.setVisibility(locked ? View.VISIBLE : View.GONE);
        rgbText.setVisibility(locked ? View.VISIBLE : View.GONE);
        colorView.setVisibility(locked ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(locked ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(locked ? View.VISIBLE : View.GONE);
        selectedColorLayout.setVisibility(locked ? View.VISIBLE : View.GONE);
        showPaletteTitle.setVisibility(locked ? View.VISIBLE : View.GONE);
        showPaletteButton.setVisibility(locked ? View.VISIBLE : View.GONE);
        if (locked) {
            // The colour card starts out showing the image's dominant colour until the user picks
            // a pixel.
            showColor(dominantColor);
            paletteRecycler.setVisibility(View.VISIBLE);
        }
        else
            paletteRecycler.setVisibility(View.GONE);
    }

    /**
     * Shows the lock, gallery and camera actions or the unlock action, as imageLocked says.
     */
    private void updateLockMenu() {
        // Items are looked up on each call and each is null-checked, so a menu without some of
        // these items is tolerated.
        if (menu != null) {
            MenuItem lock = menu.findItem(R.id.action_lock_image);
            MenuItem unlock = menu.findItem(R.id.action_unlock_image);
            MenuItem openGallery = menu.findItem(R.id.action_open_gallery);
            MenuItem takePicture = menu.findItem(R.id.action_open_camera);
            if (lock != null)
                lock.setVisible(!imageLocked);
            if (openGallery != null)
                openGallery.setVisible(!imageLocked);
            if (takePicture != null)
                takePicture.setVisible(!imageLocked);
            if (unlock != null)
                unlock.setVisible(imageLocked);

            // prevent user from locking image if no image was selected to begin with
            if (lock != null && lock.isVisible() && (touchImageView == null || touchImageView.getDrawable() == null)) {
                lock.setVisible(false);
            }
        }
    }

    /**
     * Does nothing when no app can handle image capture or when the target file cannot be created.
     */
    private void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.d(TAG, "Error creating image mCapturedImagePath: " + ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The path is stored before launching, because onActivityResult decodes the photo
                // from this file rather than from the returned intent.
                capturedImagePath = photoFile.getAbsolutePath();
                Uri fileUri = Uri.fromFile(photoFile);
                // With EXTRA_OUTPUT the camera app writes the full-size photo into this file
                // instead of returning a small thumbnail in the result intent.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(cameraIntent, TAKE_IMAGE_REQUEST);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create a uniquely named image file in the app's own pictures directory, which needs no
        // storage permission at run time and is created if missing
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES);

        // createTempFile adds a unique part between the prefix and the suffix, giving names like
        // JPEG_<timestamp>_<digits>.jpg, so two captures in the same second do not clash.
        File image = File.createTempFile(imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir /* directory */);

        Log.d(TAG, "File created:" + image.getAbsolutePath());
        return image;
    }

    /**
     * Saves whatever colour the hex text currently shows, so the record matches the last picked
     * pixel (or the dominant colour right after locking).
     */
    private void saveColor() {
        if (saveName != null) {

            String hex = hexText.getText().toString();
            int colorValue = Color.parseColor(hex);
            DualFieldRecord record = new DualFieldRecord();
            record.setName(saveName);
            // The hex is stored without '#' and the argb as "r,g,b,alpha" with
            // alpha fixed at 1.0, e.g. "00ffff" and "0,255,255,1.0".
            record.setHex(hex.replace("#", ""));
            record.setArgb(Color.red(colorValue) + "," + Color.green(colorValue)
                    + "," + Color.blue(colorValue) + "," + "1.0");
            DataRepository.getInstance().addItem(record, getActivity());

            Toast.makeText(getActivity(), getString(R.string.toast_msg_data_item_saved,
                    getString(R.string.save_type_color)), Toast.LENGTH_SHORT).show();

        } else
            Toast.makeText(getActivity(), R.string.toast_msg_save_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Because this fragment is the target, the chosen name comes back through onActivityResult
     * under SHOW_DIALOG_REQUEST.
     */
    private void showSaveDialog() {

        SaveColorDialog saveDialog = SaveColorDialog.newInstance(getString(R.string.save_type_color), null);
        saveDialog.setTargetFragment(this, SHOW_DIALOG_REQUEST);
        saveDialog.show(getFragmentManager().beginTransaction(), "dialogSaveDataItemKey");
    }

    /**
     * Collects up to six swatches in a fixed order: vibrant, light vibrant, dark vibrant, muted,
     * light muted, dark muted. Swatches the palette could not find are skipped, so the list may be
     * shorter or empty.
     */
    @Override
    public void onGenerated(Palette palette) {
        Palette.Swatch vibrantColorSwatch = palette.getVibrantSwatch(); // primary color. Useful for main background color, etc.
        Palette.Swatch lightVibrantSwatch = palette.getLightVibrantSwatch(); // lighter version of vibrant
        Palette.Swatch darkVibrantSwatch = palette.getDarkVibrantSwatch(); // darker version of vibrant
        Palette.Swatch mutedSwatch = palette.getMutedSwatch();
        Palette.Swatch lightMutedSwatch = palette.getLightMutedSwatch();
        Palette.Swatch darkMutedSwatch = palette.getDarkMutedSwatch();
        List<Palette.Swatch> swatches = new ArrayList<>();
        if (vibrantColorSwatch != null)
            swatches.add(vibrantColorSwatch);
        if (lightVibrantSwatch != null)
            swatches.add(lightVibrantSwatch);
        if (darkVibrantSwatch != null)
            swatches.add(darkVibrantSwatch);
        if (mutedSwatch != null)
            swatches.add(mutedSwatch);
        if (lightMutedSwatch != null)
            swatches.add(lightMutedSwatch);
        if (darkMutedSwatch != null)
            swatches.add(darkMutedSwatch);

        // A grid with one horizontal span lays the swatches out as a single horizontally scrolling
        // row, replacing the vertical manager set in onCreateView.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 1, LinearLayoutManager.HORIZONTAL, false);
        paletteRecycler.setLayoutManager(gridLayoutManager);
        paletteRecycler.setAdapter(new ColorPaletteAdapter(swatches, this));
    }

    /**
     * Called through ColorClickListener by the palette adapter that this fragment is passed to;
     * null text is ignored.
     */
    @Override
    public void onTextChosen(String text) {
        if (text != null)
            AppUtils.copyToClipboard(text, getActivity());
    }

    /**
     * The two image requests only produce a bitmap, which is displayed after the switch; the two
     * dialog requests drive the save flow.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Bitmap bitmap = null;
        switch (requestCode) {

            case TAKE_IMAGE_REQUEST:
                // The photo file is deleted right after decoding, so it only exists between
                // capture and result.
                if (resultCode == Activity.RESULT_OK && capturedImagePath != null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    bitmap = BitmapFactory.decodeFile(capturedImagePath, options);

                    File image = new File(capturedImagePath);
                    if (image != null && image.exists())
                        image.delete();

                    capturedImagePath = null;
                } else if (capturedImagePath != null) {
                    // a cancelled capture leaves the empty file, which is deleted the same way
                    new File(capturedImagePath).delete();
                    capturedImagePath = null;
                }
                break;

            // A failed read is printed and leaves the bitmap null, so nothing on screen changes.
            case SELECT_IMAGE_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), data.getData());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Confirming the duplicate saves under the same name; any other result reopens the
            // name dialog so a different name can be chosen.
            case SHOW_ALREADY_EXIST_DIALOG_REQUEST:
                if (resultCode == Activity.RESULT_OK)
                    saveColor();
                else
                    showSaveDialog();
                break;

            case SHOW_DIALOG_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The name is read from a bundle extra that the save dialog places in its
                    // result intent.
                    saveName = data
                            .getBundleExtra("dataItemBundleKey")
                            .getString("dataItemSaveNameKey");

                    // A name that is already used goes through the duplicate dialog first; a new
                    // name is saved at once.
                    if (DataRepository.getInstance().hasItemNamed(saveName)) {
                        AlreadyExistsDialog dialog = AlreadyExistsDialog
                                .newInstance(getActivity().getString(R.string.save_type_color));
                        dialog.setTargetFragment(this, SHOW_ALREADY_EXIST_DIALOG_REQUEST);
                        dialog.show(getFragmentManager().beginTransaction(), "alreadyExistDialog");
                    } else
                        saveColor();
                }
                break;
        }

        // Only images with a side of 4096 pixels or more are scaled, once, by 0.8: 4096x3072
        // becomes 3276x2457, and a 6000-pixel side becomes 4800.
        if (bitmap != null) {
            if (bitmap.getWidth() >= 4096 || bitmap.getHeight() >= 4096) {
                double ratio = 0.8;
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio),
                        (int) (bitmap.getHeight() * ratio), false);
            }

            // The lock action is shown directly here because an image is now present, which
            // updateLockMenu would otherwise check.
            if (menu != null) {
                MenuItem lockIcon = menu.findItem(R.id.action_lock_image);
                if (lockIcon != null)
                    lockIcon.setVisible(true);
            }
            setLayoutState(false);
            touchImageView.setImageBitmap(bitmap);
            // Kept so the retained instance can put the image back after rotation without decoding
            // it again.
            loadedImage = bitmap;

            // set refit image to false after 1 second
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    touchImageView.setRefitImage(false);
                }
            }, 1000);
            // The dominant colour is computed from the scaled bitmap that is actually displayed.
            extractDominantColor(bitmap);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast relies on MainActivity implementing NavigationHost; other hosts leave callbacks
        // null.
        if (activity instanceof MainActivity) {
            callbacks = (NavigationHost) activity;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.saveColorIB:
                showSaveDialog();
                break;

            case R.id.shareColorIB:
                // With cyan picked, the shared text is "RGB(0, 255, 255)" followed on a new line
                // by "Hex: #00ffff".
                StringBuilder shareBuilder = new StringBuilder();
                Intent sharingIntent;
                shareBuilder.append("RGB(").append(rgbText.getText()).append(")\n")
                        .append("Hex").append(": ").append(hexText.getText());
                sharingIntent = AppUtils.createShareIntentWithSubject(getActivity().getString(R.string.text_subject_shared_color),
                        shareBuilder.toString());
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.title_share)));
                break;

            case R.id.showPaletteIB:
                shareButton.clearAnimation();
                // The current visibility of the palette list decides the toggle; the button turns
                // to -180 degrees when hiding and back to 0 when showing.
                if (paletteRecycler.getVisibility() == View.VISIBLE) {
                    showPaletteButton.animate().rotation(-180f).setDuration(200);
                    paletteCard.setVisibility(View.GONE);
                    paletteRecycler.setVisibility(View.GONE);
                } else {

                    showPaletteButton.animate().rotation(0f).setDuration(200);
                    paletteCard.setVisibility(View.VISIBLE);
                    paletteRecycler.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps fields such as loadedImage, dominantColor and imageLocked when
        // the activity is recreated; only the views are rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_color_picker, menu);
        // Kept so later state changes can show or hide menu items; the actions follow the lock
        // state, which a retained instance keeps across rotation, and lock needs an image.
        this.menu = menu;
        updateLockMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_color_picker, container, false);

        touchImageView = (TouchImageView) rootView.findViewById(R.id.imageView);
        colorView = (ImageView) rootView.findViewById(R.id.colorView);
        emptyLayout = (LinearLayoutCompat) rootView.findViewById(R.id.emptyLayoutLL);
        emptyIcon = (ImageView) rootView.findViewById(R.id.emptyPickerIV);
        circlePickerView = (CirclePickerView) rootView.findViewById(R.id.imageViewLocked);
        hexText = (AppCompatTextView) rootView.findViewById(R.id.hexColorPicker);
        rgbText = (AppCompatTextView) rootView.findViewById(R.id.rgbColorPicker);
        emptyText = (AppCompatTextView) rootView.findViewById(R.id.emptyTV);
        showPaletteTitle = (AppCompatTextView) rootView.findViewById(R.id.showPaletteTitlTv);
        saveButton = (ImageButton) rootView.findViewById(R.id.saveColorIB);
        shareButton = (ImageButton) rootView.findViewById(R.id.shareColorIB);
        selectedColorLayout = (LinearLayoutCompat) rootView.findViewById(R.id.selectedColorLayout);
        imageViewHolder = (LinearLayoutCompat) rootView.findViewById(R.id.imageViewHolder);
        paletteRecycler = (RecyclerView) rootView.findViewById(R.id.paletteRecycler);
        showPaletteButton = (ImageButton) rootView.findViewById(R.id.showPaletteIB);
        imageShadow = rootView.findViewById(R.id.imageViewShadow);
        paletteCard = (CardView) rootView.findViewById(R.id.paletteCardView);
        colorInfoCard = (CardView) rootView.findViewById(R.id.colorInfoCardView);

        // Lets the user zoom up to 20 times, so single pixels are easier to target before locking.
        touchImageView.setMaxZoom(20f);
        saveButton.setOnClickListener(this);
        showPaletteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        // create layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Vertical until the first palette arrives, when onGenerated installs a horizontal grid.
        paletteRecycler.setLayoutManager(layoutManager);

        // Each pixel picked in the circle picker updates the swatch, hex and RGB texts.
        circlePickerView.setColorChangedListener(new CirclePickerView.ColorChangedListener() {
            @Override
            public void onColorChanged(int pixel) {
                showColor(pixel);
            }
        });

        if (savedInstanceState != null) {

            // Restores a pending camera path so a capture result arriving after recreation can
            // still be decoded.
            if (savedInstanceState.containsKey(CAPTURED_IMAGE_KEY))
                capturedImagePath = savedInstanceState.getString(CAPTURED_IMAGE_KEY);
            // Only the image view's bitmap is kept; the locked picker image is rebuilt by
            // capturing again after layout.
            if (loadedImage != null) {
                if (touchImageView.getVisibility() == View.VISIBLE)
                    touchImageView.setImageBitmap(loadedImage);
                else
                    circlePickerView.setImageBitmap(loadedImage);

                // The saved dominant colour tints both views again as the new instance starts.
                dominantColor = savedInstanceState.getInt(DOMINANT_COLOR_KEY);
                showDominantColor(touchImageView);
                showDominantColor(circlePickerView);
            }

            // Restoring the lock state waits for the first layout, because captureView returns
            // null while the image view has zero size.
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {

                        @SuppressLint("DefaultLocale")
                        @Override
                        public void onGlobalLayout() {

                            if (savedInstanceState.getBoolean(IMAGE_VIEW_IS_LOCKED_KEY)) {
                                lockImage();
                            } else {
                                unlockImage();
                            }

                            // remove listener so the lock state is only restored once
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });

            // The placeholder shows again only if no image was displayed when the state was saved.
            setLayoutState(!savedInstanceState.getBoolean(HAS_BITMAP_KEY));

        } else {

            // Fresh start: the colour card holds cyan and only the placeholder is visible.
            showColor(Color.CYAN);
            setLayoutState(true);
        }

        return rootView;
    }

    /**
     * Returns true for the four actions handled here and false for anything else, so other
     * handlers can process it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handledItem = false;

        switch (item.getItemId()) {

            case R.id.action_lock_image:
                handledItem = true;
                lockImage();
                break;

            case R.id.action_unlock_image:
                handledItem = true;
                unlockImage();
                break;

            case R.id.action_open_gallery:
                Intent select = new Intent();
                select.setType("image/*");
                select.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(select, SELECT_IMAGE_REQUEST);
                handledItem = true;
                break;

            case R.id.action_open_camera:
                handledItem = true;
                openCamera();
                break;
        }

        return handledItem;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (callbacks != null) {
            // The title is set on each resume, so it is correct again after returning from another
            // screen.
            callbacks.setToolbarTitle(getString(R.string.nav_title_color_picker));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Drawable drawable = touchImageView.getDrawable();
        // The bitmap itself stays in loadedImage.
        outState.putBoolean(HAS_BITMAP_KEY, drawable != null);

        // save the lock state and captured image path
        outState.putBoolean(IMAGE_VIEW_IS_LOCKED_KEY, imageLocked);

        if (capturedImagePath != null)
            outState.putString(CAPTURED_IMAGE_KEY, capturedImagePath);

        // Saved so both image views can be tinted again when the views are recreated.
        outState.putInt(DOMINANT_COLOR_KEY, dominantColor);
    }


}
