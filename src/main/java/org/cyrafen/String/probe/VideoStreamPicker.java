package org.cyrafen.String.probe;

/**
 * 视频流选择器：根据 attached_pic 标记把封面图之类的流从容器流列表中
 * 排除，只返回可解码的视频流。
 */
public final class VideoStreamPicker {

    private VideoStreamPicker() {
        // utility class
    }

    /**
     * 判断给定流是否为"附加图片"（attached_pic）。
     *
     * @param stream 待检查的流；为 null 时返回 {@code false}
     * @return {@code true} 表示该流仅承载一张封面图，应忽略
     */
    public static boolean isAttachedPicture(org.bytedeco.ffmpeg.avformat.AVStream stream) {
        // This is a bitmask test, so other disposition flags set alongside ATTACHED_PIC do not
        // change the result.
        return stream != null
                && (stream.disposition() & org.bytedeco.ffmpeg.global.avformat.AV_DISPOSITION_ATTACHED_PIC) != 0;
    }

    /**
     * 委托给 {@code av_find_best_stream} 选出容器中首选视频流索引。
     *
     * @param fmtCtx AVFormatContext；为 null 时返回 -1
     * @return 选中的视频流索引；{@code fmtCtx} 不含视频时返回 -1；选中流被识别为 {@link #isAttachedPicture} 时也返回 -1
     */
    public static int bestVideoStream(org.bytedeco.ffmpeg.avformat.AVFormatContext fmtCtx) {
        if (fmtCtx == null) {
            return -1;
        }
        // Passing -1 for both the wanted and the related stream lets FFmpeg choose freely. When
        // there is no video, a negative error code comes back and is normalised to -1.
        int streamIndex = org.bytedeco.ffmpeg.global.avformat.av_find_best_stream(
                fmtCtx,
                org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO,
                -1, -1, (org.bytedeco.ffmpeg.avcodec.AVCodec) null, 0);
        if (streamIndex < 0) {
            return -1;
        }
        // attached_pic 流只承载一张静态封面图，不是可解码的视频序列
        if (isAttachedPicture(fmtCtx.streams(streamIndex))) {
            return -1;
        }
        return streamIndex;
    }
}
