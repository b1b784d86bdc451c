/*
 * Keeps the identifiers and fields added to every event in one immutable Snapshot, which readers
 * fetch with a single read and mutators replace whole. Each mutator reads the current snapshot,
 * saves its change to SharedPreferences, then publishes a copy with only that field changed.
 * Static helpers that need no instance create or load the saved user and app instance ids and
 * reload saved common properties. Another helper swaps the country placeholder in serialized event
 * JSON once a real country code is known.
 */
package com.fenviren.sdk;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Holds the user-scoped / build-stable fields injected into every event
 * envelope. The values are kept in one immutable {@link Snapshot} behind an
 * {@link AtomicReference}; {@link #snapshot} hands consumers the whole bundle
 * from a single read so they never see a torn set of fields. Identifiers and
 * common properties are persisted in SharedPreferences.
 */
final class StaticContextStore {

    /**
     * Preference keys; values stored under them survive restarts and are read back by the static
     * loaders.
     */
    private static final String PREF_KEY_USER_PSEUDO_ID = "user_pseudo_id";
    private static final String PREF_KEY_APP_INSTANCE_ID = "app_instance_id";
    private static final String PREF_KEY_COMMON_PROPERTIES_JSON = "common_properties_json";
    static final String PREF_KEY_COUNTRY = "resolved_country";
    /**
     * Marks a country that is not yet resolved; Snapshot uses it in place of null or empty, and it
     * never passes isResolvedCountryCode because '_' is not uppercase.
     */
    static final String COUNTRY_PLACEHOLDER = "__";
    static final String GEO_COUNTRY_KEY = "geo.country";

    /**
     * Immutable bundle of the static envelope fields. Consumers grab the
     * current reference via {@link #snapshot} and never observe a torn mix of
     * fields even if another thread is mutating the store at the same time.
     */
    static final class Snapshot {
        final String userPseudoId;
        final String appInstanceId;
        final long installTimeMillis;
        final String sdkName;
        final String sdkVersion;
        final Map<String, Object> appFields;
        final Map<String, Object> deviceBaseFields;
        @NonNull final String country;
        final Map<String, Object> commonUserProperties;
        final long rt2AnchorMillis;
        final boolean isRt2UseFallback;

        Snapshot(
                String userPseudoId,
                String appInstanceId,
                long installTimeMillis,
                String sdkName,
                String sdkVersion,
                Map<String, Object> appFields,
                Map<String, Object> deviceBaseFields,
                String country,
                Map<String, Object> commonUserProperties,
                long rt2AnchorMillis,
                boolean isRt2UseFallback
        ) {
            this.userPseudoId = userPseudoId;
            this.appInstanceId = appInstanceId;
            this.installTimeMillis = installTimeMillis;
            this.sdkName = sdkName;
            this.sdkVersion = sdkVersion;
            // Maps are copied and made read-only, so later edits to a caller's map never reach a
            // published snapshot; a null map throws NullPointerException here.
            this.appFields = cloneUnmodifiable(appFields);
            this.deviceBaseFields = cloneUnmodifiable(deviceBaseFields);
            this.country = country == null || country.isEmpty() ? COUNTRY_PLACEHOLDER : country;
            this.commonUserProperties = cloneUnmodifiable(commonUserProperties);
            this.rt2AnchorMillis = rt2AnchorMillis;
            this.isRt2UseFallback = isRt2UseFallback;
        }

        private static Map<String, Object> cloneUnmodifiable(Map<String, Object> source) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(source));
        }
    }

    private final SharedPreferences preferences;

    private final Gson gson;

    private final Diagnostics diagnostics;

    /**
     * Holds a snapshot from construction on; a null initial makes every getter throw.
     */
    private final AtomicReference<Snapshot> current = new AtomicReference<>();

    StaticContextStore(
            SharedPreferences preferences,
            Gson gson,
            Diagnostics diagnostics,
            Snapshot initial
    ) {
        this.preferences = preferences;
        this.gson = gson;
        this.diagnostics = diagnostics;
        this.current.set(initial);
    }

    Snapshot snapshot() {
        return current.get();
    }

    String getUserPseudoId() {
        return current.get().userPseudoId;
    }

    @NonNull
    Map<String, Object> getCommonProperties() {
        // Returns a mutable copy, so callers can edit it without touching the shared snapshot.
        return new LinkedHashMap<>(current.get().commonUserProperties);
    }

    /**
     * apply() returns before the disk write; the new snapshot differs from the old one only in the
     * id.
     */
    synchronized void setUserPseudoId(@NonNull String userPseudoId) {
        Snapshot old = current.get();
        preferences.edit()
                .putString(PREF_KEY_USER_PSEUDO_ID, userPseudoId)
                .apply();
        current.set(new Snapshot(
                userPseudoId,
                old.appInstanceId, old.installTimeMillis,
                old.sdkName, old.sdkVersion,
                old.appFields, old.deviceBaseFields,
                old.country, old.commonUserProperties,
                old.rt2AnchorMillis, old.isRt2UseFallback));
    }

    synchronized void mergeCommonProperties(@NonNull Map<String, Object> entries) {
        Snapshot old = current.get();
        // Later entries win on duplicate keys: {a=1} merged with {a=2, b=3} gives {a=2, b=3}, and
        // a keeps its original position. The whole merged map, not just the new entries, is saved
        // as JSON.
        LinkedHashMap<String, Object> next = new LinkedHashMap<>(old.commonUserProperties);
        next.putAll(entries);
        preferences.edit()
                .putString(PREF_KEY_COMMON_PROPERTIES_JSON, gson.toJson(next))
                .apply();
        current.set(new Snapshot(
                old.userPseudoId, old.appInstanceId, old.installTimeMillis,
                old.sdkName, old.sdkVersion,
                old.appFields, old.deviceBaseFields,
                old.country, next,
                old.rt2AnchorMillis, old.isRt2UseFallback));
    }

    synchronized void clearCommonProperties() {
        Snapshot old = current.get();
        // With the key removed, loadCommonProperties returns an empty map on the next load.
        preferences.edit().remove(PREF_KEY_COMMON_PROPERTIES_JSON).apply();
        current.set(new Snapshot(
                old.userPseudoId, old.appInstanceId, old.installTimeMillis,
                old.sdkName, old.sdkVersion,
                old.appFields, old.deviceBaseFields,
                old.country, new LinkedHashMap<>(),
                old.rt2AnchorMillis, old.isRt2UseFallback));
    }

    /**
     * Persists the resolved country and publishes it in a new snapshot.
     */
    synchronized void updateCountry(String country) {
        // The raw value is saved, while Snapshot turns null or empty into the placeholder for the
        // in-memory copy.
        preferences.edit().putString(PREF_KEY_COUNTRY, country).apply();
        Snapshot old = current.get();
        current.set(new Snapshot(
                old.userPseudoId, old.appInstanceId, old.installTimeMillis,
                old.sdkName, old.sdkVersion,
                old.appFields, old.deviceBaseFields,
                country, old.commonUserProperties,
                old.rt2AnchorMillis, old.isRt2UseFallback));
    }

    static String loadCachedCountry(SharedPreferences preferences) {
        return preferences.getString(PREF_KEY_COUNTRY, null);
    }

    /**
     * Exactly two uppercase characters: "US" passes, while "us", "USA" and "__" fail.
     * Character.isUpperCase also accepts non-ASCII uppercase letters.
     */
    static boolean isResolvedCountryCode(String country) {
        return country != null
                && country.length() == 2
                && Character.isUpperCase(country.charAt(0))
                && Character.isUpperCase(country.charAt(1));
    }

    /**
     * String.replace changes every occurrence, and only the compact "key":"__" form matches, so
     * spaced JSON or an already resolved value comes back unchanged.
     */
    static String applyResolvedCountry(String normalizedJsonLine, String country) {
        return normalizedJsonLine
                .replace(
                        "\"country\":\"" + COUNTRY_PLACEHOLDER + "\"",
                        "\"country\":\"" + country + "\"")
                .replace(
                        "\"" + GEO_COUNTRY_KEY + "\":\"" + COUNTRY_PLACEHOLDER + "\"",
                        "\"" + GEO_COUNTRY_KEY + "\":\"" + country + "\"");
    }

    static String loadOrCreateUserPseudoId(SharedPreferences preferences) {
        // With no candidate id, the result is either the stored value or a fresh one.
        return loadOrCreateUserPseudoId(preferences, null);
    }

    /**
     * Resolves the stable install identifier in this priority order:
     *
     * <ol>
     *   <li><b>Already-persisted value</b> &mdash; kept so a single install
     *       keeps one identifier across process restarts.</li>
     *   <li><b>Host-supplied canonical ID</b> ({@code db-&lt;lowercase
     *       UUID&gt;}), persisted as the identifier.</li>
     *   <li><b>Fresh UUID</b> &mdash; the only fallback, used when nothing
     *       else qualifies.</li>
     * </ol>
     *
     * Free-form legacy values are ignored so malformed ids are not stored as
     * the app's stable install identifier.
     */
    static String loadOrCreateUserPseudoId(
            SharedPreferences preferences,
            String initialUserPseudoId) {
        String stored = preferences.getString(PREF_KEY_USER_PSEUDO_ID, null);
        // Any non-blank stored value is returned as is, whatever its format.
        if (stored != null && !stored.trim().isEmpty()) {
            return stored;
        }
        if (isCanonicalLegacyUserPseudoId(initialUserPseudoId)) {
            // commit() writes synchronously, so the id is on disk before it is returned.
            preferences.edit()
                    .putString(PREF_KEY_USER_PSEUDO_ID, initialUserPseudoId)
                    .commit();
            return initialUserPseudoId;
        }
        // A fresh id is a random UUID with its dashes removed, 32 hex characters, unlike the
        // dashed app instance id.
        String generated = UUID.randomUUID().toString().replace("-", "");
        preferences.edit()
                .putString(PREF_KEY_USER_PSEUDO_ID, generated)
                .commit();
        return generated;
    }

    /**
     * Returns true only when {@code value} matches the canonical
     * {@code db-&lt;UUID&gt;} shape (lowercase, 39 chars).
     */
    static boolean isCanonicalLegacyUserPseudoId(String value) {
        // 39 is the 3-character prefix plus a 36-character UUID string; these cheap checks run
        // before any parsing.
        if (value == null || value.length() != 39) return false;
        if (!value.startsWith("db-")) return false;
        try {
            // Only the part after the prefix is parsed; a malformed remainder throws
            // IllegalArgumentException and is rejected.
            UUID uuid = UUID.fromString(value.substring(3));
            // Reject anything that didn't round-trip the canonical
            // (lowercase) form: e.g. uppercase, curly-brace UUID, etc.
            return value.equals("db-" + uuid.toString());
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    static String loadOrCreateAppInstanceId(SharedPreferences preferences) {
        // Same stored-or-create rule as the user id, but no candidate is accepted and the
        // generated value keeps its dashes, 36 characters.
        String stored = preferences.getString(PREF_KEY_APP_INSTANCE_ID, null);
        if (stored != null && !stored.trim().isEmpty()) {
            return stored;
        }
        String generated = UUID.randomUUID().toString();
        preferences.edit()
                .putString(PREF_KEY_APP_INSTANCE_ID, generated)
                .commit();
        return generated;
    }

    /**
     * Loads persisted common properties from SharedPreferences.
     */
    static Map<String, Object> loadCommonProperties(
            SharedPreferences preferences,
            Gson gson,
            Diagnostics diagnostics) {
        String json = preferences.getString(PREF_KEY_COMMON_PROPERTIES_JSON, null);
        // A missing or blank string means no saved properties.
        if (json == null || json.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        try {
            // Parsing into a LinkedHashMap keeps key order; the runtime's Gson reads a whole
            // number back as Long, so a saved 5 stays 5, and a decimal as Double.
            Type type = new TypeToken<LinkedHashMap<String, Object>>() {}.getType();
            Map<String, Object> raw = gson.fromJson(json, type);
            // The parsed map goes through EventValidator.filterCustomMap before it is returned.
            return EventValidator.filterCustomMap(raw, diagnostics);
        } catch (Throwable t) {
            // Malformed saved JSON is logged and treated as no properties instead of failing the
            // load.
            diagnostics.e("Failed to load persisted common properties", t);
            return new LinkedHashMap<>();
        }
    }

}
