/*
 * Runs a dedicated thread that moves queued events into local storage in batches capped by count
 * and by total payload bytes. When nothing is pending the loop blocks on the queue. Otherwise it
 * drains up to the batch size and cuts the batch before the first payload that would exceed the
 * byte cap; the rest waits in carryOver for the next pass. A successful insert triggers a drain
 * request. On a full or failing disk, the batch is instead posted directly through EventApiClient,
 * split by whether each event's country is already resolved.
 */
package com.fenviren.sdk;

import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

final class EventWriter extends Thread {

    interface WriterStorage {
        void insertBatch(@NonNull List<DbEventEntity> entries);

        int countPending();
    }

    interface DrainScheduler {
        void scheduleDrain();
    }

    private final LinkedBlockingQueue<DbEventEntity> queue;
    private final WriterStorage storage;
    private final FenvirenEventTrackerConfig config;
    private final Diagnostics diagnostics;
    private final DrainScheduler scheduler;
    private final SharedPreferences preferences;
    private final EventApiClient apiClient;
    /**
     * In this class, running is set false only after an InterruptedException, so the thread is
     * stopped by calling interrupt().
     */
    private volatile boolean running = true;
    /**
     * Holds events drained but left out of the previous batch by the byte cap, plus the event
     * returned by a blocking take. These are batched ahead of newer queue entries. It is touched
     * only from run.
     */
    private final ArrayDeque<DbEventEntity> carryOver = new ArrayDeque<>();

    EventWriter(
            @NonNull LinkedBlockingQueue<DbEventEntity> queue,
            @NonNull WriterStorage storage,
            @NonNull FenvirenEventTrackerConfig config,
            @NonNull Diagnostics diagnostics,
            @NonNull DrainScheduler scheduler,
            @NonNull SharedPreferences preferences,
            @NonNull EventApiClient apiClient
    ) {
        super("Fenviren-Writer");
        this.queue = queue;
        this.storage = storage;
        this.config = config;
        this.diagnostics = diagnostics;
        this.scheduler = scheduler;
        this.preferences = preferences;
        this.apiClient = apiClient;
    }

    @Override
    public void run() {
        while (running && !isInterrupted()) {
            try {
                // When both sources are empty, take() blocks. The event it returns goes into
                // carryOver, and continue sends it through the normal batching path together with
                // anything queued in the meantime.
                if (carryOver.isEmpty() && queue.peek() == null) {
                    final DbEventEntity next = queue.take();
                    carryOver.addFirst(next);
                    continue;
                }

                final List<DbEventEntity> drained = new ArrayList<>(config.getWriterMaxBatchSize());
                if (!carryOver.isEmpty()) {
                    drained.addAll(carryOver);
                    carryOver.clear();
                }
                // The drain limit is the batch size minus the carried count. If carryOver already
                // fills the batch, the limit is zero or less, and LinkedBlockingQueue.drainTo then
                // adds nothing.
                queue.drainTo(drained, config.getWriterMaxBatchSize() - drained.size());
                final List<DbEventEntity> batch = new ArrayList<>(drained.size());
                int currentBytes = 0;
                int splitAt = drained.size();
                for (int i = 0; i < drained.size(); i++) {
                    final DbEventEntity entity = drained.get(i);
                    // The i > 0 guard always admits the first event, so a single oversized payload
                    // is still written and cannot stall the loop. With a 1000-byte cap and
                    // payloads of 400, 500 and 300, the batch holds the first two (900 bytes) and
                    // the 300 is carried.
                    if (i > 0 && currentBytes + entity.payloadBytes > config.getWriterMaxBatchBytes()) {
                        splitAt = i;
                        break;
                    }
                    batch.add(entity);
                    currentBytes += entity.payloadBytes;
                }
                // carryOver was cleared above, so it now holds only this remainder, still in
                // order.
                for (int i = splitAt; i < drained.size(); i++) {
                    carryOver.addLast(drained.get(i));
                }
                try {
                    storage.insertBatch(batch);
                    diagnostics.localPersistedCount.addAndGet(batch.size());
                    // A drain is scheduled only after the insert succeeds.
                    scheduler.scheduleDrain();
                } catch (SQLiteFullException | SQLiteDiskIOException e) {
                    diagnostics.localWriteFailedCount.incrementAndGet();
                    diagnostics.e("Disk unavailable — direct send fallback", e);
                    // The batch is not kept locally in this case. It is sent straight from memory,
                    // and each chunk's outcome is only logged.
                    sendDirectFallback(batch);
                } catch (Throwable t) {
                    diagnostics.localWriteFailedCount.incrementAndGet();
                    // Any other storage failure drops the batch. It is counted, and there is no
                    // retry.
                    diagnostics.e("Failed to persist batch, dropping", t);
                }
            } catch (InterruptedException ignored) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here. running is cleared so that the loop ends.
                interrupt();
                running = false;
            } catch (Throwable t) {
                diagnostics.e("Writer loop error", t);
                // The 500 ms pause stops a repeating failure from spinning the thread.
                sleepQuietly(500);
            }
        }
    }

    private void sendDirectFallback(@NonNull List<DbEventEntity> batch) {
        // The cached country is read once per fallback, before any chunk is sent.
        final String cachedCountry = preferences.getString(StaticContextStore.PREF_KEY_COUNTRY, null);
        final List<DbEventEntity> resolved = new ArrayList<>();
        final List<DbEventEntity> unresolved = new ArrayList<>();
        for (DbEventEntity entity : batch) {
            if (entity.countryResolved) {
                resolved.add(entity);
            } else {
                unresolved.add(entity);
            }
        }
        // Each chunk is copied out of the subList view. For example, 130 resolved events are sent
        // as indexes 0–59, 60–119 and 120–129.
        for (int i = 0; i < resolved.size(); i += EventApiClient.HTTP_BATCH_SIZE) {
            final List<DbEventEntity> chunk = new ArrayList<>(
                    resolved.subList(i, Math.min(i + EventApiClient.HTTP_BATCH_SIZE, resolved.size()))
            );
            sendDirectResolvedChunk(chunk);
        }
        for (int i = 0; i < unresolved.size(); i += EventApiClient.HTTP_BATCH_SIZE) {
            final List<DbEventEntity> chunk = new ArrayList<>(
                    unresolved.subList(i, Math.min(i + EventApiClient.HTTP_BATCH_SIZE, unresolved.size()))
            );
            sendDirectUnresolvedChunk(chunk, cachedCountry);
        }
    }

    /**
     * These payloads already carry a country, so they are sent as is without the resolve flag.
     */
    private void sendDirectResolvedChunk(@NonNull List<DbEventEntity> chunk) {
        final List<String> payloads = new ArrayList<>(chunk.size());
        for (DbEventEntity entity : chunk) {
            payloads.add(entity.payload);
        }
        apiClient.sendBatchAsync(payloads, false, result -> {
            diagnostics.d("RAM direct send (resolved): " + result.outcome);
        });
    }

    private void sendDirectUnresolvedChunk(@NonNull List<DbEventEntity> chunk, @Nullable String cachedCountry) {
        final List<String> payloads = new ArrayList<>(chunk.size());
        // With a cached country, each payload is patched through applyResolvedCountry, so the
        // server is not asked to resolve.
        if (cachedCountry != null) {
            for (DbEventEntity entity : chunk) {
                payloads.add(StaticContextStore.applyResolvedCountry(entity.payload, cachedCountry));
            }
            apiClient.sendBatchAsync(payloads, false, result -> {
                diagnostics.d("RAM direct send (patched): " + result.outcome);
            });
            return;
        }
        for (DbEventEntity entity : chunk) {
            payloads.add(entity.payload);
        }
        // Without a cached country, the server is asked to resolve one. This callback runs on an
        // OkHttp thread. Preferences are checked again because another chunk's callback may have
        // stored a country first.
        apiClient.sendBatchAsync(payloads, true, result -> {
            diagnostics.d("RAM direct send (resolve): " + result.outcome);
            if (result.outcome == EventApiClient.SendResult.Outcome.SUCCESS
                    && preferences.getString(StaticContextStore.PREF_KEY_COUNTRY, null) == null) {
                final String parsed = EventApiClient.parseResolvedCountry(result.statusMessage);
                if (parsed != null) {
                    // apply() writes to disk asynchronously. updateCountry then passes the parsed
                    // code to the tracker.
                    preferences.edit().putString(StaticContextStore.PREF_KEY_COUNTRY, parsed).apply();
                    FenvirenEventTracker.updateCountry(parsed);
                }
            }
        });
    }

    /**
     * An interrupt during the sleep stops the loop in the same way as the main catch does.
     */
    private void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {
            interrupt();
            running = false;
        }
    }

}
