/*
 * Prints the avfilter build configuration string through the bytedeco FFmpeg bindings, then prints
 * what avfilter_get_by_name returns for six filter names; main only delegates to
 * printAvfilterConfig, which ignores its arguments.
 */
package org.cyrafen.probe;

import org.bytedeco.ffmpeg.global.avfilter;

/**
 * 打印 avfilter 构建配置信息，并查询若干滤镜是否可用
 */
public class AvfilterInfo {

    public static void main(String[] args) {
        printAvfilterConfig(args);
    }

    /**
     * 打印 avfilter 构建配置信息，并查询若干滤镜是否可用
     * @param args 命令行参数（未使用）
     */
    public static void printAvfilterConfig(String[] args) {
        // Any Exception from the native calls is printed with its stack trace instead of thrown,
        // and lines printed before the failure stay in the output.
        try {
            System.out.println("=== build config ===");
            System.out.println(avfilter.avfilter_configuration().getString());
            System.out.println("ass: " + avfilter.avfilter_get_by_name("ass"));
            System.out.println("subtitles: " + avfilter.avfilter_get_by_name("subtitles"));
            System.out.println("overlay: " + avfilter.avfilter_get_by_name("overlay"));
            System.out.println("scale: " + avfilter.avfilter_get_by_name("scale"));
            System.out.println("buffer: " + avfilter.avfilter_get_by_name("buffer"));
            System.out.println("buffersink: " + avfilter.avfilter_get_by_name("buffersink"));
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
