package eu.selvoza.webtools.model;

/**
 * Adds an annotation field to a {@link NamedRecord}.
 */
public class AnnotatedRecord extends NamedRecord {

    private String annotation;

    /**
     * Delegates with id -1 and a null url, display name and annotation.
     */
    public AnnotatedRecord() {
        this(-1, null, null, null);
    }

    public AnnotatedRecord(long id, String url, String displayName, String annotation) {
        super(id, url, displayName);
        this.annotation = annotation;
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }
}
