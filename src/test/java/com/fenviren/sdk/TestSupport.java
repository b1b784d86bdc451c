package com.fenviren.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.lifecycle.ProcessLifecycleInitializer;
import androidx.startup.AppInitializer;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/** Host side of the tests: what an app's start-up and a device would do around the SDK. */
final class TestSupport {

  private TestSupport() {}

  /** A fresh application with test WorkManager, and no SDK state left from an earlier test. */
  static Context freshApp() throws Exception {
    Field runtimeField = FenvirenEventTracker.class.getDeclaredField("runtime");
    runtimeField.setAccessible(true);
    Object runtime = runtimeField.get(null);
    if (runtime != null) {
      Field writer = runtime.getClass().getDeclaredField("writer");
      writer.setAccessible(true);
      ((Thread) writer.get(runtime)).interrupt();
      runtimeField.set(null, null);
    }
    Field dbField = FenvirenDatabase.class.getDeclaredField("instance");
    dbField.setAccessible(true);
    FenvirenDatabase db = (FenvirenDatabase) dbField.get(null);
    if (db != null) {
      db.close();
      dbField.set(null, null);
    }
    Context context = RuntimeEnvironment.getApplication();
    startWorkManager(context);
    return context;
  }

  /** WorkManager's initializer of an app's merged manifest; here work-testing's, synchronous. */
  static void startWorkManager(Context context) {
    try {
      WorkManagerTestInitHelper.closeWorkDatabase();
    } catch (RuntimeException noWorkManagerYet) {
      // the first start in this JVM
    }
    WorkManagerTestInitHelper.initializeTestWorkManager(
        context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
  }

  /**
   * The androidx.startup provider of an app's merged manifest runs ProcessLifecycleInitializer
   * eagerly. Its discovery reads an R class that only an app build generates, so the host marks the
   * initializer as discovered and starts it.
   */
  @SuppressWarnings("unchecked")
  static void startProcessLifecycle(Context context) throws Exception {
    AppInitializer initializer = AppInitializer.getInstance(context);
    Field discovered = AppInitializer.class.getDeclaredField("mDiscovered");
    discovered.setAccessible(true);
    ((Set<Object>) discovered.get(initializer)).add(ProcessLifecycleInitializer.class);
    initializer.initializeComponent(ProcessLifecycleInitializer.class);
  }

  /** Room refuses the main thread, which is the Robolectric test thread. */
  static <T> T offMain(Callable<T> call) throws Exception {
    ExecutorService executor = Executors.newSingleThreadExecutor();
    try {
      return executor.submit(call).get(60, TimeUnit.SECONDS);
    } finally {
      executor.shutdown();
    }
  }

  static DbEventDao dao(Context context) {
    return FenvirenDatabase.getInstance(context).eventDao();
  }

  /** Waits until the writer thread has stored at least {@code count} pending rows. */
  static List<DbEventEntity> awaitRows(Context context, int count) throws Exception {
    long deadline = System.currentTimeMillis() + 10_000;
    while (true) {
      List<DbEventEntity> rows = offMain(() -> dao(context).getOldestPending(10_000));
      if (rows.size() >= count || System.currentTimeMillis() > deadline) {
        assertTrue("expected " + count + " rows, got " + rows.size(), rows.size() >= count);
        return rows;
      }
      Thread.sleep(20);
    }
  }

  /** The stored events, once at least {@code count} are there, as JSON objects in queue order. */
  static List<JsonObject> awaitEvents(Context context, int count) throws Exception {
    List<JsonObject> out = new ArrayList<>();
    for (DbEventEntity row : awaitRows(context, count)) {
      out.add(JsonParser.parseString(row.payload).getAsJsonObject());
    }
    return out;
  }

  static List<JsonObject> named(List<JsonObject> events, String name) {
    List<JsonObject> out = new ArrayList<>();
    for (JsonObject event : events) {
      if (name.equals(event.get("event_name").getAsString())) out.add(event);
    }
    return out;
  }

  /** Meets the network constraint of the enqueued work under {@code uniqueName}, running it. */
  static WorkInfo runWork(Context context, String uniqueName) throws Exception {
    WorkManager workManager = WorkManager.getInstance(context);
    WorkInfo enqueued = null;
    for (WorkInfo info : workManager.getWorkInfosForUniqueWork(uniqueName).get()) {
      if (info.getState() == WorkInfo.State.ENQUEUED) enqueued = info;
    }
    assertTrue("no enqueued work " + uniqueName, enqueued != null);
    final WorkInfo target = enqueued;
    offMain(() -> {
      WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(target.getId());
      return null;
    });
    return workManager.getWorkInfoById(target.getId()).get();
  }
}
