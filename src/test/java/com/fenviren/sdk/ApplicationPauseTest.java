/*
 * Checks that moving the only activity to the background queues exactly one application_pause
 * event whose engagement_time_msec matches the simulated foreground time and whose session_number
 * is 1.
 */
package com.fenviren.sdk;

import static com.fenviren.sdk.TestSupport.awaitEvents;
import static com.fenviren.sdk.TestSupport.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;


import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPauseTest {

  @Test
  public void goingToTheBackgroundQueuesApplicationPauseWithEngagementTime() throws Exception {
    Context context = TestSupport.freshApp();
    // The process lifecycle is started before initialize, the same order ExampleRun's hosted
    // application uses.
    TestSupport.startProcessLifecycle(context);
    FenvirenEventTracker.initialize(context,
        new FenvirenEventTrackerConfig.Builder("key-1", "http://localhost/v1/events").build());
    // Runs whatever initialize posted to the main looper before any activity exists.
    shadowOf(Looper.getMainLooper()).idle();

    ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
    FenvirenEventTracker.addEvent(new Event("screen_view"));
    // Five simulated seconds pass in the foreground, which is where the 5000 ms lower bound below
    // comes from.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    activity.pause().stop();
    // Runs main-looper tasks that come due within 800 ms of simulated time after the stop.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

    List<JsonObject> events = awaitEvents(context, 3);
    List<JsonObject> pauses = named(events, "application_pause");
    assertEquals(1, pauses.size());
    long engagement = pauses.get(0).get("engagement_time_msec").getAsLong();
    // The upper bound leaves under one second on top of the 5 s advance, enough to cover the 800
    // ms idle.
    assertTrue("engagement " + engagement, engagement >= 5000 && engagement < 6000);
    assertEquals(1, pauses.get(0).get("session_number").getAsLong());
  }
}
