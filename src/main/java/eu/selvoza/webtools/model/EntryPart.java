package eu.selvoza.webtools.model;

public class EntryPart {

    private long id;
    private String data;
    private long regexId;

    public EntryPart() {
        this(-1, -1, null);
    }

    /**
     * The argument order is id, regexId, data, unlike the field order. Both numbers are long, so
     * swapping them still compiles.
     */
    public EntryPart(long id, long regexId, String data) {
        this.id = id;
        this.regexId = regexId;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getData() {
        return data;
    }

    public void setRegexId(long regexId) {
        this.regexId = regexId;
    }

    public long getRegexId() {
        return regexId;
    }
}
