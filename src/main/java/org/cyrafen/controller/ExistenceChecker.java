package org.cyrafen.controller;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.cyrafen.util.Log;

/**
 * 启动对账：在后台线程逐个检查库内路径是否仍在磁盘上，把已消失的路径分批交给回调。
 * 只检查位于可访问的监控根之下的路径——监控根本身不在（如移动硬盘未接入）时，其下条目不算消失。
 */
final class ExistenceChecker {

    /** Gone paths are handed over in batches of this size, and the remainder at the end. */
    private static final int BATCH = 500;

    private ExistenceChecker() {
    }

    static void check(Collection<String> paths, List<Path> roots, Consumer<Set<String>> onGone,
                      BooleanSupplier cancelled) {
        List<String> snapshot = List.copyOf(paths);
        List<Path> rootList = List.copyOf(roots);
        Thread.ofPlatform().daemon(true).name("existence-check").start(() -> {
            long t0 = System.currentTimeMillis();
            List<Path> liveRoots = rootList.stream()
                    .map(r -> r.toAbsolutePath().normalize())
                    .filter(Files::isDirectory)
                    .toList();
            Set<String> gone = new HashSet<>();
            int total = 0;
            for (String p : snapshot) {
                if (cancelled.getAsBoolean()) return;
                Path path;
                try {
                    path = Path.of(p);
                } catch (InvalidPathException e) {
                    continue;
                }
                if (liveRoots.stream().noneMatch(path::startsWith)) continue;
                if (Files.notExists(path)) {
                    gone.add(p);
                    total++;
                    if (gone.size() >= BATCH) {
                        onGone.accept(gone);
                        gone = new HashSet<>();
                    }
                }
            }
            if (!gone.isEmpty() && !cancelled.getAsBoolean()) onGone.accept(gone);
            int removed = total;
            Log.info(() -> "[PV-RECON] 存在性对账完成：检查=" + snapshot.size() + " 消失=" + removed
                    + " 耗时=" + (System.currentTimeMillis() - t0) + "ms");
        });
    }
}
