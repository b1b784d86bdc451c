/*
 * Builds one analytics event at construction by copying a snapshot of the tracker's static context
 * into separate maps for core, app, device and user-property fields. Callers then merge validated
 * event params and user properties. An invalid name or a missing context store marks the event
 * invalid, leaves every map empty and sets country to "__". Core fields derive dates and retention
 * counters from the timestamp in UTC, and local hour and weekday from the default time zone.
 * Getters return copies; session fields arrive later through package-private setters.
 */
package com.fenviren.sdk;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Event object for the Fenviren SDK.
 *
 * <p>Build with a fluent API:
 * <pre>{@code
 * Event event = new Event("purchase")
 *     .setEventParams(params)
 *     .addEventParams(extra)
 *     .addUserProperties(props);
 * }</pre>
 */
public final class Event {

    /**
     * Durations in milliseconds; integer division by these turns a time difference into whole
     * units.
     */
    private static final long MINUTE_MS = 60L * 1000L;
    private static final long HOUR_MS   = 60L * 60L * 1000L;
    private static final long DAY_MS    = 24L * 60L * 60L * 1000L;

    private final long ts;
    private final String eventName;

    /**
     * Cleared only by the constructor; the fluent methods still add params to an invalid event.
     */
    private boolean valid = true;
    private String invalidReason;

    private final LinkedHashMap<String, Object> coreFields = new LinkedHashMap<>();
    private final LinkedHashMap<String, Object> appFields = new LinkedHashMap<>();
    private final LinkedHashMap<String, Object> device = new LinkedHashMap<>();
    /**
     * "__" marks an unresolved country, and countryResolved is derived from it.
     */
    private final String country;
    private final boolean countryResolved;
    private final LinkedHashMap<String, Object> customUserProperties = new LinkedHashMap<>();
    private final LinkedHashMap<String, Object> eventParams = new LinkedHashMap<>();

    public Event(String eventName) {
        this(eventName, System.currentTimeMillis());
    }

    /** Internal constructor that accepts an explicit timestamp. */
    Event(String eventName, long ts) {
        this.ts = ts;
        this.eventName = eventName;

        if (!EventValidator.isValidEventName(eventName)) {
            this.valid = false;
            this.invalidReason = "Invalid event name";
            this.country = StaticContextStore.COUNTRY_PLACEHOLDER;
            this.countryResolved = false;
            // Only the invalid-name path increments a counter; the uninitialized path below
            // returns without counting.
            FenvirenEventTracker.peekDiagnostics().eventLayerInvalidEventNameCount.incrementAndGet();
            return;
        }

        StaticContextStore contextStore = FenvirenEventTracker.peekStaticContextStore();
        // Without a context store the event keeps only its name and timestamp.
        if (contextStore == null) {
            this.valid = false;
            this.invalidReason = "SDK not initialized";
            this.country = StaticContextStore.COUNTRY_PLACEHOLDER;
            this.countryResolved = false;
            return;
        }

        StaticContextStore.Snapshot snapshot = contextStore.snapshot();
        this.coreFields.putAll(buildCoreFields(snapshot));
        this.appFields.putAll(snapshot.appFields);
        this.device.putAll(snapshot.deviceBaseFields);

        // Offset of the default zone at the event's own time, so daylight saving is reflected; a
        // 7200000 ms offset stores 7200.
        int offsetSeconds = TimeZone.getDefault().getOffset(ts) / 1000;
        this.device.put("timezone_offset_seconds", offsetSeconds);

        this.country = snapshot.country;
        // Any country value other than "__" counts as resolved.
        this.countryResolved = !StaticContextStore.COUNTRY_PLACEHOLDER.equals(country);
        // Common user properties go in first, so addUserProperties can overwrite them key by key.
        this.customUserProperties.putAll(snapshot.commonUserProperties);
    }

    // ── Public fluent API ────────────────────────────────────────────────────

    /**
     * Replaces all event parameters with {@code params}, filtered through
     * {@link EventValidator}.
     */
    public Event setEventParams(Map<String, Object> params) {
        // Clearing first means a null map leaves the event with no params.
        eventParams.clear();
        return addEventParams(params);
    }

    /**
     * Adds {@code params} to the existing event parameters, filtered through
     * {@link EventValidator}.
     */
    public Event addEventParams(Map<String, Object> params) {
        if (params == null) return this;
        Diagnostics diagnostics = FenvirenEventTracker.peekDiagnostics();
        // Only the entries filterCustomMap returns are kept, and they overwrite existing entries
        // with the same key.
        eventParams.putAll(EventValidator.filterCustomMap(params, diagnostics));
        return this;
    }

    /**
     * Adds per-event custom user properties (merged over common user properties),
     * filtered through {@link EventValidator}.
     */
    public Event addUserProperties(Map<String, Object> props) {
        if (props == null) return this;
        Diagnostics diagnostics = FenvirenEventTracker.peekDiagnostics();
        customUserProperties.putAll(EventValidator.filterCustomMap(props, diagnostics));
        return this;
    }

    /** Serializes the event to a compact JSON string. */
    public static String toCompactStringEvent(Event event) {
        return EventSerializer.toJson(event);
    }

    /** Serializes the event to a {@code Map<String, Object>}. */
    public static Map<String, Object> toPayloadMapEvent(Event event) {
        return EventSerializer.toMap(event);
    }

    // ── Package-visible accessors ────────────────────────────────────────────

    boolean isValid()        { return valid; }
    String getInvalidReason(){ return invalidReason; }

    /** Sets the session_number core field. */
    void setSessionNumber(long sessionNumber) {
        coreFields.put("session_number", sessionNumber);
    }

    /** Sets the session_id core field. */
    void setSessionId(String sessionId) {
        coreFields.put("session_id", sessionId);
    }

    /** Sets the engagement_time_msec core field. */
    void setEngagementTimeMsec(long engagementTimeMsec) {
        coreFields.put("engagement_time_msec", engagementTimeMsec);
    }

    long getTs()                              { return ts; }
    /**
     * Each getter returns a fresh shallow copy, so callers cannot change the event's maps, though
     * values inside them stay shared.
     */
    LinkedHashMap<String, Object> getCoreFields()           { return new LinkedHashMap<>(coreFields); }
    LinkedHashMap<String, Object> getAppFields()            { return new LinkedHashMap<>(appFields); }
    LinkedHashMap<String, Object> getDevice()               { return new LinkedHashMap<>(device); }
    String getCountry()                          { return country; }
    boolean isCountryResolved()                  { return countryResolved; }
    LinkedHashMap<String, Object> getCustomUserProperties() { return new LinkedHashMap<>(customUserProperties); }
    LinkedHashMap<String, Object> getEventParams()          { return new LinkedHashMap<>(eventParams); }

    // ── Internal helpers ─────────────────────────────────────────────────────

    private LinkedHashMap<String, Object> buildCoreFields(StaticContextStore.Snapshot snapshot) {
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();

        // An install time of 0 or less counts as unknown, so installDay and every retention field
        // stay -1.
        int installDay = snapshot.installTimeMillis > 0
            ? utcDateInt(snapshot.installTimeMillis) : -1;
        int eventDate = utcDateInt(ts);

        int retentionDay = -1, retentionHour = -1, retentionMinute = -1;
        if (snapshot.installTimeMillis > 0) {
            // Clamped at 0, so an event timestamped before install reports 0 instead of a negative
            // count.
            long safeDiff = Math.max(0L, ts - snapshot.installTimeMillis);
            retentionHour   = (int) (safeDiff / HOUR_MS);
            retentionMinute = (int) (safeDiff / MINUTE_MS);

            // retention_day counts UTC midnights crossed, not 24-hour spans: install at 23:50 and
            // an event at 00:10 the next day give retention_day 1 but retention_hour 0.
            long installStartOfDay = startOfUtcDay(snapshot.installTimeMillis);
            long eventStartOfDay   = startOfUtcDay(ts);
            retentionDay = (int) Math.max(0L, (eventStartOfDay - installStartOfDay) / DAY_MS);
        }

        LocalFields localFields = localFields(ts);

        out.put("_ts",            ts);
        out.put("event_name",     eventName);
        out.put("user_pseudo_id", snapshot.userPseudoId);

        out.put("install_day",      installDay);
        out.put("retention_day",    retentionDay);
        out.put("retention_hour",   retentionHour);
        out.put("retention_minute", retentionMinute);

        int rt2Day = -1, rt2Hour = -1, rt2Minute = -1;
        // Same rules as retention, measured from rt2AnchorMillis; an anchor of 0 or less leaves
        // all three at -1.
        if (snapshot.rt2AnchorMillis > 0) {
            long rt2SafeDiff = Math.max(0L, ts - snapshot.rt2AnchorMillis);
            rt2Hour   = (int) (rt2SafeDiff / HOUR_MS);
            rt2Minute = (int) (rt2SafeDiff / MINUTE_MS);
            rt2Day    = (int) Math.max(0L, (startOfUtcDay(ts) - startOfUtcDay(snapshot.rt2AnchorMillis)) / DAY_MS);
        }
        out.put("rt2_day", rt2Day);
        out.put("rt2_hour", rt2Hour);
        out.put("rt2_minute", rt2Minute);
        // The flag is stored as 1 or 0.
        out.put("isRt2UseFallback", snapshot.isRt2UseFallback ? 1 : 0);

        out.put("event_date",              eventDate);
        out.put("event_local_day_of_week", localFields.dayOfWeekLabel);
        out.put("event_local_hour",        localFields.hour);
        out.put("event_local_hour_minute", localFields.hourMinute);

        out.put("sdk_name", snapshot.sdkName);
        out.put("sdk_ver",  snapshot.sdkVersion);

        return out;
    }

    /**
     * Packs the UTC date as an integer: year Y, month index 2 and day 5 give Y*10000 + 3*100 + 5.
     * The + 1 is there because Calendar.MONTH is zero-based.
     */
    private static int utcDateInt(long timeMillis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(timeMillis);
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        return y * 10000 + m * 100 + d;
    }

    /**
     * The Calendar is set to UTC, so this is UTC midnight and not local midnight.
     */
    private static long startOfUtcDay(long timeMillis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(timeMillis);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static LocalFields localFields(long timeMillis) {
        // Uses the default zone and locale, unlike the UTC helpers, so hour and weekday follow the
        // device setting.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeMillis);

        int hour         = c.get(Calendar.HOUR_OF_DAY);
        int minute       = c.get(Calendar.MINUTE);
        // 14:05 gives 1405, and 00:07 gives 7.
        int hourMinute   = hour * 100 + minute;
        int javaDayOfWeek = c.get(Calendar.DAY_OF_WEEK);

        int mondayBased;
        String name;
        // Converts Calendar's Sunday-first numbering to Monday 1 through Sunday 7, giving labels
        // such as "3 - Wednesday"; an unexpected value falls to Sunday.
        switch (javaDayOfWeek) {
            case Calendar.MONDAY:    mondayBased = 1; name = "Monday";    break;
            case Calendar.TUESDAY:   mondayBased = 2; name = "Tuesday";   break;
            case Calendar.WEDNESDAY: mondayBased = 3; name = "Wednesday"; break;
            case Calendar.THURSDAY:  mondayBased = 4; name = "Thursday";  break;
            case Calendar.FRIDAY:    mondayBased = 5; name = "Friday";    break;
            case Calendar.SATURDAY:  mondayBased = 6; name = "Saturday";  break;
            case Calendar.SUNDAY:
            default:                 mondayBased = 7; name = "Sunday";    break;
        }
        return new LocalFields(mondayBased + " - " + name, hour, hourMinute);
    }

    /**
     * Holds the three local values read together from one Calendar.
     */
    private static final class LocalFields {
        final String dayOfWeekLabel;
        final int    hour;
        final int    hourMinute;

        LocalFields(String dayOfWeekLabel, int hour, int hourMinute) {
            this.dayOfWeekLabel = dayOfWeekLabel;
            this.hour           = hour;
            this.hourMinute     = hourMinute;
        }
    }
}
