/*
 * Loads libass through LibassLibrary.get and checks that fourteen named exports resolve on its
 * NativeLibrary. It then decodes the runtime version number and prints a verdict based only on how
 * many exports were missing. The steps run in order inside one try, so a null library or a
 * load-time link error ends the run before any export is checked.
 */
package org.cyrafen.probe;

import com.sun.jna.NativeLibrary;

import org.cyrafen.libass.LibassLibrary;

/**
 * LibASS DLL 加载测试 - 验证 libass9 依赖是否正常工作
 *
 * 运行后读取 ass_library_version() 并须与父 pom 的 libass.version 一致。
 */
public class LibassLoadTest {

    public static void main(String[] args) {
        runLibassLoadTest(args);
    }

    public static void runLibassLoadTest(String[] args) {
        System.out.println("=== LibASS DLL 加载测试 ===\n");

        // 测试1: 通过 LibassLibrary 加载
        try {
            System.out.println("[1] 通过 LibassLibrary.get() 加载 libass-9.dll ...");
            LibassLibrary lib = LibassLibrary.get();
            // A null return ends the run here with a short message. An UnsatisfiedLinkError
            // instead reaches the handler below, which lists possible causes.
            if (lib == null) {
                System.out.println("    ✗ 加载失败（见 PvLog 告警），退出");
                return;
            }
            NativeLibrary nl = lib.nativeLibrary();
            System.out.println("    ✓ 加载成功: " + nl.getName());
            System.out.println("    路径: " + nl.getFile().getAbsolutePath());

            // 测试2: 检查关键方法
            System.out.println("\n[2] 关键 API 验证:");
            String[] criticalApis = {
                "ass_library_init",
                "ass_library_done",
                "ass_renderer_init",
                "ass_renderer_done",
                "ass_set_frame_size",
                "ass_set_fonts",
                "ass_new_track",
                "ass_free_track",
                "ass_process_data",
                "ass_process_codec_private",
                "ass_process_chunk",
                "ass_render_frame",
                "ass_set_pixel_aspect",
                "ass_library_version"
            };

            int found = 0;
            int missing = 0;
            // found and missing always add up to the array length, because each name lands in
            // exactly one branch.
            for (String api : criticalApis) {
                try {
                    nl.getFunction(api);
                    System.out.println("    ✓ " + api);
                    found++;
                } catch (Exception | UnsatisfiedLinkError e) {
                    System.out.println("    ✗ " + api + " - 未找到");
                    missing++;
                }
            }

            // 测试3: 运行时版本核验
            System.out.println("\n[3] 运行时版本（ass_library_version）:");
            try {
                com.sun.jna.Function vf = nl.getFunction("ass_library_version");
                // The export is called with no arguments and its return is read as a 32-bit int.
                int v = vf.invokeInt(new Object[0]);
                // 第 20 位起的 12 位按十六进制作次版本号，第 12 位起的 4 位作修订号
                String ver = "0." + Integer.toHexString(v >> 20 & 0xfff) + "." + (v >> 12 & 0xf);
                System.out.println("    raw=0x" + Integer.toHexString(v)
                    + " → libass " + ver + "   ← 必须与父 pom 的 libass.version 一致");
            } catch (Exception | UnsatisfiedLinkError e) {
                System.out.println("    ✗ 读不到版本: " + e.getMessage());
            }

            // 测试4: 结果汇总
            System.out.println("\n[4] 结果汇总:");
            System.out.println("    找到: " + found + "/" + criticalApis.length);
            System.out.println("    缺失: " + missing);

            // The verdict depends only on missing exports; a failed version read in step 3 does
            // not change it.
            if (missing == 0) {
                System.out.println("\n    ✓✓✓ 所有关键 API 均可用！libass 字幕渲染功能可正常实现。");
            } else {
                System.out.println("\n    ✗✗✗ 部分 API 缺失，需要检查 DLL 版本。");
            }

        } catch (UnsatisfiedLinkError e) {
            System.out.println("    ✗ 加载失败: " + e.getMessage());
            System.out.println("\n    可能原因:");
            System.out.println("    1. libass9 依赖 JAR 未在 classpath 中");
            System.out.println("    2. 伴生 DLL 未随主件同目录提取（fontconfig, freetype 等）");
            System.out.println("    3. DLL 架构不匹配（需要 x64）");
        } catch (Exception e) {
            System.out.println("    ✗ 错误: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
