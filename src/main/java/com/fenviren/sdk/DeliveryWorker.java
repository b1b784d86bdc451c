/*
 * Runs as a WorkManager job that sends stored events to the API in batches of up to 60. doWork
 * reads the key, base URL and debug flag that buildRequest packed into the input data. It sends up
 * to 480 rows from each of two DAO queries, then waits on one latch per query until every batch
 * callback counts down or a shared 180-second deadline passes. handleBatchResult runs in each
 * callback and, by outcome, deletes the rows, records a failed attempt, marks them permanently
 * failed, or sets the shared auth-failure flag. After the waits, an auth failure fails the job;
 * otherwise a new run is appended while any row stays below the attempt limit.
 */
package com.fenviren.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends pending events from the local database in batches and re-enqueues
 * itself while deliverable events remain.
 */
public final class DeliveryWorker extends Worker {

    /**
     * Shared by enqueue and the self-chain, so only one delivery chain exists under this name.
     */
    private static final String UNIQUE_WORK_NAME = "fenviren_delivery";

    /**
     * Written by buildRequest and read back at the top of doWork, so the two sides must use the
     * same keys.
     */
    private static final String KEY_API_KEY  = "api_key";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_DEBUG    = "debug";

    /**
     * Events per network call; with 480 rows per query, each query yields at most 8 batches.
     */
    private static final int  DELIVERY_BATCH_SIZE    = 60;
    /**
     * Row limit passed to each of the two pending queries, so one run sends at most 960 events.
     */
    private static final int  MAX_EVENTS_PER_RUN     = 480;
    /**
     * One budget shared by both latch waits; the unresolved wait gets only what the resolved wait
     * left over.
     */
    private static final long LATCH_AWAIT_SECONDS    = 180L;
    /**
     * Attempt limit passed to the queries; a retryable failure on a row whose attemptCount is 4
     * marks it permanent instead of recording a fifth attempt.
     */
    private static final int  MAX_ATTEMPT_COUNT      = 5;

    public DeliveryWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * KEEP drops this request, inputs included, if work under the same unique name is already
     * enqueued or running.
     */
    static void enqueue(Context context, String apiKey, String baseUrl, boolean debugLoggingEnabled) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            buildRequest(apiKey, baseUrl, debugLoggingEnabled));
    }

    /**
     * Each run needs a connected network, and every chained run carries the same key, URL and
     * debug flag as the run that built it.
     */
    private static OneTimeWorkRequest buildRequest(String apiKey, String baseUrl, boolean debug) {
        Data input = new Data.Builder()
            .putString(KEY_API_KEY, apiKey)
            .putString(KEY_BASE_URL, baseUrl)
            .putBoolean(KEY_DEBUG, debug)
            .build();

        Constraints constraints = new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build();

        return new OneTimeWorkRequest.Builder(DeliveryWorker.class)
            .setInputData(input)
            .setConstraints(constraints)
            .build();
    }

    /**
     * Blocks its worker thread until all send callbacks finish or the deadline passes; returning
     * without a re-enqueue ends the chain.
     */
    @NonNull
    @Override
    public Result doWork() {
        String apiKey  = getInputData().getString(KEY_API_KEY);
        String baseUrl = getInputData().getString(KEY_BASE_URL);
        boolean debug  = getInputData().getBoolean(KEY_DEBUG, false);

        // Blank or missing credentials fail the job outright, with no re-enqueue, because no
        // request could be built.
        if (apiKey == null || apiKey.trim().isEmpty() || baseUrl == null || baseUrl.trim().isEmpty()) {
            return Result.failure();
        }

        Context context = getApplicationContext();
        // Holds the cached resolved_country, read before the unresolved sends and written by
        // handleBatchResult after a resolve request succeeds.
        SharedPreferences prefs = context.getSharedPreferences(
                FenvirenEventTracker.PREFS_NAME, Context.MODE_PRIVATE);
        // A new instance per run, so these counters and lastError cover this run only.
        Diagnostics diagnostics = new Diagnostics(debug);

        FenvirenDatabase database  = FenvirenDatabase.getInstance(context);
        DbEventDao          dao       = database.eventDao();
        EventApiClient      apiClient = new EventApiClient(baseUrl, apiKey);

        // Written from the send callbacks, read on the worker thread after the latches.
        final AtomicBoolean hadAuthFailure = new AtomicBoolean(false);

        // ── SEND RESOLVED EVENTS ──────────────────────────────────────────────
        List<DbEventEntity> resolvedEvents =
            dao.getPendingResolved(MAX_EVENTS_PER_RUN, MAX_ATTEMPT_COUNT);
        // A null result becomes empty so the batch arithmetic below yields zero batches.
        if (resolvedEvents == null) resolvedEvents = new ArrayList<>();

        // Ceiling division: 130 events give (130 + 59) / 60 = 3 batches of 60, 60 and 10; zero
        // events give zero, and the latch is already open.
        int totalResolvedBatches =
            (resolvedEvents.size() + DELIVERY_BATCH_SIZE - 1) / DELIVERY_BATCH_SIZE;
        // Every loop pass must count down exactly once, either directly when stopped or in the
        // callback's finally block, or the wait below runs until the deadline.
        CountDownLatch resolvedLatch = new CountDownLatch(totalResolvedBatches);

        for (int offset = 0; offset < resolvedEvents.size(); offset += DELIVERY_BATCH_SIZE) {
            // Copies the subList view so each callback owns its own list.
            List<DbEventEntity> batch = new ArrayList<>(resolvedEvents.subList(
                offset, Math.min(offset + DELIVERY_BATCH_SIZE, resolvedEvents.size())));
            // A stopped job skips the send but still counts down so the latch can reach zero.
            if (isStopped()) { resolvedLatch.countDown(); continue; }

            List<String> payloads = new ArrayList<>(batch.size());
            for (DbEventEntity e : batch) payloads.add(e.payload);
            // Counts events before sending, so events that later fail or are retried in a later
            // run are counted each time.
            diagnostics.sendAttemptCount.addAndGet(batch.size());

            // The try/finally ensures that a thrown DAO error is only logged and the latch is
            // still counted down.
            apiClient.sendBatchAsync(payloads, false, result -> {
                try {
                    handleBatchResult(result, batch, dao, prefs,
                        false /* resolved: not a resolve call */, diagnostics, hadAuthFailure);
                } catch (Throwable t) {
                    diagnostics.e("Callback DB op failed", t);
                } finally {
                    resolvedLatch.countDown();
                }
            });
        }

        // ── SEND UNRESOLVED EVENTS ────────────────────────────────────────────
        List<DbEventEntity> unresolvedEvents =
            dao.getPendingUnresolved(MAX_EVENTS_PER_RUN, MAX_ATTEMPT_COUNT);
        if (unresolvedEvents == null) unresolvedEvents = new ArrayList<>();

        // With both queries empty nothing was sent, so success returns without waiting or
        // re-enqueuing, which ends the chain.
        if (totalResolvedBatches == 0 && unresolvedEvents.isEmpty()) {
            return Result.success();
        }

        // Read once per run: while it is null, every unresolved batch goes out as a resolve
        // request with raw payloads; once set, each payload passes through applyResolvedCountry
        // with it.
        String cachedCountry = prefs.getString(StaticContextStore.PREF_KEY_COUNTRY, null);
        int totalUnresolvedBatches =
            (unresolvedEvents.size() + DELIVERY_BATCH_SIZE - 1) / DELIVERY_BATCH_SIZE;
        CountDownLatch unresolvedLatch = new CountDownLatch(totalUnresolvedBatches);

        for (int offset = 0; offset < unresolvedEvents.size(); offset += DELIVERY_BATCH_SIZE) {
            List<DbEventEntity> batch = new ArrayList<>(unresolvedEvents.subList(
                offset, Math.min(offset + DELIVERY_BATCH_SIZE, unresolvedEvents.size())));
            if (isStopped()) { unresolvedLatch.countDown(); continue; }

            List<String> payloads = new ArrayList<>(batch.size());
            if (cachedCountry != null) {
                for (DbEventEntity e : batch) {
                    payloads.add(StaticContextStore.applyResolvedCountry(e.payload, cachedCountry));
                }
            } else {
                for (DbEventEntity e : batch) payloads.add(e.payload);
            }
            diagnostics.sendAttemptCount.addAndGet(batch.size());
            // Several batches in one run can be resolve requests, because the cached value is not
            // re-read between batches.
            final boolean wasResolveRequest = (cachedCountry == null);

            apiClient.sendBatchAsync(payloads, wasResolveRequest, result -> {
                try {
                    handleBatchResult(result, batch, dao, prefs,
                        wasResolveRequest, diagnostics, hadAuthFailure);
                } catch (Throwable t) {
                    diagnostics.e("Callback DB op failed", t);
                } finally {
                    unresolvedLatch.countDown();
                }
            });
        }

        // ── WAIT FOR ALL BATCHES ──────────────────────────────────────────────
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(LATCH_AWAIT_SECONDS);
        long waitNanos = deadlineNanos - System.nanoTime();
        if (waitNanos > 0) {
            try { resolvedLatch.await(waitNanos, TimeUnit.NANOSECONDS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        waitNanos = deadlineNanos - System.nanoTime();
        if (waitNanos > 0) {
            try { unresolvedLatch.await(waitNanos, TimeUnit.NANOSECONDS); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }

        // Checked after both waits, so an auth failure in any batch that answered before the
        // deadline fails the run and stops the chain; other batches' results are already stored.
        if (hadAuthFailure.get()) {
            diagnostics.e("Delivery halted: invalid API key. Verify X-API-KEY in config.", null);
            return Result.failure();
        }

        // ── SELF-CHAIN ────────────────────────────────────────────────────────
        List<DbEventEntity> remaining = dao.getPendingBelowMaxAttempts(1, MAX_ATTEMPT_COUNT);
        if (remaining != null && !remaining.isEmpty()) {
            // This run's own unique work is still running, so KEEP would drop the request;
            // APPEND_OR_REPLACE queues it to run after this one ends.
            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                buildRequest(apiKey, baseUrl, debug));
        }

        return Result.success();
    }

    /**
     * Applies one batch's send outcome to its stored rows, and reports an auth failure only
     * through the shared flag.
     */
    private void handleBatchResult(
        EventApiClient.SendResult result,
        List<DbEventEntity> batch,
        DbEventDao dao,
        SharedPreferences prefs,
        boolean wasResolveRequest,
        Diagnostics diagnostics,
        AtomicBoolean hadAuthFailure) {

        switch (result.outcome) {
            case SUCCESS: {
                // On success, every row of the batch is deleted by localId.
                List<Long> idsToDelete = new ArrayList<>(batch.size());
                for (DbEventEntity entity : batch) idsToDelete.add(entity.localId);
                dao.deleteByIds(idsToDelete);

                if (wasResolveRequest) {
                    // Only the first successful resolve response sets the country; later responses
                    // see the cached value and are ignored, and this code never overwrites it.
                    String existingCached = prefs.getString(StaticContextStore.PREF_KEY_COUNTRY, null);
                    if (existingCached == null) {
                        String resolvedCountry =
                            EventApiClient.parseResolvedCountry(result.statusMessage);
                        if (resolvedCountry != null) {
                            prefs.edit()
                                .putString(StaticContextStore.PREF_KEY_COUNTRY, resolvedCountry)
                                .apply();
                            // The newly cached country is also passed to the tracker.
                            FenvirenEventTracker.updateCountry(resolvedCountry);
                        }
                    }
                }
                break;
            }
            case RETRYABLE: {
                List<Long> exceededIds = new ArrayList<>();
                List<Long> retryIds    = new ArrayList<>();
                for (DbEventEntity entity : batch) {
                    // Only a count of exactly MAX_ATTEMPT_COUNT - 1 takes this branch:
                    // attemptCount 4 goes to permanent and 2 goes to retry.
                    if (entity.attemptCount == MAX_ATTEMPT_COUNT - 1) {
                        exceededIds.add(entity.localId);
                    } else {
                        retryIds.add(entity.localId);
                    }
                }
                if (!exceededIds.isEmpty()) {
                    dao.markPermanentFailedBulk(exceededIds, result.message);
                    diagnostics.permanentFailedCount.addAndGet(exceededIds.size());
                }
                if (!retryIds.isEmpty()) {
                    dao.recordFailedAttemptBulk(retryIds, result.message);
                    diagnostics.sendRetryCount.addAndGet(retryIds.size());
                }
                break;
            }
            // Marks the whole batch permanently failed, whatever each row's attempt count.
            case PERMANENT: {
                List<Long> idsPermanent = new ArrayList<>(batch.size());
                for (DbEventEntity entity : batch) idsPermanent.add(entity.localId);
                dao.markPermanentFailedBulk(idsPermanent, result.message);
                diagnostics.permanentFailedCount.addAndGet(batch.size());
                break;
            }
            // Leaves the rows unchanged and only sets the flag that doWork checks after the waits.
            case AUTH_FAILURE:
                hadAuthFailure.set(true);
                break;
            // Any other outcome leaves the rows unchanged, so they are picked up again by later
            // queries.
            default:
                break;
        }
    }
}
