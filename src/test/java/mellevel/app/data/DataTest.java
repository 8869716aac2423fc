/*
 * Exercises the SQLite layer through OfferDbHandler, TaskDbHandler, ConfigDbHandler and the
 * content resolver. It covers round trips, insert-or-update counts, task ordering and change
 * notifications on URI_OFFER. It also covers how the helper handles a corrupt, outdated or locked
 * main.db. The offer() and task() builders fill columns with values derived from the id, so a read
 * can be matched to its write. The handlers are obtained through getInstance and share one
 * database, so rows written through one are read through another.
 */
package mellevel.app.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import mellevel.app.AppTestBase;
import mellevel.app.data.model.Offer;
import mellevel.app.data.model.Task;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static mellevel.app.data.AppContentProvider.URI_OFFER;
import static mellevel.app.data.AppContentProvider.URI_TASK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DataTest extends AppTestBase {

    /**
     * Text columns get the column name plus the id; offer 1's name is name1, which the round-trip
     * assertions rely on.
     */
    private static ContentValues offer(long id, String pkg, int sortOrder) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        for (String c : new String[]{"name", "thumbnail", "cover", "brand_color", "instruction"}) v.put(c, c + id);
        v.put("package_name", pkg);
        v.put("sort_order", sortOrder);
        return v;
    }

    private static ContentValues task(long id, long offerId, int type, int status, int order) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("offer_id", offerId);
        v.put("name", "t" + id);
        v.put("type", type);
        v.put("amount", 0f);
        v.put("status", status);
        v.put("_order", order);
        v.put("instruction", "do");
        v.put("url", "http://x/" + id);
        return v;
    }

    private static List<Long> ids(List<Task> tasks) {
        List<Long> l = new ArrayList<>();
        for (Task t : tasks) l.add(t.getId());
        return l;
    }

    /**
     * Reads every row into a Task and closes the cursor, so callers must not use it afterwards.
     */
    private static List<Long> ids(Cursor c) {
        List<Task> l = new ArrayList<>();
        while (c.moveToNext()) l.add(new Task(c));
        c.close();
        return ids(l);
    }

    /**
     * Collects the URIs notified while r runs by slicing the shadow resolver's cumulative list
     * from its size beforehand.
     */
    private List<Uri> notified(Runnable r) {
        int n = shadowOf(app.getContentResolver()).getNotifiedUris().size();
        r.run();
        List<Uri> out = new ArrayList<>();
        for (ShadowContentResolver.NotifiedUri u : shadowOf(app.getContentResolver()).getNotifiedUris().subList(n, shadowOf(app.getContentResolver()).getNotifiedUris().size())) out.add(u.uri);
        return out;
    }

    @Test
    public void offersTasksAndDbTokenRoundTrip() {
        OfferDbHandler offers = OfferDbHandler.getInstance(app);
        TaskDbHandler tasks = TaskDbHandler.getInstance(app);
        offers.bulkInsert(new ContentValues[]{offer(1, "p.one", 1), offer(2, "p.two", 5)});
        tasks.bulkInsert(new ContentValues[]{task(11, 1, 1, 0, 0), task(21, 2, 3, 0, 0)});

        // Offer 2 comes first although it was inserted second: its sort_order of 5 ranks above
        // offer 1's 1.
        Cursor c = offers.getAll();
        assertTrue(c.moveToFirst());
        assertEquals(2, new Offer(c).getId());
        c.close();
        Offer one = offers.fromPackageName("p.one");
        assertEquals("name1", one.getName());
        assertNull(offers.fromPackageName("p.none"));
        ContentValues renamed = offer(1, "p.one", 1);
        renamed.put("name", "renamed");
        // Same _id again, so bulkInsert replaces the stored name.
        offers.bulkInsert(new ContentValues[]{renamed});
        assertEquals("renamed", ((Offer) offers.get(1)).getName());
        // update() writes back the model read earlier, so the name name1 returns.
        offers.update(one);
        assertEquals("name1", ((Offer) offers.get(1)).getName());

        Task t = (Task) tasks.get(11);
        assertEquals(1, tasks.getOffer(t).getId());
        tasks.updateStatus(11, 2);
        assertEquals(2, ((Task) tasks.get(11)).getStatus());

        offers.delete(one);
        // Deleting offer 1 also removes its task 11, and the package set loses p.one.
        assertNull(offers.get(1));
        assertNull(tasks.get(11));
        assertEquals(Collections.singleton("p.two"), offers.getOffersPackages());

        ConfigDbHandler config = ConfigDbHandler.getInstance(app);
        assertNull(config.getDbToken());
        config.setDbToken("a");
        // The second set replaces the single stored token.
        config.setDbToken("b");
        assertEquals("b", config.getDbToken());
    }

    @Test
    public void insertOrUpdateUpdatesExistingRowsAndBulkCountsBoth() {
        ContentResolver r = app.getContentResolver();
        assertEquals(1, r.bulkInsert(URI_OFFER, new ContentValues[]{offer(1, "p", 0)}));
        ContentValues o = offer(1, "p", 0);
        o.put("name", "renamed");
        // The count of 2 is one updated row (offer 1) plus one inserted row (offer 2).
        assertEquals(2, r.bulkInsert(URI_OFFER, new ContentValues[]{o, offer(2, "q", 0)}));
        assertEquals("renamed", ((Offer) OfferDbHandler.getInstance(app).get(1)).getName());
        assertEquals(2, OfferDbHandler.getInstance(app).getOffersPackages().size());

        assertEquals(1, r.bulkInsert(URI_TASK, new ContentValues[]{task(11, 1, 1, 0, 0)}));
        // Again 2: task 11 is updated to status 2 and task 12 is inserted.
        assertEquals(2, r.bulkInsert(URI_TASK, new ContentValues[]{task(11, 1, 1, 2, 0), task(12, 1, 2, 0, 0)}));
        assertEquals(2, ((Task) TaskDbHandler.getInstance(app).get(11)).getStatus());
        assertEquals(Arrays.asList(11L, 12L), ids(OfferDbHandler.getInstance(app).getTasks(1)));
    }

    @Test
    public void tasksOfAnOfferComeByOrderThenType() {
        TaskDbHandler tasks = TaskDbHandler.getInstance(app);
        tasks.bulkInsert(new ContentValues[]{task(31, 1, 1, 0, 2), task(32, 1, 5, 0, 1), task(33, 1, 2, 0, 1), task(41, 2, 1, 0, 0)});
        // The tasks are stored before their offer exists and still attach to it by offer_id.
        OfferDbHandler.getInstance(app).bulkInsert(new ContentValues[]{offer(1, "p", 0)});
        Offer offer = (Offer) OfferDbHandler.getInstance(app).get(1);
        // Lower _order comes first, and ties break by type: 33 (order 1, type 2), then 32 (order
        // 1, type 5), then 31 (order 2); 41 belongs to offer 2.
        List<Long> expected = Arrays.asList(33L, 32L, 31L);
        // All three reading paths must agree on this order.
        assertEquals(expected, ids(tasks.getAll(offer)));
        assertEquals(expected, ids(((CursorLoader) tasks.getOfferTaskCursorLoader(offer)).loadInBackground()));
        assertEquals(expected, ids(OfferDbHandler.getInstance(app).getTasks(offer)));
    }

    @Test
    public void taskChangesNotifyOfferCursors() {
        final TaskDbHandler tasks = TaskDbHandler.getInstance(app);
        assertTrue(notified(() -> tasks.bulkInsert(new ContentValues[]{task(11, 1, 1, 0, 0)})).contains(URI_OFFER));
        assertTrue(notified(() -> tasks.updateStatus(11, 1)).contains(URI_OFFER));
        // even when no row changed
        assertTrue(notified(() -> tasks.updateStatus(99, 1)).contains(URI_OFFER));
        Task t = (Task) tasks.get(11);
        assertTrue(notified(() -> tasks.delete(t)).contains(URI_OFFER));
        // a model carries no times: the provider stamps them
        assertTrue(notified(() -> tasks.insert(t)).contains(URI_OFFER));
        assertTrue(notified(() -> tasks.delete(t)).contains(URI_OFFER));
        // Deleting a row that no longer exists notifies nothing, unlike updateStatus on a missing
        // id.
        assertEquals(Collections.emptyList(), notified(() -> tasks.delete(t)));
    }

    @Test
    public void usageTasksArePendingInstallAndUseTasks() {
        TaskDbHandler tasks = TaskDbHandler.getInstance(app);
        tasks.bulkInsert(new ContentValues[]{task(1, 1, 1, 0, 1), task(2, 1, 2, 0, 0), task(3, 1, 1, 2, 0),
                task(4, 1, 2, 1, 0), task(5, 1, 3, 0, 0), task(6, 1, 7, 0, 0), task(7, 2, 1, 0, 2)});
        // Only status-0 tasks of types 1 and 2 qualify, so 3 (status 2), 4 (status 1), 5 and 6
        // drop out; the expected list runs 2 (_order 0), 1 (_order 1), 7 (_order 2).
        assertEquals(Arrays.asList(2L, 1L, 7L), ids(tasks.getUsageTasks()));
    }

    @Test
    public void databaseThatCannotBeOpenedIsRecreated() throws Exception {
        File db = app.getDatabasePath("main.db");
        db.getParentFile().mkdirs();
        // 4096 bytes of one repeated value are not a valid SQLite file, so the first open fails.
        byte[] junk = new byte[4096];
        Arrays.fill(junk, (byte) 7);
        Files.write(db.toPath(), junk);

        // Both handlers read back what they wrote, so the file was replaced with a working
        // database.
        ConfigDbHandler.getInstance(app).setDbToken("t");
        assertEquals("t", ConfigDbHandler.getInstance(app).getDbToken());
        OfferDbHandler.getInstance(app).bulkInsert(new ContentValues[]{offer(1, "p", 0)});
        assertNotNull(OfferDbHandler.getInstance(app).get(1));
    }

    @Test
    public void olderDatabaseIsWipedOnTheHelpersConnection() throws Exception {
        File db = app.getDatabasePath("main.db");
        db.getParentFile().mkdirs();
        // A version-4 file whose config table has a single unrelated column.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(db, null);
        old.execSQL("CREATE TABLE config(old)");
        old.setVersion(4);
        old.close();

        // This write succeeds only if the helper rebuilt the tables on its own connection.
        ConfigDbHandler.getInstance(app).setDbToken("t");
        freshInstall(); // the next start opens the file anew
        // After reopening the token is still there, so the rebuilt file is not wiped again.
        assertEquals("t", ConfigDbHandler.getInstance(app).getDbToken());
    }

    @Test
    public void busyDatabaseIsNotWiped() throws Exception {
        ConfigDbHandler.getInstance(app).setDbToken("t");
        SQLiteDatabase other = SQLiteDatabase.openDatabase(app.getDatabasePath("main.db").getPath(), null, 0);
        // The open write transaction holds the file's lock until endTransaction.
        other.beginTransaction();
        other.execSQL("DELETE FROM config WHERE _id = 99");
        freshInstall();
        // While the lock is held, opening fails with a RuntimeException instead of being treated
        // as a broken file.
        try {
            ConfigDbHandler.getInstance(app).getDbToken();
            fail("opened a locked database");
        } catch (RuntimeException expected) {
        }
        other.endTransaction();
        other.close();
        // Once the lock is released the earlier token is intact, so the failed open did not
        // recreate the database.
        assertEquals("t", ConfigDbHandler.getInstance(app).getDbToken());
    }
}
