/*
 * Collects pipeline counters as atomic longs, so any thread can increment them, and keeps the most
 * recent error text. It writes logcat output under one tag only when debug is on. Counters and
 * lastError update whatever the flag is; only the logging is gated.
 */
package com.fenviren.sdk;

import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Observable counters and debug logging for the Fenviren SDK pipeline.
 */
final class Diagnostics {

    /**
     * Shared by every log call, so all SDK output can be filtered by this tag.
     */
    private static final String TAG = "FenvirenSDK";

    private final boolean debugEnabled;

    // ── Event layer ──────────────────────────────────────────────────────────
    final AtomicLong eventLayerInvalidEventNameCount      = new AtomicLong();
    final AtomicLong eventLayerInvalidKeyCount            = new AtomicLong();
    final AtomicLong eventLayerReservedKeyRejectedCount   = new AtomicLong();
    final AtomicLong eventLayerUnsupportedValueCount      = new AtomicLong();
    final AtomicLong eventLayerSerializationFailedCount   = new AtomicLong();
    final AtomicLong eventLayerGeoFetchFailedCount        = new AtomicLong();
    final AtomicLong eventLayerNotInitializedDropCount    = new AtomicLong();

    // ── Writer ───────────────────────────────────────────────────────────────
    final AtomicLong writerQueueOverflowCount             = new AtomicLong();

    // ── Delivery ─────────────────────────────────────────────────────────────
    final AtomicLong localPersistedCount                  = new AtomicLong();
    final AtomicLong localWriteFailedCount                = new AtomicLong();
    /** Events handed to the API client for sending, counting every attempt. */
    final AtomicLong sendAttemptCount                     = new AtomicLong();
    /** Events scheduled for retry after a transient failure. */
    final AtomicLong sendRetryCount                       = new AtomicLong();
    /** Events marked as permanently failed. */
    final AtomicLong permanentFailedCount                 = new AtomicLong();
    /**
     * Replaced on each e call, so only the latest error is kept.
     */
    final AtomicReference<String> lastError               = new AtomicReference<>();

    Diagnostics(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    void d(String message) {
        if (debugEnabled) Log.d(TAG, message);
    }

    /**
     * Logs a long string in 3500-character chunks, each tagged with its part
     * number, so long payloads are not cut off by logcat.
     */
    void dLong(String message) {
        // A null message is dropped without logging.
        if (!debugEnabled || message == null) return;
        int chunkSize = 3500;
        if (message.length() <= chunkSize) {
            Log.d(TAG, message);
            return;
        }
        // A 7200-character message logs as part 1 (0–3499), part 2 (3500–6999) and part 3
        // (7000–7199); 3500 characters or fewer log once, unnumbered.
        int part = 1;
        for (int i = 0; i < message.length(); i += chunkSize) {
            int end = Math.min(i + chunkSize, message.length());
            Log.d(TAG, "[part " + part++ + "] " + message.substring(i, end));
        }
    }

    void w(String message) {
        if (debugEnabled) Log.w(TAG, message);
    }

    void e(String message, Throwable throwable) {
        // Stored as the message alone, or as message plus " | " and the cause's text, and stored
        // even when debug is off.
        lastError.set(message + (throwable == null ? "" : " | " + throwable.getMessage()));
        if (debugEnabled) Log.e(TAG, message, throwable);
    }
}
