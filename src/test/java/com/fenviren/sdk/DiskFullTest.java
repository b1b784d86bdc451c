/*
 * Runs an EventWriter whose storage throws SQLiteFullException on every insert, and checks that
 * each queued event is then posted to the backend in a request of its own. The row with a resolved
 * country goes out unchanged and without resolve_country. The unresolved row is sent with
 * resolve_country=true. The loop matches requests by body, so they may arrive in either order.
 */
package com.fenviren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteFullException;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiskFullTest {

  @Rule public final MockWebServer server = new MockWebServer();
  private Context context;
  private String url;

  @Before
  public void setUp() throws Exception {
    context = TestSupport.freshApp();
    url = server.url("/v1/events").toString();
  }

  @Test
  public void batchThatAFullDiskCannotStoreIsSentStraightToTheBackendRowsApart() throws Exception {
    // There is one queued response for each expected request, handed out in arrival order.
    server.enqueue(new MockResponse().setBody("COUNTRY:DE"));
    server.enqueue(new MockResponse().setBody("COUNTRY:DE"));
    LinkedBlockingQueue<DbEventEntity> queue = new LinkedBlockingQueue<>();
    // 22 is the UTF-8 byte length of each payload, which is all ASCII: {"n":1,"country":"FR"} has
    // 22 characters.
    queue.add(DbEventEntity.newPending("{\"n\":1,\"country\":\"FR\"}", 22, true));
    queue.add(DbEventEntity.newPending("{\"n\":2,\"country\":\"__\"}", 22, false));
    EventWriter.WriterStorage fullDisk = new EventWriter.WriterStorage() {
      @Override
      public void insertBatch(List<DbEventEntity> entries) {
        throw new SQLiteFullException("database or disk is full");
      }

      @Override
      public int countPending() {
        return 0;
      }
    };
    // The writer gets a no-op callback and a preferences file, and its client points at the same
    // mock URL and key whose header is checked below.
    EventWriter writer = new EventWriter(queue, fullDisk,
        new FenvirenEventTrackerConfig.Builder("key-1", url).build(), new Diagnostics(false), () -> { },
        context.getSharedPreferences("fenviren_static_fields", Context.MODE_PRIVATE),
        new EventApiClient(url, "key-1"));
    writer.start();

    for (int i = 0; i < 2; i++) {
      // Waits up to 10 s for each request; a null means the writer never sent it.
      RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
      assertNotNull(request);
      String body = request.getBody().readUtf8();
      assertEquals("key-1", request.getHeader("X-API-KEY"));
      if (body.contains("\"n\":1")) {
        assertEquals("{\"n\":1,\"country\":\"FR\"}", body);
        assertNull(request.getRequestUrl().queryParameter("resolve_country"));
      } else {
        assertEquals("{\"n\":2,\"country\":\"__\"}", body);
        assertEquals("true", request.getRequestUrl().queryParameter("resolve_country"));
      }
    }
    // Stops the writer thread so it does not outlive the test.
    writer.interrupt();
  }
}
