package org.cyrafen.license;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.cyrafen.Object.MigrationProbe;
import org.cyrafen.Object.StartupChoice;
import org.cyrafen.app.AppInfo;

/**
 * 首次启动时判断本机是否留有旧安装：本安装根目录的同级目录中有一个通过 {@link MigrationProbe} 校验、可迁移的旧安装。
 *
 * <p>迁移源仍由用户在迁移对话框里选择，这里只决定是否询问。
 */
public final class LegacyMigration {

    private LegacyMigration() {}

    public static boolean needsMigration() {
        // The answer is only used before the first-start choice is made, so later starts skip the
        // directory probe.
        if (StartupChoice.hasChoiceFile()) return false;
        Path root = AppInfo.getBaseDir();
        Path parent = root == null ? null : root.toAbsolutePath().getParent();
        if (parent == null) return false;
        try (Stream<Path> dirs = Files.list(parent)) {
            return dirs.filter(Files::isDirectory)
                    .anyMatch(d -> MigrationProbe.probe(d, root, AppInfo.getVersion()).isEligible());
        } catch (IOException e) {
            return false;
        }
    }
}
