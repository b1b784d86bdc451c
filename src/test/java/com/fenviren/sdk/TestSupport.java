package com.fenviren.sdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.util.List;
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
    try {
      WorkManagerTestInitHelper.closeWorkDatabase();
    } catch (RuntimeException noWorkManagerYet) {
      // first test of this JVM
    }
    Context context = RuntimeEnvironment.getApplication();
    WorkManagerTestInitHelper.initializeTestWorkManager(
        context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    return context;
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
