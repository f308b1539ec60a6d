/*
 * Checks for a newer release by fetching a JSON document over HTTP on the common async pool and
 * pulling the version and site URL fields out with plain string searches. It then compares the
 * remote and local versions number by number. checkUpdate produces an UpdateResult and records any
 * remote site URL, and checkAsync wraps it to also keep the outcome in lastResult. The singleton
 * shares these two volatile values across callers, because they are written on the async thread.
 */
package org.cyrafen.core;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.cyrafen.app.AppInfo;
import org.cyrafen.util.Log;

/**
 * 更新检查器。
 *
 * 从远程获取最新版本号，检测到新版本时返回官网地址。
 */
public final class Updater {

    /**
     * Read once, when the singleton is constructed.
     */
    private final String currentVersion = AppInfo.getVersion();

    private static Updater instance;
    /**
     * Written only by checkAsync's completion stage, so a check started through checkUpdate alone
     * leaves it unchanged.
     */
    private volatile UpdateResult lastResult;
    /** 远程返回的官网地址（未设置时使用默认值） */
    private volatile String siteUrl;

    private Updater() {}

    /** 获取全局唯一实例 */
    public static synchronized Updater getInstance() {
        if (instance == null) {
            instance = new Updater();
        }
        return instance;
    }

    /**
     * 取得已存在的实例，不创建新实例。
     * 从未初始化过 Updater 时返回 null。
     */
    public static synchronized Updater existingInstance() {
        return instance;
    }

    /** 获取当前版本号 */
    public String getCurrentVersion() {
        return currentVersion;
    }

    /** 获取最近一次检查结果（可能为 null = 从未检查过） */
    public UpdateResult getLastResult() {
        return lastResult;
    }

    /** 获取当前缓存的官网地址（优先取远程配置，否则默认） */
    public String getSiteUrl() {
        // Reads the field once into a local, so the null test and the return see the same value.
        String u = siteUrl;
        return u != null ? u : AppInfo.getUrl();
    }

    /**
     * 异步检查更新（非阻塞，保存结果到 lastResult）。
     *
     * @return 完成时结果 Future
     */
    public CompletableFuture<UpdateResult> checkAsync() {
        // A future that completes exceptionally is recorded as Failed; the returned future still
        // carries the original error.
        return checkUpdate().whenComplete((result, error) -> {
            if (error != null) {
                lastResult = new UpdateResult.Failed(error.getMessage());
            } else {
                lastResult = result;
            }
        });
    }

    /**
     * 异步检查更新。
     *
     * @return 完成时触发的 Future
     */
    public CompletableFuture<UpdateResult> checkUpdate() {
        // Runs on the default async pool; each call builds a fresh client, and the configured
        // timeout applies both to connecting and to the whole request.
        return CompletableFuture.supplyAsync(() -> {
            try {
                HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(AppInfo.getUpdateTimeout()))
                        .build();
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(AppInfo.getUpdateUrl()))
                        .timeout(Duration.ofSeconds(AppInfo.getUpdateTimeout()))
                        .GET()
                        .build();

                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                // Any status other than 200 counts as a failure, and a redirect status is treated
                // the same way.
                if (response.statusCode() != 200) {
                    return new UpdateResult.Failed("HTTP " + response.statusCode());
                }

                String body = response.body();

                // 简单 JSON 字段提取（不引入第三方库）
                String remoteVersion = extractField(body, "version");
                String remoteSiteUrl = extractField(body, "siteUrl");
                // The site URL is kept even when the version later turns out missing or not newer.
                if (remoteSiteUrl != null && !remoteSiteUrl.isBlank()) {
                    siteUrl = remoteSiteUrl;
                }

                if (remoteVersion == null || remoteVersion.isBlank()) {
                    return new UpdateResult.Failed("版本号为空");
                }

                Log.info(() -> "[PV-UPDATE] 远程版本=" + remoteVersion
                        + " 本地版本=" + currentVersion
                        + " 官网=" + getSiteUrl());

                // Unparseable versions compare as not newer, so they produce UpToDate.
                if (isNewer(remoteVersion, currentVersion)) {
                    return new UpdateResult.UpdateAvailable(remoteVersion, getSiteUrl());
                }

                return new UpdateResult.UpToDate();

            } catch (Exception e) {
                Log.warn(() -> "[PV-UPDATE] 检测失败：" + e.getMessage());
                return new UpdateResult.Failed(e.getMessage());
            }
        });
    }

    /**
     * 极简 JSON 字符串字段提取（支持格式化后的 JSON 对象）。
     */
    static String extractField(String json, String key) {
        // Finds the first quoted key anywhere in the text, then the next colon and the next pair
        // of double quotes; {"version": "2.1.0"} yields 2.1.0. An escaped quote inside the value
        // ends it early.
        String pattern = "\"" + key + "\"";
        int idx = json.indexOf(pattern);
        if (idx < 0) return null;
        int colon = json.indexOf(':', idx + pattern.length());
        if (colon < 0) return null;
        int startQuote = json.indexOf('"', colon + 1);
        if (startQuote < 0) return null;
        int endQuote = json.indexOf('"', startQuote + 1);
        if (endQuote < 0) return null;
        return json.substring(startQuote + 1, endQuote);
    }

    /**
     * 点分版本号比较：remote 比 local 新时返回 true。
     */
    public static boolean isNewer(String remote, String local) {
        try {
            String[] rParts = remote.split("\\.");
            String[] lParts = local.split("\\.");
            // Missing parts count as zero, so 1.2 equals 1.2.0, and numeric comparison makes 1.10
            // newer than 1.9.
            int len = Math.max(rParts.length, lParts.length);
            for (int i = 0; i < len; i++) {
                int r = i < rParts.length ? Integer.parseInt(rParts[i].trim()) : 0;
                int l = i < lParts.length ? Integer.parseInt(lParts[i].trim()) : 0;
                if (r > l) return true;
                if (r < l) return false;
            }
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** 检查结果 */
    public sealed interface UpdateResult {
        record UpToDate() implements UpdateResult {}
        record UpdateAvailable(String version, String url) implements UpdateResult {}
        record Failed(String message) implements UpdateResult {}
    }
}
