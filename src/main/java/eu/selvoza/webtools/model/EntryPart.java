package eu.selvoza.webtools.model;

public class EntryPart {

    private long id;
    private String label;
    private long order;

    public EntryPart() {
        this(-1, -1, null);
    }

    /**
     * The argument order is id, order, label, unlike the field order. Both numbers are long, so
     * swapping them still compiles.
     */
    public EntryPart(long id, long order, String label) {
        this.id = id;
        this.order = order;
        this.label = label;
    }

    public long getId() {
        return id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setOrder(long order) {
        this.order = order;
    }

    public long getOrder() {
        return order;
    }
}
