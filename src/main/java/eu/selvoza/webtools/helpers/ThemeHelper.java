package eu.selvoza.webtools.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.design.widget.TextInputLayout;
import android.support.v7.graphics.Palette;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import eu.selvoza.webtools.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Theme state and small view helpers shared by the screens.
 */
public class ThemeHelper {

    /**
     * Set by MainActivity from the dark theme preference before its views are made.
     */
    public static boolean darkTheme = false;

    // regex syntax tokens: escapes, character classes, groups, quantifiers and anchors
    private static final Pattern REGEX_TOKENS = Pattern.compile(
            "(\\\\.)|(\\[(?:\\\\.|[^\\]\\\\])*\\]?)|(\\(\\?[:=!<>]*|[()|])|([*+?]|\\{\\d+(?:,\\d*)?\\})|([\\^$.])");
    private static final String[] TOKEN_COLORS = {"#1E88E5", "#43A047", "#8E24AA", "#E53935", "#FB8C00"};

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * The dominant colour of the bitmap, opaque; black when the palette finds none.
     */
    public static int getDominantColor(Bitmap bitmap) {
        Palette.Swatch swatch = Palette.from(bitmap).generate().getDominantSwatch();
        return swatch != null ? swatch.getRgb() : Color.BLACK;
    }

    public static void hideKeyboard(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        hideKeyboard(focus != null ? focus : activity.getWindow().getDecorView(), activity);
    }

    /**
     * Puts the activity on the light or dark app theme, as darkTheme says.
     */
    public static void applyTheme(Activity activity) {
        activity.setTheme(darkTheme ? R.style.AppThemeDark : R.style.AppTheme);
    }

    /**
     * Gives the field's text the theme's primary text colour.
     */
    public static void applyTheme(TextInputLayout layout, Activity activity) {
        if (layout.getEditText() != null) {
            resetEditTextColor(layout.getEditText(), activity);
        }
    }

    public static void resetEditTextColor(EditText editText, Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) {
            editText.setTextColor(value.resourceId != 0
                    ? context.getResources().getColorStateList(value.resourceId, context.getTheme())
                    : android.content.res.ColorStateList.valueOf(value.data));
        }
    }

    /**
     * True when the field holds text; otherwise shows the error on the layout and returns false.
     */
    public static boolean validateField(TextInputLayout layout, String error, Context context) {
        if (layout.getEditText() == null || TextUtils.isEmpty(layout.getEditText().getText().toString())) {
            layout.setErrorEnabled(true);
            layout.setError(error);
            return false;
        }
        clearError(layout);
        return true;
    }

    public static void clearError(TextInputLayout layout) {
        layout.setError(null);
        layout.setErrorEnabled(false);
    }

    public static void clearSpans(Spannable text, Class<?> type) {
        for (Object span : text.getSpans(0, text.length(), type)) {
            text.removeSpan(span);
        }
    }

    /**
     * Marks up a regex as HTML with a colour per kind of token. The plain text is kept as it is.
     * Safe to run off the UI thread.
     */
    public static String formatSource(String regex) {
        StringBuilder html = new StringBuilder();
        Matcher m = REGEX_TOKENS.matcher(regex);
        int last = 0;
        while (m.find()) {
            html.append(TextUtils.htmlEncode(regex.substring(last, m.start())));
            int group = 1;
            while (m.group(group) == null) group++;
            html.append("<font color=\"").append(TOKEN_COLORS[group - 1]).append("\">")
                    .append(TextUtils.htmlEncode(m.group())).append("</font>");
            last = m.end();
        }
        html.append(TextUtils.htmlEncode(regex.substring(last)));
        return html.toString();
    }

    /**
     * Applies the colours of formatted text to the editable it was made from, changing spans only.
     */
    public static void setFormattedText(String formatted, Editable target) {
        if (formatted == null) return;
        Spanned spanned = Html.fromHtml(formatted);
        if (!spanned.toString().equals(target.toString())) return;
        clearSpans(target, ForegroundColorSpan.class);
        for (ForegroundColorSpan span : spanned.getSpans(0, spanned.length(), ForegroundColorSpan.class)) {
            target.setSpan(new ForegroundColorSpan(span.getForegroundColor()), spanned.getSpanStart(span),
                    spanned.getSpanEnd(span), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public static void setFormattedText(String formatted, TextView target) {
        target.setText(Html.fromHtml(formatted));
    }
}
