package eu.selvoza.webtools.model;

import java.util.ArrayList;

/**
 * Represents an Entry Data set used in the display and functions.
 */
public class Entry extends NamedRecord {

    private String regex;
    private ArrayList<EntryPart> parts;
    private String replacement;
    private int flags;

    private boolean pinned;

    public Entry() {
        this(-1, null, null, null, null, 0, false, null);
    }

    /**
     * The name and the date go to the parent constructor.
     */
    public Entry(long id, String name, String regex, ArrayList<EntryPart> parts, String replacement, int flags, boolean pinned, String date) {
        super(id, name, date);
        this.regex = regex;
        this.parts = parts;
        this.replacement = replacement;
        this.flags = flags;
        this.pinned = pinned;
    }

    /**
     * Builds the regex options of the {@link Entry} item and maps them
     * to bit flags.
     * @param caseInsensitive
     * @param dotAll
     * @param multiline
     */
    public int buildFlags(boolean caseInsensitive, boolean dotAll, boolean multiline) {
        // Each flag occupies one nibble: case-insensitive is 0xf, dot-all is 0xf0 and multiline is
        // 0xf00. For example, the first and last set with dot-all clear gives 0xf0f (3855). The
        // result is only returned, so callers must pass it to setFlags.
        int flags = caseInsensitive ?
                0xf :
                0;

        flags = dotAll ?
                flags | 0xf0 :
                flags & 0x0f0f;

        flags = multiline ?
                flags | 0xf00 :
                flags & 0x0ff;

        return flags;
    }

    public String getRegex() {
        return regex;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public void setParts(ArrayList<EntryPart> parts) {
        this.parts = parts;
    }

    public void setCaseInsensitive(boolean isSet) {
        if (isSet) {
            flags |= 0xf;
        } else {
            // The clearing masks keep only the other two nibbles inside 0xfff, so any bits above
            // 0xfff are dropped too.
            flags &= 0xff0;
        }
    }

    public ArrayList<EntryPart> getParts() {
        return parts;
    }

    public void setReplacement(String replacement) {
        this.replacement = replacement;
    }

    public void setDotAll(boolean isSet) {
        if (isSet) {
            flags |= 0xf0;
        } else {
            flags &= 0xf0f;
        }
    }

    public void setMultiline(boolean isSet) {
        if (isSet) {
            flags |= 0xf00;
        } else {
            flags &= 0x0ff;
        }
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /**
     * Any bit in the nibble counts, so a partial value such as 0x1 reads as set.
     */
    public boolean isCaseInsensitive() {
        return (flags & 0xf) != 0;
    }

    public boolean isDotAll() {
        return (flags & 0xf0) != 0;
    }

    public boolean isMultiline() {
        return (flags & 0xf00) != 0;
    }

    public int getFlags() { return flags; }

    public String getReplacement() {
        return replacement;
    }

    public boolean isPinned() {
        return pinned;
    }
}
