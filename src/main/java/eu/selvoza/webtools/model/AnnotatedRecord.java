package eu.selvoza.webtools.model;

/**
 * Adds a bookmarked url to a {@link NamedRecord}.
 */
public class AnnotatedRecord extends NamedRecord {

    private String url;

    /**
     * Delegates with id -1 and a null name, date and url.
     */
    public AnnotatedRecord() {
        this(-1, null, null, null);
    }

    public AnnotatedRecord(long id, String name, String date, String url) {
        super(id, name, date);
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
