package eu.selvoza.webtools.model;

/**
 * The Base Entity class for all objects that need an id, name and date
 */
public class NamedRecord {

    /**
     * Repository lookups and updates match records by comparing this id with ==.
     */
    private long id;
    private String name;
    private String date;

    /**
     * DataRepository overwrites date with a save timestamp on every add and update.
     */
    public NamedRecord(long id, String name, String date) {
        this.id = id;
        this.name = name;
        this.date = date;

    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }
}
