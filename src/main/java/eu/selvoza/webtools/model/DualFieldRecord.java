package eu.selvoza.webtools.model;

/**
 * Adds a colour's hex and argb values to a {@link NamedRecord}.
 */
public class DualFieldRecord extends NamedRecord {

    private String hex;
    private String argb;

    /**
     * Delegates with id -1 and every text field null.
     */
    public DualFieldRecord() {
        this(-1, null, null, null, null);
    }

    /**
     * The name and date go to the parent constructor.
     */
    public DualFieldRecord(long id, String name, String hex, String argb, String date) {
        super(id, name, date);
        this.hex = hex;
        this.argb = argb;
    }

    public String getHex() {
        return hex;
    }

    public void setHex(String hex) {
        this.hex = hex;
    }

    public String getArgb() {
        return argb;
    }

    public void setArgb(String argb) {
        this.argb = argb;
    }
}
