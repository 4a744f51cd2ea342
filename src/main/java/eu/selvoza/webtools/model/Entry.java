package eu.selvoza.webtools.model;

import java.util.ArrayList;

/**
 * Represents an Entry Data set used in the display and functions.
 */
public class Entry extends NamedRecord {

    private String category;
    private ArrayList<EntryPart> parts;
    private String notes;
    private int flags;

    private boolean pinned;

    public Entry() {
        this(-1, null, null, null, null, 0, false, null);
    }

    /**
     * The title becomes the name and the date becomes the description.
     */
    public Entry(long id, String title, String category, ArrayList<EntryPart> parts, String notes, int flags, boolean pinned, String date) {
        super(id, title, date);
        this.category = category;
        this.parts = parts;
        this.notes = notes;
        this.flags = flags;
        this.pinned = pinned;
    }

    /**
     * Builds the arbitrary properties on the {@link Entry} item and maps them
     * to bit flags.
     * @param flagOne
     * @param flagTwo
     * @param flagThree
     */
    public int buildFlags(boolean flagOne, boolean flagTwo, boolean flagThree) {
        // Each flag occupies one nibble: one is 0xf, two is 0xf0 and three is 0xf00. For example,
        // one and three set with two clear gives 0xf0f (3855). The result is only returned, so
        // callers must pass it to setFlags.
        int flags = flagOne ?
                0xf :
                0;

        flags = flagTwo ?
                flags | 0xf0 :
                flags & 0x0f0f;

        flags = flagThree ?
                flags | 0xf00 :
                flags & 0x0ff;

        return flags;
    }

    public String getCategory() {
        return category;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setParts(ArrayList<EntryPart> parts) {
        this.parts = parts;
    }

    public void setFlagOne(boolean isSet) {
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

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setFlagTwo(boolean isSet) {
        if (isSet) {
            flags |= 0xf0;
        } else {
            flags &= 0xf0f;
        }
    }

    public void setFlagThree(boolean isSet) {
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
    public boolean isFlagOneSet() {
        return (flags & 0xf) != 0;
    }

    public boolean isFlagTwoSet() {
        return (flags & 0xf0) != 0;
    }

    public boolean isFlagThreeSet() {
        return (flags & 0xf00) != 0;
    }

    public int getFlags() { return flags; }

    public String getNotes() {
        return notes;
    }

    public boolean isPinned() {
        return pinned;
    }
}
