package eu.selvoza.webtools.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.ThemeHelper;

/**
 * Simple view which allows for a user to pick a color from an image.
 * <p>Puts a circle on the screen near the position touched and takes the color value at
 * the circle's centre.</p>
 */
public class CirclePickerView extends ImageView implements View.OnTouchListener {

    private Paint accentPaint, activeColorPaint, pointPaint;
    /**
     * init() overwrites both positions, so the 10f given to touchY never reaches a draw.
     */
    private float touchX, touchY = 10f;
    private int circleDiameter;
    private ColorChangedListener colorChangedListener;

    public CirclePickerView(Context context) {
        super(context);
        init(context);
    }

    public CirclePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CirclePickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Ring size: 56dp across, so the outer radius is 28dp.
        circleDiameter = (int) ThemeHelper.dpToPx(56f);
        // No layout has happened during construction, so all four sizes are still 0. The circle
        // starts at the top-left corner until the first touch.
        touchX = getMeasuredWidth() + getWidth();
        touchY = getMeasuredHeight() + getHeight();

        // paint for the white point at the selected value
        pointPaint = new Paint();
        pointPaint.setStyle(Paint.Style.STROKE);
        pointPaint.setStrokeWidth(ThemeHelper.dpToPx(3));
        pointPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        pointPaint.setAlpha(120);

        // paint for drawing the circle to indicate what selected value is
        activeColorPaint = new Paint();
        activeColorPaint.setStyle(Paint.Style.STROKE);
        activeColorPaint.setStrokeWidth(ThemeHelper.dpToPx(4));
        activeColorPaint.setColor(ContextCompat.getColor(getContext(), R.color.white));
        activeColorPaint.setAlpha(180);

        // paint for drawing the outer border of the circle which is of app's accent color
        accentPaint = new Paint();
        accentPaint.setStyle(Paint.Style.STROKE);
        accentPaint.setStrokeWidth(ThemeHelper.dpToPx(4));
        accentPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        accentPaint.setAlpha(220);

        setFocusable(true);
        setOnTouchListener(this);
    }

    /**
     * The listener gets the paint's colour read back, not the raw argument. It is also called
     * while restoring state.
     */
    private void setActiveColorValues(int value) {
        if (activeColorPaint != null)
            activeColorPaint.setColor(value);
        if (colorChangedListener != null)
            colorChangedListener.onColorChanged(getActiveColor());
    }

    /**
     * Before any pick this is the white from init with alpha 180.
     */
    public int getActiveColor() {
        return activeColorPaint.getColor();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // paint the outer circle of the active color selection
        canvas.drawCircle(touchX, touchY, circleDiameter / 2, accentPaint);

        // paint the inner circle the active color selected
        canvas.drawCircle(touchX, touchY, (circleDiameter / 2) - (int) ThemeHelper.dpToPx(4), activeColorPaint);

        // paint a point to indicate what is the selected value
        canvas.drawPoint(touchX, touchY, pointPaint);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // The keys must match those written in onSaveInstanceState.
            touchX = bundle.getFloat("xPos");
            touchY = bundle.getFloat("yPos");
            setActiveColorValues(bundle.getInt("activeColor"));
            super.onRestoreInstanceState(bundle.getParcelable("instanceState"));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is wrapped so that restore can hand it back unchanged.
        bundle.putParcelable("instanceState", super.onSaveInstanceState());
        bundle.putFloat("xPos", touchX);
        bundle.putFloat("yPos", touchY);
        bundle.putInt("activeColor", getActiveColor());
        return bundle;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        touchX = event.getX();
        // the circle is drawn above the finger so it stays visible
        touchY = event.getY() - circleDiameter;
        invalidate();

        // This requires the drawable to be a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();

        // The ring's centre in view coordinates is mapped back through the image's scale type and
        // padding to the bitmap's own pixels.
        float[] point = {touchX - getPaddingLeft(), touchY - getPaddingTop()};
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapPoints(point);
        float x = point[0] * bitmap.getWidth() / getDrawable().getBounds().width();
        float y = point[1] * bitmap.getHeight() / getDrawable().getBounds().height();

        // getPixel throws outside the bitmap. Out-of-range positions keep the previous colour
        // while the circle still moves.
        if (y < bitmap.getHeight() && x < bitmap.getWidth() && y > 0 && x > 0)
            setActiveColorValues(bitmap.getPixel((int) x, (int) y));

        // Consuming the event keeps MOVE events arriving for the rest of the gesture.
        return true;
    }

    public void setColorChangedListener(ColorChangedListener listener) {
        colorChangedListener = listener;
    }

    public interface ColorChangedListener {
        void onColorChanged(int newColor);
    }
}
