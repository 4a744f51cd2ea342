/*
 * Turns source lines into Editable text with coloured spans, off the main thread, choosing a set
 * of patterns from the file extension of the source URL. highlightAll takes two lists: the lines
 * first, and a list whose first element is the URL second. Each line is highlighted on its own by
 * highlight, which runs the chosen SyntaxPatterns in order through applyPatternColors. Keyword,
 * attribute and selector colours depend on ThemeHelper.darkTheme, while comment, string, number
 * and variable colours do not. The finished list goes to HighlightCallback on the main thread.
 */
package eu.selvoza.webtools.tasks;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import eu.selvoza.webtools.R;
import eu.selvoza.webtools.helpers.SyntaxPatterns;
import eu.selvoza.webtools.helpers.ThemeHelper;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyntaxHighlightTask extends AsyncTask<ArrayList<String>, Void, ArrayList<Editable>> {

    private HighlightCallback callback;
    private Context context;

    public SyntaxHighlightTask(HighlightCallback callback, Context context) {
        this.callback = callback;
        this.context = context;
    }

    /**
     * Pattern does not override equals, so each comparison is by identity and only the exact
     * SyntaxPatterns instance selects a colour. A pattern not listed keeps colour 0, which as an
     * ARGB int is fully transparent.
     */
    private void applyPatternColors(Pattern pat, Editable editable) {
        int colour = 0;

        if (pat.equals(SyntaxPatterns.HTML_TAGS) || pat.equals(SyntaxPatterns.GENERIC_KEYWORDS) || pat.equals(SyntaxPatterns.EXTRA_KEYWORDS) || pat.equals(SyntaxPatterns.PYTHON_KEYWORDS) || pat.equals(SyntaxPatterns.RESERVED_KEYWORDS) || pat.equals(SyntaxPatterns.CSS_KEYWORDS) || pat.equals(SyntaxPatterns.JS_KEYWORDS) || pat.equals(SyntaxPatterns.JS_RESERVED) ) {// keywords
            colour = ContextCompat.getColor(context, ThemeHelper.darkTheme ? R.color.material_blue : R.color.syntax_keyword);
        }else if (pat.equals(SyntaxPatterns.HTML_ATTRIBUTES) || pat.equals(SyntaxPatterns.CSS_ATTRIBUTES)) {// attributes
            colour = ContextCompat.getColor(context, ThemeHelper.darkTheme ? R.color.material_green : R.color.syntax_attr);
        }else if (pat.equals(SyntaxPatterns.CSS_SELECTORS)|| pat.equals(SyntaxPatterns.SELECTORS)) {// selectors
            colour = ThemeHelper.darkTheme ? Color.WHITE : Color.BLACK;
        }else if (pat.equals(SyntaxPatterns.HTML_COMMENTS) || pat.equals(SyntaxPatterns.BLOCK_COMMENTS) || pat.equals(SyntaxPatterns.LINE_COMMENTS) || pat.equals(SyntaxPatterns.CSS_COMMENTS)) { // comments
            colour = ContextCompat.getColor(context, R.color.syntax_comment);
        }else if (pat.equals(SyntaxPatterns.STRINGS) || pat.equals(SyntaxPatterns.CSS_STRINGS)) { // strings
            colour = ContextCompat.getColor(context, R.color.syntax_string);
        }else if (pat.equals(SyntaxPatterns.NUMBERS) || pat.equals(SyntaxPatterns.DECIMAL_NUMBERS)){ // numbers
            colour = ContextCompat.getColor(context, R.color.syntax_number);
        }else if (pat.equals(SyntaxPatterns.PHP_VARIABLES)){ // variables
            colour = ContextCompat.getColor(context, R.color.syntax_variable);
        }

        Matcher m = pat.matcher(editable);
        // Each match gets its own span and existing spans are never removed, so text matched by
        // several patterns carries several colour spans.
        while (m.find()) {
            ForegroundColorSpan fcs = new ForegroundColorSpan(colour);
            editable.setSpan(fcs, m.start(), m.end(), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public Editable highlight(String sourceUrl, String line) {
        Editable edit = new SpannableStringBuilder(line);
        edit.clearSpans();
        if (edit.length() == 0)
            return edit;// if there are no characters in the line return the current line

        String ext = "";
        try {
            // The extension runs from the last dot to the end, so "main.js?v=2" yields ".js?v=2"
            // and "host.com/page" yields ".com/page", both falling through to HTML. A URL with no
            // dot makes substring(-1) throw; that is caught and leaves "". A null sourceUrl is not
            // caught.
            ext = sourceUrl.substring(sourceUrl.lastIndexOf("."));
        }catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // equalsIgnoreCase lets ".CSS" and ".Css" match as well.
        if (ext.equalsIgnoreCase(".css")) {
            applyPatternColors(SyntaxPatterns.STRINGS, edit);// strings
            applyPatternColors(SyntaxPatterns.CSS_STRINGS, edit); // strings
            applyPatternColors(SyntaxPatterns.CSS_KEYWORDS, edit);// keywords
            applyPatternColors(SyntaxPatterns.CSS_ATTRIBUTES, edit);// attributes
            applyPatternColors(SyntaxPatterns.CSS_SELECTORS, edit); // selectors
            applyPatternColors(SyntaxPatterns.CSS_COMMENTS, edit); // css comments

        }else if (ext.equalsIgnoreCase(".js")) {
            applyPatternColors(SyntaxPatterns.JS_KEYWORDS, edit);// keywords
            applyPatternColors(SyntaxPatterns.JS_RESERVED, edit);// keywords
            applyPatternColors(SyntaxPatterns.STRINGS, edit);// strings

        }else if (ext.equalsIgnoreCase(".py")){
            applyPatternColors(SyntaxPatterns.PYTHON_KEYWORDS, edit);// keywords

        }else if (ext.equalsIgnoreCase(".php")) {
            applyPatternColors(SyntaxPatterns.PHP_VARIABLES, edit);//variables

        }else {
            // HTML is default
            applyPatternColors(SyntaxPatterns.HTML_TAGS, edit);//html tags
            applyPatternColors(SyntaxPatterns.HTML_ATTRIBUTES, edit);//attributes
            applyPatternColors(SyntaxPatterns.STRINGS, edit);//strings
            applyPatternColors(SyntaxPatterns.HTML_COMMENTS, edit);//comments
        }
        return edit;
    }

    @SafeVarargs
    protected final ArrayList<Editable> highlightAll(ArrayList<String>... params) {
        // Precondition: at least two lists are passed and the second is non-empty, or the URL
        // lookup below throws.
        ArrayList<String> sourceToHighLight = params[0];
        ArrayList<Editable> highLighted = new ArrayList<>();
        // Cancellation is checked once before the loop; a cancel during the loop does not stop it.
        if (!isCancelled()) {
            for (String line : sourceToHighLight) {
                // lines are the first param and the source URL is the second
                highLighted.add(highlight(params[1].get(0), line));
            }
        }
        return highLighted;
    }

    protected void deliverHighlights(ArrayList<Editable> highlightedLines) {
        super.onPostExecute(highlightedLines);
        // A cancelled run never gets here: AsyncTask calls onCancelled instead.
        callback.onHighlighted(highlightedLines);
    }

    @SafeVarargs
    @Override // all this does is pass the params to the method which will unwrap and highlight the array
    final protected ArrayList<Editable> doInBackground(ArrayList<String>... params) {
        return highlightAll(params);
    }

    @Override
    protected void onPostExecute(ArrayList<Editable> highlightedLines) {
        deliverHighlights(highlightedLines);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public interface HighlightCallback {
        void onHighlighted(ArrayList<Editable> highlightedLines);
    }
}
