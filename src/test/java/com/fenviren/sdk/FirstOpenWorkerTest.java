/*
 * Runs the first-open work, enqueued by initialize under the unique name fenviren_first_open_v2,
 * against a MockWebServer. It checks the request, the work's outcome for each response, and the
 * two preference flags that mark it done. setUp initializes against the mock server's URL.
 * TestSupport.runWork meets the work's constraints so that it runs synchronously.
 */
package com.fenviren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstOpenWorkerTest {

  private static final String FIRST_OPEN = "fenviren_first_open_v2";

  @Rule public final MockWebServer server = new MockWebServer();
  private Context context;
  private SharedPreferences prefs;

  @Before
  public void setUp() throws Exception {
    context = TestSupport.freshApp();
    prefs = context.getSharedPreferences("fenviren_static_fields", Context.MODE_PRIVATE);
    FenvirenEventTracker.initialize(context,
        new FenvirenEventTrackerConfig.Builder("key-1", server.url("/v1/events").toString()).build());
  }

  /**
   * True if either flag is set; failing runs must leave both unset.
   */
  private boolean flagged() {
    return prefs.getBoolean("first_open_fired_v2", false) || prefs.getBoolean("fo2_fired", false);
  }

  @Test
  public void firstRunSendsFirstOpenAndFo2OnceAndSetsTheFlags() throws Exception {
    server.enqueue(new MockResponse().setBody("COUNTRY:DE"));

    assertEquals(WorkInfo.State.SUCCEEDED, TestSupport.runWork(context, FIRST_OPEN).getState());

    RecordedRequest request = server.takeRequest();
    assertEquals("true", request.getRequestUrl().queryParameter("resolve_country"));
    assertEquals("key-1", request.getHeader("X-API-KEY"));
    // The body is newline-separated JSON: first_open then fo2.
    String[] lines = request.getBody().readUtf8().split("\n");
    assertEquals(2, lines.length);
    assertTrue(lines[0].contains("\"event_name\":\"first_open\""));
    assertTrue(lines[1].contains("\"event_name\":\"fo2\""));
    assertTrue(prefs.getBoolean("first_open_fired_v2", false) && prefs.getBoolean("fo2_fired", false));

    // After a restart, with both flags set and the work database started anew, initialize is
    // expected to enqueue no first-open work.
    TestSupport.freshApp();
    FenvirenEventTracker.initialize(context,
        new FenvirenEventTrackerConfig.Builder("key-1", server.url("/v1/events").toString()).build());
    assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(FIRST_OPEN).get().isEmpty());
  }

  @Test
  public void authFailureFailsAndSetsNoFlag() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(401));

    // A 401 is final: the work fails without retry.
    assertEquals(WorkInfo.State.FAILED, TestSupport.runWork(context, FIRST_OPEN).getState());
    assertFalse(flagged());
  }

  @Test
  public void serverErrorRetriesAndTheFifthRunGivesUp() throws Exception {
    for (int i = 0; i < 5; i++) server.enqueue(new MockResponse().setResponseCode(500));

    for (int run = 1; run < 5; run++) {
      // Each 500 makes the work retry, so runs one to four leave it enqueued again and the fifth
      // run fails, after five requests in all.
      assertEquals(WorkInfo.State.ENQUEUED, TestSupport.runWork(context, FIRST_OPEN).getState());
    }
    assertEquals(WorkInfo.State.FAILED, TestSupport.runWork(context, FIRST_OPEN).getState());
    assertEquals(5, server.getRequestCount());
    assertFalse(flagged());
  }
}
