package org.cyrafen.license;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.cyrafen.app.AppInfo;
import org.cyrafen.util.Log;

/**
 * 试用期：本安装首次运行时开始，共 {@value #TRIAL_DAYS} 天；起点（epoch 毫秒）记在 config/trial.dat。
 *
 * <p>记录无法读取或写入时按试用已结束处理，损坏或缺少存储不会重新开始试用。
 */
public final class TrialLicense {

    private static final int TRIAL_DAYS = 30;
    private static final String TRIAL_FILE = "trial.dat";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Trial start in epoch millis; 0 = not read yet. Cached so a file removed mid-session does not restart it. */
    private static long startedAt;

    private TrialLicense() {}

    public static boolean isTrialActive() { return trialDaysLeft() > 0; }

    /** 剩余试用天数（试用结束后为 0 或负数）。 */
    public static int trialDaysLeft() {
        long start = startedAt();
        if (start <= 0) return 0;
        long elapsedDays = Math.floorDiv(System.currentTimeMillis() - start, DAY_MS);
        // A start in the future never gives more than the full length.
        return (int) Math.min(TRIAL_DAYS, TRIAL_DAYS - elapsedDays);
    }

    /** 读取试用起点；首次运行（无记录）时以当前时刻开始并落盘。失败返回 -1。 */
    private static synchronized long startedAt() {
        if (startedAt != 0) return startedAt;
        Path dir = AppInfo.getConfigDir();
        if (dir == null) return -1;
        Path file = dir.resolve(TRIAL_FILE);
        try {
            if (Files.exists(file)) {
                startedAt = Long.parseLong(Files.readString(file, StandardCharsets.UTF_8).trim());
            } else {
                long now = System.currentTimeMillis();
                Files.createDirectories(dir);
                Files.writeString(file, Long.toString(now), StandardCharsets.UTF_8);
                startedAt = now;
                Log.info(() -> "[PV-LIC] 首次运行：试用开始（" + TRIAL_DAYS + " 天）");
            }
        } catch (Exception e) {
            Log.warn(() -> "[PV-LIC] 试用记录读写失败，按试用结束处理：" + e.getMessage());
            startedAt = -1;
        }
        return startedAt;
    }
}
