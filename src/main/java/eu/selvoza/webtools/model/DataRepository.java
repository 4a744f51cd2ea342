package eu.selvoza.webtools.model;

import android.content.Context;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;

import eu.selvoza.webtools.helpers.AppDatabaseHelper;
import eu.selvoza.webtools.utils.DataAccess;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * DataRepository maintains the single source of truth for all data types used.
 * The data repository is a singleton class which means all Activities and Fragments
 * will reference the same instance of data.  The repository offers complete
 * C.R.U.D. methods for {@link eu.selvoza.webtools.model.DualFieldRecord},
 * {@link eu.selvoza.webtools.model.Entry} and {@link eu.selvoza.webtools.model.AnnotatedRecord}
 * data objects.  All database access is also performed through this class.
 *
 */
public class DataRepository {

    /**
     * The SingletonHolder class ensures that only one instance of the {@link DataRepository} is
     * created.
     */
    private static class SingletonHolder {
        /**
         * Class initialisation creates this once, on the first getInstance call, even with
         * concurrent callers.
         */
        static final DataRepository instance = new DataRepository();
    }

    private ArrayList<DualFieldRecord> items;
    private ArrayList<Entry> entries;
    private ArrayList<AnnotatedRecord> reports;
    private ArrayList<Entry> pinnedEntries = new ArrayList<>();
    /**
     * The thread of the last loadAll. Every method that uses the lists first waits for it, so
     * none sees a list before it is loaded or writes to one that the load then replaces.
     */
    private volatile Thread loader;

    private Firebase firebase; // firebase for authentication

    /**
     * Gets the static instance of the {@link DataRepository}.
     *
     * @return The static {@link DataRepository} object.
     */
    public static DataRepository getInstance() {
        return SingletonHolder.instance;
    }

    public ArrayList<AnnotatedRecord> getReports() {
        awaitLoad();
        return reports;
    }

    /**
     * Query all the different data sources and load the data into the data repository.
     * @param context
     */
    public void loadAll(final Context context) {
        // initialize firebase
        firebase = new Firebase("https://data-store.example/");
        // load data async
        loader = new Thread(new Runnable() {
            // loadAll returns at once, and the lists are assigned in this order on a worker
            // thread. The other methods wait for this thread (awaitLoad) before using them.
            @Override
            public void run() {
                // load colors
                items = DataAccess.getColors(context);
                // load regexes
                entries = DataAccess.getRegexes(context);
                // load bookmarks
                reports = DataAccess.getBookmarks(context);
                // load pinned entries
                pinnedEntries = DataAccess.getPredefinedRegexes(context);
                // seed the predefined regexes once, when none are stored yet
                if (pinnedEntries.isEmpty()) {
                    AppDatabaseHelper.insertPredefinedRegexes(context);
                }
            }

        });
        loader.start();
    }

    /**
     * Waits until the load started by loadAll has finished. The loading thread itself (which
     * seeds the predefined regexes through addEntry) does not wait.
     */
    private void awaitLoad() {
        Thread thread = loader;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Add a new/updated {@link AnnotatedRecord} to the repository.  Will update the underlying data source
     * that the bookmark has been saved to.
     * @param bookmark
     * @param context
     */
    public void updateReport(AnnotatedRecord bookmark, Context context) {
        awaitLoad();

        // get index of bookmark in list to update
        int updateIndex = -1;
        // The bookmark must already be in the list. With no id match, updateIndex stays -1 and
        // remove(-1) throws IndexOutOfBoundsException after the data source has already been
        // written.
        for (int i = 0; i < reports.size(); i++) {
            if (reports.get(i).getId() == bookmark.getId()) {
                updateIndex = i;
                break;
            }
        }

        // set date to current date
        bookmark.setDate(currentTimestamp());

        // The data source is written before the list changes, so a failure in the list step leaves
        // the stored copy updated.
        DataAccess.updateBookmark(bookmark, context);
        // replace bookmark in list
        reports.remove(updateIndex);
        // Removing and reinserting at the same index keeps the record's position in the list.
        reports.add(updateIndex, bookmark);
    }

    /**
     * Add a new/updated {@link DualFieldRecord} to the repository.  Will update the underlying data source
     * that the color has been saved to.
     * @param item
     * @param context
     */
    public void updateItem(DualFieldRecord item, Context context) {
        awaitLoad();
        // track index of item to be updated
        int updateIndex = -1;
        // The item must already be in the list. With no id match, remove(-1) throws after
        // updateColor has run.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == item.getId()) {
                updateIndex = i;
                break;
            }
        }
        // set date to current date
        item.setDate(currentTimestamp());
        // update item in data source
        DataAccess.updateColor(item, context);
        // remove item from list
        items.remove(updateIndex);
        // add new item
        items.add(updateIndex, item);
    }

    /**
     * Add a new {@link Entry} to the repository.
     * @param entry
     * @param context
     */
    public void addEntry(Entry entry, Context context) {
        awaitLoad();
        // set date to current date
        entry.setDate(currentTimestamp());
        // insert new regex into database
        long id = DataAccess.insertRegex(entry, context);
        // set the id
        entry.setId(id);

        // add to pinned list if is pinned
        if (entry.isPinned()) {
            // A pinned entry goes only into pinnedEntries. findEntryById, updateEntry and
            // deleteEntry search both lists, but hasEntryNamed sees only entries.
            pinnedEntries.add(entry);
        }  else {
            // add new regex
            entries.add(entry);
        }

    }

    /**
     * Add a new {@link AnnotatedRecord} bookmark to the repository.
     * @param bookmark
     * @param context
     */
    public void addReport(AnnotatedRecord bookmark, Context context) {
        awaitLoad();
        // set date to date this entry was created
        bookmark.setDate(currentTimestamp());
        // insert and set new id
        long id = DataAccess.insertBookmark(bookmark, context);
        // The id comes from the insert result and must be set before the record is listed, because
        // every lookup matches on id.
        bookmark.setId(id);
        // add new bookmark
        reports.add(bookmark);
    }

    /**
     * Add a new {@link DualFieldRecord} item to the repository.
     * @param item
     * @param context
     */
    public void addItem(DualFieldRecord item, Context context) {
        awaitLoad();
        // set date to current date
        item.setDate(currentTimestamp());

        // insert new item to data source
        long id = DataAccess.insertColor(item, context);
        // set the id
        item.setId(id);
        // add new item
        items.add(item);
    }

    /**
     * Update an existing {@link Entry}.
     * @param entry
     * @param context
     */
    public void updateEntry(Entry entry, Context context) {
        awaitLoad();
        // track index of rule to be updated
        int updateIndex = -1;
        // a pinned entry is kept in the pinned list, as addEntry puts it there
        ArrayList<Entry> list = entry.isPinned() ? pinnedEntries : entries;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getId() == entry.getId()) {
                updateIndex = i;
                break;
            }
        }

        // set date to current date
        entry.setDate(currentTimestamp());

        // remove pre-existing regex
        list.remove(updateIndex);
        // update regex in data source
        entry = DataAccess.updateRegex(entry, context);

        // add new regex
        list.add(updateIndex, entry);
    }

    /**
     * Get the current timestamp for this app.
     * @return
     */
    private static String currentTimestamp() {
        // A new formatter is made per call because SimpleDateFormat instances are not thread-safe.
        // The pattern gives a 19-character, zero-padded, 24-hour local time.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Check to see if there is already a {@link DualFieldRecord} with the
     * supplied name already stored.
     * @param name The name to look for.
     * @return Returns true if there is already a {@link DualFieldRecord} with the
     * supplied name; otherwise, false.
     */
    public boolean hasItemNamed(String name) {
        awaitLoad();
        // The comparison is case-sensitive. A null argument never matches, but a stored record
        // with a null name throws NullPointerException. An empty list returns false.
        for (DualFieldRecord item : items) {
            if (item.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check to see if there is already a {@link Entry} with the
     * supplied name already stored.
     * @param name The name to look for.
     * @return Returns true if there is already a {@link Entry} with the
     * supplied name; otherwise, false.
     */
    public boolean hasEntryNamed(String name) {
        awaitLoad();
        for (Entry entry : entries) {

            if (entry.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check to see if there is already a {@link AnnotatedRecord} with the
     * supplied name already stored.
     * @param name The name to look for.
     * @return Returns true if there is already a {@link AnnotatedRecord} with the
     * supplied name; otherwise, false.
     */
    public boolean hasReportNamed(String name) {
        awaitLoad();
        for (AnnotatedRecord bookmark : reports) {
            if (bookmark.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delete an existing {@link AnnotatedRecord}.
     * @param context
     */
    public void deleteReport(AnnotatedRecord bookmark, Context context) {
        awaitLoad();
        // delete from underlying data source
        DataAccess.deleteBookmark(bookmark.getId(), context);
        // get index of deleted item
        int index = reports.indexOf(bookmark);

        // remove item from list
        if(index != -1) {
            reports.remove(index);
        }
    }

    /**
     * Delete an existing {@link DualFieldRecord}.
     * @param item
     * @param context
     */
    public void deleteItem(DualFieldRecord item, Context context) {
        awaitLoad();
        // delete from underlying data source
        DataAccess.deleteColor(item.getId(), context);
        // get index of deleted item
        int index = items.indexOf(item);
        // remove item from list
        if(index != -1) {
            items.remove(index);
        }
    }

    /**
     * Delete an existing {@link Entry}.
     * @param entry
     * @param context
     */
    public void deleteEntry(Entry entry, Context context) {
        awaitLoad();
        // delete from underlying data source
        DataAccess.deleteRegex(entry.getId(), context);
        // get index of deleted item, in the pinned list for a pinned entry
        ArrayList<Entry> list = entry.isPinned() ? pinnedEntries : entries;
        int index = list.indexOf(entry);
        // remove item from list
        if(index != -1) {
            // Entry does not override equals, so indexOf matches only this same object. A copy
            // with the same id leaves the list unchanged while its row is still deleted.
            list.remove(index);
        }
    }

    /**
     * Get a saved {@link DualFieldRecord} item via it's (unique) ID.
     * @param id
     * @return
     */
    public DualFieldRecord findItemById(long id) {
        awaitLoad();
        for (DualFieldRecord item : items) {
            // if ID matches return item
            if (item.getId() == id) return item;
        }
        // return null if item could not be found
        return null;
    }

    /**
     * Get a saved {@link AnnotatedRecord} item via it's (unique) ID.
     * @param id
     * @return
     */
    public AnnotatedRecord findReportById(long id) {
        awaitLoad();
        for (AnnotatedRecord bookmark : reports) {
            // if ID matches return item
            if (bookmark.getId() == id) return bookmark;
        }
        // return null if item could not be found
        return null;
    }

    /**
     * Gets a saved {@link Entry} or a pinned entry via it's (unique) ID.
     * @param id
     * @return
     */
    public Entry findEntryById(long id) {
        awaitLoad();
        // Unpinned entries are searched first, so if both lists hold the same id, the unpinned one
        // is returned.
        Entry entry = null;
        for (Entry currentEntry : entries) {
            // match id to found regex
            if (currentEntry.getId() == id) {
                entry = currentEntry;
                break;
            }
        }

        // if we could not find match then we check in pinned entries list
        return entry != null ? entry : findPinnedEntryById(id);
    }

    /**
     * Find a pinned {@link Entry} via it's (unique) ID.
     * @param id
     * @return
     */
    private Entry findPinnedEntryById(long id) {
        for (Entry currentPinnedEntry : pinnedEntries) {
            // match id check for pinned rule
            if (currentPinnedEntry.getId() == id) {
                return currentPinnedEntry;
            }
        }
        return null;
    }

    /**
     * Checks to see whether the repository has any data to be loaded.
     * If any of the checked data sets are null then load all data.
     * @param context
     */
    public void ensureLoaded(Context context) {
        awaitLoad();
        // A load starts only when one of these lists is null. Because loading is asynchronous, the
        // lists may still be loading when this returns; the other methods wait for it.
        if (items == null || entries == null || reports == null || pinnedEntries == null) {
            loadAll(context);
        }
    }

    /**
     * Gets the {@link DualFieldRecord} items that have been saved to the
     * repository.
     * @return an {@link ArrayList<DualFieldRecord>} of all the stored colors.
     */
    public ArrayList<DualFieldRecord> getItems() {
        awaitLoad();
        // Returns the live list, not a copy, so callers' changes alter the repository's data.
        return items;
    }

    public ArrayList<Entry> getEntries() {
        awaitLoad();
        return entries;
    }

    public ArrayList<Entry> getPinnedEntries() {
        awaitLoad();
        return pinnedEntries;
    }

    /**
     * Replaces the list object; references obtained earlier from getPinnedEntries keep pointing at
     * the old list.
     */
    public void setPinnedEntries(ArrayList<Entry> pinnedEntries) {
        this.pinnedEntries = pinnedEntries;
    }

    public Firebase getFirebase() {
        // Created lazily so auth calls work even if loadAll has not run; this method never returns
        // null.
        if (firebase == null) {
            // init firebase
            firebase = new Firebase("https://data-store.example/");
        }
        return firebase;
    }

    /**
     * Get the current users email address, or null if not logged in.
     * @return user email address
     */
    public String getEmail() {
        String email = null;
        if (getFirebase() != null) {
            AuthData authData = getFirebase().getAuth();
            // Returns null when no user is signed in or the provider data has no email key.
            if (authData != null && authData.getProviderData().containsKey("email")) {
                email = authData.getProviderData().get("email").toString();
            }
        }
        return email;
    }

    /**
     * Get the current users profile picture url if the provider
     * data contains one.
     * @return The url for the profile picture
     */
    public String getProfileImageUrl() {
        String profileImageUrl = null;
        if (getFirebase() != null) {
            AuthData authData = getFirebase().getAuth();
            if (authData != null && authData.getProviderData().containsKey("profileImageURL")) {
                profileImageUrl = authData.getProviderData().get("profileImageURL").toString();
            }
        }
        return profileImageUrl;
    }

    /**
     * Check to see if provider data contains a temporary password
     *
     * @return true or false if provider data contains temporary password flag
     */
    private boolean hasTemporaryPassword() {
        // This checks only that the key is present. A key mapped to false still counts, which is
        // why isTemporaryPassword parses the value.
        boolean has = false;
        if (getFirebase() != null) {
            AuthData authData = getFirebase().getAuth();
            if (authData != null) {
                has = authData.getProviderData().containsKey("isTemporaryPassword");
            }
        }
        return has;
    }

    /**
     * Check to see whether the users account has a temporary password.
     *
     * @return true is account has temporary password or false
     */
    public boolean isTemporaryPassword() {
        boolean isTemp = false;
        if (hasTemporaryPassword() && getFirebase() != null && getFirebase().getAuth() != null) {
            // Boolean.parseBoolean gives true only for the text "true" in any letter case; every
            // other value yields false.
            isTemp = Boolean.parseBoolean(getFirebase().getAuth().getProviderData().get("isTemporaryPassword").toString());
        }
        return isTemp;
    }
}
