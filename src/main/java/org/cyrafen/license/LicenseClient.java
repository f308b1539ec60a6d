/*
 * Sends license operations to the license server as JSON POST requests and turns each HTTP
 * response into a sealed result type, so callers switch on a record instead of handling status
 * codes or exceptions. Each public operation builds a flat body with json, sends it through post
 * on the shared HttpClient, then maps status 200 plus the "ok" flag to success or failure, and any
 * exceptional completion to a network variant. Activation also checks the returned token with
 * TokenVerifier against the machine ID it sent, and saves it through Installation only when that
 * check passes. Responses are read by plain substring search, which relies on the compact, flat
 * JSON described below.
 */
package org.cyrafen.license;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.cyrafen.app.AppInfo;
import org.cyrafen.util.Log;

/**
 * 授权服务器客户端，地址取 {@code app.license.url}（与匿名上报 {@code /api/report} 同一主机）。
 *
 * <p>协议：每个操作都是 {@code POST {app.license.url}/api/<操作>}，请求与应答均为扁平 JSON（冒号后无空格）。
 * 业务结果以 HTTP 200 返回 {@code {"ok":true,…}} 或 {@code {"ok":false,"error":"<原因>"}}；
 * 429 表示限流，其余状态码视为服务端暂不可用。
 * <ul>
 *   <li>{@code /api/activate} {@code {"code","machineCode","osName"}} → {@code "token"}；失败另带
 *       {@code "maxDevices"}、{@code "usedDevices"}。</li>
 *   <li>{@code /api/verify} {@code {"token","machineCode"}}。</li>
 *   <li>{@code /api/machines} {@code {"code"}} → {@code "disabled"}（码已吊销）与 {@code "machines":[…]}，
 *       每项 {@code deviceRef/machineCode/osName/lastSeenAt}（epoch 秒）。</li>
 *   <li>{@code /api/remove} {@code {"code","deviceRef"}}。</li>
 * </ul>
 */
public final class LicenseClient {

    /**
     * Used both as the connect timeout and as each request's response timeout; a timed-out request
     * completes exceptionally and so maps to a network result.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);

    /**
     * One client per LicenseClient instance, reused by every operation.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();

    /**
     * Sealed with five variants, so a switch over a VerifyResult can be exhaustive.
     */
    public sealed interface VerifyResult {
        record VerifyValid() implements VerifyResult {}
        /**
         * The reason is the server's "error" text, or an empty string when the body has none.
         */
        record VerifyRejected(String reason) implements VerifyResult {}
        /** 服务端暂不可用。 */
        record VerifyHttpError(String message) implements VerifyResult {}
        /** 未连通（离线）。 */
        record VerifyNetworkError() implements VerifyResult {}
        /** 本机无激活记录，未发请求。 */
        record VerifyNoToken() implements VerifyResult {}
    }

    public sealed interface ActivationResult {
        record ActivationSuccess() implements ActivationResult {}
        /**
         * The device counts are parsed from an ok:false response; failures detected locally (rate
         * limit, other status, bad token, save error, network) carry 0 and 0.
         */
        record ActivationFailure(String reason, int maxDevices, int usedDevices) implements ActivationResult {}
    }

    public sealed interface RemoveResult {
        record RemoveSuccess() implements RemoveResult {}
        record RemoveFailure(String reason) implements RemoveResult {}
    }

    public sealed interface MachinesResult {
        /** {@code body} 为机器列表 JSON 数组原文。 */
        record MachinesSuccess(boolean disabled, String body) implements MachinesResult {}
        record MachinesFailure(String reason) implements MachinesResult {}
    }

    /** 联网核验本机保存的令牌。 */
    public CompletableFuture<VerifyResult> verify() {
        // With no saved record, no request is sent and the future is already completed with
        // VerifyNoToken.
        Optional<Installation.InstallationRecord> rec = Installation.load();
        if (rec.isEmpty()) return CompletableFuture.completedFuture(new VerifyResult.VerifyNoToken());
        String body = json("token", rec.get().token(), "machineCode", MachineId.getMachineId());
        // The type witness lets the differing record types in the lambda unify as VerifyResult;
        // any exception in sending or mapping ends in VerifyNetworkError.
        return post("/api/verify", body).<VerifyResult>thenApply(r -> {
            // Unlike activate and removeDevice, a 429 is not singled out here and arrives as "HTTP
            // 429".
            if (r.statusCode() != 200) return new VerifyResult.VerifyHttpError("HTTP " + r.statusCode());
            // Anything other than the literal "ok":true, including an unreadable body, counts as a
            // rejection.
            return jsonBool(r.body(), "ok")
                    ? new VerifyResult.VerifyValid()
                    : new VerifyResult.VerifyRejected(error(r.body()));
        }).exceptionally(e -> new VerifyResult.VerifyNetworkError());
    }

    /** 用授权码激活本机；成功的令牌须本地验签通过，随后保存为激活记录。 */
    public CompletableFuture<ActivationResult> activate(String code) {
        // Read once so that the same ID is sent to the server and later used to check the returned
        // token.
        String mid = MachineId.getMachineId();
        String body = json("code", code, "machineCode", mid, "osName", System.getProperty("os.name", ""));
        return post("/api/activate", body).<ActivationResult>thenApply(r -> {
            // Checked before the generic status test so rate limiting gets its own reason.
            if (r.statusCode() == 429) return activationFailure("rate_limited");
            if (r.statusCode() != 200) return activationFailure("http_" + r.statusCode());
            String b = r.body();
            if (!jsonBool(b, "ok")) {
                // For a body such as "maxDevices":3,"usedDevices":3 this gives 3 and 3; a missing
                // field reads as 0.
                return new ActivationResult.ActivationFailure(error(b),
                        (int) jsonLong(b, "maxDevices"), (int) jsonLong(b, "usedDevices"));
            }
            String token = jsonString(b, "token");
            // A missing token and one that fails the offline check are both reported as
            // token_forged, and nothing is saved.
            if (token == null || !TokenVerifier.verify(token, mid)) {
                Log.warn(() -> "[PV-LIC] 激活返回的令牌验签失败");
                return activationFailure("token_forged");
            }
            // The same instant fills all three timestamp fields of the new record.
            long now = System.currentTimeMillis();
            try {
                // Success is returned only after save returns without throwing; any exception
                // becomes the "io" failure.
                Installation.save(new Installation.InstallationRecord(token, now, now, now));
            } catch (Exception e) {
                Log.warn(() -> "[PV-LIC] 激活记录保存失败：" + e.getMessage());
                return activationFailure("io");
            }
            return new ActivationResult.ActivationSuccess();
        }).exceptionally(e -> activationFailure("network"));
    }

    /** 从授权码解绑一台机器。 */
    public CompletableFuture<RemoveResult> removeDevice(String code, String deviceRef) {
        // Same status handling as activate: 429 gives rate_limited, any other non-200 status gives
        // http_ plus the code.
        return post("/api/remove", json("code", code, "deviceRef", deviceRef)).<RemoveResult>thenApply(r -> {
            if (r.statusCode() == 429) return new RemoveResult.RemoveFailure("rate_limited");
            if (r.statusCode() != 200) return new RemoveResult.RemoveFailure("http_" + r.statusCode());
            return jsonBool(r.body(), "ok")
                    ? new RemoveResult.RemoveSuccess()
                    : new RemoveResult.RemoveFailure(error(r.body()));
        }).exceptionally(e -> new RemoveResult.RemoveFailure("network"));
    }

    /** 授权码已绑定的机器列表。 */
    public CompletableFuture<MachinesResult> fetchMachines(String code) {
        return post("/api/machines", json("code", code)).<MachinesResult>thenApply(r -> {
            // No 429 case here, so rate limiting shows up as "http_429".
            if (r.statusCode() != 200) return new MachinesResult.MachinesFailure("http_" + r.statusCode());
            String b = r.body();
            if (!jsonBool(b, "ok")) return new MachinesResult.MachinesFailure(error(b));
            // "disabled" is false when the key is absent; the array text is passed on unparsed.
            return new MachinesResult.MachinesSuccess(jsonBool(b, "disabled"), machinesArray(b));
        }).exceptionally(e -> new MachinesResult.MachinesFailure("network"));
    }

    /**
     * Concatenates the configured base URL and the path, so the base must not end with a slash
     * that doubles up.
     */
    private CompletableFuture<HttpResponse<String>> post(String path, String body) {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(AppInfo.getLicenseUrl() + path))
                    .timeout(TIMEOUT)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                    .build();
            // Non-2xx statuses complete normally with their code; only connection failures and
            // timeouts complete exceptionally.
            return http.sendAsync(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // An empty or malformed app.license.url lands here and reads as a network failure.
            return CompletableFuture.failedFuture(e);
        }
    }

    private static ActivationResult activationFailure(String reason) {
        return new ActivationResult.ActivationFailure(reason, 0, 0);
    }

    /**
     * Maps an absent "error" to an empty string so failure records never carry null.
     */
    private static String error(String body) {
        String e = jsonString(body, "error");
        return e == null ? "" : e;
    }

    /** The text of the "machines" array, or "[]" when absent. Items are flat, so the first ']' ends it. */
    private static String machinesArray(String body) {
        int i = body.indexOf("\"machines\":[");
        if (i < 0) return "[]";
        // Searching from i finds the bracket that ends the matched key; it always exists because
        // the pattern contains it.
        int s = body.indexOf('[', i);
        int e = body.indexOf(']', s);
        // For {"machines":[{"a":1}]} this returns [{"a":1}], the substring up to and including the
        // first ']'.
        return e < 0 ? "[]" : body.substring(s, e + 1);
    }

    /** First {@code "key":"value"} match, no unescaping; null when absent. */
    public static String jsonString(String json, String key) {
        // The match is the first occurrence anywhere in the text, nested objects included; for
        // "error":"bad_code" it returns bad_code.
        String pat = "\"" + key + "\":\"";
        int i = json.indexOf(pat);
        if (i < 0) return null;
        int s = i + pat.length();
        int e = json.indexOf('"', s);
        // A value with no closing quote gives null.
        return e < 0 ? null : json.substring(s, e);
    }

    private static boolean jsonBool(String json, String key) {
        // Only the exact text "key":true counts; false, absent, or a space after the colon all
        // give false.
        return json.contains("\"" + key + "\":true");
    }

    /** First {@code "key":number} match; 0 when absent or when a space follows the colon. */
    public static long jsonLong(String json, String key) {
        String pat = "\"" + key + "\":";
        int i = json.indexOf(pat);
        if (i < 0) return 0;
        int s = i + pat.length();
        int e = s;
        while (e < json.length() && (Character.isDigit(json.charAt(e)) || json.charAt(e) == '-')) e++;
        try {
            // An empty scan (space or quote after the colon), a misplaced minus sign, or a value
            // beyond the long range throws and yields 0.
            return Long.parseLong(json.substring(s, e));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /** Flat JSON object from key/value pairs. */
    private static String json(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            // Keys go in unescaped and every value is written as a JSON string, never as a number
            // or boolean.
            sb.append('"').append(kv[i]).append("\":\"").append(escapeJson(kv[i + 1])).append('"');
        }
        return sb.append('}').toString();
    }

    private static String escapeJson(String v) {
        // A null value is sent as an empty string, for example when os.name or the machine ID is
        // null.
        if (v == null) return "";
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            switch (ch) {
                case '\\' -> sb.append("\\\\");
                case '"' -> sb.append("\\\"");
                default -> {
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
            }
        }
        return sb.toString();
    }
}
