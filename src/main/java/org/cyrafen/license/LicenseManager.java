/*
 * Decides the licence tier once on first access and then keeps it current. start reads the saved
 * installation record and picks FREE when the record carries a revocation time, or PAID when its
 * token verifies against this machine's id; otherwise it picks TRIAL or FREE from the trial state.
 * The PAID path also sends one asynchronous server check, and its callback may rewrite the record
 * and the tier. Every path through start ends by scheduling a periodic local check. The
 * machineRemoved flag is shared by the callback, the local check and saveRecord, so results that
 * arrive after removal are dropped.
 */
package org.cyrafen.license;

import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cyrafen.util.Log;

/**
 * 授权档位调度：FREE / TRIAL / PAID。
 *
 * <p>启动时读取安装记录：凭证已被服务端否决 → FREE；令牌本地验签通过 → PAID 并在后台联网核验；
 * 否则按试用期判定 TRIAL 或 FREE。之后由单线程调度器每 30 分钟做一次本地巡检。
 */
public final class LicenseManager {

    /** 本地巡检周期（分钟）。 */
    private static final long CHECK_INTERVAL_MINUTES = 30;
    /**
     * Set by onDeactivated and cleared by onActivated. While it is true, verify callbacks, local
     * checks and record saves all return early. It is volatile because it is written by callers
     * and read from the scheduler and completion threads.
     */
    private volatile boolean machineRemoved;

    /**
     * Lets notifyTrialEnded run the reset hooks at most once, until onActivated clears it.
     */
    private final AtomicBoolean trialEndNotified = new AtomicBoolean();

    /**
     * Assigned under the class lock in getInstance. onDeactivated reads it without the lock, which
     * volatile keeps visible.
     */
    private static volatile LicenseManager instance;
    /**
     * A single daemon thread, so periodic checks never overlap and do not keep the JVM alive. stop
     * shuts it down for good.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            runnable -> Thread.ofPlatform().daemon(true).name("license-check", 0L).unstarted(runnable));

    private LicenseManager() {}

    /** 获取单例。 */
    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
            // start runs while the class lock is held, so a concurrent caller waits until the
            // first tier is set. The online check started inside it finishes later.
            instance.start();
        }
        return instance;
    }

    /** 已构造的单例（未构造返回 {@code null}，不触发构造）。 */
    public static synchronized LicenseManager existingInstance() {
        return instance;
    }

    /** 启动流程：安装记录 → 本地验签 → 联网核验 → 确定档位。 */
    private void start() {
        // The first call computes and caches the id. Tokens are verified against this value.
        String mid = MachineId.getMachineId();

        Optional<Installation.InstallationRecord> saved = Installation.load();
        if (saved.isPresent()) {
            Installation.InstallationRecord rec = saved.get();
            // A revocation time above zero wins over any token, valid or not.
            if (rec.revokedAt() > 0) {
                // 凭证已被服务端否决：保持 FREE，等待重新激活
                LicenseTier.setTier(LicenseTier.Tier.FREE);
                Log.warn(() -> "[PV-LIC] 启动：凭证已被服务端否决，FREE（等待重新激活）");
                scheduleLocalChecks();
                return;
            }
            // A record whose token fails verification falls through to the trial decision below,
            // just as if there were no record.
            if (TokenVerifier.verify(rec.token(), mid)) {
                LicenseTier.setTier(LicenseTier.Tier.PAID);
                Log.info(() -> "[PV-LIC] 启动：PAID（令牌本地验签通过）");
                // 后台联网核验
                verifyOnline();
                // Scheduled after the online request is sent, so the first local check runs 30
                // minutes later whether or not the server has answered.
                scheduleLocalChecks();
                return;
            }
            Log.warn(() -> "[PV-LIC] 启动：令牌验签失败（伪造/硬件变更），降级");
        }
        if (TrialLicense.isTrialActive()) {
            LicenseTier.setTier(LicenseTier.Tier.TRIAL);
            Log.info(() -> "[PV-LIC] 启动：TRIAL（剩余 " + TrialLicense.trialDaysLeft() + " 天）");
        } else {
            LicenseTier.setTier(LicenseTier.Tier.FREE);
            Log.info(() -> "[PV-LIC] 启动：FREE（试用已过期）");
        }
        scheduleLocalChecks();
    }

    /**
     * 联网核验（启动时本地验签通过后执行一次）。{@code ok} → 更新记录并保持 PAID；被拒 → FREE 并记录撤销时间；
     * 服务端暂不可用/离线 → 保持当前档位；未激活 → FREE。
     *
     * <p>核验结果属于请求时刻的令牌：若期间本机已移除或凭证已更换，结果被丢弃。
     */
    private void verifyOnline() {
        // 请求时刻的凭证快照
        Installation.InstallationRecord baseline = Installation.load().orElse(null);
        // The record is reloaded here rather than passed in from start. A missing or revoked
        // record skips the request.
        if (baseline == null || baseline.revokedAt() > 0) return;
        // The token at request time. The callback compares it with the token saved when the answer
        // arrives.
        final String baselineToken = baseline.token();
        LicenseClient client = new LicenseClient();
        // The callback may run long after start returned. error is never read, so a future that
        // completes exceptionally reaches the switch with a null result.
        client.verify().whenComplete((result, error) -> {
            if (machineRemoved) {
                Log.info(() -> "[PV-LIC] 已移除本机，忽略在途核验结果");
                return;
            }
            Optional<Installation.InstallationRecord> current = Installation.load();
            // Example: if the user activates with a new code while the request is in flight, the
            // saved token no longer equals baselineToken and the old verdict is dropped.
            if (current.isEmpty() || !baselineToken.equals(current.get().token())) {
                Log.info(() -> "[PV-LIC] 核验结果属于上一份凭证（期间已移除或换码），忽略");
                return;
            }
            long now = System.currentTimeMillis();
            switch (result) {
                // A null result, including the one from a failed future, leaves the tier
                // unchanged.
                case null -> {}
                case LicenseClient.VerifyResult.VerifyValid v -> {
                    // Tested on the reloaded record, so a revocation saved between request and
                    // answer wins over the ok.
                    if (current.get().revokedAt() > 0) {
                        // 本地已撤销：不恢复 PAID
                        LicenseTier.setTier(LicenseTier.Tier.FREE);
                        Log.warn(() -> "[PV-LIC] 核验返回 ok 但本地已撤销/无凭证，保持 FREE");
                        break;
                    }
                    // 以核验时刻更新记录
                    try {
                        // Keeps the token and issue time and sets both later timestamps to now. A
                        // failed save is only logged, and the tier still becomes PAID.
                        saveRecord(new Installation.InstallationRecord(current.get().token(),
                                current.get().issuedAt(), now, now));
                    } catch (Exception e) {
                        Log.warn(() -> "[PV-LIC] 核验后保存失败：" + e.getMessage());
                    }
                    LicenseTier.setTier(LicenseTier.Tier.PAID);
                    Log.info(() -> "[PV-LIC] 联网核验通过，保持 PAID");
                }
                case LicenseClient.VerifyResult.VerifyRejected r -> {
                    // The tier drops before the save is tried, so FREE holds for this session even
                    // if persisting the revocation fails.
                    LicenseTier.setTier(LicenseTier.Tier.FREE);
                    boolean transferable;
                    try {
                        // Stores now as the revocation time, which start and localCheck then read
                        // as FREE. saveRecord returns false if the machine was removed meanwhile,
                        // so transferable records only whether the revocation reached disk.
                        transferable = saveRecord(new Installation.InstallationRecord(current.get().token(),
                                current.get().issuedAt(),
                                current.get().verifiedAt(),
                                current.get().lastSeenAt(),
                                now));
                    } catch (Exception e) {
                        transferable = false;
                        Log.error(() -> "[PV-LIC] 撤销状态保存失败（重启后可能恢复授权）："
                                + e.getClass().getSimpleName() + " " + e.getMessage(), e);
                    }
                    if (transferable) {
                        Log.warn(() -> "[PV-LIC] 授权被拒绝：" + r.reason()
                                + "，降级 FREE（已落盘）");
                    } else {
                        Log.error(() -> "[PV-LIC] 授权被拒绝：" + r.reason()
                                + "，降级 FREE（未能落盘：重启后可能恢复授权，下次启动核验时重试）");
                    }
                }
                /* 服务端暂不可用：保持当前档位，不降级 */
                case LicenseClient.VerifyResult.VerifyHttpError h ->
                    Log.warn(() -> "[PV-LIC] 服务端暂不可用（" + h.message() + "），保持 "
                            + LicenseTier.getTier() + "，下次启动再核");
                /* 网络异常：离线时长不作判据，保持当前档位 */
                case LicenseClient.VerifyResult.VerifyNetworkError n ->
                    Log.info(() -> "[PV-LIC] 核验未连通（离线），保持 " + LicenseTier.getTier()
                            + "：离线时长不作任何判据");
                case LicenseClient.VerifyResult.VerifyNoToken t -> {
                    LicenseTier.setTier(LicenseTier.Tier.FREE);
                    Log.warn(() -> "[PV-LIC] 未激活状态");
                }
            }
        });
    }

    /** 每 30 分钟执行一次本地巡检。 */
    private void scheduleLocalChecks() {
        // The first run comes after one interval. The catch matters because an exception escaping
        // a fixed-rate task stops all later runs.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                localCheck();
            } catch (Exception e) {
                Log.warn(() -> "[PV-LIC] 本地巡检异常：" + e.getMessage());
            }
        }, CHECK_INTERVAL_MINUTES, CHECK_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    /** 本地巡检：无记录时处理试用到期；凭证被否决或令牌失效 → FREE。 */
    private void localCheck() {
        // After removal this pass does nothing, leaving the tier that onDeactivated chose.
        if (machineRemoved) return;
        Optional<Installation.InstallationRecord> saved = Installation.load();
        if (saved.isEmpty()) {
            // 试用到期：本次会话保持全功能，下次启动为 FREE
            if (LicenseTier.getTier() == LicenseTier.Tier.TRIAL && !TrialLicense.isTrialActive()) {
                notifyTrialEnded();
            }
            return;
        }
        Installation.InstallationRecord rec = saved.get();
        // A revoked record forces FREE on every pass, without logging.
        if (rec.revokedAt() > 0) {
            LicenseTier.setTier(LicenseTier.Tier.FREE);
            return;
        }
        // A token that stops verifying drops the tier, but a passing token never raises it back.
        // This check never sets PAID.
        if (!TokenVerifier.verify(rec.token(), MachineId.getMachineId())) {
            LicenseTier.setTier(LicenseTier.Tier.FREE);
            Log.warn(() -> "[PV-LIC] 本地巡检：令牌失效，降级 FREE");
        }
    }

    /** 试用到期处理（每次会话仅一次）：提示并执行档位重置回调。 */
    private void notifyTrialEnded() {
        // compareAndSet lets exactly one caller through even if passes race. Every later pass
        // returns here.
        if (!trialEndNotified.compareAndSet(false, true)) return;
        Log.warn(() -> "[PV-LIC] 试用已结束：本次会话保持全功能，下次启动为免费版");
        LicenseTier.runResetHooks();
    }

    /** 当前档位。 */
    public LicenseTier.Tier getTier() { return LicenseTier.getTier(); }
    /** 是否 PAID。 */
    public boolean isPaid() { return LicenseTier.isPaid(); }
    /** 媒体库条目上限（见 {@link LicenseTier#maxDevices()}）。 */
    public int getMaxDevices() { return LicenseTier.maxDevices(); }
    /** 剩余试用天数。 */
    public int getRemainingTrialDays() { return TrialLicense.trialDaysLeft(); }
    /** 是否已有安装记录。 */
    public boolean isActivated() { return Installation.load().isPresent(); }
    /** 机器码。 */
    public String getMachineCode() { return MachineId.getMachineId(); }

    /** 停止本地巡检。 */
    public void stop() { scheduler.shutdownNow(); }

    /** 激活成功后升级为 PAID（需已有安装记录）。 */
    public void onActivated() {
        // Without a saved record the call is ignored and the tier stays as it is.
        if (Installation.load().isPresent()) {
            machineRemoved = false; // 恢复本地巡检与核验结果处理
            trialEndNotified.set(false); // 重新允许试用到期提示
            LicenseTier.setTier(LicenseTier.Tier.PAID);
            Log.info(() -> "[PV-LIC] 运行时激活成功，档位升级为 PAID");
        }
    }

    /**
     * 本机授权已移除：忽略在途核验结果与凭证保存，并按试用期重估本地档位（TRIAL 或 FREE）。
     */
    public static void onDeactivated() {
        // Reads the field without creating the manager. If no manager exists yet, only the tier
        // below is re-evaluated.
        LicenseManager inst = instance;
        if (inst != null) {
            inst.machineRemoved = true;
        }
        LicenseTier.setTier(TrialLicense.isTrialActive() ? LicenseTier.Tier.TRIAL : LicenseTier.Tier.FREE);
        Log.info(() -> "[PV-LIC] 本机授权已移除：本地档位重估为 " + LicenseTier.getTier());
    }

    /**
     * 保存安装记录；本机已移除时跳过并返回 {@code false}。
     */
    private boolean saveRecord(Installation.InstallationRecord rec) throws Exception {
        // Checked here as well as at the start of the callback, because onDeactivated may run
        // between the two.
        if (machineRemoved) {
            Log.info(() -> "[PV-LIC] 已移除本机，跳过在途凭证保存");
            return false;
        }
        Installation.save(rec);
        return true;
    }
}
