/*
 * preloadSqliteNative calls resolveNativeDir and sets the system properties only when a directory
 * comes back. Every null or exception ends in false plus a log message, leaving sqlite-jdbc's own
 * loading in place. resolveNativeDir branches on the resource URL protocol, and countStreamBytes
 * serves only its reuse check.
 */
package org.cyrafen.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.cyrafen.app.AppInfo;

/**
 * 原生库预加载工具
 * <p>
 * 将 classpath 内 {@code /native/sqlite-jdbc/sqlitejdbc.dll} 释放到子目录
 * {@code <appRoot>/native/} 并将 {@code org.sqlite.lib.path} / {@code org.sqlite.lib.name}
 * 系统属性指向该目录,让 sqlite-jdbc 跳过默认的"运行时临时目录解压"分支.
 *
 */
public final class NativeLibLoader {

    private static final String RESOURCE_PATH = "/native/sqlite-jdbc/sqlitejdbc.dll";
    private static final String LIB_FILE_NAME = "sqlitejdbc.dll";

    private NativeLibLoader() {}

    /**
     * 预置 sqlite-jdbc 原生库路径，成功时返回 true
     */
    public static boolean preloadSqliteNative() {
        try {
            Path dir = resolveNativeDir();
            if (dir == null) return false;
            // 属性值指向目录, 并声明库文件名
            System.setProperty("org.sqlite.lib.path", dir.toString());
            System.setProperty("org.sqlite.lib.name", LIB_FILE_NAME);
            Log.info(() -> "[SQLITE-NATIVE] org.sqlite.lib.path = " + dir + "，已跳过运行时临时解压");
            return true;
        } catch (Exception e) {
            Log.warn(() -> "[SQLITE-NATIVE] 预置原生库失败，回退到 sqlite-jdbc 默认解压："
                    + e.getMessage());
            return false;
        }
    }

    /**
     * 解析并准备好 native 目录，返回该目录路径
     * <p>
     * 若 classpath 以 file 形式存在，则直接指向实际父目录；
     * 若在 jar 内，则释放到 appRoot/native/。
     */
    private static Path resolveNativeDir() throws Exception {

        // A missing resource is an ordinary false result, not an exception.
        URL res = NativeLibLoader.class.getResource(RESOURCE_PATH);
        if (res == null) {
            Log.warn(() -> "[SQLITE-NATIVE] 资源 " + RESOURCE_PATH + " 未找到，无法预置原生库");
            return null;
        }

        String proto = res.getProtocol();

        // 以文件形式存在时直接使用其父目录
        if ("file".equals(proto)) {
            // The resource already sits on disk, as on an unpacked classpath, so no copy is made
            // and its parent directory is used.
            Path filePath = Path.of(res.toURI());
            if (!Files.exists(filePath)) {
                Log.warn(() -> "[SQLITE-NATIVE] file 协议但路径不存在：" + filePath);
                return null;
            }
            return filePath.getParent();
        }

        // jar 内：释放到 appRoot/native/
        Path appRoot = AppInfo.getBaseDir();
        if (appRoot == null) {
            Log.warn(() -> "[SQLITE-NATIVE] appRoot 为 null，无法释放原生库");
            return null;
        }

        Path nativeDir = appRoot.resolve("native");
        Path dllPath = nativeDir.resolve(LIB_FILE_NAME);

        // 大小一致则复用已有文件，否则覆盖
        long resSize = countStreamBytes(res);
        if (Files.exists(dllPath)) {
            long existSize = Files.size(dllPath);
            if (existSize == resSize) {
                Log.info(() -> "[SQLITE-NATIVE] 复用已有原生库（大小匹配 " + existSize + "B）：" + dllPath);
                return nativeDir;
            }
            Log.info(() -> "[SQLITE-NATIVE] 原生库版本更新，覆盖：" + existSize + "B → " + resSize + "B");
        }

        // An IOException while copying propagates to preloadSqliteNative, which then returns
        // false.
        Files.createDirectories(nativeDir);
        try (InputStream is = res.openStream()) {
            Files.copy(is, dllPath, StandardCopyOption.REPLACE_EXISTING);
        }

        long writtenSize = Files.size(dllPath);
        Log.info(() -> "[SQLITE-NATIVE] 已释放原生库到：" + dllPath + "（" + writtenSize + "B）");
        return nativeDir;
    }


    /**
     * 读取资源流并计数,不额外缓存到内存
     */
    private static long countStreamBytes(URL url) throws IOException {
        // Reads in 8 KB chunks, so memory use stays fixed whatever the library size.
        try (InputStream is = url.openStream()) {
            long count = 0;
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) count += n;
            return count;
        }
    }
}
