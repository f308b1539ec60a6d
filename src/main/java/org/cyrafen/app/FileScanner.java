/*
 * Walks media folders and turns the image, video and audio files it finds into PhotoItem records,
 * which it hands to a Listener in batches. scan recurses through each root with scanDir, which
 * fills a shared ScanContext and calls flushBatch every BATCH_SIZE files and at the end of each
 * root. flushBatch reuses known items whose size and modification time are unchanged and reads
 * EXIF for the other images on a shared thread pool. After a full, uncancelled run, scan compares
 * the known files with those it saw, reports the missing ones through onRemoved, then calls
 * onDone. A cancelled run returns early and never calls onDone.
 */
package org.cyrafen.app;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.cyrafen.app.AppSettings;
import org.cyrafen.model.MediaKind;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.Log;

public class FileScanner {
    /**
     * Extensions are matched lower-case against the text after the last dot, so each set must hold
     * only lower-case entries without dots.
     */
    private static final Set<String> IMAGE_EXTENSIONS = Set.of(
            "jpg", "jpeg", "png", "gif", "bmp", "heic", "heif",
            "webp", "tif", "tiff", "tga", "svg",
            "cr2", "cr3", "nef", "arw", "dng", "orf", "rw2",
            "raf", "pef", "mrw", "nrw", "srw", "3fr", "x3f");

    private static final Set<String> VIDEO_EXTENSIONS = Set.of(
            "mp4", "mov", "m4v", "mkv", "avi", "wmv", "flv", "mpg", "mpeg",
            "3gp", "3g2", "ts", "m2ts", "m2t", "tp", "trp",
            "webm", "ogv", "vob", "m2v", "mxf",
            "dv", "f4v", "asf", "rm", "rmvb", "divx",
            "mod", "tod", "mts");

    private static final Set<String> AUDIO_EXTENSIONS = Set.of(
            "mp3", "flac", "wav", "m4a", "m4b", "aac", "ogg", "oga",
            "opus", "wma", "ape", "aiff", "aif", "aifc", "au", "snd",
            "ac3", "dts", "amr", "mka", "mid", "midi", "voc", "wv");

    /**
     * Union of the three kind sets, used only by isMediaFile; kindOf checks the sets one by one
     * instead.
     */
    private static final Set<String> MEDIA_EXTENSIONS = Stream.of(
            IMAGE_EXTENSIONS, VIDEO_EXTENSIONS, AUDIO_EXTENSIONS)
            .flatMap(Set::stream)
            .collect(Collectors.toUnmodifiableSet());

    /**
     * Number of pending entries that triggers a flush inside a directory; a root's remainder is
     * flushed when that root ends.
     */
    private static final int BATCH_SIZE = 200;
    private static final int THREAD_COUNT = 8;
    /**
     * EXIF capture times below this threshold are ignored, and the file's modification time is
     * used instead.
     */
    private static final long MIN_VALID_TIME_MILLIS = 631152000000L;

    /**
     * Shared by every scan for the whole process; the threads are daemon threads, so they do not
     * keep the JVM alive, and are named exif-0, exif-1 and so on.
     */
    private static final ExecutorService EXIF_POOL = Executors.newFixedThreadPool(THREAD_COUNT,
            r -> Thread.ofPlatform().daemon(true).name("exif-", 0).unstarted(r));

    /**
     * A file's attributes as read during enumeration; root is the monitored root, or rootOf's
     * answer in scanFiles, and is copied into the PhotoItem.
     */
    private record FileEntry(Path path, long size, long modified, long created, MediaKind kind, Path root) {}

    public interface Listener {
        /**
         * totalSoFar is the running count of items emitted in this run, reused ones included, and
         * not the size of the batch.
         */
        void onBatch(List<PhotoItem> batch, int totalSoFar);
        /**
         * Receives unchanged items taken from knownFiles; within one flush it is called before
         * onBatch.
         */
        default void onReused(List<PhotoItem> items, int totalSoFar) {}
        /**
         * Paths are absolute, normalized strings in the same form as the knownFiles keys.
         */
        default void onRemoved(Set<String> absolutePaths) {}
        /**
         * Called only when the run was not cancelled.
         */
        void onDone(ScanSummary summary);
    }

    /**
     * Uses the known items where they are unchanged, so EXIF is read only for new or changed
     * files.
     */
    public void scan(List<Path> roots, Listener listener, BooleanSupplier cancelled,
                     Map<String, PhotoItem> knownFiles) {
        scan(roots, listener, cancelled, knownFiles, false);
    }

    /**
     * knownFiles maps absolute, normalized path strings to earlier results; forceReparse set to
     * true makes every file go through the EXIF path even if it is unchanged.
     */
    public void scan(List<Path> roots, Listener listener, BooleanSupplier cancelled,
                     Map<String, PhotoItem> knownFiles, boolean forceReparse) {
        long scanT0 = System.currentTimeMillis();
        Log.info(() -> "[PV-SCAN] 开始扫描：roots=" + roots.size()
                + " knownFiles=" + (knownFiles != null ? knownFiles.size() : 0)
                + " forceReparse=" + forceReparse);
        // The context is created once per run, so the batches, counts and difference sets cover
        // all roots together.
        ScanContext ctx = new ScanContext(listener, cancelled, knownFiles, forceReparse);

        for (Path root : roots) {
            if (cancelled.getAsBoolean()) break;
            // 监控根位于备份目标目录内 → 该根及其子树整个跳过，不入库，也不登记为已扫描根
            if (ctx.backupRoot != null
                    && root.toAbsolutePath().normalize().startsWith(ctx.backupRoot)) {
                Log.info(() -> "[PV-SCAN] 监控根位于备份目标内，跳过入库：" + root);
                continue;
            }
            // A root that is missing or is not a directory counts as unreadable and is left out of
            // scanRoots, so its known files are never reported as removed.
            if (!Files.isDirectory(root)) { ctx.counts[3]++; continue; }
            scanDir(root, root, ctx);
            // 只登记实际扫描过的根：不可达的根不参与下方的删除差集
            ctx.scanRoots.add(root.toAbsolutePath().normalize());
            flushBatch(ctx);  // 每个 root 结束时刷出，避免跨 root 混入同一批次
        }

        // On cancellation neither onRemoved nor onDone is called, and the listener gets no
        // summary.
        if (cancelled.getAsBoolean()) {
            Log.warn(() -> "[PV-SCAN] ⚠ 扫描被取消（停止/退出/触顶）：删除差集未执行，本轮磁盘已消失的文件不判删（下次完整扫描或启动存在性对账处理）");
            return;
        }

        if (!ctx.knownFiles.isEmpty()) {
            // Example: known {/r/a.jpg, /r/b.jpg, /x/c.jpg} minus seen {/r/a.jpg} gives {/r/b.jpg,
            // /x/c.jpg}; with scanRoots {/r}, c is dropped below because it is not under a scanned
            // root, so only b is reported.
            Set<String> removed = new HashSet<>(ctx.knownFiles.keySet());
            removed.removeAll(ctx.seenPaths);
            // 排除不在已扫描根下、或位于本轮枚举失败/被排除路径下的文件：
            // 它们本轮"未见"不代表已被删除
            removed.removeIf(p -> {
                Path pp = Path.of(p).toAbsolutePath().normalize();
                return ctx.scanRoots.stream().noneMatch(pp::startsWith)
                        || ctx.failedPaths.stream().anyMatch(pp::startsWith);
            });
            if (!removed.isEmpty()) {
                listener.onRemoved(removed);
            }
        }

        // Only files that reached a PhotoItem are counted, so entries discarded on cancellation do
        // not appear in the summary.
        ScanSummary summary = new ScanSummary(
                ctx.counts[0], ctx.counts[1], ctx.counts[2], ctx.counts[3]);
        long elapsed = System.currentTimeMillis() - scanT0;
        Log.info(() -> "[PV-SCAN] 扫描完成：img=" + summary.images() + " vid=" + summary.videos()
                + " aud=" + summary.audio() + " unreadable=" + summary.unreadable()
                + " emitted=" + ctx.emitted + " 耗时=" + elapsed + "ms");
        listener.onDone(summary);
    }

    /**
     * 枚举一个目录：本层媒体文件按修改时间降序收入批次，
     * 再按子树内最新媒体修改时间降序递归子目录。
     */
    private void scanDir(Path dir, Path rootPath, ScanContext ctx) {
        // Entries are read with NOFOLLOW_LINKS, so a symbolic link is neither a directory nor a
        // regular file and is skipped; links to folders are never followed and cannot create
        // loops.
        if (ctx.cancelled.getAsBoolean()) return;

        List<FileEntry> fileEntries = new ArrayList<>();
        List<Path> subdirs = new ArrayList<>();

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                // Returning here drops the entries already collected for this directory, and none
                // of them are added to seenPaths.
                if (ctx.cancelled.getAsBoolean()) return;
                java.nio.file.attribute.BasicFileAttributes attrs;
                try {
                    attrs = Files.readAttributes(entry, java.nio.file.attribute.BasicFileAttributes.class,
                            java.nio.file.LinkOption.NOFOLLOW_LINKS);
                } catch (IOException e) { ctx.counts[3]++; ctx.failedPaths.add(entry.toAbsolutePath().normalize()); continue; }
                if (attrs.isDirectory()) { subdirs.add(entry); continue; }
                if (!attrs.isRegularFile()) continue;
                MediaKind kind = kindOf(entry);
                if (kind == null) continue;
                fileEntries.add(new FileEntry(entry,
                        attrs.size(), attrs.lastModifiedTime().toMillis(),
                        attrs.creationTime().toMillis(), kind, rootPath));
            }
        } catch (IOException e) {
            // A directory that cannot be listed protects its whole subtree from the removal
            // difference, because every known path under it starts with this path.
            ctx.failedPaths.add(dir.toAbsolutePath().normalize());
            return;
        }

        fileEntries.sort((a, b) -> Long.compare(b.modified(), a.modified()));
        for (FileEntry entry : fileEntries) {
            ctx.pending.add(entry);
            // The key format must match the knownFiles keys and the one built in flushBatch;
            // otherwise every known file would look removed.
            ctx.seenPaths.add(entry.path().toAbsolutePath().normalize().toString());
            if (ctx.pending.size() >= BATCH_SIZE) flushBatch(ctx);
        }

        // 子目录按递归最新文件修改时间降序——无文件的空容器目录自然沉底
        subdirs.sort((a, b) -> Long.compare(dirLatestTime(b, ctx, rootPath), dirLatestTime(a, ctx, rootPath)));
        for (Path sub : subdirs) {
            if (ctx.cancelled.getAsBoolean()) return;
            // 备份目标目录整个子树不入库：其文件本轮未登记 seenPaths，会在下方差集中被判删并移除
            // 库里的旧备份。不属"不可读"，不计入 failedPaths
            if (isExcluded(sub, rootPath, ctx)) {
                Path n = sub.toAbsolutePath().normalize();
                // Backup subtrees are not added to failedPaths, so their known files fall into the
                // removal difference.
                if (ctx.backupRoot != null && n.startsWith(ctx.backupRoot)) continue;
                ctx.failedPaths.add(n); continue;
            }
            scanDir(sub, rootPath, ctx);
        }
    }

    /** 递归取 dir 子树内最新媒体文件修改时间，带缓存避免重复遍历。 */
    private long dirLatestTime(Path dir, ScanContext ctx, Path rootPath) {
        // The cache is keyed by the Path exactly as it was listed, with no normalizing, which
        // matches how scanDir passes the subdirectories.
        Long cached = ctx.latestCache.get(dir);
        if (cached != null) return cached;
        long latest = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (ctx.cancelled.getAsBoolean()) break;
                java.nio.file.attribute.BasicFileAttributes attrs;
                try {
                    attrs = Files.readAttributes(entry, java.nio.file.attribute.BasicFileAttributes.class,
                            java.nio.file.LinkOption.NOFOLLOW_LINKS);
                } catch (IOException e) { continue; }
                if (attrs.isDirectory()) {
                    // Excluded subtrees add nothing, so a folder that holds only a cache directory
                    // sorts as if it were empty.
                    if (isExcluded(entry, rootPath, ctx)) continue;
                    latest = Math.max(latest, dirLatestTime(entry, ctx, rootPath));
                    continue;
                }
                // Only media files count; a folder full of documents still gets 0 and sorts last.
                if (attrs.isRegularFile() && kindOf(entry) != null) {
                    latest = Math.max(latest, attrs.lastModifiedTime().toMillis());
                }
            }
        } catch (IOException e) {
            // 目录不可读时用已取得的值（默认 0）
        }
        ctx.latestCache.put(dir, latest);
        return latest;
    }

    /**
     * A monitored root is never excluded, even if it is hidden or named cache.
     */
    private static boolean isExcluded(Path dir, Path rootPath, ScanContext ctx) {
        if (dir.equals(rootPath)) return false;
        // 整块排除备份目标目录树
        if (ctx.backupRoot != null && dir.toAbsolutePath().normalize().startsWith(ctx.backupRoot)) return true;
        try {
            // The name must be exactly cache, in lower case; a hidden check that fails with an
            // IOException excludes the folder.
            return Files.isHidden(dir) || "cache".equals(dir.getFileName().toString());
        } catch (IOException e) {
            return true;
        }
    }

    /** 备份目标目录（归一化绝对路径），未设置返回 null（不启用备份目录排除）。 */
    private static Path backupRootPath() {
        // Read once per ScanContext; any exception, such as the settings failing to load, turns
        // exclusion of the backup folder off.
        try {
            String t = AppSettings.getInstance().getBackupTarget();
            if (t == null || t.isBlank()) return null;
            return Path.of(t).toAbsolutePath().normalize();
        } catch (Exception e) { return null; }
    }

    /**
     * Copies and clears pending first, so entries added during the flush start a new batch.
     */
    private void flushBatch(ScanContext ctx) {
        // 取消时丢弃残余，不再读 EXIF
        if (ctx.cancelled.getAsBoolean()) { ctx.pending.clear(); return; }
        if (ctx.pending.isEmpty()) return;
        List<FileEntry> batch = new ArrayList<>(ctx.pending);
        ctx.pending.clear();

        // 分离：需读 EXIF / 复用已有（knownFiles 中同 path 且 size+modified 一致）
        List<PhotoItem> reused = new ArrayList<>();
        List<FileEntry> needExif = new ArrayList<>();
        // needExif 各项在 batch 中的原索引
        List<Integer> needExifIdx = new ArrayList<>();
        for (int i = 0; i < batch.size(); i++) {
            FileEntry fe = batch.get(i);
            String key = fe.path().toAbsolutePath().normalize().toString();
            PhotoItem ex = ctx.knownFiles.get(key);
            // Example: a known item with size 1200 and modified time 500 is reused only if the
            // file on disk still has size 1200 and modified time 500; a change in either, or
            // forceReparse, sends it to needExif.
            if (!ctx.forceReparse && ex != null && ex.size() == fe.size() && ex.modified() == fe.modified()) {
                reused.add(ex);
            } else {
                needExif.add(fe);
                needExifIdx.add(i);
            }
        }

        // 先推送复用项（无 EXIF 调用）
        if (!reused.isEmpty()) {
            // Reused items are counted here because they never reach the switch in the EXIF loop
            // below.
            ctx.emitted += reused.size();
            for (PhotoItem it : reused) {
                switch (it.kind()) {
                    case IMAGE -> ctx.counts[0]++;
                    case VIDEO -> ctx.counts[1]++;
                    case AUDIO -> ctx.counts[2]++;
                }
            }
            Log.info(() -> "[PV-SCAN] 批处理：复用=" + reused.size() + " 需EXIF=" + needExif.size());
            ctx.listener.onReused(reused, ctx.emitted);
        }

        if (needExif.isEmpty()) return;

        // 只对 IMAGE 提交线程池并行读 EXIF
        List<Future<ExifReader.PerFileResult>> futures = new ArrayList<>(needExif.size());
        for (FileEntry fe : needExif) {
            if (fe.kind() == MediaKind.IMAGE) {
                futures.add(EXIF_POOL.submit(() -> ExifReader.readExif(fe.path().toFile())));
            } else {
                futures.add(null); // 非图片不读 EXIF
            }
        }

        List<PhotoItem> items = new ArrayList<>(needExif.size());
        for (int i = 0; i < needExif.size(); i++) {
            // Breaking stops waiting for results, and the cancellation check after the loop then
            // drops the partial batch.
            if (ctx.cancelled.getAsBoolean()) break;
            FileEntry fe = needExif.get(i);
            long sortTime = fe.modified();
            int orientation = 1;
            int width = 0, height = 0;

            Future<ExifReader.PerFileResult> fu = futures.get(i);
            if (fu != null) {
                try {
                    ExifReader.PerFileResult result = fu.get();
                    long exifTime = result.dateTaken();
                    // If no usable date was read, sortTime stays at the modification time, while
                    // orientation 1 and the 0×0 size stay as defaults.
                    if (exifTime >= MIN_VALID_TIME_MILLIS) sortTime = exifTime;
                    orientation = result.orientation();
                    width = result.width();
                    height = result.height();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) { /* 读取失败时沿用修改时间与默认值 */ }
            }

            switch (fe.kind()) {
                case IMAGE -> ctx.counts[0]++;
                case VIDEO -> ctx.counts[1]++;
                case AUDIO -> ctx.counts[2]++;
            }
            items.add(new PhotoItem(fe.path(), fe.size(), fe.modified(), sortTime,
                    fe.created(), orientation, width, height, fe.kind(), fe.root(), true));
        }

        // 取消时丢弃本批结果
        if (ctx.cancelled.getAsBoolean()) return;
        ctx.emitted += items.size();
        ctx.listener.onBatch(items, ctx.emitted);
    }

    /**
     * Handles an explicit file list with no knownFiles, so every file goes through the EXIF path
     * and no removal step runs.
     */
    public void scanFiles(List<Path> files, Function<Path, Path> rootOf,
                          Listener listener, BooleanSupplier cancelled) {
        ScanContext ctx = new ScanContext(listener, cancelled, null);

        for (Path file : files) {
            if (cancelled.getAsBoolean()) break;
            // 备份目标目录内的文件跳过不入库
            if (ctx.backupRoot != null
                    && file.toAbsolutePath().normalize().startsWith(ctx.backupRoot)) continue;
            java.nio.file.attribute.BasicFileAttributes attrs;
            // Unlike scanDir, this read follows symbolic links, and a file that cannot be read
            // only raises the unreadable count.
            try { attrs = Files.readAttributes(file, java.nio.file.attribute.BasicFileAttributes.class); } catch (IOException e) { ctx.counts[3]++; continue; }
            if (!attrs.isRegularFile()) continue;
            MediaKind kind = kindOf(file);
            if (kind == null) continue;
            ctx.pending.add(new FileEntry(file,
                    attrs.size(), attrs.lastModifiedTime().toMillis(),
                    attrs.creationTime().toMillis(), kind, rootOf.apply(file)));
        }
        // All listed files go into one flush, whatever BATCH_SIZE is.
        flushBatch(ctx);
        if (cancelled.getAsBoolean()) return;
        listener.onDone(new ScanSummary(ctx.counts[0], ctx.counts[1], ctx.counts[2], ctx.counts[3]));
    }

    /**
     * Decides by extension alone, without touching the file.
     */
    public static boolean isMediaFile(Path file) {
        return MEDIA_EXTENSIONS.contains(extensionOf(file));
    }

    /**
     * Returns null for any extension outside the three sets; callers skip such files.
     */
    private static MediaKind kindOf(Path file) {
        String ext = extensionOf(file);
        if (IMAGE_EXTENSIONS.contains(ext)) return MediaKind.IMAGE;
        if (VIDEO_EXTENSIONS.contains(ext)) return MediaKind.VIDEO;
        if (AUDIO_EXTENSIONS.contains(ext)) return MediaKind.AUDIO;
        return null;
    }

    private static String extensionOf(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Example: IMG.JPG gives jpg, a.tar.gz gives gz, and both .hidden and name. give an empty
        // extension, which matches no set.
        return dot > 0 && dot < name.length() - 1 ?
                name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /**
     * Per-run mutable state, used only from the scanning thread; the EXIF workers see only file
     * paths.
     */
    private static final class ScanContext {
        final List<FileEntry> pending = new ArrayList<>(BATCH_SIZE);
        final int[] counts = new int[4]; // [0]=images, [1]=videos, [2]=audio, [3]=unreadable
        int emitted;
        final Listener listener;
        final BooleanSupplier cancelled;
        final Map<String, PhotoItem> knownFiles;
        final boolean forceReparse;
        final Path backupRoot; // 备份目标目录（归一化），整块不入库；null=未启用
        final Set<String> seenPaths = new HashSet<>(); // 本轮扫描发现的所有绝对路径，用于差集删除
        final Set<Path> scanRoots = new HashSet<>(); // 本轮实际扫描过的根
        final Set<Path> failedPaths = new HashSet<>(); // 本轮枚举失败或被排除的路径
        final Map<Path, Long> latestCache = new HashMap<>();

        ScanContext(Listener listener, BooleanSupplier cancelled, Map<String, PhotoItem> knownFiles) {
            this(listener, cancelled, knownFiles, false);
        }

        ScanContext(Listener listener, BooleanSupplier cancelled,
                    Map<String, PhotoItem> knownFiles, boolean forceReparse) {
            this.listener = listener;
            this.cancelled = cancelled;
            // A null knownFiles becomes an empty map, so lookups and the isEmpty check in scan
            // never need a null test.
            this.knownFiles = knownFiles != null ? knownFiles : Map.of();
            this.forceReparse = forceReparse;
            this.backupRoot = backupRootPath();
        }
    }

    public record ScanSummary(int images, int videos, int audio, int unreadable) {
        /**
         * Excludes unreadable entries, so it counts only the media items produced.
         */
        public int total() {
            return images + videos + audio;
        }
    }
}
