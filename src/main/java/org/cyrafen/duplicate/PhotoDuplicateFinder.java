/*
 * Finds groups of near-duplicate photos among the image items it is given. Each image gets three
 * 64-bit fingerprints: a DCT-based hash, a gradient hash and a colour histogram hash. A
 * fingerprint is reused from the caller's cache when the file's size and modification time still
 * match; otherwise it is computed from a disk-cached thumbnail or by decoding the file. All valid
 * images are then compared pairwise in parallel and joined with union-find. Each resulting cluster
 * is trimmed around its most central member, and the groups are ordered so the best copy comes
 * first.
 */
package org.cyrafen.duplicate;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.cyrafen.controller.DiskCache;
import org.cyrafen.model.PhotoHash;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.Log;

/**
 * Instances hold only the optional thumbnail cache, so one finder can serve repeated scans.
 */
public class PhotoDuplicateFinder {

    /**
     * Side of the grayscale square used for the DCT and gradient hashes.
     */
    private static final int GRAY_SIZE = 32;
    /**
     * Doubles as the size of the low-frequency DCT block and as the JPEG subsampling step.
     */
    private static final int DCT_BLOCK = 8;
    /**
     * One column wider than the height, so each of the 8 rows yields 8 left/right comparisons, 64
     * bits in all.
     */
    private static final int DHASH_WIDTH = 9;
    private static final int DHASH_HEIGHT = 8;
    /**
     * Thumbnail size requested from the disk cache.
     */
    private static final int THUMB_SIZE = 256;
    private static final int COLOR_SIZE = 64;
    /**
     * 8 hue ranges × 2 saturation levels × 2 brightness levels, one hash bit per bin.
     */
    private static final int COLOR_BINS = 32;

    /** Thumbnail disk cache; nullable, then every image is decoded from its file. */
    private final DiskCache cache;

    public PhotoDuplicateFinder(DiskCache cache) {
        this.cache = cache;
    }

    /**
     * Runs in four stages: hashing, pairwise comparison, clustering and refinement. Progress is
     * reported as a fraction, 0–0.7 while hashing and 0.7–1.0 while comparing. A null sensitivity
     * falls back to NORMAL. Cancelling during hashing stops only the hashing; comparison still
     * runs on the hashes already available.
     */
    public Result find(List<PhotoItem> items, Map<String, PhotoHash> cachedHashes,
                       Sensitivity sensitivity, BooleanSupplier cancelCheck,
                       BiConsumer<Double, String> progressCb,
                       BiFunction<Integer, Integer, String> compareLabel) {
        if (sensitivity == null) sensitivity = Sensitivity.NORMAL;

        List<PhotoItem> images = new ArrayList<>();
        for (PhotoItem item : items) {
            if (item.image()) images.add(item);
        }
        int totalImages = images.size();
        int totalFinal = totalImages;
        Log.info(() -> "[PV-VDUP] 待检测图片数：" + totalFinal);

        if (totalImages == 0) {
            return new Result(List.of(), Map.of());
        }

        // 1. 计算哈希（优先使用缓存）
        Map<String, PhotoHash> hashes = new HashMap<>();
        List<PhotoItem> toCompute = new ArrayList<>();

        for (PhotoItem item : images) {
            String pathStr = item.path().toString();
            PhotoHash cached = cachedHashes.get(pathStr);
            // A cached hash counts only if both size and modification time equal the item's
            // current values; otherwise the file is rehashed.
            if (cached != null && cached.size() == item.size() && cached.modified() == item.modified()) {
                hashes.put(pathStr, cached);
            } else {
                toCompute.add(item);
            }
        }
        Log.info(() -> "[PV-VDUP] 缓存命中：" + hashes.size() + "，待计算：" + toCompute.size());

        Map<String, PhotoHash> newHashes = new HashMap<>();
        int computeIdx = 0;
        int totalCompute = toCompute.size();
        for (PhotoItem item : toCompute) {
            if (cancelCheck.getAsBoolean()) {
                int idx = computeIdx;
                Log.info(() -> "[PV-VDUP] 计算被取消，已处理：" + idx + "/" + totalCompute);
                break;
            }
            // A null hash means the image could not be loaded; that item is then left out of all
            // later stages.
            PhotoHash hash = computeHash(item);
            if (hash != null) {
                String pathStr = item.path().toString();
                hashes.put(pathStr, hash);
                newHashes.put(pathStr, hash);
            }
            computeIdx++;
            // Reports every 64 items. For example, item 128 of 256 gives 128/256 × 0.7 = 0.35.
            if (progressCb != null && computeIdx % 64 == 0) {
                double pct = (double) computeIdx / totalCompute * 0.7;
                progressCb.accept(pct, item.name());
            }
        }
        Log.info(() -> "[PV-VDUP] 新计算哈希：" + newHashes.size());

        // 2. 两两比对（并行，Union-Find 聚类）
        List<PhotoItem> valid = new ArrayList<>();
        // Filtering `images` rather than `hashes` keeps the caller's item order, which decides the
        // union-find indices.
        for (PhotoItem item : images) {
            if (hashes.containsKey(item.path().toString())) {
                valid.add(item);
            }
        }
        int total = valid.size();
        Log.info(() -> "[PV-VDUP] 有效哈希数：" + total + "，开始两两比对");

        // At 30000 images the loop makes about 450 million pair comparisons (30000 × 29999 / 2).
        if (total >= 30000) {
            Log.warn(() -> "[PV-VDUP] 待比对图片规模较大（" + total + "），O(n²) 比对预计耗时较长，建议按文件夹或日期缩小范围。");
        }

        // Copying the hashes into primitive arrays avoids map lookups and object access inside the
        // O(n²) loop.
        long[] phashes = new long[total];
        long[] dhashes = new long[total];
        long[] chashes = new long[total];
        for (int i = 0; i < total; i++) {
            PhotoHash h = hashes.get(valid.get(i).path().toString());
            phashes[i] = h.phash();
            dhashes[i] = h.dhash();
            chashes[i] = h.chash();
        }

        int[] parent = new int[total];
        int[] rank = new int[total];
        for (int i = 0; i < total; i++) parent[i] = i;

        int phashMax = sensitivity.phashMax;
        int dhashMax = sensitivity.dhashMax;
        int chashMax = sensitivity.chashMax;

        // `find` rewrites `parent` through path compression, so union, including its finds, must
        // run under this single lock.
        final Object unionLock = new Object();
        final Object cbLock = new Object();

        AtomicLong pairCount = new AtomicLong();
        AtomicInteger done = new AtomicInteger();
        AtomicBoolean cancelFlag = new AtomicBoolean();
        // Targets about 200 progress callbacks. For example, 1000 images give one callback every 5
        // completed rows, and fewer than 200 images give one per row.
        int cbEvery = Math.max(1, total / 200);

        // Row i compares i only with later indices, so each unordered pair is tested once. Earlier
        // rows do more work.
        IntStream.range(0, total).parallel().forEach(i -> {
            if (cancelFlag.get() || cancelCheck.getAsBoolean()) {
                cancelFlag.set(true);
                return;
            }
            long pi = phashes[i], di = dhashes[i], ci = chashes[i];
            for (int j = i + 1; j < total; j++) {
                // A pair is linked only when all three Hamming distances are within the
                // sensitivity limits.
                if (Long.bitCount(pi ^ phashes[j]) <= phashMax
                        && Long.bitCount(di ^ dhashes[j]) <= dhashMax
                        && Long.bitCount(ci ^ chashes[j]) <= chashMax) {
                    synchronized (unionLock) {
                        union(parent, rank, i, j);
                    }
                    // Counts every qualifying pair, including pairs whose items were already in
                    // the same set.
                    pairCount.incrementAndGet();
                }
                // 每 4096 次迭代检查一次取消
                if (((j - i) & 0xFFF) == 0 && cancelCheck.getAsBoolean()) {
                    cancelFlag.set(true);
                    break;
                }
            }
            int count = done.incrementAndGet();
            if (progressCb != null && (count % cbEvery == 0)) {
                synchronized (cbLock) {
                    String label = compareLabel != null
                            ? compareLabel.apply(count, total)
                            : count + "/" + total;
                    double pct = 0.7 + (double) count / total * 0.3;
                    progressCb.accept(pct, label);
                }
            }
        });

        long pairCountFinal = pairCount.get();
        Log.info(() -> "[PV-VDUP] 相似对数：" + pairCountFinal);

        // 3. 按 Union-Find 根节点分组
        Map<Integer, List<PhotoItem>> clusters = new HashMap<>();
        for (int i = 0; i < total; i++) {
            // Runs after the parallel stream has finished, so path compression here needs no lock.
            int root = find(parent, i);
            clusters.computeIfAbsent(root, k -> new ArrayList<>()).add(valid.get(i));
        }

        // 4. 每聚类二次过滤 + 构建结果
        List<List<PhotoItem>> groups = new ArrayList<>();
        for (List<PhotoItem> cluster : clusters.values()) {
            // Singletons are images with no similar partner and never form a group.
            if (cluster.size() < 2) continue;
            // Union-find links transitively, so A–B and B–C pull A and C together even if they
            // differ a lot. Refining checks each member against one central image.
            List<PhotoItem> refined = filterCluster(cluster, hashes, sensitivity);
            if (refined.size() >= 2) {
                // Puts the preferred copy first. groupExtraBytes relies on this order.
                refined.sort(PhotoDuplicateFinder::comparePhotos);
                groups.add(refined);
            }
        }

        // Groups that would free the most bytes come first, with ties broken by the first item's
        // path.
        groups.sort((a, b) -> {
            long badA = groupExtraBytes(a);
            long badB = groupExtraBytes(b);
            int cmp = Long.compare(badB, badA);
            if (cmp != 0) return cmp;
            return a.get(0).path().compareTo(b.get(0).path());
        });

        Log.info(() -> "[PV-VDUP] 相似组数：" + groups.size());
        // The returned hash map holds only the hashes computed in this call, not the cache hits.
        return new Result(groups, newHashes);
    }

    /**
     * The DCT and gradient hashes share one 32×32 grayscale copy. The colour hash uses its own
     * 64×64 RGB copy.
     */
    private PhotoHash computeHash(PhotoItem item) {
        BufferedImage img = loadThumbnail(item);
        if (img == null) return null;

        BufferedImage gray32 = scaleTo32Gray(img);
        long phash = computePhash(gray32);
        long dhash = computeDhash(gray32);

        BufferedImage color64 = scaleTo64(img);
        long chash = computeChash(color64);

        return new PhotoHash(phash, dhash, chash, item.size(), item.modified());
    }

    private BufferedImage scaleTo64(BufferedImage src) {
        BufferedImage out = new BufferedImage(COLOR_SIZE, COLOR_SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, COLOR_SIZE, COLOR_SIZE, null);
        g.dispose();
        return out;
    }

    /**
     * Public entry point for hashing a single item, using the same loading and hashing steps as
     * `find`.
     */
    public PhotoHash hash(PhotoItem item) {
        return computeHash(item);
    }

    /**
     * Tries the disk cache first, keyed by path, size, modification time and thumbnail size. A
     * cache exception is logged and treated as a miss, so decoding still runs.
     */
    private BufferedImage loadThumbnail(PhotoItem item) {
        String pathStr = item.path().toString();
        BufferedImage img = null;

        if (cache != null) {
            try {
                img = cache.get(pathStr, item.size(), item.modified(), THUMB_SIZE);
            } catch (Exception e) {
                Log.error(() -> "[PV-VDUP] 缩略图缓存查询失败：" + e.getMessage(), e);
            }
        }

        if (img == null) {
            img = decodeImage(item);
        }

        return img;
    }

    private BufferedImage decodeImage(PhotoItem item) {
        File file = item.path().toFile();
        String name = item.nameLower();

        // JPEGs are read at reduced resolution because hashing needs at most a 64×64 image.
        if ((name.endsWith(".jpg") || name.endsWith(".jpeg"))) {
            return decodeJpegSubsampled(file);
        }

        try {
            // Returns whatever ImageIO gives; a format with no installed reader yields null, so
            // the item is skipped.
            return ImageIO.read(file);
        } catch (Exception e) {
            Log.error(() -> "[PV-VDUP] 解码失败：" + item.name() + " - " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads every 8th pixel in each direction, so a 4000×3000 JPEG decodes to 500×375. The stream
     * is closed and the reader disposed on both success and failure. Any exception yields null.
     */
    private BufferedImage decodeJpegSubsampled(File file) {
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;

            ImageReader reader = readers.next();
            try {
                reader.setInput(iis);
                ImageReadParam param = reader.getDefaultReadParam();
                param.setSourceSubsampling(DCT_BLOCK, DCT_BLOCK, 0, 0);
                return reader.read(0, param);
            } finally {
                reader.dispose();
            }
        } catch (Exception e) {
            Log.error(() -> "[PV-VDUP] JPEG 子采样解码失败：" + file.getName() + " - " + e.getMessage(), e);
            return null;
        }
    }

    private BufferedImage scaleTo32Gray(BufferedImage src) {
        BufferedImage out = new BufferedImage(GRAY_SIZE, GRAY_SIZE, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, GRAY_SIZE, GRAY_SIZE, null);
        g.dispose();
        return out;
    }

    /**
     * Computes a 32×32 DCT and keeps the 8×8 low-frequency corner without the DC term, which holds
     * overall brightness. That leaves 63 coefficients, each turned into one bit by comparing it
     * with their median.
     */
    private long computePhash(BufferedImage gray32x32) {
        int n = GRAY_SIZE;
        double[][] matrix = new double[n][n];
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                matrix[y][x] = gray32x32.getRaster().getSample(x, y, 0);
            }
        }

        double[][] dct = dct2d(matrix);

        double[] low = new double[DCT_BLOCK * DCT_BLOCK - 1];
        int idx = 0;
        for (int y = 0; y < DCT_BLOCK; y++) {
            for (int x = 0; x < DCT_BLOCK; x++) {
                if (x == 0 && y == 0) continue;
                low[idx++] = dct[y][x];
            }
        }

        double[] sorted = low.clone();
        Arrays.sort(sorted);
        // With 63 values, index 31 is the exact middle, so about half the bits come out set. Bit
        // 63 is never set.
        double median = sorted[sorted.length / 2];

        long hash = 0;
        int bit = 0;
        for (int y = 0; y < DCT_BLOCK; y++) {
            for (int x = 0; x < DCT_BLOCK; x++) {
                if (x == 0 && y == 0) continue;
                if (dct[y][x] > median) hash |= (1L << bit);
                bit++;
            }
        }
        return hash;
    }

    /**
     * Shrinks to 9×8 and sets a bit wherever a pixel is brighter than its right neighbour. Bits
     * are numbered row by row, 8 per row.
     */
    private long computeDhash(BufferedImage gray32x32) {
        BufferedImage small = new BufferedImage(DHASH_WIDTH, DHASH_HEIGHT, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(gray32x32, 0, 0, DHASH_WIDTH, DHASH_HEIGHT, null);
        g.dispose();

        long hash = 0;
        int bit = 0;
        for (int y = 0; y < DHASH_HEIGHT; y++) {
            for (int x = 0; x < DHASH_WIDTH - 1; x++) {
                int left = small.getRaster().getSample(x, y, 0);
                int right = small.getRaster().getSample(x + 1, y, 0);
                if (left > right) hash |= (1L << bit);
                bit++;
            }
        }
        return hash;
    }

    /**
     * Classifies each of the 64×64 = 4096 pixels into one of 32 hue/saturation/brightness bins. A
     * bit is set for each bin holding more pixels than the median bin count.
     */
    private long computeChash(BufferedImage c64) {
        int[] bins = new int[COLOR_BINS];
        for (int y = 0; y < COLOR_SIZE; y++) {
            for (int x = 0; x < COLOR_SIZE; x++) {
                int rgb = c64.getRGB(x, y);
                int r = (rgb >> 16) & 0xFF;
                int gr = (rgb >> 8) & 0xFF;
                int b = rgb & 0xFF;

                int max = Math.max(r, Math.max(gr, b));
                int min = Math.min(r, Math.min(gr, b));
                int delta = max - min;

                double h;
                // Standard RGB-to-hue conversion. For (255, 0, 255) the red branch gives 60 × (−1)
                // = −60, which becomes 300 below, so hb = 6.
                if (delta == 0) h = 0;
                else if (max == r) h = 60 * (((gr - b) / (double) delta) % 6);
                else if (max == gr) h = 60 * ((b - r) / (double) delta + 2);
                else h = 60 * ((r - gr) / (double) delta + 4);
                if (h < 0) h += 360;

                int hb = (int) (h / 45);         // 0..7
                // The clamp keeps the bin index inside 0..7.
                if (hb > 7) hb = 7;
                // A pixel counts as saturated when (max − min) / max ≥ 0.5. Pure red (255, 0, 0)
                // has hue 0, is saturated and bright, so it falls in bin 0×4 + 1×2 + 1 = 3.
                int sb = (max == 0 || ((max - min) / (double) max < 0.5)) ? 0 : 1;  // 0:低饱和 1:高饱和
                int vb = max < 128 ? 0 : 1;     // 0:暗 1:亮

                bins[hb * 4 + sb * 2 + vb]++;
            }
        }

        int[] sorted = bins.clone();
        Arrays.sort(sorted);
        // sorted[16] is the upper middle of 32 counts. Bins tied with it stay 0, so images
        // dominated by a few colours set few bits.
        int median = sorted[sorted.length / 2];

        long hash = 0;
        for (int i = 0; i < COLOR_BINS; i++) {
            if (bins[i] > median) hash |= (1L << i);
        }
        return hash;
    }

    /**
     * A separable 2D DCT: rows are transformed first, then each column of the row results.
     */
    private double[][] dct2d(double[][] input) {
        int n = input.length;
        double[][] output = new double[n][n];
        double[] tmp = new double[n];

        for (int y = 0; y < n; y++) {
            tmp = dct1d(input[y]);
            output[y] = tmp;
        }

        for (int x = 0; x < n; x++) {
            double[] col = new double[n];
            for (int y = 0; y < n; y++) {
                col[y] = output[y][x];
            }
            col = dct1d(col);
            for (int y = 0; y < n; y++) {
                output[y][x] = col[y];
            }
        }

        return output;
    }

    /**
     * A direct O(n²) DCT-II with no normalisation factor. Coefficient k sums input[i] ·
     * cos(π(2i+1)k / 2n).
     */
    private double[] dct1d(double[] input) {
        int n = input.length;
        double[] output = new double[n];

        for (int k = 0; k < n; k++) {
            double sum = 0;
            for (int i = 0; i < n; i++) {
                sum += input[i] * Math.cos(Math.PI * (2 * i + 1) * k / (2.0 * n));
            }
            output[k] = sum;
        }

        return output;
    }

    /**
     * Uses the same all-three-within-limit rule as the parallel pass in `find`.
     */
    private boolean isSimilar(PhotoHash a, PhotoHash b, Sensitivity sensitivity) {
        int ph = Long.bitCount(a.phash() ^ b.phash());
        int dh = Long.bitCount(a.dhash() ^ b.dhash());
        int ch = Long.bitCount(a.chash() ^ b.chash());
        return ph <= sensitivity.phashMax && dh <= sensitivity.dhashMax && ch <= sensitivity.chashMax;
    }

    /**
     * Weights the DCT and colour distances double against the gradient distance. It is used only
     * to pick the central image of a cluster.
     */
    private static long distance(PhotoHash a, PhotoHash b) {
        int ph = Long.bitCount(a.phash() ^ b.phash());
        int dh = Long.bitCount(a.dhash() ^ b.dhash());
        int ch = Long.bitCount(a.chash() ^ b.chash());
        return ph * 2L + dh + ch * 2L;
    }

    /**
     * Picks as base the member with the smallest summed distance to all others, then keeps the
     * base plus every member within the sensitivity limits of it.
     */
    private List<PhotoItem> filterCluster(List<PhotoItem> cluster,
                                          Map<String, PhotoHash> hashes,
                                          Sensitivity sensitivity) {
        int n = cluster.size();
        PhotoHash[] h = new PhotoHash[n];
        for (int i = 0; i < n; i++) h[i] = hashes.get(cluster.get(i).path().toString());
        int baseIdx = 0;
        long baseMin = Long.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            if (h[i] == null) continue;
            long sum = 0;
            for (int j = 0; j < n; j++) {
                if (i == j || h[j] == null) continue;
                sum += distance(h[i], h[j]);
            }
            // Strict less-than keeps the earliest index when sums tie.
            if (sum < baseMin) {
                baseMin = sum;
                baseIdx = i;
            }
        }

        PhotoHash base = h[baseIdx];
        List<PhotoItem> result = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (h[i] == null) continue;
            if (i == baseIdx || isSimilar(base, h[i], sensitivity)) {
                result.add(cluster.get(i));
            }
        }
        return result;
    }

    /**
     * Maximum Hamming distances allowed for the DCT, gradient and colour hashes. Larger values
     * accept looser matches.
     */
    public enum Sensitivity {
        STRICT(5, 10, 8),
        NORMAL(8, 14, 10),
        LOOSE(10, 18, 12);

        public final int phashMax;
        public final int dhashMax;
        public final int chashMax;

        Sensitivity(int phashMax, int dhashMax, int chashMax) {
            this.phashMax = phashMax;
            this.dhashMax = dhashMax;
            this.chashMax = chashMax;
        }
    }

    /**
     * Recursive find with path compression: every node on the path is pointed directly at the
     * root.
     */
    private int find(int[] parent, int x) {
        if (parent[x] != x) {
            parent[x] = find(parent, parent[x]);
        }
        return parent[x];
    }

    /**
     * Union by rank hangs the shallower tree under the deeper one. Equal ranks attach y's root
     * under x's root and raise its rank.
     */
    private void union(int[] parent, int[] rank, int x, int y) {
        int rootX = find(parent, x);
        int rootY = find(parent, y);
        if (rootX == rootY) return;

        if (rank[rootX] < rank[rootY]) {
            parent[rootX] = rootY;
        } else if (rank[rootX] > rank[rootY]) {
            parent[rootY] = rootX;
        } else {
            parent[rootY] = rootX;
            rank[rootX]++;
        }
    }

    /**
     * Orders items by more pixels first, then larger file size, then lossless extension. Full ties
     * return 0, and List.sort is stable, so such items keep their cluster order.
     */
    private static int comparePhotos(PhotoItem a, PhotoItem b) {
        long pa = (long) a.pixelWidth() * a.pixelHeight();
        long pb = (long) b.pixelWidth() * b.pixelHeight();
        if (pa != pb) return Long.compare(pb, pa);

        if (a.size() != b.size()) return Long.compare(b.size(), a.size());
        boolean aLossless = isLossless(a.name());
        boolean bLossless = isLossless(b.name());
        if (aLossless != bLossless) return aLossless ? -1 : 1;

        return 0;
    }

    private static boolean isLossless(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png")
                || lower.endsWith(".tiff")
                || lower.endsWith(".tif")
                || lower.endsWith(".bmp")
                || lower.endsWith(".gif");
    }

    /**
     * Sums the sizes of every item except the first, the copy kept. Sizes 5, 3 and 2 MB give 5 MB.
     */
    private static long groupExtraBytes(List<PhotoItem> group) {
        if (group.isEmpty()) return 0;
        long extra = 0;
        for (int i = 1; i < group.size(); i++) {
            extra += group.get(i).size();
        }
        return extra;
    }

    /**
     * Pairs the ordered duplicate groups with the hashes freshly computed during the scan.
     */
    public record Result(List<List<PhotoItem>> groups, Map<String, PhotoHash> hashes) {
    }
}
