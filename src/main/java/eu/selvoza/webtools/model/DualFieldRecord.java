package eu.selvoza.webtools.model;

/**
 * Adds a primary and a secondary field to a {@link NamedRecord}.
 */
public class DualFieldRecord extends NamedRecord {

    private String primary;
    private String secondary;

    /**
     * Delegates with id -1 and every text field null.
     */
    public DualFieldRecord() {
        this(-1, null, null, null, null);
    }

    /**
     * password is stored as primary and method as secondary. networkName and description go to the
     * parent constructor.
     */
    public DualFieldRecord(long id, String networkName, String password, String method, String description) {
        super(id, networkName, description);
        this.primary = password;
        this.secondary = method;
    }

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    public String getSecondary() {
        return secondary;
    }

    public void setSecondary(String secondary) {
        this.secondary = secondary;
    }
}
