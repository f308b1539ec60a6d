/*
 * Wraps a native subtitle library behind a small lifecycle: initRenderer creates the library and
 * renderer handles, loadCodecPrivate or loadAssData creates a track from header text, addEvent
 * feeds timed dialogue chunks, and renderFrame blends the images that are active at a given time
 * into a 4-byte-per-pixel frame buffer. Before any text reaches the library, style lines are
 * rewritten so that outline and shadow are 0, and HTML-like tags are stripped. An optional bottom
 * distance moves the whole subtitle block vertically as one unit. Log output is deduplicated and
 * throttled through instance state that clearTrack resets, and release frees the handles in the
 * reverse order of their creation.
 */
package org.cyrafen.libass;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyrafen.String.subtitle.SubtitleLayout;

/**
 * libass字幕渲染器封装
 *
 * 功能：
 * - 初始化libass库和渲染器
 * - 加载ASS字幕数据
 * - 按播放时间将字幕图像混合到视频帧上
 *
 * 注意：所有JNA调用集中在LibassApi类中
 */
public class LibassRenderer {

    /**
     * 将不透明度（0..255）量化为档位索引（0..3），用于颜色台账的稳定去重：
     *   0：opacity <= 0
     *   1：0 < opacity <= 85
     *   2：85 < opacity <= 170
     *   3：opacity > 170
     */
    private static int quantizeOpacity(int opacity) {
        // Example: opacity 100 falls in the second band (85 to 170), so it returns 2; 255 returns
        // 3.
        if (opacity <= 0) return 0;
        if (opacity <= 85) return 1;
        if (opacity <= 170) return 2;
        return 3;
    }

    /**
     * This is obtained once in the constructor and is never null afterwards, so the native calls
     * below need no null check on it.
     */
    private final LibassApi library;
    /**
     * The handle, renderer and track are created in this order and freed in the reverse order by
     * release(); track is only created after initRenderer has succeeded.
     */
    private Pointer libraryHandle;
    private Pointer renderer;
    private Pointer track;

    private int frameWidth;
    private int frameHeight;
    private boolean initialized;

    /** 字幕底部留出的距离（像素）。 */
    private volatile int bottomDistancePx;
    /** 上次打印 ANCHOR 日志时的平移量与底距：任一变化才再次打印。 */
    private int appliedShiftPx = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE never equals a real shift or bottom distance, so the first non-zero shift
     * is always logged.
     */
    private int appliedBottomPx = Integer.MIN_VALUE;
    /**
     * 颜色台账（去重）：每种颜色组合只打印一次日志。
     * key 的编码：高 24 位为 RGB，低 8 位为「量化后的不透明档」。
     */
    private final HashSet<Integer> seenColors = new HashSet<>();
    /**
     * Once this many keys are stored, the size check in renderFrame stops further adds, so no new
     * colours are logged until clearTrack empties the set.
     */
    private static final int MAX_SEEN_COLORS = 32;
    /** 上屏日志节流：每个新秒最多打印一次，总条数有上限。 */
    private long lastSecond = Long.MIN_VALUE;
    private int loggedSeconds;
    private static final int MAX_LOGGED_SECONDS = 96;

    private static final int DEFAULT_LAYER = 1;

    /**
     * 匹配 HTML 风格标签（font/b/i/br/span 等，可带属性，属性值可带双引号、单引号或不带引号），
     * 用于从字幕文本中剥离。
     */
    private static final Pattern TAG_PATTERN =
            Pattern.compile("<\\s*/?\\s*(?i:font|b|i|u|s|br|p|span|ruby|rt|rp|strike|em|strong|sup|sub|div|mark|blink|a|c|v)"
                    + "(\\s+[a-zA-Z_:][-a-zA-Z0-9_:.]*\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\"'\\s>]+))*"
                    + "\\s*/?\\s*>");

    /** HTML {@code <br>} 匹配：替换为 ASS 的换行转义 {@code \N}。 */
    private static final Pattern BR_PATTERN =
            Pattern.compile("(?i)<\\s*br\\s*/?\\s*>");

    public LibassRenderer() {
        this.library = LibassApi.getInstance();
        if (this.library == null) {
            throw new IllegalStateException("libass 不可用");
        }
    }

    /** 初始化libass库和渲染器
     * @param width 视频宽度
     * @param height 视频高度 */
    public void initRenderer(int width, int height) {
        // A second call is a no-op even if the size differs; use resize() to change the dimensions
        // afterwards.
        if (initialized) return;

        this.frameWidth = width;
        this.frameHeight = height;

        // 1. 全局初始化
        libraryHandle = library.libraryInit();
        if (libraryHandle == null) {
            throw new RuntimeException("ass_library_init 失败");
        }

        // 2. 创建渲染器
        renderer = library.rendererInit(libraryHandle);
        // On renderer failure the library handle is released and cleared so that no
        // half-initialised state remains and a later call can start again.
        if (renderer == null) {
            library.libraryDone(libraryHandle);
            libraryHandle = null;
            throw new RuntimeException("ass_renderer_init 失败");
        }

        // 设置帧尺寸和存储尺寸
        library.setFrameSize(renderer, width, height);
        // Frame size and storage size are both set to the video size, so the library lays out
        // subtitles in the same pixel space the frame buffer uses.
        library.setStorageSize(renderer, width, height);

        // 设置字体（默认字体族 Arial）
        library.setFonts(renderer, null, "Arial", 1, null, 1);

        library.setFontScale(renderer, 1.0);

        initialized = true;
        org.cyrafen.util.Log.info(() -> "[Libass] 渲染器初始化成功: " + width + "x" + height);
    }

    /** 创建字幕轨并加载 codec private 数据
     * @param codecPrivateData 字幕codec_private数据 */
    public void loadCodecPrivate(byte[] codecPrivateData, int videoWidth, int videoHeight) {
        // Each successful call creates a fresh track and assigns it to the field.
        if (!initialized || codecPrivateData == null || codecPrivateData.length == 0) return;

        if (track != null) {
            library.freeTrack(track);
            track = null;
        }
        track = library.newTrack(libraryHandle);
        if (track == null) {
            org.cyrafen.util.Log.error(() -> "[Libass] ass_new_track 失败");
            return;
        }

        // 去掉样式的阴影与描边、剥离 HTML 标签后交给 libass
        byte[] cleaned = stripHtmlTags(overrideStyleShadow(codecPrivateData));
        // The length passed is that of the cleaned bytes, which can differ from the input length
        // after rewriting.
        library.processCodecPrivate(track, cleaned, cleaned.length);
        org.cyrafen.util.Log.info(() -> "[Libass] 字幕轨初始化: extradata=" + codecPrivateData.length + " bytes");
    }

    /** 加载ASS格式的字幕数据
     * @param assData ASS文本内容的UTF-8字节 */
    public void loadAssData(byte[] assData) {
        if (!initialized || assData == null || assData.length == 0) return;

        // This follows the same path as loadCodecPrivate, except that the data is parsed as a
        // complete script instead of a codec header.
        if (track != null) {
            library.freeTrack(track);
            track = null;
        }
        track = library.newTrack(libraryHandle);
        if (track == null) {
            org.cyrafen.util.Log.error(() -> "[Libass] ass_new_track 失败");
            return;
        }

        // 去掉样式的阴影与描边、剥离 HTML 标签后交给 libass
        byte[] cleaned = stripHtmlTags(overrideStyleShadow(assData));
        library.processData(track, cleaned, cleaned.length);
        org.cyrafen.util.Log.info(() -> "[Libass] 字幕轨从数据初始化: " + assData.length + " bytes");
    }

    /**
     * 覆写 ASS 字幕的 Style 行，强制阴影和描边为 0。
     */
    private static byte[] overrideStyleShadow(byte[] raw) {
        if (raw == null || raw.length == 0) return raw;
        String text = new String(raw, StandardCharsets.UTF_8);
        // Fast path: without any Style line the original array is returned unchanged.
        if (!text.contains("Style:")) return raw;

        // The limit of -1 keeps trailing empty strings, so joining again with "\n" restores the
        // exact line structure.
        String[] lines = text.split("\n", -1);
        boolean inStyles = false;
        boolean modified = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            boolean hadCr = line.endsWith("\r");
            // A trailing CR is removed before parsing and appended again below, so CRLF files keep
            // their line endings.
            String content = hadCr ? line.substring(0, line.length() - 1) : line;
            String trimmed = content.trim();
            if (trimmed.startsWith("[")) {
                // Every section header resets the mode; only "[V4+ Styles]" selects the V4+ column
                // layout, and any other section falls back to the older layout.
                inStyles = trimmed.equalsIgnoreCase("[V4+ Styles]");
                continue;
            }
            if (!trimmed.regionMatches(true, 0, "Style:", 0, 6)) continue;
            // Positions count from the "Style: Name" field as index 0 and assume the standard
            // column order (Outline/Shadow at 16/17 in V4+, 10/11 otherwise); any Format line is
            // not consulted.
            int outlineIdx = inStyles ? 16 : 10;
            int shadowIdx = inStyles ? 17 : 11;
            String[] fields = content.split(",", -1);
            // Lines with too few fields to hold the Shadow column are left untouched instead of
            // throwing an index error.
            if (fields.length <= shadowIdx) continue;
            fields[outlineIdx] = "0";
            fields[shadowIdx] = "0";
            String rebuilt = String.join(",", fields);
            lines[i] = rebuilt + (hadCr ? "\r" : "");
            modified = true;
        }
        // Returning the same array when nothing changed lets callers skip an extra copy.
        if (!modified) return raw;
        byte[] out = String.join("\n", lines).getBytes(StandardCharsets.UTF_8);
        org.cyrafen.util.Log.info(() -> "[Libass] 样式改写：Shadow=0 Outline=0（去字幕投影与描边）");
        return out;
    }

    /**
     * 逐行剥离字幕文本中的 HTML 风格标签：
     * <ol>
     *   <li>{@code <br>} 改成 {@code \N}（ASS 规范的换行转义）</li>
     *   <li>其余识别到的标签直接丢弃</li>
     * </ol>
     *
     * @param raw 原始字幕字节
     * @return 清理后的字节（未变时返回原数组）
     */
    public static byte[] stripHtmlTags(byte[] raw) {
        if (raw == null || raw.length == 0) return raw;
        String text = new String(raw, java.nio.charset.StandardCharsets.UTF_8);
        // Only text containing '<' can hold a tag, so all other input is returned as the same
        // array without a split.
        if (text.indexOf('<') < 0) return raw;   // 快速路径：没有 < 直接返回原字节

        String[] lines = text.split("\n", -1);
        boolean modified = false;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.indexOf('<') < 0) continue;
            // <br> must be converted before TAG_PATTERN runs, because that pattern also matches br
            // and would simply delete the line break; quoteReplacement stops the backslash from
            // being read as a replacement escape. Example: "a<br/>b <i>c</i>" becomes "a\Nb c".
            String cleaned = BR_PATTERN.matcher(line).replaceAll(Matcher.quoteReplacement("\\N"));
            // Only the listed tag names are removed, so other text in angle brackets such as "<3"
            // is kept.
            cleaned = TAG_PATTERN.matcher(cleaned).replaceAll("");
            if (!cleaned.equals(line)) {
                lines[i] = cleaned;
                modified = true;
            }
        }
        if (!modified) return raw;
        return String.join("\n", lines).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** 添加字幕事件数据块
     * @param eventData 事件数据的UTF-8字节
     * @param startMs 开始时间（ms）
     * @param durationMs 持续时间（ms） */
    public void addEvent(byte[] eventData, long startMs, long durationMs) {
        // Events are silently dropped until a track has been loaded.
        if (track == null || eventData == null || eventData.length == 0) return;
        library.processChunk(track, eventData, eventData.length, startMs, durationMs);
    }

    /** 刷新所有字幕事件 */
    public void flushEvents() {
        if (track != null) {
            library.flushEvents(track);
        }
    }

    /** 更新视频帧尺寸 */
    public void resize(int width, int height) {
        // Only the stored size and the library sizes change; renderFrame clips against the width
        // and height passed to it on each call.
        if (!initialized) return;
        this.frameWidth = width;
        this.frameHeight = height;
        library.setFrameSize(renderer, width, height);
        library.setStorageSize(renderer, width, height);
    }

    /**
     * 设置字幕距视频底缘的距离（像素），负数按 0 处理。0 表示不做整块平移。
     */
    public void setBottomMarginPx(int px) {
        // The field is volatile, so a value set from another thread is seen by the next
        // renderFrame call.
        this.bottomDistancePx = Math.max(0, px);
    }

    /** 渲染字幕帧到视频缓冲区
     * @param rgbaBuffer 视频帧缓冲区（每像素 4 字节）
     * @param width 帧宽度
     * @param height 帧高度
     * @param rowPitch 行跨度（字节）
     * @param timeMs 当前播放时间（ms） */
    public void renderFrame(ByteBuffer rgbaBuffer, int width, int height, int rowPitch, long timeMs) {
        // When no track is loaded or the renderer has been released, the frame is left untouched.
        if (track == null || renderer == null) return;

        IntByReference changeIndicator = new IntByReference(0);
        // The returned pointer heads a linked list of image layers that is walked with
        // LibassApi.next; the change indicator is not read here.
        Pointer firstImage = library.renderFrame(renderer, track, timeMs, changeIndicator);
        if (firstImage == null) return;

        // 预扫描一遍图像链表，计算整块字幕的平移量
        SubtitleLayout.LayoutResult plan = SubtitleLayout.LayoutResult.EMPTY;
        if (bottomDistancePx > 0) {
            java.util.List<int[]> spans = new java.util.ArrayList<>();
            for (Pointer scan = firstImage; scan != null; scan = LibassApi.next(scan)) {
                int iw = LibassApi.imageWidth(scan);
                int ih = LibassApi.imageHeight(scan);
                // Empty images are left out so that they do not widen the vertical extent passed
                // to the layout.
                if (iw <= 0 || ih <= 0) continue;
                int iy = LibassApi.imageDstY(scan);
                // Each span is a [top, bottom) pair in frame rows, taken from the image's original
                // destination Y.
                spans.add(new int[]{iy, iy + ih});
            }
            plan = SubtitleLayout.computeGapBox(height, spans, bottomDistancePx);
            // The log fires only for a non-zero shift that differs from the last logged shift or
            // bottom distance, so an unchanged layout logs once.
            if (plan.getShiftPx() != 0
                    && (plan.getShiftPx() != appliedShiftPx
                        || bottomDistancePx != appliedBottomPx)) {
                appliedShiftPx = plan.getShiftPx();
                appliedBottomPx = bottomDistancePx;
                final int shiftFinal = plan.getShiftPx();
                final int bottomFinal = bottomDistancePx;
                final int anchorFinal = plan.getAnchorPx();
                org.cyrafen.util.Log.info(() -> "[Libass][ANCHOR] 底距=" + bottomFinal
                        + "px 帧高=" + height + " 平移=" + shiftFinal + "px"
                        + " 块顶=" + anchorFinal);
            }
        }

        int blendedPixels = 0;
        Pointer image = firstImage;
        while (image != null) {
            int w = LibassApi.imageWidth(image);
            int h = LibassApi.imageHeight(image);
            if (w > 0 && h > 0) {
                int dstX = LibassApi.imageDstX(image);
                int dstY = LibassApi.imageDstY(image);
                // 整块平移，保持块内相对排布
                int drawY = plan.reachesAnchor(dstY) ? dstY + plan.getShiftPx() : dstY;
                int stride = LibassApi.imageStride(image);
                Pointer bitmap = LibassApi.imageBitmap(image);
                int color = LibassApi.imageColor(image);

                // 无位图时跳过该层
                if (bitmap == null) {
                    image = LibassApi.next(image);
                    continue;
                }

                // libass 的 color 字段为 RGBA，其中 A 为透明度（0=不透明，255=透明），
                // 混合需要不透明度权重，因此取 255 - A。
                int rawAlpha = color & 0xff;
                int a = 255 - rawAlpha;
                // Example: color 0xFFFFFF00 gives r=g=b=255 and rawAlpha 0, so a = 255 (fully
                // opaque white).
                int r = (color >> 24) & 0xff;
                int g = (color >> 16) & 0xff;
                int b = (color >> 8) & 0xff;

                // 颜色台账：同一种颜色（RGB + 量化后的不透明档）只打印一次
                int quantAlpha = quantizeOpacity(a);
                // For the same example the key is 0xFFFFFF03; colours whose opacity falls in the
                // same band share one key.
                int colorKey = (color & 0xffffff00) | quantAlpha; // 低 8 位存档位，RGB 24 位保留
                // Short-circuit: at the cap add() is never called, so nothing new is recorded.
                boolean firstEverColor = seenColors.size() < MAX_SEEN_COLORS
                        && seenColors.add(colorKey);
                if (firstEverColor) {
                    org.cyrafen.util.Log.info(() -> "[Libass] 颜色台账 pts=" + timeMs
                            + "ms color=" + String.format("0x%08X", color)
                            + " → rgba(" + r + "," + g + "," + b + "," + a + ")"
                            + " 尺寸=" + w + "x" + h
                            + " @(" + dstX + "," + dstY + ")"
                            + (a == 0 ? " ← 该层将被跳过(opacity=0)" : ""));
                }

                // Fully transparent layers are logged above but never blended.
                if (a > 0) {
                    blendedPixels += blendBitmap(rgbaBuffer, width, height, rowPitch,
                            bitmap, stride, w, h, dstX, drawY, r, g, b, a);
                }
            }
            image = LibassApi.next(image);
        }

        // 上屏日志：每个新秒最多一条，总条数受限
        long second = timeMs / 1000L;
        // Only frames that actually changed pixels count; several frames in the same second
        // produce at most one line, and at most MAX_LOGGED_SECONDS lines in total until
        // clearTrack.
        if (blendedPixels > 0 && second != lastSecond && loggedSeconds < MAX_LOGGED_SECONDS) {
            lastSecond = second;
            loggedSeconds++;
            final int pixels = blendedPixels;
            org.cyrafen.util.Log.info(() -> "[Libass] 上屏写入 pts=" + timeMs + "ms 混合像素=" + pixels);
        }
    }

    /**
     * Returns the number of destination pixels written; the bitmap is an 8-bit coverage mask that
     * is read bytewise through the native pointer.
     */
    private int blendBitmap(ByteBuffer rgba, int dstWidth, int dstHeight, int pitch,
                            Pointer bitmap, int bmpStride, int bmpWidth, int bmpHeight,
                            int dstX, int dstY, int r, int g, int b, int alpha) {
        // 裁剪到目标区域
        int startX = Math.max(0, dstX);
        int startY = Math.max(0, dstY);
        int endX = Math.min(dstWidth, dstX + bmpWidth);
        int endY = Math.min(dstHeight, dstY + bmpHeight);
        // Example: dstX = -5 with bmpWidth 20 gives startX 0 and endX 15, so the source columns
        // read start at srcX = 5.
        if (startX >= endX || startY >= endY) return 0;

        int blended = 0;
        for (int y = startY; y < endY; y++) {
            int srcY = y - dstY;
            // Assumes 4 bytes per pixel; the absolute get/put calls below leave the buffer
            // position unchanged.
            int rowOffset = y * pitch + startX * 4;
            // 源位图行
            int srcRowBase = srcY * bmpStride;
            for (int x = startX; x < endX; x++) {
                int srcX = x - dstX;
                int maskVal = bitmap.getByte(srcRowBase + srcX) & 0xff;
                if (maskVal == 0) continue;

                // The layer opacity is scaled by mask coverage: alpha 255 with mask 128 gives mixA
                // 128 and invA 127.
                int mixA = (alpha * maskVal) / 255;
                if (mixA == 0) continue;

                int invA = 255 - mixA;
                int pixOffset = rowOffset + (x - startX) * 4;
                // 缓冲按 BGRA 字节序读写：偏移 0=B, 1=G, 2=R。
                int existingB = rgba.get(pixOffset) & 0xff;
                int existingG = rgba.get(pixOffset + 1) & 0xff;
                int existingR = rgba.get(pixOffset + 2) & 0xff;

                // Each channel becomes (src*mixA + old*invA)/255, which stays within 0..255; the
                // byte at offset 3 is never written.
                rgba.put(pixOffset,     (byte) ((b * mixA + existingB * invA) / 255));
                rgba.put(pixOffset + 1, (byte) ((g * mixA + existingG * invA) / 255));
                rgba.put(pixOffset + 2, (byte) ((r * mixA + existingR * invA) / 255));
                blended++;
            }
        }
        return blended;
    }

    /** 检查是否已初始化 */
    public boolean isInitialized() {
        return initialized;
    }

    /** 检查是否已加载字幕轨 */
    public boolean hasTrack() {
        return track != null;
    }

    /** 清除字幕轨数据 */
    public void clearTrack() {
        if (track != null) {
            // The renderer and library handle are kept, so a new track can be loaded without
            // initRenderer.
            library.freeTrack(track);
            track = null;
        }
        // 重置颜色台账与上屏日志状态
        seenColors.clear();
        // appliedShiftPx and appliedBottomPx are not reset here, so an ANCHOR line is not logged
        // again for an unchanged shift.
        lastSecond = Long.MIN_VALUE;
        loggedSeconds = 0;
    }

    /** 释放所有资源 */
    public void release() {
        if (track != null) {
            library.freeTrack(track);
            track = null;
        }
        if (renderer != null) {
            library.freeRenderer(renderer);
            renderer = null;
        }
        if (libraryHandle != null) {
            library.libraryDone(libraryHandle);
            libraryHandle = null;
        }
        // Clearing the flag lets initRenderer run again after release.
        initialized = false;
        org.cyrafen.util.Log.info(() -> "[Libass] 渲染器已释放");
    }
}
