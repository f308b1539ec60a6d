/*
 * Works out a video stream's rotation in degrees, returning 0 at once for a null stream. It first
 * logs every metadata key/value pair and the type and size of each codecpar side-data entry; a
 * failure in either dump is only logged. It then tries the metadata "rotate" value, then the first
 * display-matrix side-data entry of at least 36 bytes, and returns 0 if neither gives an angle. No
 * state is kept between calls.
 */
package org.cyrafen.String.probe;

import org.cyrafen.util.Log;

/**
 * 视频流旋转角度读取器。
 *
 * <p>按顺序回退：
 * <ol>
 *   <li>{@code stream.metadata()} 里的 {@code rotate} 字段；</li>
 *   <li>{@code codecpar.coded_side_data} 里的 {@code AV_PKT_DATA_DISPLAYMATRIX}。</li>
 * </ol>
 *
 * <p>读取前会先输出 metadata 与 side data 的诊断日志。
 */
public final class RotationReader {

    private RotationReader() {
        // utility class
    }

    /**
     * 读视频流的旋转角度。
     *
     * @param videoStream 要检查的视频流；为 null 时返回 0
     * @return 旋转角度（度）；无旋转元数据返回 0
     */
    public static int readRotation(org.bytedeco.ffmpeg.avformat.AVStream videoStream) {
        if (videoStream == null) {
            return 0;
        }
        // 诊断日志：输出流 metadata 的全部键值
        try {
            org.bytedeco.ffmpeg.avutil.AVDictionary md = videoStream.metadata();
            if (md != null) {
                org.bytedeco.ffmpeg.avutil.AVDictionaryEntry entry = null;
                StringBuilder all = new StringBuilder();
                // An empty key with AV_DICT_IGNORE_SUFFIX matches every entry; passing the
                // previous entry back in makes av_dict_get return the next one, until it returns
                // null.
                while ((entry = org.bytedeco.ffmpeg.global.avutil.av_dict_get(
                        md, "", entry,
                        org.bytedeco.ffmpeg.global.avutil.AV_DICT_IGNORE_SUFFIX)) != null) {
                    String k = entry.key() != null ? entry.key().getString() : null;
                    String v = entry.value() != null ? entry.value().getString() : null;
                    if (k != null && v != null) {
                        all.append(k).append('=').append(v).append(", ");
                    }
                }
                Log.info(() -> "[HwAccelDecoder] 视频流 metadata: " + all);
            } else {
                Log.info(() -> "[HwAccelDecoder] 视频流 metadata: null");
            }
        } catch (Exception e) {
            Log.info(() -> "[HwAccelDecoder] metadata dump 失败: " + e.getMessage());
        }
        // 同时把 codecpar.nb_coded_side_data 数量和类型列出来
        try {
            org.bytedeco.ffmpeg.avcodec.AVCodecParameters pb = videoStream.codecpar();
            int n = pb.nb_coded_side_data();
            Log.info(() -> "[HwAccelDecoder] codecpar.nb_coded_side_data=" + n);
            if (n > 0) {
                org.bytedeco.ffmpeg.avcodec.AVPacketSideData side = pb.coded_side_data();
                for (int i = 0; i < n; i++) {
                    // idx, type and size are copied into final locals because the lambda handed to
                    // Log.info may only capture effectively final values.
                    final int idx = i;
                    // position(i) points the side-data pointer at entry i, so type() and size()
                    // read that entry.
                    org.bytedeco.ffmpeg.avcodec.AVPacketSideData sd = side.position(i);
                    final int type = sd.type();
                    final long size = sd.size();
                    Log.info(() -> "[HwAccelDecoder]   side_data[" + idx + "]: type=" + type
                            + " size=" + size
                            + (type == org.bytedeco.ffmpeg.global.avcodec.AV_PKT_DATA_DISPLAYMATRIX ? " (DISPLAYMATRIX)" : ""));
                }
            }
        } catch (Exception e) {
            Log.info(() -> "[HwAccelDecoder] side_data dump 失败: " + e.getMessage());
        }
        // 先看容器元数据 rotate
        try {
            org.bytedeco.ffmpeg.avutil.AVDictionary md = videoStream.metadata();
            if (md != null) {
                // With flags 0 only a whole-key match on "rotate" is accepted, not a prefix match,
                // and only the first match is used.
                org.bytedeco.ffmpeg.avutil.AVDictionaryEntry entry =
                        org.bytedeco.ffmpeg.global.avutil.av_dict_get(
                                md, "rotate", null, 0);
                if (entry != null && entry.value() != null) {
                    String val = entry.value().getString();
                    if (val != null && !val.isEmpty()) {
                        // The parsed value is returned without being folded into [0, 360), so
                        // "-90" gives -90. A non-numeric value throws NumberFormatException, which
                        // the empty catch swallows so the display-matrix path still runs.
                        return Integer.parseInt(val.trim());
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // 再看 codecpar 里的 Display Matrix side data
        try {
            org.bytedeco.ffmpeg.avcodec.AVCodecParameters par = videoStream.codecpar();
            int nbSide = par.nb_coded_side_data();
            if (nbSide > 0) {
                org.bytedeco.ffmpeg.avcodec.AVPacketSideData sdArr = par.coded_side_data();
                for (int i = 0; i < nbSide; i++) {
                    org.bytedeco.ffmpeg.avcodec.AVPacketSideData sd = sdArr.position(i);
                    // Only a display-matrix entry of at least 36 bytes (nine 4-byte ints) is read.
                    // The first such entry ends the method, so later entries are never examined.
                    if (sd.type() == org.bytedeco.ffmpeg.global.avcodec.AV_PKT_DATA_DISPLAYMATRIX
                            && sd.size() >= 36) {
                        org.bytedeco.javacpp.BytePointer matrixPtr = sd.data();
                        // AV_PKT_DATA_DISPLAYMATRIX 是 3×3 int32（行优先），
                        // 拷出 36 字节后按本机字节序读出 9 个 int
                        byte[] bytes = new byte[36];
                        matrixPtr.get(bytes, 0, 36);
                        java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(bytes)
                                .order(java.nio.ByteOrder.nativeOrder());
                        int[] dm = new int[9];
                        for (int j = 0; j < 9; j++) {
                            dm[j] = buf.getInt();
                        }
                        // im[0]≈cosθ, im[3]≈sinθ → θ = -atan2(-im[3], im[0])，再归一到 [0, 360)
                        double rotation = -Math.toDegrees(Math.atan2(-(double) dm[3], dm[0]));
                        // The cast applies before %, and Java's % keeps the sign, so -90 stays -90
                        // here and the next line lifts it to 270. The result lies in [0, 360).
                        int deg = (int) Math.round(rotation) % 360;
                        if (deg < 0) deg += 360;
                        final double raw = rotation;
                        final int finalDeg = deg;
                        final int im0 = dm[0], im3 = dm[3];
                        Log.info(() -> "[HwAccelDecoder] stream-level display matrix rotation: im[0]="
                                + im0 + " im[3]=" + im3 + " raw=" + raw + "° → " + finalDeg + "°");
                        return finalDeg;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading the matrix is logged, and the method falls through to
            // return 0.
            Log.info(() -> "[HwAccelDecoder] display matrix 读取失败: " + e.getMessage());
        }
        // Reached when no rotate value parsed and no display-matrix entry of 36 or more bytes was
        // found, or when reading that entry threw.
        return 0;
    }
}
