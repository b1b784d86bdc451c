package com.fenviren.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.fenviren.sdk.example.ExampleApplication;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs the example app under Robolectric against the backend at its base URL (the stand-in of
 * stubs/): {@code mvn -B test -Dtest=ExampleRun}. Robolectric is the host; this class does what
 * an app's merged manifest and the device do around the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleRun.HostedApplication.class)
public class ExampleRun {

  /** Before the app's onCreate, the providers of its merged manifest start WorkManager and the process lifecycle. */
  public static class HostedApplication extends ExampleApplication {
    @Override
    public void onCreate() {
      try {
        TestSupport.startWorkManager(this);
        TestSupport.startProcessLifecycle(this);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      super.onCreate();
    }
  }

  @Test
  public void run() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    shadowOf(Looper.getMainLooper()).idle();

    ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
    screen.pause().stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    TestSupport.awaitRows(app, 4);

    // The network is up: the queued workers run.
    TestSupport.runWork(app, "fenviren_first_open_v2");
    while (TestSupport.offMain(() -> TestSupport.dao(app).countPending()) > 0) {
      TestSupport.runWork(app, "fenviren_delivery");
    }

    System.out.println("user pseudo id: " + FenvirenEventTracker.getUserPseudoId());
    System.out.println("country:        " + FenvirenEventTracker.getCountry());
    System.out.println("common props:   " + FenvirenEventTracker.getCommonProperties());
  }
}
