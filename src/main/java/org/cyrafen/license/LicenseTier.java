package org.cyrafen.license;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * 当前授权档位（进程内唯一）：FREE / TRIAL / PAID。
 *
 * <p>FREE 时媒体库上限 {@value #FREE_ITEM_CAP} 条；TRIAL 与 PAID 不设上限。档位变化时通知监听器，
 * 试用到期时由 {@link LicenseManager} 执行重置回调。
 */
public final class LicenseTier {

    public enum Tier { FREE, TRIAL, PAID }

    /** 免费版媒体库条目上限。 */
    private static final int FREE_ITEM_CAP = 1000;

    /** FREE until LicenseManager.start decides the tier. */
    private static volatile Tier tier = Tier.FREE;
    private static final List<Consumer<Tier>> listeners = new CopyOnWriteArrayList<>();
    private static final List<Runnable> resetHooks = new CopyOnWriteArrayList<>();

    private LicenseTier() {}

    public static Tier getTier() { return tier; }

    /** 设置档位；仅在档位实际变化时通知监听器（在调用线程上，监听器自行切换到 FX 线程）。 */
    public static void setTier(Tier newTier) {
        Tier old;
        synchronized (LicenseTier.class) {
            old = tier;
            tier = newTier;
        }
        if (old == newTier) return;
        for (Consumer<Tier> l : listeners) l.accept(newTier);
    }

    public static boolean isPaid() { return tier == Tier.PAID; }

    /** 媒体库条目上限：FREE 为 1000，其余为 {@link Integer#MAX_VALUE}（不设上限）。 */
    public static int maxDevices() { return tier == Tier.FREE ? FREE_ITEM_CAP : Integer.MAX_VALUE; }

    public static void addTierListener(Consumer<Tier> listener) { listeners.add(listener); }

    /** 试用到期时执行的回调。 */
    public static void addResetHook(Runnable hook) { resetHooks.add(hook); }

    public static void runResetHooks() {
        for (Runnable r : resetHooks) r.run();
    }
}
