/*
 * Runs one background worker that copies media files from the enabled watch roots into a backup
 * target, but only while the user has been idle and no main scan is running. Callers drive it
 * through start, stop, setEnabled, setScanning and onFilesChanged, and the worker reads the target
 * and roots from AppSettings on every pass. A full walk of every root runs first, again after the
 * target or roots change, after an incomplete walk, and every 30 minutes. Between full walks,
 * queued changes are copied one by one. Each root is mirrored under its own "name--UUID"
 * subfolder, files whose size and modification time already match are skipped, and low disk space
 * pauses copying until room returns.
 */
package org.cyrafen.backup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.cyrafen.app.AppSettings;
import org.cyrafen.app.FileScanner;
import org.cyrafen.runtime.IdleDetector;
import org.cyrafen.util.Log;

/**
 * 媒体备份服务（空闲触发增量复制）。
 *
 * <p>当用户长时间无操作时，自动将监控根目录下的新增/变更媒体文件
 * 复制到指定备份目标目录。备份目标路径从 AppSettings 动态读取。
 *
 * <h3>目标目录结构</h3>
 * <p>备份目标下按监控文件夹分子目录存放：
 * <pre>
 *   备份目标/
 *     └─ 浏览图片目录名--UUID/     ← 监控文件夹1的镜像
 *     └─ 下载目录--UUID2/          ← 监控文件夹2的镜像
 * </pre>
 *
 * <h3>触发条件</h3>
 * <ul>
 *   <li>目标路径已配置（backupTarget 非空）</li>
 *   <li>功能已启用（backupEnabled = true）</li>
 *   <li>主扫描未进行中</li>
 *   <li>用户无操作超过 8 秒（空闲阈值）</li>
 * </ul>
 *
 * <h3>工作机制</h3>
 * <ul>
 *   <li>全量扫描为"单次批量遍历+比对"，仅空闲时进行</li>
 *   <li>每次拷贝后短暂停顿，检测到用户活动时停止本轮备份</li>
 *   <li>接收外部通知的文件变化，加入待备份队列</li>
 *   <li>每 30 分钟全量扫描一次作为兜底</li>
 *   <li>target 或监控根变化时强制全量</li>
 * </ul>
 *
 * <h3>复制策略</h3>
 * <ul>
 *   <li>文件级增量：目标存在且大小+修改时间一致则跳过</li>
 *   <li>先复制到临时文件，再移动到目标位置</li>
 *   <li>COPY_ATTRIBUTES + REPLACE_EXISTING 保留文件属性</li>
 * </ul>
 */
public final class MediaBackupService {

    /**
     * The user must be idle at least this long before a pass starts, and copy loops re-check it so
     * that user activity stops the pass.
     */
    private static final long IDLE_REQUIRED_MS = 8_000L;
    /**
     * Delay after each successful copy, which gives the idle detector a chance to report activity
     * before the next file.
     */
    private static final long COPY_PAUSE_MS    = 300L;
    /**
     * Wait between passes when preconditions are not met or the target path cannot be parsed.
     */
    private static final long LOOP_SLEEP_MS    = 2_000L;
    /**
     * Back-off after a directory-creation error, while paused for space, when there are no roots,
     * or after an incomplete full scan.
     */
    private static final long RETRY_DELAY_MS   = 10_000L;
    /**
     * 30 minutes; a fallback full scan runs once this much time has passed since the last complete
     * one.
     */
    private static final long FULL_SCAN_INTERVAL_MS = 1_800_000L;

    private volatile boolean enabled = false;
    private volatile boolean scanInProgress = false;
    private volatile boolean running = false;
    private volatile boolean paused = false;
    /**
     * Size of the file that failed the free-space check; the loop stays paused until that size
     * plus the 100 MiB margin is usable.
     */
    private volatile long requiredBytes;

    /**
     * Last time a directory-creation failure was logged, so that error is logged at most once per
     * 60 seconds; this field and the next four are used only on the worker thread.
     */
    private long lastDiskWarnMs = 0;
    /**
     * Target string last reported as unparsable, so the same bad value is logged once rather than
     * on every pass.
     */
    private String lastTargetError = null;

    /**
     * Target and roots seen on the previous pass; a difference in either forces a full scan.
     */
    private String lastBackupRoot = null;
    private List<Path> lastRoots = List.of();
    /**
     * Mapping last logged, kept only so the subfolder names are logged when they change.
     */
    private Map<Path, String> rootSubfolders = Map.of();

    private Thread worker;
    private AppSettings settings;
    /**
     * Starts true so the first eligible pass walks everything; setEnabled(true) and an incomplete
     * full scan also set it.
     */
    private volatile boolean fullScanPending = true;
    /**
     * Zero until the first complete full scan.
     */
    private volatile long lastFullScan = 0;

    /**
     * Concurrent set because onFilesChanged adds from caller threads while the worker drains it;
     * duplicate paths collapse into one entry.
     */
    private final Set<Path> pendingChanges = ConcurrentHashMap.newKeySet();
    /**
     * Copies made since start; it is added to historicalCopies for the reported total and for
     * persisting.
     */
    private final java.util.concurrent.atomic.AtomicInteger copiedCount = new java.util.concurrent.atomic.AtomicInteger(0);

    private volatile int historicalCopies = 0;
    private volatile long lastCopyTime = 0;

    /**
     * Eagerly created single instance; the private constructor prevents any other.
     */
    private static final MediaBackupService INSTANCE = new MediaBackupService();

    public static MediaBackupService getInstance() {
        return INSTANCE;
    }

    private MediaBackupService() {}

    /**
     * Ignored while already running. Settings are assigned before the thread starts, so the worker
     * sees them. The thread is a daemon at minimum priority, so it does not keep the JVM alive and
     * yields to foreground work.
     */
    public void start(AppSettings settings) {
        if (running) return;
        this.settings = settings;
        this.enabled = settings.isBackupEnabled();
        // Clamps the persisted total into 0..Integer.MAX_VALUE; for example, a stored -3 becomes
        // 0.
        this.historicalCopies = (int) Math.min(Integer.MAX_VALUE, Math.max(0, settings.getBackupSyncedTotal()));
        this.copiedCount.set(0);
        this.lastCopyTime = settings.getBackupLastTime();
        this.running = true;
        this.worker = new Thread(this::runLoop, "media-backup");
        this.worker.setDaemon(true);
        this.worker.setPriority(Thread.MIN_PRIORITY);
        this.worker.start();
        Log.info(() -> "[PV-BACKUP] 媒体备份服务已启动: enabled=" + enabled + " target=" + settings.getBackupTarget());
    }

    /**
     * Interrupting wakes the worker from any sleep, and because sleep restores the interrupt flag,
     * the loop condition then ends it. Stats are saved as the historical total plus this session's
     * copies.
     */
    public void stop() {
        running = false;
        if (worker != null) {
            worker.interrupt();
        }
        if (settings != null) {
            settings.setBackupStats((long) historicalCopies + copiedCount.get(), lastCopyTime);
        }
        Log.info(() -> "[PV-BACKUP] 媒体备份服务已停止");
    }

    /**
     * Set by the main scan; while it is true the worker waits, and any running pass aborts at its
     * next check.
     */
    public void setScanning(boolean scanning) {
        this.scanInProgress = scanning;
    }

    /**
     * Enabling requests a full scan so that files changed while disabled are caught; disabling
     * drops the queued changes, which that full scan covers.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            fullScanPending = true;
        } else {
            pendingChanges.clear();
        }
        Log.info(() -> "[PV-BACKUP] 媒体备份" + (enabled ? "已启用" : "已禁用"));
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sums in long and saturates at Integer.MAX_VALUE instead of wrapping.
     */
    public int getTotalCopied() {
        long total = (long) historicalCopies + copiedCount.get();
        return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    public long getLastCopyTime() {
        return lastCopyTime;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Calls made while disabled are dropped. Only newly added paths are counted, so a path already
     * queued is not logged twice; paths are checked later, on the worker.
     */
    public void onFilesChanged(List<Path> changedFiles) {
        if (!enabled) return;
        int added = 0;
        for (Path p : changedFiles) {
            if (pendingChanges.add(p)) added++;
        }
        final int a = added;
        if (a > 0) {
            Log.info(() -> "[PV-BACKUP] 收到 " + a + " 个变化文件，待备份队列: " + pendingChanges.size());
        }
    }

    /**
     * Each pass re-checks every precondition, so settings changes take effect without a restart.
     * lastDiagLog limits the waiting message to once per 10 seconds and is reset when conditions
     * are met, so the next wait logs at once.
     */
    private void runLoop() {
        long lastDiagLog = 0;
        while (running && !Thread.currentThread().isInterrupted()) {
            if (enabled && hasTargetConfigured() && !scanInProgress
                    && IdleDetector.getInstance().isIdleFor(IDLE_REQUIRED_MS)) {
                lastDiagLog = 0;
                Path backupRoot;
                try {
                    // Parsing can throw for an invalid target string; the absolute, normalized
                    // form is what later prefix checks compare against.
                    backupRoot = Path.of(settings.getBackupTarget()).toAbsolutePath().normalize();
                    lastTargetError = null;
                } catch (RuntimeException e) {
                    String target = settings.getBackupTarget();
                    // Logs only when the bad value differs from the last one reported, then
                    // retries every 2 seconds.
                    if (!target.equals(lastTargetError)) {
                        lastTargetError = target;
                        Log.error(() -> "[PV-BACKUP] 备份目标路径非法，媒体备份暂停（请修正设置/配置）：" + target + " -> " + e.getMessage(), e);
                    }
                    sleep(LOOP_SLEEP_MS);
                    continue;
                }

                try {
                    // Creates the target if it is missing; a failure is logged at most once a
                    // minute and retried every 10 seconds.
                    Files.createDirectories(backupRoot);
                } catch (IOException e) {
                    long now = System.currentTimeMillis();
                    if (now - lastDiskWarnMs > 60_000) {
                        lastDiskWarnMs = now;
                        Log.error(() -> "[PV-BACKUP] 创建备份目标目录失败（60s 内只记一次，恢复后自动继续）：" + e.getMessage(), e);
                    }
                    sleep(RETRY_DELAY_MS);
                    continue;
                }

                // 因空间不足暂停后，等待目标盘腾出足够空间再继续
                if (paused) {
                    // paused is set by copyFile; nothing is copied until requiredBytes plus the
                    // margin is usable.
                    if (!hasFreeSpace(backupRoot, requiredBytes)) {
                        sleep(RETRY_DELAY_MS);
                        continue;
                    }
                    paused = false;
                }

                // Snapshot taken as an immutable list so the change check and the rest of the pass
                // see one fixed set of roots.
                List<Path> roots = List.copyOf(settings.getEnabledWatchPaths());
                String backupRootStr = backupRoot.toString();
                // Compares by string and list equality, so reordering the roots also counts as a
                // change.
                if (!backupRootStr.equals(lastBackupRoot) || !roots.equals(lastRoots)) {
                    fullScanPending = true;
                    lastBackupRoot = backupRootStr;
                    lastRoots = roots;
                }

                if (roots.isEmpty()) {
                    sleep(RETRY_DELAY_MS);
                    continue;
                }

                // Rebuilt on every pass; names are deterministic, so an unchanged root list yields
                // an equal map.
                Map<Path, String> subfolderMap = buildSubfolderMap(roots);
                if (!subfolderMap.equals(rootSubfolders)) {
                    rootSubfolders = subfolderMap;
                    Log.info(() -> "[PV-BACKUP] 备份子文件夹映射: " + subfolderMap);
                }

                // Example: with no pending flag and the last full scan 31 minutes ago, 1,860,000
                // ms exceeds 1,800,000, so a full scan runs and queued changes wait.
                boolean doFullScan = fullScanPending || (System.currentTimeMillis() - lastFullScan > FULL_SCAN_INTERVAL_MS);

                if (!doFullScan) {
                    if (pendingChanges.isEmpty()) {
                        // Sleeps in 1-second steps for up to 10 seconds so stop() ends the wait
                        // quickly, then re-checks the preconditions.
                        for (int i = 0; i < 10 && running; i++) sleep(1000L);
                        continue;
                    }

                    Log.info(() -> "[PV-BACKUP] 前置条件满足，开始事件驱动备份: lastInput=" + IdleDetector.getInstance().lastActivityTimestamp()
                            + " idle=" + IdleDetector.getInstance().idleMillis() + "ms ("
                            + formatDuration(IdleDetector.getInstance().idleMillis()) + ")");
                    int copied = 0;
                    // Each entry is removed before it is handled, so a path that is skipped or
                    // fails to copy is not retried from the queue; entries left after a break stay
                    // queued.
                    for (Iterator<Path> it = pendingChanges.iterator(); it.hasNext(); ) {
                        Path p = it.next();
                        if (!running || Thread.currentThread().isInterrupted()) break;
                        if (!enabled) break;
                        // If any precondition lapses, the pass stops and the remaining entries
                        // wait for the next one.
                        if (scanInProgress || !IdleDetector.getInstance().isIdleFor(IDLE_REQUIRED_MS) || paused) break;

                        it.remove();
                        if (!Files.isRegularFile(p)) continue;
                        Path absRoot = p.toAbsolutePath().normalize();
                        // Files already under the backup target are not copied, so a target inside
                        // a watched root does not copy itself.
                        if (absRoot.startsWith(backupRoot)) continue;

                        // Paths outside every enabled root, or whose root has no subfolder, are
                        // dropped.
                        Path root = findRoot(p, roots);
                        if (root == null) continue;
                        String subfolder = subfolderMap.get(root);
                        if (subfolder == null) continue;

                        Path relative = root.relativize(p);
                        // Example: root D:\Photos with subfolder Photos--<uuid> and file
                        // D:\Photos\trip\a.jpg gives <target>\Photos--<uuid>\trip\a.jpg.
                        Path targetPath = backupRoot.resolve(subfolder).resolve(relative.toString());

                        if (isSameContent(p, targetPath)) continue;

                        // A failed copy without a pause moves on to the next entry; a space pause
                        // waits 10 seconds and ends the pass.
                        if (copyFile(p, targetPath, backupRoot)) {
                            copied++;
                        } else if (paused) {
                            sleep(RETRY_DELAY_MS);
                            break;
                        }
                    }
                    if (copied > 0) {
                        final int c = copied;
                        Log.info(() -> "[PV-BACKUP] 事件驱动备份: 拷贝=" + c + " 累计=" + copiedCount.get());
                    }
                } else {
                    Log.info(() -> "[PV-BACKUP] 前置条件满足，开始备份: lastInput=" + IdleDetector.getInstance().lastActivityTimestamp()
                            + " idle=" + IdleDetector.getInstance().idleMillis() + "ms ("
                            + formatDuration(IdleDetector.getInstance().idleMillis()) + ")");
                    // True when only the 30-minute interval triggered the walk, false when the
                    // flag requested it. The flag is cleared before the walk, so a request made
                    // during the walk stays set.
                    boolean isFullScan = !fullScanPending;
                    fullScanPending = false;
                    if (isFullScan) {
                        Log.info(() -> "[PV-BACKUP] 兜底全量扫描开始（距上次全量 " + ((System.currentTimeMillis() - lastFullScan) / 1000) + " 秒）");
                    } else {
                        Log.info(() -> "[PV-BACKUP] 首次全量扫描开始");
                    }
                    ScanResult result = copyFullScan(roots, backupRoot, subfolderMap);
                    // Only a complete walk resets the 30-minute timer; an interrupted one sets the
                    // flag again, so the next idle period starts over from the first root.
                    if (result.complete()) {
                        lastFullScan = System.currentTimeMillis();
                    } else {
                        fullScanPending = true;
                        sleep(RETRY_DELAY_MS);
                    }
                    Log.info(() -> "[PV-BACKUP] 全量扫描: 完整=" + result.complete() + " 拷贝=" + result.copied() + " 累计=" + copiedCount.get());
                }
            } else {
                // Waiting is logged only when backup is enabled and a target is set.
                if (enabled && hasTargetConfigured()) {
                    long now = System.currentTimeMillis();
                    if (now - lastDiagLog > 10_000) {
                        lastDiagLog = now;
                        String reason;
                        if (scanInProgress) {
                            reason = "scanning";
                        } else {
                            reason = "lastInput=" + IdleDetector.getInstance().lastActivityTimestamp()
                                    + " idle=" + IdleDetector.getInstance().idleMillis() + "ms ("
                                    + formatDuration(IdleDetector.getInstance().idleMillis()) + ")";
                        }
                        Log.info(() -> "[PV-BACKUP] 等待前置条件: " + reason);
                    }
                }
                sleep(LOOP_SLEEP_MS);
            }
        }
    }

    /**
     * Number of copies made by one full walk, and whether the walk ran through without an abort or
     * a space pause.
     */
    private record ScanResult(int copied, boolean complete) {}

    /**
     * Walks the roots in order, listing each root's media files first and then copying those that
     * differ. An abort or a space pause returns at once with complete set to false. A root that is
     * not a directory or has no subfolder is skipped without making the walk incomplete. An
     * exception for one root is logged and the next root is tried.
     */
    private ScanResult copyFullScan(List<Path> roots, Path backupRoot, Map<Path, String> subfolderMap) {
        int copiedThisScan = 0;

        for (Path root : roots) {
            if (shouldAbort() || paused) return new ScanResult(copiedThisScan, false);
            if (!Files.isDirectory(root)) {
                Log.warn(() -> "[PV-BACKUP] 监控根不可用，本轮跳过（恢复后由兜底轮补备）：" + root);
                continue;
            }

            String subfolder = subfolderMap.get(root);
            if (subfolder == null) continue;

            try {
                boolean[] aborted = {false};
                List<Path> allFiles = listFiles(root, aborted);
                // A partial list from an aborted walk is discarded rather than copied.
                if (aborted[0]) return new ScanResult(copiedThisScan, false);

                for (Path source : allFiles) {
                    if (shouldAbort() || paused) return new ScanResult(copiedThisScan, false);

                    Path relative = root.relativize(source);
                    Path targetPath = backupRoot.resolve(subfolder).resolve(relative.toString());

                    if (isSameContent(source, targetPath)) continue;

                    if (copyFile(source, targetPath, backupRoot)) {
                        copiedThisScan++;
                    } else if (paused) {
                        return new ScanResult(copiedThisScan, false);
                    }
                }
            } catch (Exception e) {
                Log.error(() -> "[PV-BACKUP] 全量扫描遍历目录失败（本轮跳过）: " + root + " → " + e.getMessage(), e);
            }
        }
        // Re-checked at the end because the last copy may have paused, or the user may have become
        // active.
        return new ScanResult(copiedThisScan, !shouldAbort() && !paused);
    }

    /**
     * True when the service is stopping, the thread is interrupted, backup is disabled, a main
     * scan is running, or the user has not been idle for 8 seconds.
     */
    private boolean shouldAbort() {
        return !running
                || Thread.currentThread().isInterrupted()
                || !enabled
                || scanInProgress
                || !IdleDetector.getInstance().isIdleFor(IDLE_REQUIRED_MS);
    }

    /**
     * Returns true only when the file was copied; it returns false when the size cannot be read,
     * space is low, or any IO error occurs, and only the low-space case sets paused. The copy goes
     * to a temp file beside the target and is then moved into place, so a failed copy leaves any
     * older backup intact.
     */
    private boolean copyFile(Path source, Path targetPath, Path backupRoot) {
        long fileSize;
        try {
            fileSize = Files.size(source);
        } catch (IOException e) {
            return false;
        }

        // Checks the target root, not the file's own folder, so the check works before the
        // subfolders exist.
        if (!hasFreeSpace(backupRoot, fileSize)) {
            requiredBytes = fileSize;
            paused = true;
            Log.warn(() -> "[PV-BACKUP] 磁盘空间不足，暂停备份: 需要 " + formatSize(fileSize) + "，目标盘: " + backupRoot);
            return false;
        }
        // A passed space check clears any earlier pause.
        paused = false;

        try {
            Path parent = targetPath.getParent();
            if (parent != null) Files.createDirectories(parent);

            // Created in the destination folder, so the move that follows stays within one
            // directory.
            Path tmp = Files.createTempFile(parent, ".cyrafen-backup-", ".tmp");
            try {
                // Attributes are read before and after the copy. A change in size or modification
                // time means the source was written during the copy, and the temp file is
                // discarded instead of being moved in.
                java.nio.file.attribute.BasicFileAttributes srcBefore = Files.readAttributes(source, java.nio.file.attribute.BasicFileAttributes.class);
                Files.copy(source, tmp, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                java.nio.file.attribute.BasicFileAttributes srcAfter = Files.readAttributes(source, java.nio.file.attribute.BasicFileAttributes.class);
                if (srcBefore.size() != srcAfter.size() || !srcBefore.lastModifiedTime().equals(srcAfter.lastModifiedTime())) {
                    throw new IOException("源文件在备份期间发生变化");
                }
                // Replaces any older backup of the same file.
                Files.move(tmp, targetPath, StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // After a successful move the temp file no longer exists, so this deletes only
                // what a failure left behind.
                Files.deleteIfExists(tmp);
            }

            copiedCount.incrementAndGet();
            lastCopyTime = System.currentTimeMillis();
            final String name = source.getFileName().toString();
            final long sz = fileSize;
            Log.info(() -> "[PV-BACKUP] 拷贝: " + name + " (" + formatSize(sz) + ") → " + targetPath);

            sleep(COPY_PAUSE_MS);
            // Only logs; the method still returns true, and the caller's next shouldAbort check
            // ends the pass.
            if (!IdleDetector.getInstance().isIdleFor(IDLE_REQUIRED_MS)) {
                Log.info(() -> "[PV-BACKUP] 用户活跃，暂停备份");
            }
            return true;
        } catch (IOException e) {
            Log.warn(() -> "[PV-BACKUP] 拷贝失败: " + source + " -> " + e.getMessage());
            return false;
        }
    }

    /**
     * 遍历监控根下待备份的文件，跳过 cache 子目录和备份目标目录本身。
     * 遍历因前置条件不满足而中止时，aborted[0] 置为 true。
     */
    private List<Path> listFiles(Path root, boolean[] aborted) {
        // aborted is an array so that the anonymous visitor can report back through it.
        List<Path> result = new ArrayList<>();
        Path parsedTarget = null;
        if (hasTargetConfigured()) {
            try {
                // Resolved here so the walk can skip the target when it lies inside this root; an
                // unparsable target disables that exclusion.
                parsedTarget = Path.of(settings.getBackupTarget()).toAbsolutePath().normalize();
            } catch (Exception e) {
                // 目标路径非法时不做排除
            }
        }
        Path rootAbsolute = parsedTarget;
        try {
            Files.walkFileTree(root, new java.nio.file.SimpleFileVisitor<>() {
                @Override
                public java.nio.file.FileVisitResult preVisitDirectory(Path dir, java.nio.file.attribute.BasicFileAttributes attrs) {
                    if (shouldAbort()) {
                        aborted[0] = true;
                        return java.nio.file.FileVisitResult.TERMINATE;
                    }
                    // Any subdirectory named exactly "cache" is skipped at every depth, but the
                    // root itself is walked even if it has that name.
                    if (!dir.equals(root) && "cache".equals(dir.getFileName().toString())) {
                        return java.nio.file.FileVisitResult.SKIP_SUBTREE;
                    }
                    if (rootAbsolute != null && dir.toAbsolutePath().normalize().startsWith(rootAbsolute)) {
                        return java.nio.file.FileVisitResult.SKIP_SUBTREE;
                    }
                    return java.nio.file.FileVisitResult.CONTINUE;
                }

                @Override
                public java.nio.file.FileVisitResult visitFile(Path file, java.nio.file.attribute.BasicFileAttributes attrs) {
                    if (shouldAbort()) {
                        aborted[0] = true;
                        return java.nio.file.FileVisitResult.TERMINATE;
                    }
                    // Only regular files accepted by FileScanner.isMediaFile are collected.
                    if (attrs.isRegularFile() && FileScanner.isMediaFile(file)) {
                        result.add(file);
                    }
                    return java.nio.file.FileVisitResult.CONTINUE;
                }

                @Override
                public java.nio.file.FileVisitResult visitFileFailed(Path file, IOException exc) {
                    Log.warn(() -> "[PV-BACKUP] 备份遍历跳过不可读文件: " + file + " -> " + exc.getMessage());
                    // Unreadable entries are logged and skipped, so one bad file does not stop the
                    // walk.
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            // An error thrown by the walk itself is logged, and the files collected so far are
            // still returned.
            Log.warn(() -> "[PV-BACKUP] walkFileTree 失败: " + root + " -> " + e.getMessage());
        }
        return result;
    }

    /**
     * 构建监控根目录与备份子文件夹名的映射，结构：文件夹名--UUID。
     */
    private Map<Path, String> buildSubfolderMap(List<Path> roots) {
        // LinkedHashMap keeps the roots in settings order, so the logged mapping follows that
        // order.
        Map<Path, String> map = new LinkedHashMap<>();
        for (Path root : roots) {
            Path abs = root.toAbsolutePath().normalize();
            Path fileName = abs.getFileName();
            String folderName;
            // A root with no file-name part is a file-system root and gets a "-disk" name instead.
            if (fileName != null) {
                folderName = fileName.toString();
            } else {
                String full = abs.toString();
                // The two removed characters are ":\", so "C:\" becomes "C-disk".
                if (full.endsWith(":\\")) {
                    folderName = full.substring(0, full.length() - 2) + "-disk";
                } else {
                    folderName = full + "-disk";
                }
            }
            String key = abs.toString();
            // With Windows-style separators the key is lowercased, so differently cased spellings
            // of one path give the same UUID.
            if (File.separatorChar == '\\') {
                key = key.toLowerCase(Locale.ROOT);
            }
            // A name-based UUID built from the path bytes is stable across runs, so a root always
            // maps to the same folder, and two roots with the same folder name still get distinct
            // folders.
            String uuid = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
            // Characters not allowed in Windows file names become underscores; for example, a Unix
            // root "/" yields "/-disk", which becomes "_-disk". The name is then cut to 80
            // characters.
            String safeName = folderName.replaceAll("[<>:\"/\\\\|?*]", "_");
            if (safeName.length() > 80) safeName = safeName.substring(0, 80);
            map.put(root, safeName + "--" + uuid);
        }
        return map;
    }

    /**
     * Returns the first root that contains the file, so with nested roots the list order decides
     * which root and subfolder a file goes to.
     */
    private Path findRoot(Path file, List<Path> roots) {
        Path abs = file.toAbsolutePath().normalize();
        for (Path root : roots) {
            if (abs.startsWith(root.toAbsolutePath().normalize())) return root;
        }
        return null;
    }

    /**
     * 判断源文件和目标路径是否内容相同。
     *
     * <p>比较大小和修改时间，两者一致则视为相同文件，跳过复制。
     *
     * @param src  源文件
     * @param target 目标路径
     * @return 大小和修改时间都相同返回 true，否则返回 false
     */
    private boolean isSameContent(Path src, Path target) {
        // A missing target or an unreadable attribute counts as different, so the file is copied.
        try {
            if (!Files.exists(target)) return false;
            java.nio.file.attribute.BasicFileAttributes srcAttr = Files.readAttributes(src, java.nio.file.attribute.BasicFileAttributes.class);
            java.nio.file.attribute.BasicFileAttributes tgtAttr = Files.readAttributes(target, java.nio.file.attribute.BasicFileAttributes.class);
            // Modification times are compared at millisecond precision, so differences below a
            // millisecond are ignored.
            return srcAttr.size() == tgtAttr.size()
                    && srcAttr.lastModifiedTime().toMillis() == tgtAttr.lastModifiedTime().toMillis();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A null or whitespace-only target means backup is not configured.
     */
    private boolean hasTargetConfigured() {
        String target = settings.getBackupTarget();
        return target != null && !target.isBlank();
    }

    /**
     * Requires room for the file plus a 100 MiB margin; for example, a 50 MiB file needs 150 MiB
     * usable. If the path does not exist, its parent is checked, and a missing parent or any error
     * counts as no space, which pauses backup.
     */
    private boolean hasFreeSpace(Path targetPath, long fileSize) {
        try {
            Path checkPath = Files.exists(targetPath) ? targetPath : targetPath.getParent();
            if (checkPath == null) return false;
            return checkPath.toFile().getUsableSpace() >= fileSize + 100 * 1024 * 1024L;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Omits day, hour and minute parts that are zero but always shows seconds; 90,061,000 ms gives
     * "1天1时1分1秒" and 5,000 ms gives "5秒".
     */
    private static String formatDuration(long ms) {
        long sec = ms / 1000;
        long day = sec / 86400; sec %= 86400;
        long hr  = sec / 3600;   sec %= 3600;
        long min = sec / 60;     sec %= 60;
        StringBuilder sb = new StringBuilder();
        if (day > 0) sb.append(day).append("天");
        if (hr  > 0) sb.append(hr).append("时");
        if (min > 0) sb.append(min).append("分");
        sb.append(sec).append("秒");
        return sb.toString();
    }

    /**
     * Uses 1024-based units; 1536 bytes gives "1.5 KB", and sizes of 1 GiB and above get two
     * decimals.
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }

    /**
     * Sets the interrupt flag again instead of throwing, so callers carry on and the loop
     * condition ends the worker.
     */
    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
