/*
 * Sends the first_open and fo2 events once per install, in the background, through WorkManager.
 * enqueue copies every argument into the work's input Data and queues a unique request that needs
 * a network. doWork reads those keys back and skips any event whose fired flag is already set in
 * the "fenviren_static_fields" preferences. It turns each remaining event into JSON with
 * buildPayloadFields and toJson, then posts them together in one newline-separated body. A 2xx
 * reply sets the fired flags, 401 or 403 fails permanently, and anything else retries with backoff
 * until retryOrGiveUp stops it.
 */
package com.fenviren.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One-time delivery of the {@code first_open} and {@code fo2} events through
 * WorkManager. The work only runs with a connected network, retries with
 * exponential backoff and gives up after {@link #MAX_ATTEMPT_COUNT} attempts.
 */
public final class FirstOpenWorker extends Worker {

    /** Unique work name; an already queued request is kept. */
    static final String UNIQUE_WORK_NAME = "fenviren_first_open_v2";

    /**
     * Input Data keys written by enqueue and read by doWork; both sides must use the same
     * constant, or the value arrives as null, false or 0.
     */
    private static final String KEY_API_KEY = "api_key";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_SDK_NAME = "sdk_name";
    private static final String KEY_SDK_VERSION = "sdk_version";
    private static final String KEY_USER_PSEUDO_ID = "user_pseudo_id";
    private static final String KEY_FIRST_OPEN_TIMESTAMP_MS = "first_open_timestamp_ms";
    private static final String KEY_SEND_FIRST_OPEN = "send_first_open";
    private static final String KEY_SEND_FO2 = "send_fo2";
    private static final String KEY_FO2_TIMESTAMP_MS = "fo2_timestamp_ms";
    private static final String KEY_IS_RT2_USE_FALLBACK = "is_rt2_use_fallback";
    private static final String KEY_DEBUG = "debug";

    /**
     * Total runs allowed, counting the first; compared in retryOrGiveUp against WorkManager's
     * zero-based run attempt count.
     */
    private static final int MAX_ATTEMPT_COUNT = 5;

    private static final int TIMEOUT_SECONDS = 10;

    /**
     * One day in milliseconds, 86,400,000; turns the gap between two UTC midnights into whole days
     * for retention_day.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Shared Gson for building first_open payloads. */
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public FirstOpenWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Every argument is copied into the request's input Data, so doWork works only from these
     * values and not from later app state.
     */
    static void enqueue(
            Context context,
            String apiKey,
            String baseUrl,
            String sdkName,
            String sdkVersion,
            String userPseudoId,
            boolean debugLoggingEnabled,
            boolean sendFirstOpen,
            long firstOpenTimestampMs,
            boolean sendFo2,
            long fo2TimestampMs,
            boolean isRt2UseFallback
    ) {
        Data input = new Data.Builder()
                .putString(KEY_API_KEY, apiKey)
                .putString(KEY_BASE_URL, baseUrl)
                .putString(KEY_SDK_NAME, sdkName)
                .putString(KEY_SDK_VERSION, sdkVersion)
                .putString(KEY_USER_PSEUDO_ID, userPseudoId)
                .putBoolean(KEY_SEND_FIRST_OPEN, sendFirstOpen)
                .putLong(KEY_FIRST_OPEN_TIMESTAMP_MS, firstOpenTimestampMs)
                .putBoolean(KEY_SEND_FO2, sendFo2)
                .putLong(KEY_FO2_TIMESTAMP_MS, fo2TimestampMs)
                .putBoolean(KEY_IS_RT2_USE_FALLBACK, isRt2UseFallback)
                .putBoolean(KEY_DEBUG, debugLoggingEnabled)
                .build();

        // The run waits until some network is connected; the server may still be unreachable, so
        // doWork still handles IOException.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Retries from retryOrGiveUp are spaced by exponential backoff starting at 10 seconds,
        // roughly 10 s, 20 s, 40 s and so on.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FirstOpenWorker.class)
                .setInputData(input)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build();

        // With KEEP, a call made while work under UNIQUE_WORK_NAME is still pending or running is
        // dropped together with its arguments, so the first call's values win.
        WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Runs on WorkManager's background thread and makes the blocking HTTP call directly; success
     * and failure end the work, and retry reschedules it.
     */
    @NonNull
    @Override
    public Result doWork() {
        String apiKey = getInputData().getString(KEY_API_KEY);
        String baseUrl = getInputData().getString(KEY_BASE_URL);
        String sdkName = getInputData().getString(KEY_SDK_NAME);
        String sdkVersion = getInputData().getString(KEY_SDK_VERSION);
        String userPseudoId = getInputData().getString(KEY_USER_PSEUDO_ID);
        boolean debug = getInputData().getBoolean(KEY_DEBUG, false);
        Diagnostics diagnostics = new Diagnostics(debug);

        // With no key or endpoint no request is possible, so the work fails outright instead of
        // retrying.
        if (isBlank(apiKey) || isBlank(baseUrl)) {
            return Result.failure();
        }
        // Blank names and versions fall back to built-in defaults, so the payload always carries
        // both fields.
        if (isBlank(sdkName)) {
            sdkName = FenvirenEventTrackerConfig.DEFAULT_SDK_NAME;
        }
        if (isBlank(sdkVersion)) {
            sdkVersion = FenvirenEventTrackerConfig.DEFAULT_SDK_VERSION;
        }

        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(
                FenvirenEventTracker.PREFS_NAME, Context.MODE_PRIVATE);

        // A blank id is replaced by the one stored in preferences, or by a newly generated and
        // persisted one.
        if (isBlank(userPseudoId)) {
            userPseudoId = StaticContextStore.loadOrCreateUserPseudoId(prefs);
        }

        // An event is sent only if it was requested and its fired flag is still unset, so work
        // queued again after a successful post sends nothing.
        boolean sendFirstOpen = getInputData().getBoolean(KEY_SEND_FIRST_OPEN, false)
                && !prefs.getBoolean(FenvirenEventTracker.PREF_KEY_FIRST_OPEN_FIRED_v2, false);
        boolean sendFo2 = getInputData().getBoolean(KEY_SEND_FO2, false)
                && !prefs.getBoolean(FenvirenEventTracker.PREF_KEY_FO2_FIRED, false);
        // If both events are already delivered or neither was requested, success ends the work
        // without a request.
        if (!sendFirstOpen && !sendFo2) {
            return Result.success();
        }

        boolean isRt2UseFallback = getInputData().getBoolean(KEY_IS_RT2_USE_FALLBACK, false);
        long firstOpenTimestampMs = getInputData().getLong(KEY_FIRST_OPEN_TIMESTAMP_MS, 0L);
        long fo2TimestampMs = getInputData().getLong(KEY_FO2_TIMESTAMP_MS, 0L);
        // For fo2, retention_day is measured from the first-open timestamp.
        long installMs = firstOpenTimestampMs;

        List<String> payloads = new ArrayList<>();
        boolean postedFirstOpen = false;
        boolean postedFo2 = false;
        try {
            // A timestamp of 0 or less skips the event even when requested; its posted flag stays
            // false, so its fired flag is not set on success.
            if (sendFirstOpen && firstOpenTimestampMs > 0) {
                payloads.add(toJson(buildPayloadFields(
                        context, prefs, sdkName, sdkVersion, userPseudoId, "first_open",
                        firstOpenTimestampMs, isRt2UseFallback, installMs)));
                postedFirstOpen = true;
            }
            if (sendFo2 && fo2TimestampMs > 0) {
                payloads.add(toJson(buildPayloadFields(
                        context, prefs, sdkName, sdkVersion, userPseudoId, "fo2",
                        fo2TimestampMs, isRt2UseFallback, installMs)));
                postedFo2 = true;
            }
        } catch (Throwable t) {
            // Payload errors are treated as permanent: the work fails rather than retrying.
            diagnostics.e("Failed to build first_open payload", t);
            return Result.failure();
        }
        // Reached when every requested event had a non-positive timestamp; the work ends without a
        // request.
        if (payloads.isEmpty()) {
            return Result.success();
        }

        // One JSON object per line, e.g. first_open on the first line and fo2 on the second when
        // both are due.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < payloads.size(); i++) {
            if (i > 0) body.append('\n');
            body.append(payloads.get(i));
        }
        String payloadJson = body.toString();

        // Ask the server to resolve the country for these events.
        String requestUrl = baseUrl.contains("?")
                ? baseUrl + "&" + "resolve_country=true"
                : baseUrl + "?" + "resolve_country=true";

        // Each limit is 10 seconds; a timeout surfaces as an IOException and goes through
        // retryOrGiveUp.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();

        Request request = new Request.Builder()
                .url(requestUrl)
                .addHeader("X-API-KEY", apiKey)
                .addHeader("Content-Type", "application/json")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payloadJson))
                .build();

        try (Response response = client.newCall(request).execute()) {
            int code = response.code();
            // Only a 2xx reply sets the fired flags, and only for events in this body; apply()
            // updates memory at once and writes to disk afterwards.
            if (code >= 200 && code < 300) {
                SharedPreferences.Editor editor = prefs.edit();
                if (postedFirstOpen) {
                    editor.putBoolean(FenvirenEventTracker.PREF_KEY_FIRST_OPEN_FIRED_v2, true);
                }
                if (postedFo2) {
                    editor.putBoolean(FenvirenEventTracker.PREF_KEY_FO2_FIRED, true);
                }
                editor.apply();
                return Result.success();
            }
            // An auth rejection would repeat on every retry, so the work ends at once.
            if (code == 401 || code == 403) {
                diagnostics.e(
                        "first_open rejected: invalid API key (HTTP " + code
                                + "). Verify X-API-KEY in FenvirenEventTrackerConfig.",
                        null);
                return Result.failure();
            }
            // Any other status, e.g. 500 or 429, is treated as temporary.
            return retryOrGiveUp(diagnostics, "HTTP " + code);
        } catch (IOException e) {
            return retryOrGiveUp(diagnostics, "IOException: " + e.getMessage());
        } catch (Throwable t) {
            // Other failures from the call are retried just like network errors.
            return retryOrGiveUp(diagnostics, "Throwable: " + t.getMessage());
        }
    }

    /**
     * Gives up once WorkManager has run {@link #MAX_ATTEMPT_COUNT} attempts,
     * otherwise asks for a retry.
     */
    private Result retryOrGiveUp(Diagnostics diagnostics, String reason) {
        // The count is 0 on the first run, so with MAX_ATTEMPT_COUNT 5 this is true on the fifth
        // run (count 4); that run's failure ends the work instead of scheduling a sixth.
        if (getRunAttemptCount() >= MAX_ATTEMPT_COUNT - 1) {
            diagnostics.e("first_open giving up after " + MAX_ATTEMPT_COUNT
                    + " attempts: " + reason, null);
            return Result.failure();
        }
        return Result.retry();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Builds the {@code first_open}/{@code fo2} event payload (auto fields). The
     * country fields carry a placeholder that the server resolves.
     */
    static LinkedHashMap<String, Object> buildPayloadFields(
            Context context,
            SharedPreferences prefs,
            String sdkName,
            String sdkVersion,
            String userPseudoId,
            String eventName,
            long timestampMs,
            boolean isRt2UseFallback,
            long installMs
    ) {
        // LinkedHashMap keeps insertion order, so JSON keys appear in the order they are put here.
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        out.put("_ts", timestampMs);
        out.put("event_name", eventName);
        out.put("user_pseudo_id", userPseudoId);

        // event_date uses UTC while the local fields use the device's default time zone, so near
        // midnight they can name different days.
        LocalFields local = localFields(timestampMs);
        out.put("event_date", utcDateInt(timestampMs));
        out.put("event_local_day_of_week", local.dayOfWeekLabel);
        out.put("event_local_hour", local.hour);
        out.put("event_local_hour_minute", local.hourMinute);
        int retentionDay = 0;
        // Counts UTC midnights crossed, not elapsed 24-hour spans: install at 23:00 UTC and fo2 at
        // 01:00 UTC the next day gives 1. Negative gaps clamp to 0, and first_open is always 0.
        if ("fo2".equals(eventName) && installMs > 0) {
            retentionDay = (int) Math.max(0, (startOfUtcDay(timestampMs) - startOfUtcDay(installMs)) / DAY_MS);
        }
        out.put("retention_day", retentionDay);
        out.put("rt2_day", 0);
        out.put("isRt2UseFallback", isRt2UseFallback ? 1 : 0);

        out.put("sdk_name", sdkName);
        out.put("sdk_ver", sdkVersion);
        out.put("app_id", context.getPackageName());
        // Reads or creates the instance id in the same preferences StaticContextStore uses.
        out.put("app_instance_id", StaticContextStore.loadOrCreateAppInstanceId(prefs));
        // May be null; GSON serializes nulls, so app_version then appears as an explicit JSON
        // null.
        out.put("app_version", readVersionName(context));

        out.put("country", StaticContextStore.COUNTRY_PLACEHOLDER);
        out.put(StaticContextStore.GEO_COUNTRY_KEY, StaticContextStore.COUNTRY_PLACEHOLDER);
        return out;
    }

    private static String readVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // API 33 and later take the PackageInfoFlags overload; older releases only have the
            // int-flag one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageInfo info = pm.getPackageInfo(
                        context.getPackageName(),
                        PackageManager.PackageInfoFlags.of(0));
                return info.versionName;
            }
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Throwable ignored) {
            // Any lookup failure yields null, so payload building never fails here.
            return null;
        }
    }

    /** Serialize a payload built by {@link #buildPayloadFields} to the wire JSON. */
    static String toJson(LinkedHashMap<String, Object> fields) {
        // Gson's default compact output writes "key":"value" with no spaces, the exact form
        // StaticContextStore.applyResolvedCountry searches for.
        return GSON.toJson(fields);
    }

    /**
     * Packs the UTC date as the integer yyyyMMdd; Calendar.MONTH is zero-based, hence the +1.
     */
    private static int utcDateInt(long timestampMs) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        utc.setTimeInMillis(timestampMs);
        return utc.get(Calendar.YEAR) * 10000
                + (utc.get(Calendar.MONTH) + 1) * 100
                + utc.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Truncates to the UTC midnight at or before the timestamp.
     */
    private static long startOfUtcDay(long timestampMs) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        utc.setTimeInMillis(timestampMs);
        utc.set(Calendar.HOUR_OF_DAY, 0);
        utc.set(Calendar.MINUTE, 0);
        utc.set(Calendar.SECOND, 0);
        utc.set(Calendar.MILLISECOND, 0);
        return utc.getTimeInMillis();
    }

    private static LocalFields localFields(long timestampMs) {
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(timestampMs);
        int hour = local.get(Calendar.HOUR_OF_DAY);
        int minute = local.get(Calendar.MINUTE);
        int number;
        String name;
        // Maps Calendar's Sunday-first numbering to Monday = 1 through Sunday = 7; Sunday falls to
        // the default branch.
        switch (local.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                number = 1;
                name = "Monday";
                break;
            case Calendar.TUESDAY:
                number = 2;
                name = "Tuesday";
                break;
            case Calendar.WEDNESDAY:
                number = 3;
                name = "Wednesday";
                break;
            case Calendar.THURSDAY:
                number = 4;
                name = "Thursday";
                break;
            case Calendar.FRIDAY:
                number = 5;
                name = "Friday";
                break;
            case Calendar.SATURDAY:
                number = 6;
                name = "Saturday";
                break;
            default:
                number = 7;
                name = "Sunday";
                break;
        }
        // e.g. Wednesday 14:05 local time gives label "3 - Wednesday", hour 14 and hourMinute
        // 1405.
        return new LocalFields(number + " - " + name, hour, hour * 100 + minute);
    }

    /**
     * Local-time fields for one timestamp, all read from a single Calendar.
     */
    private static final class LocalFields {
        final String dayOfWeekLabel;
        final int hour;
        final int hourMinute;

        LocalFields(String dayOfWeekLabel, int hour, int hourMinute) {
            this.dayOfWeekLabel = dayOfWeekLabel;
            this.hour = hour;
            this.hourMinute = hourMinute;
        }
    }
}
