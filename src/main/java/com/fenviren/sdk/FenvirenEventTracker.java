/*
 * Runs one event-tracking pipeline per process, built once by initialize and kept in the static
 * runtime field, which every later call reads without taking LOCK. On first launch initialize
 * decides the first_open and fo2 events and fixes the RT2 anchor in preferences, then hands those
 * events to FirstOpenWorker before Runtime.create starts the EventWriter. addEvent validates each
 * event and stamps it with a session number, session id and engagement time under sessionLock. A
 * session_start event may be queued ahead of it, and then the event is serialized and offered to
 * the bounded writer queue. The process lifecycle observer resets the engagement baseline on
 * foreground and queues application_pause on background.
 */
package com.fenviren.sdk;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Public entry point for Fenviren custom event tracking.
 */
public final class FenvirenEventTracker {

    // Shared preferences file name.
    static final String PREFS_NAME               = "fenviren_static_fields";

    // ── Preference keys ───────────────────────────────────────────────────────
    static final String PREF_KEY_FIRST_OPEN_FIRED    = "first_open_fired";
    /**
     * decideAndPersist queues first_open whenever this flag is absent or false; it only reads the
     * flag.
     */
    static final String PREF_KEY_FIRST_OPEN_FIRED_v2 = "first_open_fired_v2";
    /**
     * fo2 is queued only while this flag is false and the RT2 fallback flag is also false.
     */
    static final String PREF_KEY_FO2_FIRED            = "fo2_fired";
    /**
     * Written once, with commit, by the first decideAndPersist call that finds it missing, so its
     * presence marks that the anchor is already fixed. Runtime.create reads it with a default of
     * -1.
     */
    static final String PREF_KEY_RT2_ANCHOR_MS        = "rt2_anchor_ms";
    /**
     * True when the anchor is the install time of an app that is not a fresh install. A true value
     * suppresses fo2.
     */
    static final String PREF_KEY_IS_RT2_USE_FALLBACK  = "is_rt2_use_fallback";
    /**
     * Incremented and saved each time a new session starts, and loaded by Runtime.create, so
     * numbering continues across launches.
     */
    static final String PREF_KEY_SESSION_NUMBER       = "session_number";

    // Session gap threshold: 30 minutes. If lastEvent gap >= this, a new session begins.
    static final long SESSION_TIMEOUT_MS = 30L * 60L * 1000L;

    /**
     * A new session's session_start is stamped this many ms before the event that opened it. For
     * an event at ts 1,000,000 the session_start gets 999,900, and the event reports 100 ms of
     * engagement.
     */
    static final long SESSION_START_TS_OFFSET_MS = 100L;
    private static final String EVENT_NAME_SESSION_START = "session_start";
    private static final String EVENT_NAME_APPLICATION_PAUSE = "application_pause";
    // Apps installed within this window are considered "fresh installs" for FO2 logic.
    static final long FRESH_INSTALL_WINDOW_MS = 48L * 60L * 60L * 1000L; // 48 hours

    /**
     * Value object bundling all first_open / fo2 / RT2 decisions for one initialize() call.
     * Produced by {@link #decideAndPersist} and consumed in {@link #initialize}.
     */
    static final class FirstOpenDecision {
        /**
         * Whether first_open is queued on this launch.
         */
        final boolean sendFirstOpen;
        /**
         * PackageInfo.firstInstallTime when it reads as positive, otherwise nowMs.
         */
        final long    firstOpenTimestampMs;
        /**
         * Whether fo2 is queued on this launch.
         */
        final boolean sendFo2;
        /**
         * Read back from preferences after the first-boot write, so it stays the same on every
         * launch.
         */
        final long    fo2TimestampMs;      // RT2 anchor
        final boolean isRt2UseFallback;

        FirstOpenDecision(boolean sendFirstOpen, long firstOpenTimestampMs,
                          boolean sendFo2, long fo2TimestampMs, boolean isRt2UseFallback) {
            this.sendFirstOpen        = sendFirstOpen;
            this.firstOpenTimestampMs = firstOpenTimestampMs;
            this.sendFo2              = sendFo2;
            this.fo2TimestampMs       = fo2TimestampMs;
            this.isRt2UseFallback     = isRt2UseFallback;
        }
    }

    /**
     * Serializes initialize so at most one Runtime is ever built. The other methods read runtime
     * without it.
     */
    private static final Object LOCK = new Object();

    /**
     * Null until initialize succeeds, and never reset in this class. Each reader copies it into a
     * local once, so a call works with a single instance throughout.
     */
    @Nullable
    private static Runtime runtime;

    // Kept, so drops counted before initialize() are not lost with a throwaway object.
    private static final Diagnostics NOT_INITIALIZED_DIAGNOSTICS = new Diagnostics(false);

    /**
     * Forwards process onStart and onStop to the engagement handlers. initialize registers it on
     * the main thread only after runtime is set.
     */
    private static final DefaultLifecycleObserver PROCESS_ENGAGEMENT_OBSERVER = new DefaultLifecycleObserver() {
        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            onProcessForeground();
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            onProcessBackground();
        }
    };

    /**
     * No instances; all state is static.
     */
    private FenvirenEventTracker() {
        // Static utility class.
    }

    /**
     * Initializes the process-scoped event tracking pipeline.
     *
     * <p>This method is idempotent. Re-initialization with the same configuration exits silently.
     * Initialization with a different configuration while an SDK instance is already running is
     * ignored because the current SDK lifecycle is process-scoped.
     */
    public static void initialize(
            @NonNull Context context,
            @NonNull FenvirenEventTrackerConfig config) {
        // Returns silently despite the @NonNull annotations, with no diagnostics and no drop
        // count.
        if (context == null || config == null) {
            return;
        }

        synchronized (LOCK) {
            // A second call never replaces the runtime, and it only logs.
            if (runtime != null) {
                // sameConfig compares only the API key, base URL, SDK name and SDK version. A call
                // that differs only in other settings, such as queue capacity, is logged as the
                // same config.
                if (sameConfig(runtime.config, config)) {
                    runtime.diagnostics.d("initialize() called again with same config, no-op");
                } else {
                    runtime.diagnostics.w("initialize() ignored because SDK is already initialized with different config");
                }
                return;
            }

            // The application context is kept by the runtime and workers, so the caller's context
            // is not held.
            Context appContext = context.getApplicationContext();
            // In secondary processes no runtime is created, so addEvent there counts every event
            // as a not-initialized drop.
            if (!isMainProcess(appContext)) {
                return;
            }

            // A missing or whitespace-only key or URL aborts with no log, because no Diagnostics
            // exists yet.
            if (isBlank(config.getApiKey()) || isBlank(config.getBaseUrl())) {
                return;
            }

            // A throwaway Diagnostics honouring the debug flag reports the rejection, since no
            // runtime exists to log through.
            if (isBlank(config.getSdkName()) || isBlank(config.getSdkVersion())) {
                new Diagnostics(config.isDebugLoggingEnabled())
                        .e("Rejected invalid SDK identity in Fenviren configuration", null);
                return;
            }

            // Load user identity.
            SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Resolved before the decisions because FirstOpenWorker needs the pseudo id, and
            // Runtime.create receives the same value.
            String resolvedUserPseudoId = StaticContextStore.loadOrCreateUserPseudoId(
                    prefs, config.getInitialUserPseudoId());

            // Decide first_open / fo2 once and persist the RT2 anchor.
            Diagnostics bootDiagnostics = new Diagnostics(config.isDebugLoggingEnabled());
            // Wall-clock time, used only for first-open and anchor decisions. Session timing uses
            // elapsedRealtime.
            long nowMs = System.currentTimeMillis();
            // Must run before Runtime.create, because that method reads the anchor and fallback
            // flag committed here into the static snapshot.
            FirstOpenDecision decision = decideAndPersist(prefs, appContext, nowMs, bootDiagnostics);

            // Enqueue first_open / fo2 via FirstOpenWorker before starting EventWriter.
            if (decision.sendFirstOpen || decision.sendFo2) {
                // first_open and fo2 go to the worker with their own timestamps. They do not pass
                // through addEvent here, so they carry no session fields and skip the writer
                // queue.
                FirstOpenWorker.enqueue(
                        appContext,
                        config.getApiKey(),
                        config.getBaseUrl(),
                        config.getSdkName(),
                        config.getSdkVersion(),
                        resolvedUserPseudoId,
                        config.isDebugLoggingEnabled(),
                        decision.sendFirstOpen, decision.firstOpenTimestampMs,
                        decision.sendFo2,       decision.fo2TimestampMs,
                        decision.isRt2UseFallback);
            }

            // Create runtime (starts EventWriter inside Runtime.create() via writer.start()).
            runtime = Runtime.create(appContext, config, resolvedUserPseudoId);

            // Register process lifecycle observer on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                // Posted because ProcessLifecycleOwner must be touched on the main thread.
                // addObserver brings the observer up to the current state, so onStart fires at
                // once if the app is already in the foreground.
                @Override
                public void run() {
                    // After this, every later process start and stop reaches onProcessForeground
                    // and onProcessBackground.
                    ProcessLifecycleOwner.get().getLifecycle().addObserver(PROCESS_ENGAGEMENT_OBSERVER);
                    // runtime is already set when this runs, so this logs through the runtime's
                    // Diagnostics.
                    peekDiagnostics().d("ProcessLifecycleOwner observer registered");
                }
            });

            // Reads the raw stored country after the runtime exists. The store is updated only
            // when that value differs from the snapshot country.
            String freshCountry = prefs.getString(StaticContextStore.PREF_KEY_COUNTRY, null);
            StaticContextStore.Snapshot snap = runtime.staticContextStore.snapshot();
            if (freshCountry != null && !freshCountry.equals(snap.country)) {
                runtime.staticContextStore.updateCountry(freshCountry);
            }
        }
    }

    /**
     * Adds one normalized event into local storage and notifies delivery scheduling.
     */
    public static void addEvent(@Nullable Event event) {
        // Read once so a concurrent initialize cannot swap the instance midway through this call.
        Runtime rt = runtime;
        // Before initialization this is the shared NOT_INITIALIZED_DIAGNOSTICS, so drop counts
        // accumulate there.
        Diagnostics diagnostics = peekDiagnostics();

        // Events added before initialize are dropped and counted, never buffered.
        if (rt == null) {
            diagnostics.eventLayerNotInitializedDropCount.incrementAndGet();
            diagnostics.w("Fenviren SDK is not initialized");
            return;
        }

        // Null and invalid events are logged but not counted.
        if (event == null) {
            diagnostics.w("Rejected null event");
            return;
        }

        if (!event.isValid()) {
            diagnostics.w("Rejected invalid event: " + event.getInvalidReason());
            return;
        }

        // A failure here is logged, and the event is still queued without session fields.
        try {
            // The event's timestamp only positions session_start. Whether a new session begins
            // depends on elapsedRealtime gaps.
            SessionUpdate update = updateSessionAndMaybeEnqueueStart(rt, event.getTs());
            event.setSessionNumber(update.sessionNumber);
            event.setSessionId(update.sessionId);
            event.setEngagementTimeMsec(update.engagementMs);
        } catch (Throwable t) {
            diagnostics.e("Failed to update session state", t);
        }

        // Any session_start was already offered inside the session update, so it sits ahead of
        // this event in the writer queue.
        enqueueEventInternal(rt, event);
    }

    /**
     * Updates session state for one public event and returns the values to stamp on it. When the
     * gap rule opens a new session, it also queues a session_start carrying the same number and
     * id.
     */
    private static SessionUpdate updateSessionAndMaybeEnqueueStart(Runtime rt, long triggeringTs) {
        final boolean startsNewSession;
        final long engagementMs;
        final long sessionNumber;
        final String sessionId;

        synchronized (rt.sessionLock) {
            // Monotonic and unaffected by wall-clock changes, so a user changing the time cannot
            // split or merge sessions.
            long now = SystemClock.elapsedRealtime();
            // The first event in the process, where the field is still 0, or a gap of at least 30
            // minutes opens a session. With the last event at 1,000,000 and now at 2,800,000, the
            // gap is exactly 1,800,000, so a new session starts.
            startsNewSession = shouldStartNewSession(rt.lastEventElapsedRealtimeMs, now);
            // Updated by every public event, so the timeout measures idle time between events, not
            // session length.
            rt.lastEventElapsedRealtimeMs = now;

            if (startsNewSession) {
                rt.sessionNumber++;
                // apply() writes asynchronously. The in-memory counter is what later events use.
                rt.preferences.edit()
                        .putLong(PREF_KEY_SESSION_NUMBER, rt.sessionNumber)
                        .apply();

                // Clamped so a triggering ts below 100 cannot give a negative start.
                long sessionStartTs = Math.max(0L, triggeringTs - SESSION_START_TS_OFFSET_MS);
                // The id embeds the pseudo id current at session start. A later setUserPseudoId
                // affects only sessions opened after it.
                rt.sessionId = rt.staticContextStore.getUserPseudoId() + ":" + sessionStartTs;
                // A new session's first event always reports exactly the 100 ms offset, whatever
                // the baseline was.
                engagementMs = SESSION_START_TS_OFFSET_MS;
            } else {
                // The baseline is not ready after a background with no foreground since then.
                // Events in that state report 0.
                if (!rt.engagementBaselineReady) {
                    engagementMs = 0L;
                } else {
                    // Time since the previous event or foreground. With foreground at 10,000 and
                    // an event at 25,000, the event reports 15,000. A next event at 27,000 reports
                    // 2,000.
                    engagementMs = Math.max(0L, now - rt.engagementBaselineElapsedRealtimeMs);
                }
            }

            // Reset on every event so each span of engagement is counted once.
            rt.engagementBaselineElapsedRealtimeMs = now;
            // Copied under the lock so the returned values and session_start agree even if another
            // thread changes the session next.
            sessionNumber = rt.sessionNumber;
            sessionId = rt.sessionId;
        }

        // Queued outside sessionLock, so serialization and queue work never hold the lock.
        if (startsNewSession) {
            long sessionStartTs = Math.max(0L, triggeringTs - SESSION_START_TS_OFFSET_MS);
            Event sessionStart = new Event(EVENT_NAME_SESSION_START, sessionStartTs);
            sessionStart.setSessionNumber(sessionNumber);
            sessionStart.setSessionId(sessionId);
            // session_start reports no engagement itself; its 100 ms is reported by the triggering
            // event.
            sessionStart.setEngagementTimeMsec(0L);
            enqueueEventInternal(rt, sessionStart);
        }

        return new SessionUpdate(sessionNumber, engagementMs, sessionId);
    }

    /**
     * Runs on the main thread when the process stops. It reports engagement accumulated since the
     * last event or foreground as an application_pause event.
     */
    static void onProcessBackground() {
        Runtime rt = runtime;
        if (rt == null) {
            peekDiagnostics().d("onProcessBackground skipped: SDK not initialized");
            return;
        }

        long engagementMs;
        long sessionNumber;
        String sessionId;

        synchronized (rt.sessionLock) {
            // No public event has arrived in this process, so there is no session to attach a
            // pause to. The baseline is still marked not ready.
            if (rt.lastEventElapsedRealtimeMs == 0L) {
                rt.engagementBaselineReady = false;
                rt.diagnostics.d("onProcessBackground skipped: no public event yet");
                return;
            }

            long now = SystemClock.elapsedRealtime();
            // With the baseline at 40,000 and a stop at 46,500, the pause reports 6,500 ms.
            engagementMs = Math.max(0L, now - rt.engagementBaselineElapsedRealtimeMs);
            sessionNumber = rt.sessionNumber;
            sessionId = rt.sessionId;

            // Marking the baseline not ready makes events sent while in the background report 0
            // until the next foreground.
            rt.engagementBaselineElapsedRealtimeMs = now;
            rt.engagementBaselineReady = false;
        }

        rt.diagnostics.d("onProcessBackground enqueueing application_pause");
        Event pause = new Event(EVENT_NAME_APPLICATION_PAUSE);
        pause.setSessionNumber(sessionNumber);
        pause.setSessionId(sessionId);
        pause.setEngagementTimeMsec(engagementMs);
        // The pause does not touch lastEventElapsedRealtimeMs, so it neither extends nor opens a
        // session.
        enqueueEventInternal(rt, pause);
    }

    /**
     * Runs on the main thread when the process starts. It only restarts engagement timing; a new
     * session is decided by the next addEvent.
     */
    static void onProcessForeground() {
        Runtime rt = runtime;
        if (rt == null) {
            return;
        }

        rt.diagnostics.d("onProcessForeground");
        synchronized (rt.sessionLock) {
            // Time spent in the background is excluded, because engagement is measured from this
            // moment.
            rt.engagementBaselineElapsedRealtimeMs = SystemClock.elapsedRealtime();
            rt.engagementBaselineReady = true;
        }
    }

    /**
     * Pure rule shared with the session update: 0 means no event yet. Otherwise now minus last,
     * when at or above SESSION_TIMEOUT_MS, starts a session. For example, 1,799,999 ms does not
     * start one and 1,800,000 does.
     */
    static boolean shouldStartNewSession(long lastEventElapsedRealtimeMs, long now) {
        return lastEventElapsedRealtimeMs == 0L
                || (now - lastEventElapsedRealtimeMs) >= SESSION_TIMEOUT_MS;
    }

    /**
     * Serializes one event to compact JSON, enforces the size limit, wraps it as a pending
     * DbEventEntity and offers it without blocking. Every failure path logs and returns.
     */
    private static void enqueueEventInternal(Runtime rt, Event event) {
        Diagnostics diagnostics = rt.diagnostics;
        try {
            String compactJson = EventSerializer.toJson(event);
            // Sizes are measured in UTF-8 bytes, so multi-byte characters count for more than one.
            int payloadBytes = EventSerializer.utf8Bytes(compactJson);

            // Only payloads strictly larger than the limit are rejected, and they are counted as
            // serialization failures.
            if (payloadBytes > rt.config.getMaxPayloadBytes()) {
                diagnostics.eventLayerSerializationFailedCount.incrementAndGet();
                diagnostics.w("Rejected event because payload exceeds maxPayloadBytes");
                return;
            }

            // The country-resolved flag is stored with the row alongside the JSON and its size.
            DbEventEntity entity = DbEventEntity.newPending(
                    compactJson,
                    payloadBytes,
                    event.isCountryResolved());
            // offer never blocks the caller. When the queue is full the event is dropped and
            // counted.
            boolean accepted = rt.writerQueue.offer(entity);
            if (!accepted) {
                diagnostics.writerQueueOverflowCount.incrementAndGet();
                diagnostics.w("Rejected event because writer queue is full");
                return;
            }

            // Logs the full payload through the long-form debug path.
            diagnostics.dLong("enqueued " + compactJson);
        } catch (Throwable t) {
            diagnostics.eventLayerSerializationFailedCount.incrementAndGet();
            diagnostics.e("Failed to serialize event", t);
        }
    }

    /**
     * Adds custom properties that will be automatically attached to every subsequently
     * queued event. The properties are filtered through {@link EventValidator} first.
     *
     * @param props map of custom common event properties (may be null/empty)
     */
    public static void addCommonProperties(@Nullable Map<String, Object> props) {
        // Before initialization the properties are discarded and counted as a drop.
        Runtime rt = runtime;
        if (rt == null) {
            peekDiagnostics().eventLayerNotInitializedDropCount.incrementAndGet();
            peekDiagnostics().w("addCommonProperties ignored because SDK is not initialized");
            return;
        }
        // Filtering runs first, so only what EventValidator keeps is merged into the store.
        rt.staticContextStore.mergeCommonProperties(
                EventValidator.filterCustomMap(props, rt.diagnostics));
    }

    /**
     * Returns the current common event properties, or an empty map when not initialized.
     *
     * @return current common properties
     */
    @NonNull
    public static Map<String, Object> getCommonProperties() {
        // A new empty map on each call before initialization.
        Runtime rt = runtime;
        if (rt == null) {
            return new LinkedHashMap<>();
        }
        return rt.staticContextStore.getCommonProperties();
    }

    /**
     * Clears all custom common event properties.
     */
    public static void clearCommonProperties() {
        // Silently does nothing before initialization.
        Runtime rt = runtime;
        if (rt == null) {
            return;
        }
        rt.staticContextStore.clearCommonProperties();
    }

    /**
     * Sets the user pseudo id that will be attached to subsequently
     * queued events as static event metadata.
     */
    public static void setUserPseudoId(@Nullable String pseudoId) {
        // Before initialization the id is discarded and counted as a drop.
        Runtime rt = runtime;
        if (rt == null) {
            peekDiagnostics().eventLayerNotInitializedDropCount.incrementAndGet();
            peekDiagnostics().w("setUserPseudoId ignored because SDK is not initialized");
            return;
        }
        // The pseudo id must pass the event-name rule. Failures are counted under the
        // invalid-event-name counter.
        if (!EventValidator.isValidEventName(pseudoId)) {
            rt.diagnostics.eventLayerInvalidEventNameCount.incrementAndGet();
            rt.diagnostics.w("Rejected invalid userPseudoId");
            return;
        }
        // The current session id keeps the old pseudo id until a new session starts.
        rt.staticContextStore.setUserPseudoId(pseudoId);
    }

    /**
     * Null before initialization.
     */
    @Nullable
    public static String getUserPseudoId() {
        Runtime rt = runtime;
        return rt == null ? null : rt.staticContextStore.getUserPseudoId();
    }

    /**
     * Returns the ISO alpha-2 country code contributed to event metadata, or null when unavailable.
     */
    @Nullable
    public static String getCountry() {
        // Returns null when the stored value is the placeholder or any other unresolved code.
        Runtime rt = runtime;
        if (rt == null) {
            return null;
        }
        String country = rt.staticContextStore.snapshot().country;
        return StaticContextStore.isResolvedCountryCode(country) ? country : null;
    }

    /**
     * Package-level access to the store, or null before initialization.
     */
    @Nullable
    static StaticContextStore peekStaticContextStore() {
        Runtime rt = runtime;
        return rt == null ? null : rt.staticContextStore;
    }

    /**
     * Never returns null, so callers can log before initialization.
     */
    static Diagnostics peekDiagnostics() {
        Runtime rt = runtime;
        return rt == null ? NOT_INITIALIZED_DIAGNOSTICS : rt.diagnostics;
    }

    /**
     * Ignored before initialization. Otherwise the country goes straight to the store.
     */
    static void updateCountry(@Nullable String country) {
        Runtime rt = runtime;
        if (rt == null) {
            return;
        }
        rt.staticContextStore.updateCountry(country);
    }

    /**
     * Only the four identity strings decide sameness.
     */
    private static boolean sameConfig(
            FenvirenEventTrackerConfig current,
            FenvirenEventTrackerConfig next) {
        return safeEquals(current.getApiKey(), next.getApiKey())
                && safeEquals(current.getBaseUrl(), next.getBaseUrl())
                && safeEquals(current.getSdkName(), next.getSdkName())
                && safeEquals(current.getSdkVersion(), next.getSdkVersion());
    }

    /**
     * Null-tolerant equality: two nulls are equal.
     */
    private static boolean safeEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Whitespace-only strings count as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Returns true when the app was installed within {@link #FRESH_INSTALL_WINDOW_MS} ms of now.
     * Compares {@code firstInstallTime == lastUpdateTime} OR checks the age against the 48-hour
     * window. Either condition qualifies as a fresh install for FO2 purposes.
     */
    static boolean isFreshInstall(@NonNull Context context) {
        // Any failure, including a missing package, falls to the catch and counts as fresh.
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi;
            // API 33 and later use the PackageInfoFlags overload; older releases use the int
            // overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pi = pm.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.PackageInfoFlags.of(0));
            } else {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
            }
            // Never updated since install: treat as fresh.
            if (pi.firstInstallTime == pi.lastUpdateTime) return true;
            // Installed 10 hours ago is fresh. Installed 50 hours ago and since updated is not.
            long ageMs = System.currentTimeMillis() - pi.firstInstallTime;
            // The window is exclusive, so an app exactly 48 hours old is not fresh.
            return ageMs < FRESH_INSTALL_WINDOW_MS;
        } catch (Throwable t) {
            // Conservative: treat as fresh install to avoid false-negative FO2 suppression.
            return true;
        }
    }

    /**
     * Returns the PackageInfo.firstInstallTime for the given context, or -1 on error.
     */
    static long readInstallTimeMillis(Context context, Diagnostics diagnostics) {
        // Uses the same API-level split as isFreshInstall. Errors are logged rather than thrown.
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return pm.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.PackageInfoFlags.of(0))
                        .firstInstallTime;
            }
            return pm.getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (Throwable t) {
            diagnostics.e("Failed to read firstInstallTime", t);
            // -1 is the error sentinel. Callers treat any non-positive value as unknown.
            return -1L;
        }
    }

    /**
     * Decides which first-open / fo2 / RT2 fields to send. On first boot the RT2 anchor
     * and fallback flag are persisted with {@code commit()}.
     *
     * @param prefs    the SDK SharedPreferences instance
     * @param appCtx   application context (used for install-time reads)
     * @param nowMs    current wall-clock time in ms
     * @param diag     diagnostics bound to the configured debug logging state
     * @return a {@link FirstOpenDecision} describing everything to enqueue this launch
     */
    @NonNull
    static FirstOpenDecision decideAndPersist(
            @NonNull SharedPreferences prefs, @NonNull Context appCtx, long nowMs,
            @NonNull Diagnostics diag) {
        // Use PackageInfo.firstInstallTime when available, otherwise the wall clock.
        long installMs     = readInstallTimeMillis(appCtx, diag);
        // Even on an old install, first_open carries the original install time when it is
        // readable.
        long firstOpenTsMs = (installMs > 0) ? installMs : nowMs;

        // Determine the RT2 anchor once (first boot only).
        if (!prefs.contains(PREF_KEY_RT2_ANCHOR_MS)) {
            // Runs only on the first launch with this SDK's preferences. An app installed months
            // ago and updated counts as not fresh, so it anchors at the install time and takes the
            // fallback path.
            boolean freshInstall = isFreshInstall(appCtx);
            long    anchorMs;
            boolean fallback;
            if (freshInstall) {
                anchorMs = nowMs;
                fallback = false;
            } else {
                // With an unreadable install time, the anchor falls back to now but the flag still
                // marks fallback.
                anchorMs = (installMs > 0) ? installMs : nowMs;
                fallback = true;
            }
            // commit writes synchronously, so the anchor is on disk before Runtime.create reads it
            // and before the worker is queued.
            prefs.edit()
                    .putLong(PREF_KEY_RT2_ANCHOR_MS, anchorMs)
                    .putBoolean(PREF_KEY_IS_RT2_USE_FALLBACK, fallback)
                    .commit();
        }

        // The nowMs default applies only if the key is still missing, for example when the commit
        // failed.
        long    anchorMs = prefs.getLong(PREF_KEY_RT2_ANCHOR_MS, nowMs);
        boolean fallback = prefs.getBoolean(PREF_KEY_IS_RT2_USE_FALLBACK, false);

        // First open: one-time per install (v2 key).
        boolean sendFirstOpenFlag = !prefs.getBoolean(PREF_KEY_FIRST_OPEN_FIRED_v2, false);
        // fo2: at most once, and suppressed in fallback mode.
        boolean sendFo2Flag = !fallback && !prefs.getBoolean(PREF_KEY_FO2_FIRED, false);

        // Neither fired flag is written here, so the same decision repeats on each launch until
        // those flags become true.
        return new FirstOpenDecision(
                sendFirstOpenFlag, firstOpenTsMs,
                sendFo2Flag,       anchorMs,
                fallback);
    }

    /**
     * The main process is the one named exactly like the package.
     */
    private static boolean isMainProcess(Context context) {
        String packageName = context.getPackageName();
        String processName = currentProcessName(context);
        // A null process name never equals the package name, so that case counts as a secondary
        // process.
        return packageName.equals(processName);
    }

    /**
     * API 28 and later ask Application directly. Older releases scan running processes for this
     * pid, and any lookup failure falls back to the package name, which counts as the main
     * process.
     */
    private static String currentProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }

        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return context.getPackageName();
        }

        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return context.getPackageName();
        }

        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return context.getPackageName();
    }

    /**
     * Values read under sessionLock and returned to addEvent to stamp the public event.
     */
    private static final class SessionUpdate {
        final long sessionNumber;
        final long engagementMs;
        final String sessionId;

        SessionUpdate(long sessionNumber, long engagementMs, String sessionId) {
            this.sessionNumber = sessionNumber;
            this.engagementMs = engagementMs;
            this.sessionId = sessionId;
        }
    }

    /**
     * Holds the backend components for one SDK instance.
     */
    private static final class Runtime {
        /**
         * Application context shared by workers and storage.
         */
        final Context appContext;
        final FenvirenEventTrackerConfig config;
        /**
         * Diagnostics separate from NOT_INITIALIZED_DIAGNOSTICS, so counts from before
         * initialization stay on that object.
         */
        final Diagnostics diagnostics;
        final Gson gson;
        final SharedPreferences preferences;
        /**
         * Handed to the writer's storage adapter for batch inserts and pending counts.
         */
        final FenvirenDatabase database;
        /**
         * Bounded by the configured capacity. enqueueEventInternal drops events when it is full.
         */
        final LinkedBlockingQueue<DbEventEntity> writerQueue;
        final StaticContextStore staticContextStore;
        final EventWriter writer;
        /**
         * Guards sessionNumber, sessionId and the three timing fields below.
         */
        final Object sessionLock = new Object();
        /**
         * Starts from the persisted counter and rises by one per new session.
         */
        long sessionNumber;
        /**
         * Null until the first event of the process opens a session.
         */
        String sessionId;
        /**
         * 0 means no public event yet in this process, which both the session rule and
         * onProcessBackground rely on.
         */
        long lastEventElapsedRealtimeMs;
        long engagementBaselineElapsedRealtimeMs;
        /**
         * Starts true. The first event always opens a session and sets the baseline, so the
         * initial zero baseline is never subtracted.
         */
        boolean engagementBaselineReady = true;

        private Runtime(
                Context appContext,
                FenvirenEventTrackerConfig config,
                Diagnostics diagnostics,
                Gson gson,
                SharedPreferences preferences,
                FenvirenDatabase database,
                LinkedBlockingQueue<DbEventEntity> writerQueue,
                StaticContextStore staticContextStore,
                EventWriter writer,
                long sessionNumber) {
            this.appContext = appContext;
            this.config = config;
            this.diagnostics = diagnostics;
            this.gson = gson;
            this.preferences = preferences;
            this.database = database;
            this.writerQueue = writerQueue;
            this.staticContextStore = staticContextStore;
            this.writer = writer;
            this.sessionNumber = sessionNumber;
        }

        /**
         * Assembles every component from config and preferences, starts the writer, and schedules
         * one delivery run. The caller must have run decideAndPersist first so the anchor read
         * here is already stored.
         */
        static Runtime create(
                Context appContext,
                FenvirenEventTrackerConfig config,
                String resolvedUserPseudoId) {
            // Its own Diagnostics, separate from the boot instance used during the first-open
            // decision.
            Diagnostics diagnostics = new Diagnostics(config.isDebugLoggingEnabled());
            // Keeps null-valued keys, leaves HTML characters unescaped, and reads JSON numbers
            // back as Long when integral, otherwise as Double.
            Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .disableHtmlEscaping()
                    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
                    .create();
            // Same preferences file as initialize, so session, anchor and identity keys are
            // shared.
            SharedPreferences preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            FenvirenDatabase database = FenvirenDatabase.getInstance(appContext);
            LinkedBlockingQueue<DbEventEntity> writerQueue =
                    new LinkedBlockingQueue<>(config.getWriterQueueCapacity());

            String appInstanceId   = StaticContextStore.loadOrCreateAppInstanceId(preferences);
            long installTimeMillis = readInstallTimeMillis(appContext, diagnostics);
            // -1 when absent; after decideAndPersist it is normally present.
            long rt2AnchorMillis   = preferences.getLong(PREF_KEY_RT2_ANCHOR_MS, -1L);
            boolean isRt2UseFallback = preferences.getBoolean(PREF_KEY_IS_RT2_USE_FALLBACK, false);
            long sessionNumber     = preferences.getLong(PREF_KEY_SESSION_NUMBER, 0L);
            Map<String, Object> appFields       = collectAppFields(appContext, appInstanceId, diagnostics);
            Map<String, Object> deviceBaseFields = collectDeviceBaseFields(appContext, diagnostics);
            Map<String, Object> commonProperties = StaticContextStore.loadCommonProperties(
                    preferences, gson, diagnostics);
            String cachedCountry     = StaticContextStore.loadCachedCountry(preferences);
            // The placeholder stands in until a country is cached. getCountry filters it out.
            String initialCountry    = cachedCountry != null
                    ? cachedCountry
                    : StaticContextStore.COUNTRY_PLACEHOLDER;
            StaticContextStore staticContextStore = new StaticContextStore(
                    preferences,
                    gson,
                    diagnostics,
                    new StaticContextStore.Snapshot(
                            resolvedUserPseudoId,
                            appInstanceId,
                            installTimeMillis,
                            config.getSdkName(),
                            config.getSdkVersion(),
                            appFields,
                            deviceBaseFields,
                            initialCountry,
                            commonProperties,
                            rt2AnchorMillis,
                            isRt2UseFallback));
            EventApiClient apiClient = new EventApiClient(
                    config.getBaseUrl(),
                    config.getApiKey());
            // Adapter that lets EventWriter store batches and count pending rows through the DAO.
            EventWriter.WriterStorage storage = new EventWriter.WriterStorage() {
                private final DbEventDao dao = database.eventDao();

                @Override
                public void insertBatch(List<DbEventEntity> batch) {
                    dao.insertAll(batch);
                }

                @Override
                public int countPending() {
                    return dao.countPending();
                }
            };
            // The callback lets the writer schedule DeliveryWorker with the same key, URL and
            // debug flag.
            EventWriter writer = new EventWriter(
                    writerQueue,
                    storage,
                    config,
                    diagnostics,
                    () -> DeliveryWorker.enqueue(
                            appContext,
                            config.getApiKey(),
                            config.getBaseUrl(),
                            config.isDebugLoggingEnabled()),
                    preferences,
                    apiClient);
            // Started before the Runtime exists, but events can only be offered once initialize
            // publishes runtime.
            writer.start();

            Runtime runtime = new Runtime(
                    appContext,
                    config,
                    diagnostics,
                    gson,
                    preferences,
                    database,
                    writerQueue,
                    staticContextStore,
                    writer,
                    sessionNumber);

            // Scheduled on every initialization, so pending rows stored on earlier launches are
            // picked up.
            DeliveryWorker.enqueue(
                    appContext,
                    config.getApiKey(),
                    config.getBaseUrl(),
                    config.isDebugLoggingEnabled());

            return runtime;
        }

        /**
         * Insertion order is kept by LinkedHashMap. app_store and app_version may be null when the
         * package lookups fail.
         */
        private static Map<String, Object> collectAppFields(
                Context appContext,
                String appInstanceId,
                Diagnostics diagnostics) {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            out.put("app_id", appContext.getPackageName());
            out.put("app_instance_id", appInstanceId);
            out.put("app_platform", "ANDROID");
            out.put("app_store", readInstallSource(appContext, diagnostics));
            out.put("app_version", readVersionName(appContext, diagnostics));
            return out;
        }

        /**
         * API 30 and later read InstallSourceInfo. Older releases use getInstallerPackageName.
         * Failures give null.
         */
        private static String readInstallSource(Context appContext, Diagnostics diagnostics) {
            try {
                PackageManager packageManager = appContext.getPackageManager();
                String packageName = appContext.getPackageName();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    InstallSourceInfo sourceInfo = packageManager.getInstallSourceInfo(packageName);
                    return sourceInfo == null ? null : sourceInfo.getInstallingPackageName();
                }

                return packageManager.getInstallerPackageName(packageName);
            } catch (Throwable t) {
                diagnostics.e("Failed to read install source", t);
                return null;
            }
        }

        /**
         * API 33 and later use the PackageInfoFlags overload. versionName may itself be null.
         */
        private static String readVersionName(Context appContext, Diagnostics diagnostics) {
            try {
                PackageManager packageManager = appContext.getPackageManager();
                PackageInfo packageInfo;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageInfo = packageManager.getPackageInfo(
                            appContext.getPackageName(),
                            PackageManager.PackageInfoFlags.of(0));
                } else {
                    packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
                }

                return packageInfo.versionName;
            } catch (Throwable t) {
                diagnostics.e("Failed to read app versionName", t);
                return null;
            }
        }

        /**
         * Builds the device fields in a fixed order. Each field has a fallback: null id, "unknown"
         * model, brand and version, and "en-US" language.
         */
        private static Map<String, Object> collectDeviceBaseFields(
                Context appContext,
                Diagnostics diagnostics) {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            out.put("category", isTablet(appContext) ? "tablet" : "mobile");
            String id;
            try {
                // ANDROID_ID is read from secure settings, and a failure stores null rather than
                // aborting initialization.
                id = Settings.Secure.getString(
                        appContext.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } catch (Throwable t) {
                diagnostics.e("Failed to read ANDROID_ID", t);
                id = null;
            }
            out.put("id", id);
            // Lowercased with Locale.US so the result does not depend on the device's locale
            // casing rules.
            out.put("model", safeLowerOrUnknown(Build.MODEL));
            out.put("brand_name", safeLowerOrUnknown(Build.BRAND));
            out.put("platform_version", Build.VERSION.RELEASE == null ? "unknown" : Build.VERSION.RELEASE);
            Locale locale = Locale.getDefault();
            // A missing locale or an empty language tag both become "en-US".
            String language = locale == null ? "en-US" : locale.toLanguageTag();
            if (language == null || language.trim().isEmpty()) {
                language = "en-US";
            }
            out.put("user_default_language", language);
            return out;
        }

        /**
         * Screen size classes large and above, including xlarge, count as tablet; all others count
         * as mobile.
         */
        private static boolean isTablet(Context context) {
            Configuration configuration = context.getResources().getConfiguration();
            int screenLayout = configuration.screenLayout
                    & Configuration.SCREENLAYOUT_SIZE_MASK;
            return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }

        /**
         * Null or whitespace becomes "unknown". Other values are lowercased without trimming.
         */
        private static String safeLowerOrUnknown(String value) {
            if (value == null || value.trim().isEmpty()) {
                return "unknown";
            }
            return value.toLowerCase(Locale.US);
        }
    }
}
