/*
 * Drives DeliveryWorker runs against a MockWebServer over rows inserted straight into event_queue,
 * and checks how the response code decides what happens to the rows. A 2xx leaves no pending rows,
 * a 500 adds an attempt, a 400 leaves no pending rows and no next run, and a 401 fails the run
 * with the rows untouched. Rows without a resolved country go out with resolve_country=true. The
 * country in the reply then patches rows sent later. Results are read back through the DAO and
 * through WorkManager's unique work named DELIVERY.
 */
package com.fenviren.sdk;

import static com.fenviren.sdk.TestSupport.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeliveryWorkerTest {

  private static final String DELIVERY = "fenviren_delivery";

  @Rule public final MockWebServer server = new MockWebServer();
  private Context context;
  private String url;

  @Before
  public void setUp() throws Exception {
    context = TestSupport.freshApp();
    url = server.url("/v1/events").toString();
  }

  /** Every request gets {@code code}; a 2xx resolve request gets the country answer too. */
  private void answer(int code) {
    // The dispatcher answers every request the worker sends, however many there are, with the same
    // code.
    server.setDispatcher(new Dispatcher() {
      @Override
      public MockResponse dispatch(RecordedRequest request) {
        boolean resolve = "true".equals(request.getRequestUrl().queryParameter("resolve_country"));
        return new MockResponse().setResponseCode(code).setBody(resolve ? "COUNTRY:DE" : "OK");
      }
    });
  }

  /**
   * Inserts count PENDING rows in one insertAll transaction, each with "__" in both country fields
   * and attemptCount preset so attempt limits can be tested from a chosen start.
   */
  private void insert(int count, boolean resolved, int attempts) throws Exception {
    offMain(() -> {
      List<DbEventEntity> rows = new ArrayList<>();
      for (int i = 0; i < count; i++) {
        DbEventEntity row = DbEventEntity.newPending(
            "{\"event_name\":\"e" + i + "\",\"country\":\"__\",\"geo.country\":\"__\"}", 60, resolved);
        row.attemptCount = attempts;
        rows.add(row);
      }
      TestSupport.dao(context).insertAll(rows);
      return null;
    });
  }

  private WorkInfo deliver() throws Exception {
    DeliveryWorker.enqueue(context, "key-1", url, false);
    // runWork returns the run's WorkInfo, so a test can check SUCCEEDED or FAILED.
    return TestSupport.runWork(context, DELIVERY);
  }

  private List<RecordedRequest> requests() throws Exception {
    List<RecordedRequest> out = new ArrayList<>();
    // getRequestCount counts every request received since the server started, so this drains
    // correctly only when no request was taken before it.
    for (int i = server.getRequestCount(); i > 0; i--) out.add(server.takeRequest());
    return out;
  }

  private static int lines(RecordedRequest request) {
    // split drops trailing empty strings, so a body of n newline-separated rows counts as n
    // whether or not it ends with a newline.
    return request.getBody().readUtf8().split("\n").length;
  }

  private boolean nextRunQueued() throws Exception {
    for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosForUniqueWork(DELIVERY).get()) {
      // An ENQUEUED entry under the unique name means a follow-up run was scheduled.
      if (info.getState() == WorkInfo.State.ENQUEUED) return true;
    }
    return false;
  }

  @Test
  public void deliversBatchesResolvesCountryAndPatchesLaterRows() throws Exception {
    FenvirenEventTracker.initialize(context, new FenvirenEventTrackerConfig.Builder("key-1", url).build());
    answer(200);
    // Five rows are already resolved and go in one plain request; the 70 unresolved rows must
    // spread over resolve requests of at most 60 lines each, so at least two.
    insert(5, true, 0);
    insert(70, false, 0);

    assertEquals(WorkInfo.State.SUCCEEDED, deliver().getState());

    int resolveLines = 0;
    for (RecordedRequest request : requests()) {
      assertEquals("key-1", request.getHeader("X-API-KEY"));
      assertEquals("POST", request.getMethod());
      int count = lines(request);
      assertTrue(count <= 60);
      if ("true".equals(request.getRequestUrl().queryParameter("resolve_country"))) resolveLines += count;
      else assertEquals(5, count);
    }
    assertEquals(70, resolveLines);
    assertEquals(0, (int) offMain(() -> TestSupport.dao(context).countPending()));
    // The tracker now holds the country taken from the COUNTRY:DE reply.
    assertEquals("DE", FenvirenEventTracker.getCountry());

    insert(1, false, 0);
    deliver();
    RecordedRequest later = server.takeRequest();
    // A row inserted after resolution is sent without resolve_country, with its "__" values
    // already replaced by DE.
    assertNull(later.getRequestUrl().queryParameter("resolve_country"));
    assertEquals("{\"event_name\":\"e0\",\"country\":\"DE\",\"geo.country\":\"DE\"}", later.getBody().readUtf8());
  }

  @Test
  public void serverErrorCountsAnAttemptAndTheFifthFailureIsPermanent() throws Exception {
    answer(500);
    // The row at 4 attempts reaches 5 with this failure and leaves PENDING; the fresh row goes
    // from 0 to 1 and is the only one getOldestPending still returns.
    insert(1, true, 4);
    insert(1, true, 0);

    deliver();

    List<DbEventEntity> pending = offMain(() -> TestSupport.dao(context).getOldestPending(10));
    assertEquals(1, pending.size());
    assertEquals(1, pending.get(0).attemptCount);
    assertTrue("a row below the attempt limit remains, so the next run is queued", nextRunQueued());
  }

  @Test
  public void clientErrorMarksTheBatchPermanent() throws Exception {
    answer(400);
    insert(3, false, 0);

    deliver();

    // After a 400, no PENDING rows remain, and no further run is queued.
    assertEquals(0, (int) offMain(() -> TestSupport.dao(context).countPending()));
    assertTrue(!nextRunQueued());
  }

  @Test
  public void authFailureFailsTheRunAndKeepsTheRows() throws Exception {
    answer(401);
    insert(3, true, 0);

    // A 401 fails the whole run without counting an attempt, so all 3 rows stay PENDING at 0
    // attempts.
    assertEquals(WorkInfo.State.FAILED, deliver().getState());

    List<DbEventEntity> pending = offMain(() -> TestSupport.dao(context).getOldestPending(10));
    assertEquals(3, pending.size());
    assertEquals(0, pending.get(0).attemptCount);
  }

  @Test
  public void moreThan480RowsQueueTheNextRun() throws Exception {
    answer(200);
    insert(500, true, 0);

    deliver();
    // With 500 rows at up to 60 per request, 8 requests carry 480 rows and 20 stay pending for the
    // run queued next.
    assertEquals(8, server.getRequestCount());
    assertEquals(20, (int) offMain(() -> TestSupport.dao(context).countPending()));

    TestSupport.runWork(context, DELIVERY);
    assertEquals(0, (int) offMain(() -> TestSupport.dao(context).countPending()));
  }
}
