/*
 * Watches one or more directory trees for files that pass FileScanner.isMediaFile and reports them
 * in batches. start walks each root on the calling thread, registers every directory with one
 * WatchService and records each directory's root in watchKeys and dirToRoot, then starts a daemon
 * thread running runLoop. That loop turns events into three pending buffers (new files with their
 * root, deleted paths, changed normalized paths), registers directories that appear later, and
 * flushes the buffers to the callbacks once no event has arrived for DEBOUNCE_MILLIS. stop ends
 * the loop by clearing running, interrupting the thread and closing the service.
 */
package org.cyrafen.library;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.cyrafen.app.FileScanner;
import org.cyrafen.util.Log;

/**
 * 递归监视一组目录（根 + 全部子树），使用 JDK 的 {@link WatchService}。
 *
 * 设计要点：
 * - 监视所有匹配目标后缀的文件的增 / 删 / 改；新增子目录自动追加注册（WatchService 仅监视已注册目录）。
 * - 去抖合并：收到的事件先累积，空闲 {@value #DEBOUNCE_MILLIS} ms 后一并投递。
 * - 根以外名为 cache 的目录与备份目录自动跳过。
 * - 已注册目录失效（如被删除）时，作为删除项上报到 onDeleted。
 * - 事件丢失（OVERFLOW）时对全部监控根做全量补偿扫描。
 *
 * 线程模型：独立 watch 线程轮询事件，回调在 watch 线程内执行，由调用方转发到合适线程。
 */
public class DirectoryWatcher {

    // 最后一次事件后静默 N 毫秒才投递
    private static final long DEBOUNCE_MILLIS = 1200L;

    private final WatchService watchService;
    // WatchKey → 其所属目录，用于把事件的相对路径拼成完整路径
    private final Map<WatchKey, Path> watchKeys = new HashMap<>();
    // 记录每个已注册目录归属的监控根
    private final Map<Path, Path> dirToRoot = new HashMap<>();
    /**
     * Called without a null check when new files are flushed, so it must be non-null, unlike
     * onDeleted and onBackupChanged.
     */
    private final Consumer<Map<Path, Path>> onNewFiles;
    private final Consumer<List<Path>> onDeleted;
    private final Consumer<List<Path>> onBackupChanged;  // 匹配文件变化（绝对规范化路径）
    /**
     * Matched with Path.startsWith against each directory's absolute, normalized form, so it only
     * excludes anything when given in that same form; null disables the exclusion.
     */
    private final Path excludedPath;             // 备份目录，监视时跳过
    private Runnable overflowCallback;           // OVERFLOW 时调用的全量补偿回调
    private volatile boolean running;
    private Thread thread;
    /**
     * Starts at 0, so the first OVERFLOW always triggers a rescan; only the watch thread reads or
     * writes it.
     */
    private long lastOverflowMillis;             // 防 OVERFLOW 风暴：5 秒内多次触发只重扫一次

    public DirectoryWatcher(Consumer<Map<Path, Path>> onNewFiles, Consumer<List<Path>> onDeleted,
                            Consumer<List<Path>> onBackupChanged, Path backupExcluded) throws IOException {
        this.onNewFiles = onNewFiles;
        this.onDeleted = onDeleted;
        this.onBackupChanged = onBackupChanged;
        this.excludedPath = backupExcluded;
        this.watchService = FileSystems.getDefault().newWatchService();
    }

    /** 设置 OVERFLOW（事件丢失）发生后的全量补偿回调。 */
    public void setOverflowCallback(Runnable r) { this.overflowCallback = r; }

    /** 为每个 root 递归注册子树，并启动 watch 线程。 */
    public void start(List<Path> roots) {
        Log.info(() -> "[PV-WATCH] 注册监视：" + roots.size() + " 个监控根");
        for (Path r : roots) {
            registerTree(r, r);
        }
        Log.info(() -> "[PV-WATCH] 注册完成：" + watchKeys.size() + " 个目录已监视");
        // Registration above has finished on the caller thread before the loop starts reading the
        // maps, and running is true before the loop's first check.
        running = true;
        // 守护平台线程运行事件循环
        thread = Thread.ofPlatform()
                .name("library-watch")
                .daemon(true)
                .start(this::runLoop);
    }

    public void stop() {
        // The loop exits on either the interrupt (InterruptedException from poll) or the close
        // (ClosedWatchServiceException); clearing running also stops it if the thread is between
        // polls.
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        try { watchService.close(); } catch (IOException ignored) {}
    }

    // =====================================================================
    // 注册
    // =====================================================================

    /** 递归遍历 root 子树并对每个目录注册，同时记下各目录归属的监控根 rootOfTree。 */
    private void registerTree(Path root, Path rootOfTree) {
        // A missing root registers nothing and gets no dirToRoot entry, so it is also left out of
        // OVERFLOW rescans, which take their roots from dirToRoot.
        if (!Files.isDirectory(root)) return;
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // 跳过根以外名为 cache 的子目录
                    if (!dir.equals(root) && "cache".equals(dir.getFileName().toString())) {
                        // The start directory of a walk stays watched even if it is named cache;
                        // only its descendants with that name are pruned.
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // 跳过备份目录
                    if (excludedPath != null && dir.toAbsolutePath().normalize().startsWith(excludedPath)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    registerDir(dir);
                    // Recorded even when registerDir failed silently, so a directory can have an
                    // owner but no key.
                    dirToRoot.put(dir, rootOfTree);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) { /* 个别目录注册失败仅是漏监视，不阻断 */ }
    }

    private void registerDir(Path dir) {
        // 备份目录不注册监听
        if (excludedPath != null && dir.toAbsolutePath().normalize().startsWith(excludedPath)) {
            return;
        }
        try {
            WatchKey key = dir.register(
                    watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY
            );
            // Registering an already watched directory returns its existing key, so re-walking a
            // tree only overwrites the same entry.
            watchKeys.put(key, dir);
        } catch (IOException ignored) { /* 目录已失效（被删/无权限），略过 */ }
    }

    /** 当前已注册的目录数（监控根 + 全部子目录） */
    public int watchedCount() { return watchKeys.size(); }

    // =====================================================================
    // 事件循环
    // =====================================================================

    private void runLoop() {
        // 累积缓冲：每一次 while 迭代把新事件合并入此；满足静默阈值后一次性回调
        Map<Path, Path> pendingNew = new LinkedHashMap<>();
        Set<Path> pendingDeleted = new LinkedHashSet<>();
        Set<Path> pendingBackup = new LinkedHashSet<>();  // 变化的匹配文件（绝对规范化路径）
        // Every handled event resets this, including OVERFLOW and events on non-matching files, so
        // a steady stream of events postpones delivery. With the last event at t=10000, the flush
        // happens no earlier than t=11200, on the first poll after that, at most 300 ms later.
        long lastEventMs = 0;

        while (running) {
            WatchKey key;
            try {
                // 短超时轮询，便于检查 running 与去抖
                key = watchService.poll(300, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                break;
            } catch (ClosedWatchServiceException ex) {
                break;
            }

            // Read once per poll, so all events of one key share one timestamp.
            long now = System.currentTimeMillis();

            if (key != null) {
                Path dir = watchKeys.get(key);
                if (dir != null) {
                    for (WatchEvent<?> ev : key.pollEvents()) {
                        WatchEvent<Path> pe = (WatchEvent<Path>) ev;
                        // OVERFLOW carries no file name, so it is handled before context is read.
                        // Rescans are throttled: after one at t=0, an OVERFLOW at t=3000 is
                        // ignored (3000 ≤ 5000), while one at t=5001 rescans every root, refilling
                        // pendingNew and pendingBackup with all matching files so the next flush
                        // delivers the full set.
                        if (ev.kind() == StandardWatchEventKinds.OVERFLOW) {
                            long nowMs = System.currentTimeMillis();
                            if (nowMs - lastOverflowMillis > 5000) {
                                lastOverflowMillis = nowMs;
                                Log.warn(() -> "[PV-WATCH] OVERFLOW：事件丢失，执行全量补偿扫描");
                                // 从 dirToRoot 取全部监控根，执行全量扫描
                                for (Path root : new LinkedHashSet<>(dirToRoot.values())) {
                                    collectFiles(root, pendingNew, root);  // 重新扫描全部文件并加入 pending
                                    if (onBackupChanged != null) {
                                        collectPaths(root, pendingBackup);
                                    }
                                }
                                // Runs synchronously on the watch thread, before the rescanned
                                // files are flushed.
                                if (overflowCallback != null) {
                                    try { overflowCallback.run(); }
                                    catch (Exception e) { Log.error(() -> "[PV-WATCH] OVERFLOW 回调异常：" + e, e); }
                                }
                            }
                            lastEventMs = now;
                            continue;
                        }
                        Path rel = pe.context();
                        Path abs = dir.resolve(rel);
                        // May be null for a directory without a dirToRoot entry; below, the
                        // watched directory then stands in as the root.
                        Path owner = dirToRoot.get(dir);

                        // A deleted path can't be tested on disk, so it counts only if its name
                        // passes isMediaFile or it is a registered directory. Pending new and
                        // changed entries are dropped first, so a file created and deleted within
                        // one quiet window is reported only as deleted.
                        if (pe.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                            pendingNew.remove(abs);
                            pendingBackup.remove(abs.toAbsolutePath().normalize());
                            if (FileScanner.isMediaFile(abs) || dirToRoot.containsKey(abs)) {
                                pendingDeleted.add(abs);
                            }
                            lastEventMs = now;
                            continue;
                        }

                        // CREATE / MODIFY：若是目录即递归注册新增的子树；否则检查后缀加入队列
                        if (Files.isDirectory(abs)) {
                            pendingDeleted.remove(abs);
                            // 跳过 cache 目录；监控根本身不跳过
                            boolean isCacheDir = !abs.equals(owner) && "cache".equals(abs.getFileName().toString());
                            if (!isCacheDir) {
                                // 新增子目录 → 注册其子树，并把其中的匹配文件计入 pending
                                registerTree(abs, owner != null ? owner : dir);
                                // Any CREATE or MODIFY on a directory re-walks its whole subtree,
                                // because files already inside it before registration (e.g. a
                                // moved-in folder) produce no events of their own; every matching
                                // file found is queued as new.
                                collectFiles(abs, pendingNew, owner != null ? owner : dir);
                                if (onBackupChanged != null) {
                                    collectPaths(abs, pendingBackup);
                                }
                            }
                        } else if (FileScanner.isMediaFile(abs) && Files.isRegularFile(abs)) {
                            // 只有 regular file 加入
                            pendingDeleted.remove(abs);
                            // Both buffers are keyed by path, so repeated writes to one file
                            // within a quiet window give a single entry per batch.
                            pendingNew.put(abs, owner != null ? owner : dir);
                            pendingBackup.add(abs.toAbsolutePath().normalize());
                        }
                        lastEventMs = now;
                    }
                }
                // key 失效（如目录被删）时移除，并把该目录作为删除项上报
                if (!key.reset()) {
                    // reset returns false once the key is invalid, e.g. after its directory was
                    // deleted; the flush still drops the directory if it exists by then.
                    Path dead = watchKeys.remove(key);
                    if (dead != null) {
                        dirToRoot.remove(dead);
                        pendingDeleted.add(dead);
                    }
                }
            }

            // 静默 + 至少一次事件 → 冲刷到上层
            if ((!pendingNew.isEmpty() || !pendingDeleted.isEmpty() || !pendingBackup.isEmpty())
                    && now - lastEventMs >= DEBOUNCE_MILLIS) {
                // 丢弃已不存在的新文件
                pendingNew.keySet().removeIf(p -> !java.nio.file.Files.exists(p));
                // This check runs after every poll, timed out or not. New files that vanished
                // before the quiet window ended were removed just above. The payload is a copy, so
                // clearing the buffer doesn't touch what the consumer got, and a throwing callback
                // is only logged so the loop keeps running.
                if (!pendingNew.isEmpty()) {
                    Map<Path, Path> payload = new LinkedHashMap<>(pendingNew);
                    pendingNew.clear();
                    Log.info(() -> "[PV-WATCH] 投递 " + payload.size() + " 个新文件");
                    try { onNewFiles.accept(payload); }
                    catch (Exception e) { Log.error(() -> "[PV-WATCH] 投递回调异常：" + e, e); }
                }
                // Paths that exist again at flush time are removed, so only paths still missing
                // are reported.
                if (!pendingDeleted.isEmpty()) {
                    // 过滤掉仍在磁盘上的项，不误报为已删除
                    pendingDeleted.removeIf(p -> java.nio.file.Files.exists(p));
                }
                if (!pendingDeleted.isEmpty()) {
                    List<Path> gone = new ArrayList<>(pendingDeleted);
                    pendingDeleted.clear();
                    Log.info(() -> "[PV-WATCH] 投递 " + gone.size() + " 笔删除/移走");
                    try { if (onDeleted != null) onDeleted.accept(gone); }
                    catch (Exception e) { Log.error(() -> "[PV-WATCH] 删除回调异常：" + e, e); }
                }
                // 变化文件与其他事件一同去抖后投递
                if (!pendingBackup.isEmpty() && onBackupChanged != null) {
                    // Unlike the other buffers, these paths aren't checked for existence here; a
                    // DELETE event already removed its file from this buffer.
                    List<Path> changes = new ArrayList<>(pendingBackup);
                    pendingBackup.clear();
                    Log.info(() -> "[PV-WATCH] 备份变化投递 " + changes.size() + " 个文件");
                    try { onBackupChanged.accept(changes); }
                    catch (Exception e) { Log.error(() -> "[PV-WATCH] 备份回调异常：" + e, e); }
                }
            }
        }
    }

    /** 某目录及其子树下匹配的目标文件加入 out，值为其归属的监控根 owner。 */
    private void collectFiles(Path root, Map<Path, Path> out, Path owner) {
        // Uses the same pruning rules as registerTree, so files are only queued from directories
        // that also get watched.
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes a) {
                    // 跳过 cache 目录
                    if (!d.equals(root) && "cache".equals(d.getFileName().toString())) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    // 跳过备份目录
                    if (excludedPath != null && d.toAbsolutePath().normalize().startsWith(excludedPath)) {
                        return FileVisitResult.SKIP_SUBTREE;
                    }
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult visitFile(Path f, BasicFileAttributes a) {
                    if (a.isRegularFile() && FileScanner.isMediaFile(f)) {
                        // put overwrites an existing entry, so rescanning a tree already in
                        // pendingNew keeps one entry per file, with the latest owner.
                        out.put(f, owner);
                    }
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult visitFileFailed(Path f, IOException exc) {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {}
    }

    /** 收集某目录子树下匹配的目标文件（绝对规范化路径），跳过 cache 目录与备份目录。 */
    private void collectPaths(Path root, Set<Path> out) {
        Path excluded = this.excludedPath;
        try {
            java.nio.file.Files.walkFileTree(root, new java.nio.file.SimpleFileVisitor<>() {
                @Override
                public java.nio.file.FileVisitResult preVisitDirectory(Path d, java.nio.file.attribute.BasicFileAttributes a) {
                    if (!d.equals(root) && "cache".equals(d.getFileName().toString())) {
                        return java.nio.file.FileVisitResult.SKIP_SUBTREE;
                    }
                    // 跳过备份目录自身
                    if (excluded != null && d.toAbsolutePath().normalize().startsWith(excluded)) {
                        return java.nio.file.FileVisitResult.SKIP_SUBTREE;
                    }
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
                @Override
                public java.nio.file.FileVisitResult visitFile(Path f, java.nio.file.attribute.BasicFileAttributes a) {
                    if (a.isRegularFile() && FileScanner.isMediaFile(f)) {
                        // Stored absolute and normalized, the same form runLoop uses, so a later
                        // DELETE event removes the same entry.
                        out.add(f.toAbsolutePath().normalize());
                    }
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
                @Override
                public java.nio.file.FileVisitResult visitFileFailed(Path f, java.io.IOException exc) {
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
            });
        } catch (java.io.IOException ignored) {}
    }
}
