/*
 * Screens caller-supplied event names and custom property maps. filterCustomMap keeps the input's
 * order and drops entries whose key is null or malformed, starts with user_props., or is a
 * reserved root key. Each rejection bumps a Diagnostics counter and logs a warning.
 * normalizeCustomValue accepts null, strings, booleans, finite numbers, and same-kind lists or
 * arrays of strings or finite numbers. Lists and arrays are copied into unmodifiable lists. A
 * private sentinel object, not null, marks rejection, because null is itself an allowed value.
 */
package com.fenviren.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class EventValidator {
    /**
     * The first character must be a letter or underscore; after that, letters, digits, _ and . are
     * allowed. "screen.name" passes, while "1st", "my-key" and "" fail.
     */
    private static final Pattern KEY_PATTERN =
            Pattern.compile("^[A-Za-z_][A-Za-z0-9_.]*$");

    /**
     * Compared by identity only, so no caller value can ever be mistaken for it.
     */
    private static final Object UNSUPPORTED_CUSTOM_VALUE = new Object();

    /**
     * Exact, case-sensitive names that a custom key may not take, including device, country and
     * geo.country, which EventSerializer writes itself. "Country" would still pass.
     */
    private static final Set<String> RESERVED_ROOT_KEYS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "_ts", "event_name", "user_pseudo_id", "install_day", "retention_day", "retention_hour", "retention_minute",
                    "rt2_day", "rt2_hour", "rt2_minute", "isRt2UseFallback",
                    "event_date", "event_local_day_of_week", "event_local_hour", "event_local_hour_minute",
                    "sdk_name", "sdk_ver", "session_number", "session_id", "engagement_time_msec",
                    "device", "country", "geo.country", "app_id", "app_instance_id", "app_platform", "app_store", "app_version"
            ))
    );

    private EventValidator() {
    }

    static boolean isValidEventName(@Nullable String eventName) {
        // "level_up" is valid. " level_up" fails, because the pattern does not allow spaces.
        return eventName != null && !eventName.trim().isEmpty() && KEY_PATTERN.matcher(eventName).matches();
    }

    @NonNull
    static LinkedHashMap<String, Object> filterCustomMap(
            @Nullable Map<String, Object> input,
            @NonNull Diagnostics diagnostics
    ) {
        final LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        // Null or empty input returns a new empty mutable map rather than null.
        if (input == null || input.isEmpty()) return out;

        for (Map.Entry<String, Object> entry : input.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();

            if (key == null) {
                diagnostics.eventLayerInvalidKeyCount.incrementAndGet();
                diagnostics.w("Rejected null key");
                continue;
            }

            // A malformed key is counted as invalid before the prefix and reserved checks run.
            // Reserved names go to their own counter.
            if (!KEY_PATTERN.matcher(key).matches()) {
                diagnostics.eventLayerInvalidKeyCount.incrementAndGet();
                diagnostics.w("Rejected invalid key: " + key);
                continue;
            }

            if (key.startsWith("user_props.")) {
                diagnostics.eventLayerInvalidKeyCount.incrementAndGet();
                diagnostics.w("Rejected key with reserved prefix user_props.: " + key);
                continue;
            }

            if (RESERVED_ROOT_KEYS.contains(key)) {
                diagnostics.eventLayerReservedKeyRejectedCount.incrementAndGet();
                diagnostics.w("Rejected reserved key: " + key);
                continue;
            }

            final Object normalizedValue = normalizeCustomValue(value);
            if (normalizedValue == UNSUPPORTED_CUSTOM_VALUE) {
                diagnostics.eventLayerUnsupportedValueCount.incrementAndGet();
                diagnostics.w("Rejected unsupported value type for key: " + key);
                continue;
            }

            out.put(key, normalizedValue);
        }

        return out;
    }

    static boolean isSupportedCustomValue(@Nullable Object value) {
        return normalizeCustomValue(value) != UNSUPPORTED_CUSTOM_VALUE;
    }

    @Nullable
    private static Object normalizeCustomValue(@Nullable Object value) {
        // A null value is kept as is. The serializer's Gson then writes it as JSON null.
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }

        // Only NaN and infinite Double or Float values are rejected. Integer, Long and other
        // Number types pass unchanged.
        if (value instanceof Number) {
            return isFiniteNumber((Number) value)
                    ? value
                    : UNSUPPORTED_CUSTOM_VALUE;
        }

        // Lists are checked before arrays. A List of Boolean is rejected, because list elements
        // must be strings or numbers.
        if (value instanceof List) {
            return normalizeList((List<?>) value);
        }

        // Because arrays are covariant, this also catches Integer[] and Double[]. Those then go
        // through the same path as lists.
        if (value instanceof String[] || value instanceof Number[]) {
            return normalizeObjectArray((Object[]) value);
        }

        // Primitive numeric arrays are handled here. boolean[] and char[] are not numeric
        // component types and fall through to rejection.
        final Class<?> valueClass = value.getClass();
        if (valueClass.isArray() && isSupportedPrimitiveNumberType(valueClass.getComponentType())) {
            return normalizePrimitiveNumberArray(value);
        }

        return UNSUPPORTED_CUSTOM_VALUE;
    }

    @Nullable
    private static Object normalizeList(@NonNull List<?> values) {
        final ArrayList<Object> normalized = new ArrayList<>(values.size());
        // The first element fixes the kind for the whole list. ["a", 1] is rejected, and so is any
        // list with a null element. An empty list becomes an empty unmodifiable list.
        Class<?> elementType = null;

        for (Object element : values) {
            final Class<?> currentType;
            if (element instanceof String) {
                currentType = String.class;
            } else if (element instanceof Number && isFiniteNumber((Number) element)) {
                // Integers and doubles share the Number kind, so [1, 2.5] is accepted as a mixed
                // numeric list.
                currentType = Number.class;
            } else {
                return UNSUPPORTED_CUSTOM_VALUE;
            }

            if (elementType != null && elementType != currentType) {
                return UNSUPPORTED_CUSTOM_VALUE;
            }

            elementType = currentType;
            normalized.add(element);
        }

        return Collections.unmodifiableList(normalized);
    }

    @Nullable
    private static Object normalizeObjectArray(@NonNull Object[] values) {
        return normalizeList(Arrays.asList(values));
    }

    @Nullable
    private static Object normalizePrimitiveNumberArray(@NonNull Object value) {
        final int length = Array.getLength(value);
        final ArrayList<Object> normalized = new ArrayList<>(length);

        for (int i = 0; i < length; i++) {
            // Array.get boxes each primitive, so int[]{1, 2} becomes a list of Integer 1 and 2. A
            // double[] holding NaN rejects the whole array.
            final Number element = (Number) Array.get(value, i);
            if (!isFiniteNumber(element)) {
                return UNSUPPORTED_CUSTOM_VALUE;
            }
            normalized.add(element);
        }

        return Collections.unmodifiableList(normalized);
    }

    private static boolean isSupportedPrimitiveNumberType(@Nullable Class<?> type) {
        return type == byte.class
                || type == short.class
                || type == int.class
                || type == long.class
                || type == float.class
                || type == double.class;
    }

    /**
     * Only Double and Float can hold NaN or infinity, so every other Number type counts as finite.
     */
    private static boolean isFiniteNumber(@Nullable Number value) {
        if (value instanceof Double) {
            final double number = ((Double) value).doubleValue();
            return !Double.isNaN(number) && !Double.isInfinite(number);
        }

        if (value instanceof Float) {
            final float number = ((Float) value).floatValue();
            return !Float.isNaN(number) && !Float.isInfinite(number);
        }

        return true;
    }
}
