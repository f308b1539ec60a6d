/*
 * Sends at most one usage report per day in the background when the user setting allows it.
 * reportAsync hands sendReport to the common pool. sendReport checks the setting and the last
 * reported day, builds a small JSON body holding a device id, the app version and the OS name, and
 * POSTs it to /api/report under the license URL. Only a 2xx response records today as reported, so
 * a failed attempt is repeated on a later call. Every exception is swallowed.
 */
package org.cyrafen.stats;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.util.Log;

public final class UsageReporter {
    private UsageReporter() {}

    /**
     * Returns at once; the future is discarded, so no caller sees the outcome.
     */
    public static void reportAsync() { CompletableFuture.runAsync(UsageReporter::sendReport); }

    private static void sendReport() {
        try {
            AppSettings settings = AppSettings.getInstance();
            if (!settings.isStatsEnabled()) {
                return;
            }
            // The epoch day follows the system time zone, and this check compares it with the
            // stored day.
            long today = LocalDate.now().toEpochDay();
            // at most one report per day
            if (settings.getStatsLastDay() == today) {
                return;
            }
            String endpoint = AppInfo.getLicenseUrl();
            if (endpoint == null || endpoint.isBlank()) {
                return;
            }
            // The JSON is built by hand, and each value goes through escapeJson so quotes and
            // control characters cannot break it.
            String body = "{"
                    + "\"deviceId\":\"" + escapeJson(loadDeviceId()) + "\","
                    + "\"appVersion\":\"" + escapeJson(AppInfo.getVersion()) + "\","
                    + "\"os\":\"" + escapeJson(osName()) + "\""
                    + "}";
            // Each call builds a new client with 5-second connect and request timeouts, and the
            // response body is discarded.
            HttpResponse<Void> response =
                    HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(5))
                            .build()
                            .send(
                                    HttpRequest.newBuilder(URI.create(endpoint + "/api/report"))
                                            .timeout(Duration.ofSeconds(5))
                                            .header("Content-Type", "application/json")
                                            .POST(
                                                    HttpRequest.BodyPublishers.ofString(
                                                            body, StandardCharsets.UTF_8))
                                            .build(),
                                    HttpResponse.BodyHandlers.discarding());
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                settings.setStatsLastDay(today);
                Log.info(() -> "[PV-STATS] 匿名活跃上报完成");
            }
        } catch (Exception silenced) {
        }
    }

    /**
     * Reuses the UUID stored in .device-id in the config directory. An empty stored value, or one
     * longer than 40 characters, is replaced. With no config directory or any I/O failure, it
     * returns a fresh UUID that is not saved, so the id differs on each report.
     */
    private static String loadDeviceId() {
        try {
            Path dir = AppInfo.getConfigDir();
            if (dir == null) {
                return UUID.randomUUID().toString();
            }
            Path file = dir.resolve(".device-id");
            if (Files.exists(file)) {
                String existing = Files.readString(file, StandardCharsets.UTF_8).trim();
                if (!existing.isEmpty() && existing.length() <= 40) {
                    return existing;
                }
            }
            String generated = UUID.randomUUID().toString();
            Files.createDirectories(dir);
            Files.writeString(file, generated, StandardCharsets.UTF_8);
            return generated;
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }

    private static String osName() {
        String name = System.getProperty("os.name");
        return name == null ? "" : name;
    }

    private static String escapeJson(String v) {
        if (v == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            switch (ch) {
                case '\\' -> builder.append("\\\\");
                case '"' -> builder.append("\\\"");
                case '\n' -> builder.append("\\n");
                case '\r' -> builder.append("\\r");
                case '\t' -> builder.append("\\t");
                default -> {
                    if (ch < 0x20) {
                        builder.append(String.format("\\u%04x", (int) ch));
                    } else {
                        builder.append(ch);
                    }
                }
            }
        }
        return builder.toString();
    }
}
