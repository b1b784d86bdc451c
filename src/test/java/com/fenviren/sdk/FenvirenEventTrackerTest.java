/*
 * Drives the static FenvirenEventTracker facade under Robolectric and checks what reaches the
 * local event queue. Each test starts from TestSupport.freshApp, which drops the previous runtime
 * and database singleton. It then initializes with a config built here and reads stored rows back
 * through awaitEvents and named. Whether initialization produced a runtime is seen by reading the
 * private static runtime field by reflection. Several assertions rely on the queue order, where
 * the session_start row comes before the tracked events.
 */
package com.fenviren.sdk;

import static com.fenviren.sdk.TestSupport.awaitEvents;
import static com.fenviren.sdk.TestSupport.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class FenvirenEventTrackerTest {

  private static final String URL = "http://localhost/v1/events";

  private Context context;

  @Before
  public void setUp() throws Exception {
    context = TestSupport.freshApp();
  }

  private void start(FenvirenEventTrackerConfig.Builder builder) {
    FenvirenEventTracker.initialize(context, builder.build());
  }

  private static FenvirenEventTrackerConfig.Builder config() {
    return new FenvirenEventTrackerConfig.Builder("key-1", URL);
  }

  /**
   * Reads the facade's private static runtime field; null means initialize refused the config or
   * was never called.
   */
  private static Object runtime() throws Exception {
    Field field = FenvirenEventTracker.class.getDeclaredField("runtime");
    field.setAccessible(true);
    return field.get(null);
  }

  @Test
  public void blankKeyStartsNothingAndEventsAreDropped() throws Exception {
    // A key of only whitespace counts as blank: no runtime is created, no pseudo id exists, and
    // addEvent is expected to mark the event invalid instead of queuing it.
    start(new FenvirenEventTrackerConfig.Builder(" ", URL));

    assertNull(FenvirenEventTracker.getUserPseudoId());
    Event event = new Event("purchase");
    FenvirenEventTracker.addEvent(event);
    assertFalse(event.isValid());
    assertNull(runtime());
  }

  @Test
  public void blankSdkNameIsRefusedWithItsError() throws Exception {
    // An empty SDK name is refused the same way; with debug logging on, the rejection is looked
    // for among the log lines of the FenvirenSDK tag.
    start(config().sdkName("").debugLoggingEnabled(true));

    assertNull(runtime());
    boolean logged = false;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FenvirenSDK")) {
      logged |= item.msg.contains("Rejected invalid SDK identity");
    }
    assertTrue(logged);
  }

  @Test
  public void canonicalInitialIdIsAdoptedAndASecondCallKeepsTheRuntime() throws Exception {
    String canonical = "db-123e4567-e89b-12d3-a456-426614174000";
    start(config().initialUserPseudoId(canonical));
    assertEquals(canonical, FenvirenEventTracker.getUserPseudoId());

    Object first = runtime();
    // A second initialize with a different config is expected to keep the existing runtime object,
    // not replace it.
    start(config().initialUserPseudoId("db-other"));
    assertSame(first, runtime());
  }

  @Test
  public void nonCanonicalInitialIdIsNotAdopted() throws Exception {
    // The uppercase form of the accepted id is not canonical, so a generated id of 32 lowercase
    // hex digits is expected instead.
    start(config().initialUserPseudoId("DB-123E4567-E89B-12D3-A456-426614174000"));

    String id = FenvirenEventTracker.getUserPseudoId();
    assertTrue(id, id.matches("[0-9a-f]{32}"));
  }

  @Test
  public void trackedEventIsStoredWithItsFieldsAndBadEntriesAreDropped() throws Exception {
    start(config());
    // Mixed entries: two valid params, a key with a space, a caller-set country, a key under the
    // user_props. prefix, an unsupported object and a NaN.
    Map<String, Object> params = new HashMap<>();
    params.put("item_id", "sku-42");
    params.put("price", 9.5);
    params.put("bad key", 1);
    params.put("country", "XX");
    params.put("user_props.tier", "x");
    params.put("blob", new Object());
    params.put("nan", Double.NaN);
    Event event = new Event("purchase")
        .setEventParams(params)
        .addEventParams(Collections.singletonMap("qty", new int[] {1, 2}))
        .addUserProperties(Collections.singletonMap("tier", "gold"));

    FenvirenEventTracker.addEvent(event);
    FenvirenEventTracker.addEvent(new Event("bad name"));

    // Two rows are expected: the session_start opened by the first event, then the purchase; the
    // badly named event is never stored.
    List<JsonObject> events = awaitEvents(context, 2);
    assertEquals("session_start", events.get(0).get("event_name").getAsString());
    JsonObject purchase = named(events, "purchase").get(0);
    // The stored payload equals toCompactStringEvent of the same Event object, so the fields added
    // while tracking, such as session and pseudo id, are expected on that object too.
    assertEquals(Event.toCompactStringEvent(event), purchase.toString());
    assertEquals("sku-42", purchase.get("item_id").getAsString());
    assertEquals(9.5, purchase.get("price").getAsDouble(), 0);
    // The int array is stored as a JSON array, and the tier user property wins over the reserved
    // user_props.tier param.
    assertEquals("[1,2]", purchase.get("qty").toString());
    assertEquals("gold", purchase.get("user_props.tier").getAsString());
    // A caller's country value is replaced by the "__" placeholder, which BackendStub swaps for a
    // resolved code when resolve_country is asked.
    assertEquals("__", purchase.get("country").getAsString());
    assertEquals(FenvirenEventTracker.getUserPseudoId(), purchase.get("user_pseudo_id").getAsString());
    assertEquals(1, purchase.get("session_number").getAsLong());
    assertEquals(events.get(0).get("session_id"), purchase.get("session_id"));
    assertTrue(purchase.getAsJsonObject("device").has("timezone_offset_seconds"));
    assertFalse(purchase.has("bad key") || purchase.has("blob") || purchase.has("nan"));

    Diagnostics diagnostics = FenvirenEventTracker.peekDiagnostics();
    // Expected diagnostic counts: two invalid keys, one reserved key, two unsupported values (the
    // object and NaN) and one invalid event name.
    assertEquals(2, diagnostics.eventLayerInvalidKeyCount.get());
    assertEquals(1, diagnostics.eventLayerReservedKeyRejectedCount.get());
    assertEquals(2, diagnostics.eventLayerUnsupportedValueCount.get());
    assertEquals(1, diagnostics.eventLayerInvalidEventNameCount.get());
    // Reading the queue again still shows no row for the badly named event.
    assertTrue(named(awaitEvents(context, 2), "bad name").isEmpty());
  }

  @Test
  public void thirtyIdleMinutesStartANewSession() throws Exception {
    start(config());
    FenvirenEventTracker.addEvent(new Event("first"));
    // Robolectric's clock is moved on, so the one-minute gap shows up as engagement_time_msec
    // 60000 on the second event.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    FenvirenEventTracker.addEvent(new Event("second"));
    // A gap of exactly 30 minutes is enough for a new session: five rows are expected,
    // session_start, first, second, a second session_start, then third with session_number 2 and a
    // new session_id.
    ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
    FenvirenEventTracker.addEvent(new Event("third"));

    List<JsonObject> events = awaitEvents(context, 5);
    assertEquals(2, named(events, "session_start").size());
    JsonObject second = named(events, "second").get(0);
    assertEquals(1, second.get("session_number").getAsLong());
    assertEquals(60_000, second.get("engagement_time_msec").getAsLong());
    JsonObject third = named(events, "third").get(0);
    assertEquals(2, third.get("session_number").getAsLong());
    assertNotEquals(second.get("session_id"), third.get("session_id"));
  }

  @Test
  public void payloadOverTheLimitIsNotStored() throws Exception {
    // 2000 characters of text plus the event's own fields exceed a 2000 byte payload limit, so
    // too_big is dropped and only session_start and small are stored.
    start(config().maxPayloadBytes(2000));
    StringBuilder big = new StringBuilder();
    for (int i = 0; i < 2000; i++) big.append('x');
    FenvirenEventTracker.addEvent(
        new Event("too_big").setEventParams(Collections.singletonMap("text", big.toString())));
    FenvirenEventTracker.addEvent(new Event("small"));

    List<JsonObject> events = awaitEvents(context, 2);
    assertEquals(2, events.size());
    assertTrue(named(events, "too_big").isEmpty());
  }

  @Test
  public void eventBiggerThanAWholeWriterBatchIsStillStored() throws Exception {
    // A one-byte writer batch is smaller than any event, yet the event is still expected in the
    // queue.
    start(config().writerMaxBatchBytes(1));
    FenvirenEventTracker.addEvent(new Event("small"));

    assertEquals(1, named(awaitEvents(context, 2), "small").size());
  }

  @Test
  public void commonPropertiesRideOnEventsSurviveARestartAndClear() throws Exception {
    start(config());
    Map<String, Object> props = new LinkedHashMap<>();
    props.put("plan", "pro");
    props.put("level", 3);
    props.put("ratio", 2.5);
    props.put("bad key", 1);
    // The key with a space is dropped, so once it is removed locally the two maps are expected to
    // be equal.
    FenvirenEventTracker.addCommonProperties(props);
    props.remove("bad key");
    assertEquals(props, FenvirenEventTracker.getCommonProperties());
    FenvirenEventTracker.addEvent(new Event("with_props"));
    assertEquals("pro", named(awaitEvents(context, 2), "with_props").get(0)
        .get("user_props.plan").getAsString());

    // Simulates a process restart: the runtime and database singleton are dropped while the
    // database file stays, so the awaited counts below include the rows stored before it.
    TestSupport.freshApp();
    start(config());
    assertEquals(props.keySet(), FenvirenEventTracker.getCommonProperties().keySet());
    FenvirenEventTracker.addEvent(new Event("after_restart"));
    JsonObject after = named(awaitEvents(context, 4), "after_restart").get(0);
    assertEquals("pro", after.get("user_props.plan").getAsString());
    // toString keeps JSON types, so "3" and "2.5" show the number values came back from storage as
    // numbers, not strings.
    assertEquals("3", after.get("user_props.level").toString());
    assertEquals("2.5", after.get("user_props.ratio").toString());

    FenvirenEventTracker.clearCommonProperties();
    assertTrue(FenvirenEventTracker.getCommonProperties().isEmpty());
    FenvirenEventTracker.addEvent(new Event("without_props"));
    assertFalse(named(awaitEvents(context, 5), "without_props").get(0).has("user_props.plan"));
  }

  @Test
  public void concurrentPropertyAndCountryUpdatesAreAllKept() throws Exception {
    start(config());
    // One thread adds a_ keys while the test thread interleaves b_ keys with country updates; all
    // 2000 distinct keys must survive.
    Thread properties = new Thread(() -> {
      for (int i = 0; i < 1000; i++) {
        FenvirenEventTracker.addCommonProperties(Collections.singletonMap("a_" + i, i));
      }
    });
    properties.start();
    for (int i = 0; i < 1000; i++) {
      FenvirenEventTracker.updateCountry(i % 2 == 0 ? "DE" : "US");
      FenvirenEventTracker.addCommonProperties(Collections.singletonMap("b_" + i, i));
    }
    properties.join();

    // The last update, at i = 999, is odd and so sets US.
    assertEquals("US", FenvirenEventTracker.getCountry());
    assertEquals(2000, FenvirenEventTracker.getCommonProperties().size());
  }

  @Test
  public void userPseudoIdRidesOnLaterEventsAndInvalidIdsAreRefused() throws Exception {
    start(config());
    FenvirenEventTracker.setUserPseudoId("user_42");
    // An id with a space and an exclamation mark is refused, leaving user_42 in place.
    FenvirenEventTracker.setUserPseudoId("not valid!");
    assertEquals("user_42", FenvirenEventTracker.getUserPseudoId());

    FenvirenEventTracker.addEvent(new Event("login"));
    assertEquals("user_42", named(awaitEvents(context, 2), "login").get(0)
        .get("user_pseudo_id").getAsString());
  }
}
