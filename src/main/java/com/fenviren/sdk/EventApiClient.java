/*
 * Posts batches of event payloads to one endpoint over OkHttp, joined by newlines and sent with an
 * API-key header, and sorts each HTTP outcome into one of four result kinds. sendBatch blocks the
 * calling thread. sendBatchAsync queues the call on OkHttp's dispatcher and reports through
 * SendCallback; it can also add resolve_country=true to the URL and keep the success body as
 * statusMessage. parseResolvedCountry then pulls a two-letter code out of that body. Both paths
 * share one client, which allows 8 concurrent requests per host and has 10-second connect, write
 * and read timeouts.
 */
package com.fenviren.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

class EventApiClient {

    /**
     * Maximum payloads per direct-send request. EventWriter cuts its fallback lists into chunks of
     * this size, so 130 events go out as requests of 60, 60 and 10.
     */
    static final int HTTP_BATCH_SIZE = 60;

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String baseUrl;
    private final String apiKey;
    private final OkHttpClient client;

    EventApiClient(String baseUrl, String apiKey) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        final Dispatcher dispatcher = new Dispatcher();
        // With a dedicated dispatcher, up to 8 async calls to the same host run at once. Any
        // further calls wait in the dispatcher's queue until one finishes.
        dispatcher.setMaxRequestsPerHost(8);
        this.client = new OkHttpClient.Builder()
                .dispatcher(dispatcher)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Result of one send. message holds "HTTP <code>" or exception text. statusMessage is set only
     * through the two-argument success factory, which sendBatchAsync uses to pass back the
     * response body.
     */
    static final class SendResult {
        enum Outcome {
            SUCCESS,
            RETRYABLE,
            AUTH_FAILURE,
            PERMANENT
        }

        final Outcome outcome;
        final String message;
        @Nullable final String statusMessage;

        private SendResult(Outcome outcome, String message, @Nullable String statusMessage) {
            this.outcome = outcome;
            this.message = message;
            this.statusMessage = statusMessage;
        }

        static SendResult success(int code) {
            return new SendResult(Outcome.SUCCESS, "HTTP " + code, null);
        }

        static SendResult success(int code, @Nullable String statusMessage) {
            return new SendResult(Outcome.SUCCESS, "HTTP " + code, statusMessage);
        }

        static SendResult retryable(String message) {
            return new SendResult(Outcome.RETRYABLE, message, null);
        }

        static SendResult permanent(String message) {
            return new SendResult(Outcome.PERMANENT, message, null);
        }

        static SendResult authFailure(String message) {
            return new SendResult(Outcome.AUTH_FAILURE, message, null);
        }
    }

    interface SendCallback {
        void onResult(SendResult result);
    }

    /**
     * Picks the separator by whether baseUrl already has a query string. A base of /e?k=1 becomes
     * /e?k=1&resolve_country=true, while /e becomes /e?resolve_country=true.
     */
    private String buildUrl(boolean resolveCountry) {
        if (!resolveCountry) return baseUrl;
        return baseUrl.contains("?")
            ? baseUrl + "&resolve_country=true"
            : baseUrl + "?resolve_country=true";
    }

    /**
     * Blocks until a response or failure arrives. Payloads are joined with a newline and no
     * trailing separator, so ["{a}","{b}"] is sent as "{a}\n{b}". This path always posts to
     * baseUrl without the resolve flag and never reads the body.
     */
    SendResult sendBatch(List<String> payloads) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < payloads.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(payloads.get(i));
        }

        final RequestBody body = RequestBody.create(JSON, sb.toString());
        final Request request = new Request.Builder()
                .url(baseUrl)
                .addHeader("X-API-KEY", apiKey)
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build();

        // try-with-resources closes the response, which releases the connection on every return.
        try (Response response = client.newCall(request).execute()) {
            final int code = response.code();

            // Checks run in a fixed order. 2xx is success, 401 and 403 are auth failures, and 408,
            // 429 and any 5xx are retryable. Everything else, for example 400 or 404, is
            // permanent.
            if (code >= 200 && code < 300) return SendResult.success(code);
            if (code == 401 || code == 403) return SendResult.authFailure("HTTP " + code);
            if (code == 408 || code == 429 || code >= 500) return SendResult.retryable("HTTP " + code);
            return SendResult.permanent("HTTP " + code);

        } catch (final IOException e) {
            // Network errors and timeouts arrive as IOException and count as retryable. Any other
            // throwable is also reported as retryable rather than thrown to the caller.
            return SendResult.retryable("IOException: " + e.getMessage());
        } catch (final Throwable t) {
            return SendResult.retryable("Throwable: " + t.getMessage());
        }
    }

    void sendBatchAsync(List<String> payloads, boolean resolveCountry, SendCallback callback) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < payloads.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(payloads.get(i));
        }

        final RequestBody body = RequestBody.create(JSON, sb.toString());
        final Request request = new Request.Builder()
                .url(buildUrl(resolveCountry))
                .addHeader("X-API-KEY", apiKey)
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build();

        // The callback runs on an OkHttp dispatcher thread, not the caller's, so SendCallback
        // implementations must not assume the calling thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Connection failures, timeouts and cancellation all end up here and are reported
                // as retryable.
                callback.onResult(SendResult.retryable("IOException: " + e.getMessage()));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try {
                    final int code = response.code();
                    if (code >= 200 && code < 300) {
                        String countryBody = null;
                        // The body is read only when country resolution was requested. Otherwise
                        // statusMessage stays null.
                        if (resolveCountry) {
                            final ResponseBody rb = response.body();
                            // string() reads the whole body and can throw IOException. The catch
                            // below then reports the send as retryable even though the status was
                            // 2xx.
                            countryBody = rb != null ? rb.string() : null;
                        }
                        callback.onResult(SendResult.success(code, countryBody));
                    } else if (code == 401 || code == 403) {
                        callback.onResult(SendResult.authFailure("HTTP " + code));
                    } else if (code == 408 || code == 429 || code >= 500) {
                        callback.onResult(SendResult.retryable("HTTP " + code));
                    } else {
                        callback.onResult(SendResult.permanent("HTTP " + code));
                    }
                } catch (final IOException e) {
                    callback.onResult(SendResult.retryable("IOException: " + e.getMessage()));
                } finally {
                    // Closing in finally covers every branch, including the one where the body was
                    // read.
                    response.close();
                }
            }
        });
    }

    /**
     * Accepts only a string of exactly 10 characters that starts with "COUNTRY:". For example,
     * "COUNTRY:DE" yields "DE" if StaticContextStore.isResolvedCountryCode accepts it. Null, other
     * lengths or another prefix yield null.
     */
    @Nullable
    static String parseResolvedCountry(@Nullable String statusMessage) {
        if (statusMessage == null || statusMessage.length() != 10) return null;
        if (!statusMessage.startsWith("COUNTRY:")) return null;
        final String code = statusMessage.substring(8, 10);
        return StaticContextStore.isResolvedCountryCode(code) ? code : null;
    }
}
