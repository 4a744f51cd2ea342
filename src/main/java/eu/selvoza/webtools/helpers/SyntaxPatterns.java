package eu.selvoza.webtools.helpers;

import java.util.regex.Pattern;

/**
 * The token patterns SyntaxHighlightTask colours. They are matched one source line at a time, so
 * comments and strings spanning several lines are not tracked. SyntaxHighlightTask picks each
 * pattern's colour by identity, so every pattern is one shared instance.
 */
public final class SyntaxPatterns {

    private SyntaxPatterns() {
    }

    // ---- HTML ----
    /** tag names with their opening {@code <}, {@code </} or {@code <!}, and the closing {@code >} or {@code />} */
    public static final Pattern HTML_TAGS = Pattern.compile("</?!?[a-zA-Z][\\w:-]*|/?>");
    /** attribute names followed by {@code =} */
    public static final Pattern HTML_ATTRIBUTES = Pattern.compile("(?<![\\w:.-])[a-zA-Z_:][\\w:.-]*(?=\\s*=)");
    /** {@code <!-- ... -->}, or an opening {@code <!--} to the end of the line */
    public static final Pattern HTML_COMMENTS = Pattern.compile("<!--.*?(?:-->|$)");

    // ---- shared ----
    /** double or single quoted strings, with escapes */
    public static final Pattern STRINGS = Pattern.compile("\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'");
    /** {@code /* ... *}{@code /}, or an opening {@code /*} to the end of the line */
    public static final Pattern BLOCK_COMMENTS = Pattern.compile("/\\*.*?(?:\\*/|$)");
    /** {@code //} to the end of the line, not the one in {@code http://} */
    public static final Pattern LINE_COMMENTS = Pattern.compile("(?<![:\\w])//.*$");
    public static final Pattern NUMBERS = Pattern.compile("\\b\\d+\\b");
    public static final Pattern DECIMAL_NUMBERS = Pattern.compile("\\b\\d*\\.\\d+\\b");
    /** class and id selectors */
    public static final Pattern SELECTORS = Pattern.compile("(?<![\\w-])[.#][a-zA-Z_-][\\w-]*");
    public static final Pattern GENERIC_KEYWORDS = Pattern.compile("\\b(?:if|else|for|while|do|switch|case|default|break|continue|return|try|catch|finally|throw|class|new|import|public|private|protected|static|final|void)\\b");
    public static final Pattern EXTRA_KEYWORDS = Pattern.compile("\\b(?:abstract|extends|implements|interface|package|synchronized|throws|enum|const|goto|native|transient|volatile)\\b");
    public static final Pattern RESERVED_KEYWORDS = Pattern.compile("\\b(?:true|false|null|this|super)\\b");

    // ---- CSS ----
    /** {@code url(...)} values */
    public static final Pattern CSS_STRINGS = Pattern.compile("url\\([^)]*\\)");
    /** at-rules and {@code !important} */
    public static final Pattern CSS_KEYWORDS = Pattern.compile("@[a-zA-Z-]+|!important");
    /** property names before their {@code :}, not pseudo-classes of a selector */
    public static final Pattern CSS_ATTRIBUTES = Pattern.compile("(?<![\\w-])-?[a-zA-Z][\\w-]*(?=\\s*:[^;{]*(?:;|}|$))");
    /** selector text before {@code {} */
    public static final Pattern CSS_SELECTORS = Pattern.compile("[^{};\\s][^{};]*?(?=\\s*\\{)");
    public static final Pattern CSS_COMMENTS = BLOCK_COMMENTS;

    // ---- JavaScript ----
    public static final Pattern JS_KEYWORDS = Pattern.compile("\\b(?:async|await|break|case|catch|class|const|continue|debugger|default|delete|do|else|export|extends|finally|for|function|if|import|in|instanceof|let|of|return|super|switch|throw|try|typeof|var|void|while|with|yield)\\b");
    public static final Pattern JS_RESERVED = Pattern.compile("\\b(?:true|false|null|undefined|this|new|NaN|Infinity|enum|implements|interface|package|private|protected|public|static)\\b");

    // ---- Python ----
    public static final Pattern PYTHON_KEYWORDS = Pattern.compile("\\b(?:False|None|True|and|as|assert|async|await|break|class|continue|def|del|elif|else|except|finally|for|from|global|if|import|in|is|lambda|nonlocal|not|or|pass|raise|return|self|try|while|with|yield)\\b");

    // ---- PHP ----
    public static final Pattern PHP_VARIABLES = Pattern.compile("\\$[a-zA-Z_][\\w]*");

    /** group 1 is the page title between {@code <title>} and {@code </title>} on one line */
    public static final Pattern TITLE_PATTERN = Pattern.compile("<title[^>]*>(.*?)</title\\s*>", Pattern.CASE_INSENSITIVE);
}
