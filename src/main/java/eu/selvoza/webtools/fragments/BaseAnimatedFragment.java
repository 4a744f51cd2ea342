package eu.selvoza.webtools.fragments;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.Log;

import eu.selvoza.webtools.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Provides code to animate a {@link AppCompatTextView} with a String or
 * int value
 * <ul>
 * <li>{@link #animatePercentFromString(String, AppCompatTextView)}</li>
 * <li>{@link #animateCount(int, AppCompatTextView)}</li>
 * <li>{@link #animateCountFromString(String, AppCompatTextView)}</li>
 * </ul>
 */
public abstract class BaseAnimatedFragment extends Fragment {

    private static final String TAG = BaseAnimatedFragment.class.getSimpleName();

    /**
     * Counts from 0 to count over 2000 ms using US digit grouping, so 12345 ends as "12,345".
     */
    protected void animateCount(final int count, final AppCompatTextView view) {
        stopCount(view);
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setObjectValues(0, count);
        valueAnimator.setDuration(2000);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setText(NumberFormat.getNumberInstance(Locale.US).format(((Integer) animation.getAnimatedValue()).intValue()));
            }
        });
        view.setTag(valueAnimator);
        valueAnimator.start();
    }

    /** Cancels the count kept in the view's tag, as clearAnimation does not stop a ValueAnimator. */
    private static void stopCount(final AppCompatTextView view) {
        view.clearAnimation();
        if (view.getTag() instanceof ValueAnimator) ((ValueAnimator) view.getTag()).cancel();
    }

    /**
     * The no-data text and an empty string are ignored. On a parse failure, everything but digits
     * and '.' is stripped, e.g. "1,234" becomes 1234. A result that is still not an int, such as
     * "4.5" or text with no digits, is shown as given.
     */
    protected void animateCountFromString(String value, final AppCompatTextView view) {
        if (!value.equals(getString(R.string.msg_no_data)) && !TextUtils.isEmpty(value)) {
            try {
                animateCount(Integer.parseInt(value), view);
                return;
            } catch (final NumberFormatException e) {
                Log.e(TAG, "Exception formatting string: " + value + " trying to recover --> " + e.getMessage());
                try {
                    animateCount(Integer.parseInt(value.replaceAll("[^\\d.]", "")), view);
                } catch (final NumberFormatException e2) {
                    // not a whole number, so it is set as text, as animatePercentFromString does
                    stopCount(view);
                    view.setText(value);
                }
                return;
            }
        }
    }

    /**
     * Animation for {@code AppCompatTextView} to display a percent value
     */
    protected void animatePercentFromString(String value, final AppCompatTextView view) {
        // Animates 0 to the value with two decimals and a "%", so "42.5" ends as "42.50%".
        // Non-numeric text, the no-data text and empty strings are shown as given.
        stopCount(view);
        if (!value.equals(getString(R.string.msg_no_data)) && !TextUtils.isEmpty(value)) {
            try {
                float floatVal = Float.parseFloat(value);
                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, floatVal);
                valueAnimator.setDuration(2000);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        view.setText(String.format(Locale.US, "%.2f", ((Float) animation.getAnimatedValue()).floatValue()) + "%");
                    }
                });
                view.setTag(valueAnimator);
                valueAnimator.start();
                return;
            } catch (final NumberFormatException e) {
                // if value does not cast to a float then set text, ie not number value
                Log.e(TAG, "Exception formatting string: " + value + " as float --> " + e.getMessage());
            }
        }
        view.setText(value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses inherit this, so their instance fields survive configuration changes.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
