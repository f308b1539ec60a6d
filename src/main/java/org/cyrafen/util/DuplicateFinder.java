/*
 * Finds groups of same-content PhotoItems by passing candidates through checks that cost more at
 * each step. The steps are equal size, MD5 of the first bytes, MD5 of the first 64 KB, and then
 * either an MD5 of sampled chunks (files of 10 MB or more) or a whole-file MD5 (smaller files).
 * After each step only items that share a key with another item go on, so most files are read only
 * at their head. A single MessageDigest serves every helper, and each helper resets it first.
 * Newly computed hashes are stored on the items and returned for the caller to persist.
 */
package org.cyrafen.util;

import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.cyrafen.model.PhotoItem;

/**
 * 重复文件检测（5 级筛选，全部用 MD5）：
 *
 * <pre>
 *   [1] 文件大小：size 不同 → 跳过读文件，直接丢弃
 *         │候选 ↓
 *   [2] 前 4 KB MD5：相同才进下一级
 *         │候选 ↓
 *   [3] 前 64 KB MD5：相同才进下一级
 *         │候选 ↓
 *   [4] 采样 MD5：
 *         • 大文件（≥100MB）：8 个均匀分布的位置
 *         • 中文件（10–100MB）：4 个均匀分布的位置
 *         • 小文件（<10MB）：不采样，直接进第5级
 *         │小文件候选 ↓
 *   [5] 全量 MD5：只处理通过第3级的小文件
 *         │采样相同的大文件 → 直接判定重复（无需全量读）
 * </pre>
 */
public final class DuplicateFinder {
    /**
     * Files below 10485760 bytes skip sampling and get a full-content hash in stage 5; files at or
     * above it are sampled instead.
     */
    private static final long SMALL_FILE_LIMIT = 10 * 1024 * 1024;
    /**
     * At or above 104857600 bytes sampleHash reads 8 chunks instead of 4.
     */
    private static final long LARGE_FILE_LIMIT = 100 * 1024 * 1024;
    /**
     * Serves as the read buffer length and as the byte count hashed by partialHash and by each
     * sampled chunk.
     */
    private static final int CHUNK_SIZE = 65536;

    /**
     * Only static members; not instantiable.
     */
    private DuplicateFinder() {
    }

    /**
     * Returns groups of items judged identical, each with at least two members, in first-seen key
     * order. progressCallback may be null; otherwise it gets the fraction done (0–0.15, 0.15–0.35,
     * 0.35–0.80, 0.80–1.0 across stages 2–5) and the name of the item just handled. cancelCheck is
     * polled before every item and must not be null.
     */
    public static DuplicateResult findDuplicates(List<PhotoItem> items, BooleanSupplier cancelCheck,
                                                  BiConsumer<Double, String> progressCallback) {
        Log.info(() -> "[PV-DUP] findDuplicates 进入，items=" + items.size());
        // ---- 第1级：按文件大小分桶，size不同直接跳过 ----
        Map<Long, List<PhotoItem>> sizeBuckets = new LinkedHashMap<>();
        for (PhotoItem item : items) {
            // Zero or negative sizes never enter matching, so empty files are never reported.
            if (item.size() <= 0) continue;
            sizeBuckets.computeIfAbsent(item.size(), k -> new ArrayList<>()).add(item);
        }
        // quickSurvivors 收集所有同size的候选
        List<PhotoItem> quickSurvivors = new ArrayList<>();
        // A size seen once cannot have a duplicate, so singleton buckets are dropped;
        // LinkedHashMap keeps first-seen order.
        for (List<PhotoItem> bucket : sizeBuckets.values()) {
            if (bucket.size() >= 2) {
                quickSurvivors.addAll(bucket);
            }
        }
        int quickTotal = quickSurvivors.size();
        Log.info(() -> "[PV-DUP] 第1级(size)完成：bySize桶数=" + sizeBuckets.size() + "，同size候选=" + quickTotal + (quickTotal == 0 ? " → 略过后续级别" : ""));
        // No two items share a size, so no file is opened.
        if (quickSurvivors.isEmpty()) {
            return new DuplicateResult(List.of(), false);
        }

        try {
            // Created once and handed to every hash helper, which resets it before use, so no
            // state carries between items.
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // ---- 第2级：前4KB MD5 ----
            int quickDone = 0;
            Log.info(() -> "[PV-DUP] 第2级(quickHash-4KB)开始，待处理=" + quickTotal);
            Map<String, List<PhotoItem>> quickMap = new LinkedHashMap<>();
            for (PhotoItem item : quickSurvivors) {
                // Cancelling here discards all work and returns an empty cancelled result.
                if (cancelCheck.getAsBoolean()) {
                    final int quickDoneCount = quickDone;
                    Log.info(() -> "[PV-DUP] 第2级被取消，已处理=" + quickDoneCount + "/" + quickTotal);
                    return new DuplicateResult(List.of(), true);
                }
                String qh = quickHash(item, md5);
                // Null means the file could not be read; the item drops out of later stages but
                // still counts toward progress.
                if (qh != null) {
                    quickMap.computeIfAbsent(qh, k -> new ArrayList<>()).add(item);
                }
                quickDone++;
                if (progressCallback != null) {
                    // Example: with 40 candidates, after the 10th the fraction is 0.15 × 10/40 =
                    // 0.0375.
                    progressCallback.accept(0.15 * ((double) quickDone / quickTotal), item.name());
                }
            }
            // 收集第2级命中的候选
            List<PhotoItem> partialSurvivors = new ArrayList<>();
            // Keys here are the hash alone, so a bucket can mix sizes; later stages still separate
            // them because sampled offsets and full contents depend on size.
            for (List<PhotoItem> bucket : quickMap.values()) {
                if (bucket.size() >= 2) {
                    partialSurvivors.addAll(bucket);
                }
            }
            Log.info(() -> "[PV-DUP] 第2级完成：byQuick桶数=" + quickMap.size() + "，命中候选=" + partialSurvivors.size() + (partialSurvivors.isEmpty() ? " → 略过后续级别" : ""));
            if (partialSurvivors.isEmpty()) {
                return new DuplicateResult(List.of(), false);
            }

            // ---- 第3级：前64KB MD5 ----
            int partialTotal = partialSurvivors.size();
            int partialDone = 0;
            Log.info(() -> "[PV-DUP] 第3级(partialHash-64KB)开始，待处理=" + partialTotal);
            Map<String, List<PhotoItem>> partialMap = new LinkedHashMap<>();
            for (PhotoItem item : partialSurvivors) {
                if (cancelCheck.getAsBoolean()) {
                    final int partialDoneCount = partialDone;
                    Log.info(() -> "[PV-DUP] 第3级被取消，已处理=" + partialDoneCount + "/" + partialTotal);
                    return new DuplicateResult(List.of(), true);
                }
                String ph = partialHash(item, md5);
                if (ph != null) {
                    partialMap.computeIfAbsent(ph, k -> new ArrayList<>()).add(item);
                }
                partialDone++;
                if (progressCallback != null) {
                    // Stage 3 maps onto 0.15–0.35: halfway through, 0.15 + 0.20 × 0.5 = 0.25.
                    progressCallback.accept(0.15 + 0.20 * ((double) partialDone / partialTotal), item.name());
                }
            }
            // 收集第3级命中的候选
            List<PhotoItem> sampleSurvivors = new ArrayList<>();
            for (List<PhotoItem> bucket : partialMap.values()) {
                if (bucket.size() >= 2) {
                    sampleSurvivors.addAll(bucket);
                }
            }
            Log.info(() -> "[PV-DUP] 第3级完成：byPartial桶数=" + partialMap.size() + "，命中候选=" + sampleSurvivors.size() + (sampleSurvivors.isEmpty() ? " → 略过后续级别" : ""));
            if (sampleSurvivors.isEmpty()) {
                return new DuplicateResult(List.of(), false);
            }

            // ---- 第4级：采样 Hash（仅 ≥10MB 的文件）----
            int sampleTotal = sampleSurvivors.size();
            int sampleDone = 0;
            int cacheReused = 0;
            Map<String, List<PhotoItem>> sampleMap = new LinkedHashMap<>();
            List<PhotoItem> needFullHashList = new ArrayList<>();
            // Path string to {size, modified, hash} for each hash computed in this run; hashes
            // taken from item.cachedHash() are not added, so the caller receives only new work.
            Map<String, Object[]> newCacheEntries = new HashMap<>();

            Log.info(() -> "[PV-DUP] 第4级(sampleHash)开始，采样候选=" + sampleTotal);
            for (PhotoItem item : sampleSurvivors) {
                if (cancelCheck.getAsBoolean()) {
                    final int sampleDoneCount = sampleDone;
                    Log.info(() -> "[PV-DUP] 第4级被取消，已处理=" + sampleDoneCount + "/" + sampleTotal);
                    // Unlike stages 2 and 3, a cancel here breaks out and keeps what was already
                    // bucketed, so the result can be partial.
                    break;
                }
                // Example: a 5 MB file (5242880 < 10485760) is deferred to stage 5, while a 50 MB
                // file is sampled with 4 chunks.
                if (item.size() < SMALL_FILE_LIMIT) {
                    needFullHashList.add(item);
                } else {
                    // A cached hash is used as-is and not recomputed; stage 5 reads and writes the
                    // same cachedHash field for small files.
                    String hash = item.cachedHash();
                    if (hash != null) {
                        cacheReused++;
                    } else {
                        hash = sampleHash(item, md5);
                        if (hash != null) {
                            item.setCachedHash(hash);
                            newCacheEntries.put(item.path().toString(), new Object[]{item.size(), item.modified(), hash});
                        }
                    }
                    if (hash != null) {
                        sampleMap.computeIfAbsent(hash, k -> new ArrayList<>()).add(item);
                    }
                }
                sampleDone++;
                if (progressCallback != null) {
                    progressCallback.accept(0.35 + 0.45 * ((double) sampleDone / sampleTotal), item.name());
                }
            }

            // 采样被取消时，已处理文件的结果保留返回
            List<List<PhotoItem>> duplicates = new ArrayList<>();
            // Equal sample hashes are final: large files are grouped on their sampled chunks alone
            // and never fully read.
            for (List<PhotoItem> bucket : sampleMap.values()) {
                if (bucket.size() >= 2) {
                    duplicates.add(bucket);
                }
            }
            final int reusedCount = cacheReused;
            Log.info(() -> "[PV-DUP] 第4级完成：采样重复组=" + duplicates.size() + " 缓存命中=" + reusedCount + " 新计算=" + newCacheEntries.size() + " 进入第5级小文件=" + needFullHashList.size());

            // ---- 第5级：全量 Hash（仅小文件）----
            // 采样已相同的大文件不会进入此级，直接判定为重复
            if (!needFullHashList.isEmpty() && !cancelCheck.getAsBoolean()) {
                int fullTotal = needFullHashList.size();
                int fullDone = 0;
                int fullCacheHit = 0;
                Log.info(() -> "[PV-DUP] 第5级(fullHash)开始，小文件候选=" + fullTotal);
                Map<String, List<PhotoItem>> fullMap = new LinkedHashMap<>();
                for (PhotoItem item : needFullHashList) {
                    if (cancelCheck.getAsBoolean()) {
                        final int fullDoneCount = fullDone;
                        Log.info(() -> "[PV-DUP] 第5级被取消，已处理=" + fullDoneCount + "/" + fullTotal);
                        break;
                    }
                    String hash = item.cachedHash();
                    if (hash != null) {
                        fullCacheHit++;
                    } else {
                        // Null comes from either cancellation or a read error; only the former
                        // stops the loop, while an unreadable file is skipped and still counted.
                        hash = fullHash(item, md5, cancelCheck);
                        if (hash == null) {
                            if (cancelCheck.getAsBoolean()) {
                                final int fullDoneCount = fullDone;
                                Log.info(() -> "[PV-DUP] computeFullHash返回null(取消)，已处理=" + fullDoneCount);
                                break;
                            }
                        } else {
                            item.setCachedHash(hash);
                            newCacheEntries.put(item.path().toString(), new Object[]{item.size(), item.modified(), hash});
                        }
                    }
                    if (hash != null) {
                        fullMap.computeIfAbsent(hash, k -> new ArrayList<>()).add(item);
                    }
                    fullDone++;
                    if (progressCallback != null) {
                        progressCallback.accept(0.80 + 0.20 * ((double) fullDone / fullTotal), item.name());
                    }
                }
                // Stage 5 groups are appended after the sampled groups, so large-file groups come
                // first in the result.
                for (List<PhotoItem> bucket : fullMap.values()) {
                    if (bucket.size() >= 2) {
                        duplicates.add(bucket);
                    }
                }
                final int fullCacheHitResult = fullCacheHit;
                Log.info(() -> "[PV-DUP] 第5级完成：小文件重复组增量=" + duplicates.size() + " 缓存命中=" + fullCacheHitResult);
            }

            // Polled once more, so a cancel that arrives after the last loop still marks the
            // result cancelled even though every candidate was processed.
            boolean wasCancelled = cancelCheck.getAsBoolean();
            Log.info(() -> "[PV-DUP] 最终：重复组=" + duplicates.size() + "，cancelled=" + wasCancelled + "，新计算哈希=" + newCacheEntries.size());
            return new DuplicateResult(duplicates, wasCancelled, newCacheEntries);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected to run.
            throw new IllegalStateException("MD5 algorithm not available", e);
        }
    }

    /**
     * 第2级：快速 Hash — 只读前 4KB，拦截 size 相同但内容不同的文件。
     */
    private static String quickHash(PhotoItem item, MessageDigest md) {
        // Hashes whatever one read returns, at most 4096 bytes; zero bytes read yields the digest
        // of no input, and any exception becomes null.
        try (InputStream input = Files.newInputStream(item.path())) {
            md.reset();
            byte[] buf = new byte[4096];
            int n = input.read(buf);
            if (n > 0) md.update(buf, 0, n);
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 第3级：部分 Hash — 只读前 64KB。
     */
    private static String partialHash(PhotoItem item, MessageDigest md) {
        try (InputStream input = Files.newInputStream(item.path())) {
            md.reset();
            byte[] buf = new byte[CHUNK_SIZE];
            int read;
            int total = 0;
            // Loops because a read may return fewer bytes than asked; it stops at 65536 bytes or
            // end of stream, so files shorter than 64 KB are hashed whole.
            while (total < CHUNK_SIZE && (read = input.read(buf, 0, CHUNK_SIZE - total)) > 0) {
                md.update(buf, 0, read);
                total += read;
            }
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 采样 Hash：根据文件大小均匀采样多个位置，避免中间差异导致误判。
     *
     * <ul>
     *   <li>大文件（≥100MB）：8个位置，各最多 64KB</li>
     *   <li>其他文件：4个位置，各最多 64KB</li>
     * </ul>
     */
    private static String sampleHash(PhotoItem item, MessageDigest md) {
        long size = item.size();
        // Reached only for files of at least 10 MB, so only 4 or 8 positions occur.
        int positions = size >= LARGE_FILE_LIMIT ? 8 : 4;

        try (var raf = new RandomAccessFile(item.path().toFile(), "r")) {
            md.reset();
            byte[] buf = new byte[CHUNK_SIZE];
            // 均匀分布采样位置，第一段在开头，最后一段在结尾
            long available = Math.max(0, size - CHUNK_SIZE);
            for (int i = 0; i < positions; i++) {
                long offset;
                if (positions == 1) {
                    offset = 0;
                } else {
                    // Example: a 209715200-byte file with 8 positions has available = 209649664,
                    // so i = 1 gives offset 29949952 and i = 7 gives 209649664, whose 65536-byte
                    // chunk ends on the last byte.
                    offset = (available * i) / (positions - 1);
                }
                raf.seek(offset);
                // Caps the chunk at the bytes left after offset.
                int toRead = (int) Math.min(CHUNK_SIZE, size - offset);
                int read = 0;
                while (read < toRead) {
                    int n = raf.read(buf, read, toRead - read);
                    // A short or failed read ends this chunk, and the bytes already read are still
                    // hashed.
                    if (n <= 0) break;
                    read += n;
                }
                // 混入位置标识，防止不同位置内容碰巧相同时哈希求同
                md.update(("POS:" + i + "@" + offset + ";").getBytes());
                if (read > 0) {
                    md.update(buf, 0, read);
                }
            }
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 全量 Hash：读取整个文件，仅用于小文件（<10MB）。
     * 支持取消检查。
     */
    private static String fullHash(PhotoItem item, MessageDigest md, BooleanSupplier cancelCheck) {
        try (InputStream input = Files.newInputStream(item.path())) {
            md.reset();
            byte[] buf = new byte[CHUNK_SIZE];
            int read;
            // Polls cancellation before each 64 KB block, so a cancel aborts mid-file with null
            // rather than a partial digest.
            while ((read = input.read(buf)) != -1) {
                if (cancelCheck.getAsBoolean()) {
                    return null;
                }
                md.update(buf, 0, read);
            }
            return toHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, negatives included since Formatter treats a
     * Byte as unsigned, giving 32 characters for an MD5 digest.
     */
    private static String toHex(byte[] hash) {
        StringBuilder sb = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            sb.append("%02x".formatted(b));
        }
        return sb.toString();
    }

    /**
     * hashes holds the cache entries computed during the run and is empty for early exits.
     */
    public record DuplicateResult(List<List<PhotoItem>> duplicates, boolean cancelled,
                                   Map<String, Object[]> hashes) {
        /**
         * Used by early exits, which have computed nothing to cache.
         */
        public DuplicateResult(List<List<PhotoItem>> duplicates, boolean cancelled) {
            this(duplicates, cancelled, Map.of());
        }

        /**
         * Bean-style aliases for the record accessors.
         */
        public List<List<PhotoItem>> getDuplicates() {
            return duplicates;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
