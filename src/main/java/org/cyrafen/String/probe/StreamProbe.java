/*
 * Gathers the decode-relevant facts of one chosen video stream into an immutable StreamInfo. Rates
 * come out as doubles, rotation comes from RotationReader, and the codecpar colour fields are
 * copied as raw ints.
 */
package org.cyrafen.String.probe;

/**
 * 流级探测助手：读取解码所需的视频流参数（帧率 / 时间基 /
 * 旋转 / 像素宽高比 / 颜色属性），旋转探测细节交给 {@link RotationReader}。
 */
public final class StreamProbe {

    private StreamProbe() {
        // utility class
    }

    /**
     * 从给定视频流采集所有解码参数。
     *
     * @param videoStream 已选定的视频流
     * @return 此时刻从流 / codecpar 直接读到的事实数据
     */
    public static StreamInfo probe(org.bytedeco.ffmpeg.avformat.AVStream videoStream) {
        // av_q2d divides num by den as doubles, so an unset 0/0 average frame rate comes out as
        // NaN. The stream must be non-null, since it is read here before any check.
        double frameRate = org.bytedeco.ffmpeg.global.avutil.av_q2d(
                videoStream.avg_frame_rate());
        double timeBase = org.bytedeco.ffmpeg.global.avutil.av_q2d(
                videoStream.time_base());
        int rotation = RotationReader.readRotation(videoStream);
        org.bytedeco.ffmpeg.avcodec.AVCodecParameters par = videoStream.codecpar();
        double aspectRatio = org.cyrafen.String.metadata.StreamUtils.sampleAspectRatio(par);
        return new StreamInfo(
                frameRate,
                timeBase,
                rotation,
                aspectRatio,
                par.color_trc(),
                par.color_space(),
                par.color_range(),
                par.color_primaries());
    }

    /**
     * 流级事实参数。
     */
    public record StreamInfo(
            double frameRate,
            double timeBase,
            int rotation,
            double aspectRatio,
            int colorTrc,
            int colorSpace,
            int colorRange,
            int colorPrimaries) {
    }
}
