/*
 * Exercises the data layer without the UI. Each test resets the stored data, loads the
 * DataRepository singleton and waits for that load before acting. Records added, updated or
 * deleted through the repository are then checked in the repository's lists and also by reading
 * SQLite again through DataAccess. The last two tests cover the comparator chain used for sorting
 * and the packing of three regex flags into one int.
 */
package eu.selvoza.webtools.main;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.selvoza.webtools.TestSupport;
import eu.selvoza.webtools.model.AnnotatedRecord;
import eu.selvoza.webtools.model.DataRepository;
import eu.selvoza.webtools.model.DualFieldRecord;
import eu.selvoza.webtools.model.Entry;
import eu.selvoza.webtools.model.EntryPart;
import eu.selvoza.webtools.model.NamedRecord;
import eu.selvoza.webtools.utils.DataAccess;
import eu.selvoza.webtools.utils.DataItemComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Issue 2: records added through DataRepository are stored in SQLite and read back by DataAccess;
 * the sort and flag rules of the model.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private Context context;
    private DataRepository repo;

    /**
     * resetData runs before ensureLoaded so the load starts from the reset store, and waitLoaded
     * keeps the test from reading lists while that load is still running.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        context = RuntimeEnvironment.getApplication();
        repo = DataRepository.getInstance();
        repo.ensureLoaded(context);
        TestSupport.waitLoaded();
    }

    @Test
    public void recordsAddedThroughRepositoryAreReadBackAfterReload() throws Exception {
        DualFieldRecord color = new DualFieldRecord();
        color.setName("Sky");
        color.setHex("1E88E5");
        color.setArgb("1.00,30,136,229");
        repo.addItem(color, context);

        Entry regex = new Entry();
        regex.setName("Digits");
        regex.setRegex("\\d+");
        regex.setReplacement("#");
        // The arguments are case-insensitive, dot-all and multiline in that order, so this builds
        // 0xf0f, as entryFlagsUseOneNibbleEach shows.
        regex.setFlags(regex.buildFlags(true, false, true));
        ArrayList<EntryPart> parts = new ArrayList<>();
        for (String label : new String[]{"abc 123", "42"}) {
            EntryPart part = new EntryPart();
            part.setData(label);
            parts.add(part);
        }
        regex.setParts(parts);
        repo.addEntry(regex, context);

        AnnotatedRecord bookmark = new AnnotatedRecord();
        bookmark.setName("Example");
        bookmark.setUrl("http://127.0.0.1/page");
        repo.addReport(bookmark, context);

        // the repository loads again from SQLite
        TestSupport.resetData();
        // The records added above can only show up below if they were written to the database
        // before this reload.
        repo.ensureLoaded(context);
        TestSupport.waitLoaded();

        List<DualFieldRecord> colors = DataAccess.getColors(context);
        assertEquals(1, colors.size());
        assertEquals("Sky", colors.get(0).getName());
        assertEquals("1E88E5", colors.get(0).getHex());
        assertEquals("1.00,30,136,229", colors.get(0).getArgb());
        assertEquals(color.getDate(), colors.get(0).getDate());

        List<Entry> regexes = DataAccess.getRegexes(context);
        assertEquals(1, regexes.size());
        Entry read = regexes.get(0);
        assertEquals("Digits", read.getName());
        assertEquals("\\d+", read.getRegex());
        assertEquals("#", read.getReplacement());
        // 0xf0f decodes back to case-insensitive and multiline, with the dot-all nibble clear.
        assertTrue(read.isCaseInsensitive() && !read.isDotAll() && read.isMultiline());
        // An entry added by the user reads back as not pinned.
        assertFalse(read.isPinned());
        assertEquals(2, read.getParts().size());
        assertEquals("abc 123", read.getParts().get(0).getData());
        assertEquals("42", read.getParts().get(1).getData());
        // Each part read back carries the id of its parent entry.
        assertEquals(read.getId(), read.getParts().get(1).getRegexId());

        List<AnnotatedRecord> bookmarks = DataAccess.getBookmarks(context);
        assertEquals(1, bookmarks.size());
        assertEquals("Example", bookmarks.get(0).getName());
        assertEquals("http://127.0.0.1/page", bookmarks.get(0).getUrl());

        // the reloaded repository holds the same rows
        assertEquals(color.getId(), repo.getItems().get(0).getId());
        assertEquals("Digits", repo.findEntryById(regex.getId()).getName());
        assertTrue(repo.hasReportNamed("Example"));
    }

    @Test
    public void deleteAndUpdateReachTheDatabase() {
        Entry regex = new Entry();
        regex.setName("Word");
        regex.setRegex("\\w+");
        ArrayList<EntryPart> parts = new ArrayList<>();
        EntryPart part = new EntryPart();
        part.setData("one");
        parts.add(part);
        regex.setParts(parts);
        repo.addEntry(regex, context);

        // The same objects are changed in place and passed to updateEntry. The part count staying
        // at one shows that the update replaces the stored parts rather than appending to them.
        regex.setRegex("\\w*");
        parts.get(0).setData("two");
        repo.updateEntry(regex, context);
        Entry read = DataAccess.getRegexes(context).get(0);
        assertEquals("\\w*", read.getRegex());
        assertEquals(1, read.getParts().size());
        assertEquals("two", read.getParts().get(0).getData());

        repo.deleteEntry(regex, context);
        assertTrue(DataAccess.getRegexes(context).isEmpty());
        // Deleting the entry also leaves no parts stored under its id.
        assertTrue(DataAccess.getRegexTests(regex.getId(), context).isEmpty());
        assertTrue(repo.getEntries().isEmpty());
    }

    @Test
    public void pinnedEntryIsUpdatedAndDeletedInItsList() {
        // Relies on the loaded repository holding at least one pinned entry, which comes from the
        // predefined regexes checked below.
        Entry pinned = repo.getPinnedEntries().get(0);
        pinned.setRegex("[0-9]+");
        repo.updateEntry(pinned, context);
        // Updating keeps the same instance in the pinned list instead of replacing it with a copy.
        assertSame(pinned, repo.getPinnedEntries().get(0));
        assertEquals("[0-9]+", DataAccess.getPredefinedRegexes(context).get(0).getRegex());

        repo.deleteEntry(pinned, context);
        assertNull(repo.findEntryById(pinned.getId()));
        assertFalse(repo.getPinnedEntries().contains(pinned));
    }

    @Test
    public void listsAreUsableRightAfterLoadAll() throws Exception {
        TestSupport.resetData();
        repo.loadAll(context);
        // the worker thread is still loading when these run
        assertFalse(repo.hasEntryNamed("Sky"));
        DualFieldRecord color = new DualFieldRecord();
        color.setName("Sky");
        color.setHex("1E88E5");
        color.setArgb("1.00,30,136,229");
        // An item added during the load must not be lost when the loaded rows arrive.
        repo.addItem(color, context);
        TestSupport.waitLoaded();
        // Afterwards the repository holds the very object that was added, not a reloaded copy.
        assertSame(color, repo.findItemById(color.getId()));
    }

    @Test
    public void comparatorsSortByNameDateAndId() {
        // Names, dates and ids are chosen so each comparator gives a different order: b,a,c by
        // name, c,a,b by date and b,c,a by id.
        NamedRecord a = new NamedRecord(3, "beta", "2024-05-01 10:00:00");
        NamedRecord b = new NamedRecord(1, "Alpha", "2024-05-02 09:00:00");
        NamedRecord c = new NamedRecord(2, "gamma", "2024-04-30 23:59:59");
        List<NamedRecord> list = new ArrayList<>(Arrays.asList(a, b, c));

        Collections.sort(list, DataItemComparator.chain(DataItemComparator.NAME_SORT));
        assertEquals(Arrays.asList(b, a, c), list);
        // reverse flips the whole chain, so name descending gives c,a,b.
        Collections.sort(list, DataItemComparator.reverse(DataItemComparator.chain(DataItemComparator.NAME_SORT)));
        assertEquals(Arrays.asList(c, a, b), list);
        Collections.sort(list, DataItemComparator.chain(DataItemComparator.DATE_SORT));
        assertEquals(Arrays.asList(c, a, b), list);
        Collections.sort(list, DataItemComparator.chain(DataItemComparator.ID_SORT));
        assertEquals(Arrays.asList(b, c, a), list);

        // a tie on the first comparator goes to the next one
        NamedRecord d = new NamedRecord(0, "BETA", "2024-05-01 10:00:00");
        list.add(d);
        // NAME_SORT ignores case, so "BETA" and "beta" tie and ID_SORT decides: d (id 0) comes
        // before a (id 3), giving b,d,a,c.
        Collections.sort(list, DataItemComparator.chain(DataItemComparator.NAME_SORT, DataItemComparator.ID_SORT));
        assertEquals(Arrays.asList(b, d, a, c), list);
    }

    @Test
    public void entryFlagsUseOneNibbleEach() {
        Entry entry = new Entry();
        assertEquals(0xf0f, entry.buildFlags(true, false, true));
        assertEquals(0x0f0, entry.buildFlags(false, true, false));
        entry.setFlags(0);
        entry.setDotAll(true);
        assertTrue(entry.isDotAll());
        assertFalse(entry.isCaseInsensitive() || entry.isMultiline());
        entry.setCaseInsensitive(true);
        entry.setMultiline(true);
        assertEquals(0xfff, entry.getFlags());
        entry.setDotAll(false);
        assertEquals(0xf0f, entry.getFlags());
        // A single low bit is enough for case-insensitive to read as set, while the empty top
        // nibble reads multiline as false.
        entry.setFlags(0x1);
        assertTrue(entry.isCaseInsensitive());
        assertSame(false, entry.isMultiline());
    }
}
