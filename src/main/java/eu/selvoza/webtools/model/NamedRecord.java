package eu.selvoza.webtools.model;

/**
 * The Base Entity class for all objects that need an id, name and description
 */
public class NamedRecord {

    /**
     * Repository lookups and updates match records by comparing this id with ==.
     */
    private long id;
    private String name;
    private String description;

    /**
     * DataRepository overwrites description with a save timestamp on every add and update, so it
     * holds a date, not user text.
     */
    public NamedRecord(long id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;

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

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
