/*
 * Exercises the Room DAO over the event_queue table directly, through TestSupport.offMain because
 * Room refuses the Robolectric main thread. One test walks pending rows through the resolved and
 * unresolved queries, failed attempts, permanent failure and deletion. The other builds a version
 * 1 database by hand and opens it through Room to check the migration keeps its rows.
 */
package com.fenviren.sdk;

import static com.fenviren.sdk.TestSupport.offMain;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

  private Context context;

  @Before
  public void setUp() throws Exception {
    context = TestSupport.freshApp();
  }

  private static List<Long> ids(List<DbEventEntity> rows) {
    List<Long> out = new ArrayList<>();
    for (DbEventEntity row : rows) out.add(row.localId);
    return out;
  }

  @Test
  public void pendingQueriesSplitByCountryInOrderCappedByLimitAndAttempts() throws Exception {
    offMain(() -> {
      DbEventDao dao = TestSupport.dao(context);
      List<DbEventEntity> rows = new ArrayList<>();
      // Rows 1 to 6 get local ids 1 to 6; even ones are created with the flag true and land in the
      // resolved query, odd ones in the unresolved one.
      for (int i = 1; i <= 6; i++) rows.add(DbEventEntity.newPending("{\"n\":" + i + "}", 8, i % 2 == 0));
      dao.insertAll(rows);

      assertEquals(Arrays.asList(2L, 4L, 6L), ids(dao.getPendingResolved(10, 5)));
      // Results come in local id order and stop at the limit, here 2.
      assertEquals(Arrays.asList(1L, 3L), ids(dao.getPendingUnresolved(2, 5)));
      assertEquals("{\"n\":1}", dao.getPendingUnresolved(1, 5).get(0).payload);

      dao.recordFailedAttemptBulk(Arrays.asList(2L, 4L), "HTTP 500");
      // With an attempt cap of 1, rows 2 and 4, now at one failed attempt, drop out, leaving 6.
      assertEquals(Arrays.asList(6L), ids(dao.getPendingResolved(10, 1)));
      assertEquals(1, dao.getPendingResolved(10, 5).get(0).attemptCount);

      // Permanently failed rows leave the pending queries; the pending rows are then 2, 3, 4 and
      // 5.
      dao.markPermanentFailedBulk(Arrays.asList(1L, 6L), "HTTP 400");
      assertEquals(Arrays.asList(3L, 5L), ids(dao.getPendingUnresolved(10, 5)));
      assertEquals(4, dao.countPending());

      dao.deleteByIds(Arrays.asList(2L, 3L));
      assertEquals(Arrays.asList(4L, 5L), ids(dao.getOldestPending(10)));
      assertEquals(2, dao.countPending());
      return null;
    });
  }

  @Test
  public void versionOneDatabaseMigratesKeepingItsRows() throws Exception {
    File file = context.getDatabasePath("fenviren_events.db");
    file.getParentFile().mkdirs();
    SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
    v1.execSQL("CREATE TABLE `event_queue` (`local_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
        + " `payload` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `attempt_count` INTEGER NOT NULL,"
        + " `last_error` TEXT, `state` TEXT NOT NULL)");
    v1.execSQL("CREATE INDEX `index_event_queue_state_local_id` ON `event_queue` (`state`, `local_id`)");
    v1.execSQL("INSERT INTO event_queue (payload, created_at, attempt_count, state) VALUES (?, ?, ?, ?)",
        new Object[] {"{\"old\":true}", 1L, 0, "PENDING"});
    v1.setVersion(1);
    v1.close();

    // The version 1 row comes back through the unresolved query, so migrated rows count as
    // unresolved.
    List<DbEventEntity> rows = offMain(() -> TestSupport.dao(context).getPendingUnresolved(10, 5));
    assertEquals(1, rows.size());
    assertEquals("{\"old\":true}", rows.get(0).payload);
  }
}
