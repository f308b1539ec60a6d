package org.cyrafen.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import org.cyrafen.I18n;
import org.cyrafen.app.AppInfo;
import org.cyrafen.app.AppSettings;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.runtime.WarmupScheduler;
import org.cyrafen.ui.Dialogs;
import org.cyrafen.ui.MessageSeverity;
import org.cyrafen.ui.SettingsCards;
import org.cyrafen.util.Log;

public class MainController {

	/** 启动期加载封面是否可见。 */
	private boolean startupLoadingVisible;
	/** 数据库恢复流程进行中。 */
	private volatile boolean dbRecoveryInProgress;
	/** 已弹出过数据库恢复提示。 */
	private volatile boolean dbRecoveryPrompted;

	// ========== FXML 注入 ==========
	@FXML
	private Label statusLabel;

	// ========== 服务与配置 ==========
	private boolean darkMode = false; // 主题状态
	private final AppSettings config = AppSettings.load(); // 应用配置
	private BackupService backupService = new BackupService(AppInfo.getConfigDir()); // 备份服务
	/** 照片库数据库。 */
	private PhotoDatabase db = new PhotoDatabase(AppInfo.getConfigDir(), backupService);
	/** 后台单线程执行器（守护线程）：扫描与数据库恢复的 IO 在此执行。 */
	private final ExecutorService scanExecutor = Executors.newSingleThreadExecutor(r -> Thread.ofPlatform().daemon(true).name("scan", 0).unstarted(r));
	/** 扫描进行中标志。 */
	private final AtomicBoolean scanning = new AtomicBoolean();
	/** 应用正在退出的标志。 */
	private final AtomicBoolean appExiting = new AtomicBoolean();
	/** 主照片列表。 */
	private final List<PhotoItem> master = new ArrayList<>();
	/** 绝对路径到条目的映射，用于增量维护。 */
	private final Map<Path, PhotoItem> byPath = new HashMap<>();
	private FolderWatcher watcher; // 文件夹监听器
	/** 监视事件溢出后待做一次全量对账扫描。 */
	private volatile boolean overflowReconcilePending;
	/** 监视器发现、尚待处理的新文件（文件 → 监控根）。 */
	private final Map<Path, Path> pendingWatch = new LinkedHashMap<>();

	/** 数据库恢复/重建失败：携带错误文案、回退是否完成、保留的现场目录与重开后是否仍不可用。 */
	private static final class RestoreFailedException extends RuntimeException {
		/** 原库文件是否已完整回退。 */
		final boolean rollbackComplete;
		/** 保留的现场目录；可能为 null。 */
		final Path retainedDir;
		/** 重新打开后数据库是否仍不可用。 */
		final boolean dbDead;

		RestoreFailedException(String message, boolean rollbackComplete, Path retainedDir, boolean dbDead) {
			super(message);
			this.rollbackComplete = rollbackComplete;
			this.retainedDir = retainedDir;
			this.dbDead = dbDead;
		}
	}

	/**
	 * 数据库不可用时的交互恢复：弹窗让用户选择从备份恢复或新建数据库，取消或超时则中止恢复。
	 * 选择后在扫描线程关闭连接、恢复备份或删除损坏的库文件，再重新打开数据库并调用 {@code afterRecovery}；
	 * 恢复成功时提示已恢复，恢复后仍不可用时告知保留的现场目录。
	 *
	 * @param missing true=库文件不存在；false=打开时判定损坏
	 */
	private void handleDbFailure(Runnable afterRecovery, boolean missing) {
		// These flags are set before any UI work. They are volatile because the scan thread and
		// the FX thread both read them.
		dbRecoveryPrompted = true;
		dbRecoveryInProgress = true;
		Log.info(() -> "[PV-DB-RECOVER] handleDbFailure 开始，dead=" + db.isDead());

		// 弹窗结果：非 null=从该备份恢复，null=新建数据库，异常完成=中止
		var restoreChoice = new CompletableFuture<Path>();
		Platform.runLater(() -> {
			// Stops the startup loading timeout from firing while the user is choosing.
			// releaseDbRecoveryUi schedules it again.
			cancelLoadingTimeout();
			var backups = backupService.listBackups().stream().filter(MainController::isRestorableBackup).toList();
			if (backups.isEmpty()) {
				// 无可用备份：确认则新建数据库，否则中止
				var confirm = new Alert(Alert.AlertType.WARNING);
				Dialogs.applyDialogStyleWithSeverity(confirm, darkMode, MessageSeverity.ERROR);
				confirm.setTitle(I18n.translate(missing ? "main.dialog.dbMissing" : "main.dialog.dbCorrupt"));
				confirm.setHeaderText(null);
				confirm.setContentText(I18n.translate(missing ? "main.dialog.dbMissingNoBackup" : "main.dialog.dbCorruptNoBackup") + "\n"
						+ I18n.translate("main.dialog.dbCorruptNewDb"));
				confirm.initOwner(stageOf());
				widenToFitButtons(confirm);
				var createNew = Dialogs.okButton();
				var keepEmpty = Dialogs.cancelButton();
				confirm.getButtonTypes().setAll(createNew, keepEmpty);
				// 等待超时等异常完成时关闭弹窗
				restoreChoice.whenComplete((r, ex) -> {
					if (ex != null)
						Platform.runLater(confirm::close);
				});
				// Closing the window without a button counts as cancel, which aborts recovery.
				if (confirm.showAndWait().orElse(keepEmpty) == createNew) {
					restoreChoice.complete(null);
				} else {
					restoreChoice.completeExceptionally(new CancellationException());
				}
				return;
			}
			var dialog = new Alert(Alert.AlertType.CONFIRMATION);
			Dialogs.applyDialogStyleWithSeverity(dialog, darkMode, MessageSeverity.ERROR);
			themeAsSettingsCard(dialog);
			dialog.setTitle(I18n.translate(missing ? "main.dialog.dbMissing" : "main.dialog.dbCorrupt"));
			// 自定义内容：信息卡 + 备份选择区（最新的备份在最前）
			VBox content = SettingsCards.createSeveritySection(MessageSeverity.ERROR,
					I18n.formatMessage(missing ? "main.dialog.dbMissingWithBackup" : "main.dialog.dbCorruptWithBackup", backups.size()));
			VBox btnBox = new VBox(6);
			btnBox.getStyleClass().add("dlg-btn-row");
			// A one-slot array lets the button handlers record a pick. It is read only after
			// showAndWait returns.
			Path[] chosen = {null};
			// Walks the list backwards, so the last element appears at the top. Only that button
			// gets the accent style and becomes the default button.
			for (int i = backups.size() - 1; i >= 0; i--) {
				Path backup = backups.get(i);
				String raw = backup.getFileName().toString();
				// Takes characters 0–7 of the folder name, swaps the character at index 8 for a
				// space, and keeps the rest. For example, "ABCDEFGH_IJKL" becomes "ABCDEFGH IJKL".
				// A name shorter than 9 characters throws StringIndexOutOfBoundsException.
				String ts = raw.substring(0, 8) + " " + raw.substring(9);
				Button btn = new Button(I18n.formatMessage("main.dialog.restoreTo", ts));
				btn.setMaxWidth(Double.MAX_VALUE);
				if (i == backups.size() - 1) {
					btn.getStyleClass().addAll("btn", "accent");
					btn.setDefaultButton(true);
				}
				btn.setOnAction(e -> restoreFromBackup(chosen, backup, dialog, e));
				btnBox.getChildren().add(btn);
			}
			content.getChildren().add(btnBox);
			dialog.getDialogPane().setContent(SettingsCards.wrapCard(content));

			ButtonType createBtn = new ButtonType(I18n.translate("main.dialog.createNewDb"), ButtonBar.ButtonData.NO);
			ButtonType keepBtn = Dialogs.cancelButton();
			dialog.getButtonTypes().setAll(createBtn, keepBtn);
			dialog.initOwner(stageOf());
			widenToFitButtons(dialog, createBtn);
			// 等待超时等异常完成时关闭弹窗
			restoreChoice.whenComplete((r, ex) -> {
				if (ex != null)
					Platform.runLater(dialog::close);
			});
			var choice = dialog.showAndWait();
			// A recorded backup takes priority over whatever button result the dialog reports.
			if (chosen[0] != null) {
				restoreChoice.complete(chosen[0]);
			} else if (choice.isPresent() && choice.get() == createBtn) {
				restoreChoice.complete(null);
			} else {
				restoreChoice.completeExceptionally(new CancellationException());
			}
		});

		restoreChoice
				.orTimeout(5, TimeUnit.MINUTES)
				// 恢复 IO 在扫描线程执行，不占用 FX 线程
				.thenAcceptAsync(restoreFrom -> {
					Log.info(() -> "[PV-DB-RECOVER] 用户选择: " + (restoreFrom != null ? restoreFrom : "新建数据库"));
					// A missing file plus "new database" needs no close, delete or reopen. The
					// current database is used as is.
					if (restoreFrom == null && missing) {
						// 库文件不存在且未选从备份恢复：保持空库直接继续
						Log.info(() -> "[PV-DB-RECOVER] 库缺失，保持空库直接扫描");
						afterRecovery.run();
						finishDbRecoveryUi();
						return;
					}
					long t0 = System.currentTimeMillis();
					Log.info(() -> "[PV-DB-RECOVER] 关闭连接...");
					// The connection must be closed before the backup replaces the files or the
					// corrupt file is deleted.
					db.close();
					Log.info(() -> "[PV-DB-RECOVER] 连接已关闭，耗时=" + (System.currentTimeMillis() - t0) + "ms");
					BackupService.BackupRestoreResult restoreResult = null;
					Path retained = null;
					RuntimeException restoreFailure = null;
					boolean restoreFailed = false;
					try {
						if (restoreFrom != null) {
							Log.info(() -> "[PV-DB-RECOVER] 从备份恢复: " + restoreFrom);
							restoreResult = backupService.restore(restoreFrom);
							restoreFailed = !restoreResult.isSuccess();
						} else {
							Log.info(() -> "[PV-DB-RECOVER] 删除损坏数据库文件...");
							retained = db.deleteCorruptFile();
							Log.info(() -> "[PV-DB-RECOVER] 数据库文件已删除，耗时=" + (System.currentTimeMillis() - t0) + "ms");
						}
					} catch (RuntimeException ex) {
						restoreFailure = ex;
					} finally {
						// 无论文件操作成败都重新打开数据库
						Log.info(() -> "[PV-DB-RECOVER] 重新打开数据库...");
						// Handles are dropped before reopen, whether the file step succeeded,
						// failed or threw.
						db.dropHandles();
						db.reopen();
					}
					boolean rebuildDead = db.isDead();
					Log.info(() -> "[PV-DB-RECOVER] awaitInit 完成，dead=" + rebuildDead + "，总耗时=" + (System.currentTimeMillis() - t0) + "ms");
					if (restoreFailure != null) {
						RuntimeException ex = restoreFailure;
						Log.error(() -> "[PV-DB-RECOVER] 重建数据库失败：" + ex.getMessage(), ex);
						// A thrown exception is reported with rollbackComplete false. The handler
						// then shows the retained folder, or the "none" text when retained is
						// null.
						throw new RestoreFailedException("重建数据库失败：" + ex.getMessage(), false, retained, rebuildDead);
					}
					if (restoreFailed) {
						BackupService.BackupRestoreResult failed = restoreResult;
						Log.error(() -> "[PV-DB-RECOVER] 备份恢复失败，回退" + (failed.isRollbackComplete() ? "完成" : "不完整")
								+ "，重开原库 dead=" + rebuildDead + "：" + failed.getMessage());
						throw new RestoreFailedException("备份恢复失败：" + failed.getMessage(), failed.isRollbackComplete(),
								failed.getRetainedDir(), rebuildDead);
					}
					Log.info(() -> "[PV-DB-RECOVER] 恢复/重建动作完成，耗时=" + (System.currentTimeMillis() - t0) + "ms");
					// 保留的现场目录，供告知指引
					Path diagDir = retained != null ? retained : (restoreResult != null ? restoreResult.getRetainedDir() : null);
					// Even when the reopened database is still dead, afterRecovery runs so loading
					// continues in degraded mode.
					if (rebuildDead) {
						Log.error(() -> "[PV-DB] 恢复后仍然失败，弹窗告知后降级内存模式");
						afterRecovery.run();
						notifyRecoveryUnavailableAndFinish(diagDir);
						return;
					}
					Log.info(() -> "[PV-DB] 恢复成功，继续加载");
					Log.info(() -> "[PV-DB-RECOVER] 执行 afterRecovery...");
					afterRecovery.run();
					Log.info(() -> "[PV-DB-RECOVER] afterRecovery 完成");
					Platform.runLater(() -> {
						Dialogs.showMessageDialog(stageOf(), darkMode, MessageSeverity.INFO,
								I18n.translate("main.dialog.recoverySuccessTitle"), I18n.translate("main.dialog.recoverySuccessHint"));
						releaseDbRecoveryUi();
					});
				}, scanExecutor).exceptionally(ex -> {
					Log.error(() -> "[PV-DB-RECOVER] 恢复已中止：" + ex.getMessage(), ex);
					Platform.runLater(() -> {
						// 复位扫描状态
						scanning.set(false);
						WarmupScheduler.getInstance().markScanning(false);
						ScanCoordinator.instance().setActive(false);
						hideScanToast();
						showLoadingOverlay(false);
						if (appExiting.get()) {
							// 退出进行中：不再弹窗
							releaseDbRecoveryUi();
							return;
						}
						// 恢复失败包装在 CompletionException 中
						Throwable cause = (ex instanceof CompletionException && ex.getCause() != null) ? ex.getCause() : ex;
						if (cause instanceof RestoreFailedException rf) {
							if (!rf.rollbackComplete) {
								String where = rf.retainedDir != null ? rf.retainedDir.toString()
										: I18n.translate("main.dialog.recoveryNoRetainedDir");
								Dialogs.showMessageDialog(stageOf(), darkMode, MessageSeverity.ERROR,
										I18n.translate("main.dialog.recoveryUnavailable"),
										I18n.formatMessage("main.dialog.recoveryUnavailableHint", where));
							} else if (rf.dbDead) {
								showInfoDialog(I18n.translate("main.dialog.recoveryFailedStillDead"));
							} else {
								showInfoDialog(I18n.translate("main.dialog.recoveryFailedReopened"));
							}
						} else {
							// 取消或超时
							showInfoDialog(I18n.translate("main.dialog.recoveryAborted"));
						}
						releaseDbRecoveryUi();
					});
					// Returning null lets the chain complete normally, so the failure is not
					// reported a second time.
					return null;
				});
	}

	/** 在 FX 线程结束恢复流程。 */
	private void finishDbRecoveryUi() {
		// Called from the scan thread. The flag reset and timeout scheduling must happen on the FX
		// thread.
		Platform.runLater(this::releaseDbRecoveryUi);
	}

	/** 结束恢复状态；启动期封面仍可见时重新安排加载超时。 */
	private void releaseDbRecoveryUi() {
		dbRecoveryInProgress = false;
		if (startupLoadingVisible) {
			scheduleLoadingTimeout();
		}
	}

	/**
	 * 恢复后数据库仍不可用：告知保留的现场目录与指引。
	 *
	 * @param retained 保留的现场目录；可能为 null
	 */
	private void notifyRecoveryUnavailableAndFinish(Path retained) {
		Platform.runLater(() -> {
			var where = retained != null ? retained.toString() : I18n.translate("main.dialog.recoveryNoRetainedDir");
			Dialogs.showMessageDialog(stageOf(), darkMode, MessageSeverity.ERROR, I18n.translate("main.dialog.recoveryUnavailable"),
					I18n.formatMessage("main.dialog.recoveryUnavailableHint", where));
			releaseDbRecoveryUi();
		});
	}

	/** 可用于恢复的备份：含非空的库文件。 */
	private static boolean isRestorableBackup(Path dir) {
		// A zero-length database file counts as unusable. An IOException while reading the size
		// also excludes the backup.
		Path dbFile = dir.resolve("cyrafen.db");
		try {
			return Files.isRegularFile(dbFile) && Files.size(dbFile) > 0;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 启动文件夹监视：先停止已有监视器；无监视路径时不启动。备份目标目录不被监视。
	 */
	private void startWatcher() {
		// Stops any existing watcher first, so at most one is ever running. If startup fails,
		// watcher stays null.
		stopWatcher();
		List<Path> paths = config.getEnabledWatchPaths();
		if (paths.isEmpty()) {
			return;
		}
		try {
			// 备份目标配置解析失败时不排除该目录
			Path ignoreRoot = null;
			String backupTarget = config.getBackupTarget();
			if (backupTarget != null && !backupTarget.isBlank()) {
				try {
					// The path is made absolute and normalized so it compares cleanly with watched
					// paths. An invalid path string throws InvalidPathException, which is a
					// RuntimeException and is caught below.
					ignoreRoot = Path.of(backupTarget).toAbsolutePath().normalize();
				} catch (RuntimeException ex) {
					Log.warn(() -> "[PV-WATCH] 备份目标配置非法，本次不排除该目录：" + backupTarget + " -> " + ex.getMessage());
				}
			}
			var w = new FolderWatcher(this::onWatchNewFiles, this::onWatchDeleted, roots -> ScanCoordinator.instance().scheduleWatch(roots), ignoreRoot);
			w.setOverflowHandler(this::onWatchOverflow);
			w.watchRoots(paths);
			// The field is assigned only after watchRoots succeeds.
			watcher = w;
			Log.info(() -> "[PV-WATCH] 监视已启动：" + paths.size() + " 个监控根，注册 " + w.registeredCount() + " 个目录：" + paths);
		} catch (IOException e) {
			Log.error(() -> "[PV-WATCH] 监视启动失败：" + e, e);
			statusLabel.setText(I18n.translate("main.status.watchFail"));
		}
	}

	/** 停止并关闭当前监视器。 */
	private void stopWatcher() {
		if (watcher != null) {
			watcher.close();
			watcher = null;
		}
	}

	/**
	 * 监视事件溢出（OVERFLOW）后：标记待对账，并在 FX 线程尝试安排一次全量扫描。
	 */
	private void onWatchOverflow() {
		if (appExiting.get()) {
			return;
		}
		// This callback comes from the watcher thread, so the flag is volatile. It is set before
		// the hop to the FX thread.
		overflowReconcilePending = true;
		Platform.runLater(this::maybeReconcileAfterOverflow);
	}

	/** 无扫描进行且待办队列为空时启动全量扫描，补上可能丢失的删除事件；否则保留待对账标记。 */
	private void maybeReconcileAfterOverflow() {
		if (!overflowReconcilePending || appExiting.get()) {
			return;
		}
		// While a scan or queued new files are pending, the flag stays set and no scan starts
		// here.
		if (scanning.get() || !pendingWatch.isEmpty()) {
			return;
		}
		// The flag is cleared before startScan so this reconcile is not started twice.
		overflowReconcilePending = false;
		Log.info(() -> "[PV-WATCH] OVERFLOW 后全库磁盘对账（补丢失的删除事件）");
		startScan();
	}

	/** 监视器发现的新文件（文件 → 监控根）：切到 FX 线程合入待办队列并处理。 */
	private void onWatchNewFiles(Map<Path, Path> freshWithRoots) {
		Log.info(() -> "[PV-WATCH] 收到新文件 " + freshWithRoots.size() + " 个，进待办排队");
		Platform.runLater(() -> {
			// A file that is already queued keeps its queue position, and its root is replaced by
			// the newer one.
			pendingWatch.putAll(freshWithRoots);
			drainPendingWatch();
		});
	}

	/** 监视器检测到的删除：在 FX 线程移除对应条目（目录删除时移除其下全部条目）并更新状态栏。 */
	private void onWatchDeleted(List<Path> deleted) {
		// 仅当所在驱动器可用且文件确实不存在时才算已删除
		List<Path> gone = new ArrayList<>(deleted.size());
		for (Path p : deleted) {
			// Files.notExists is also false when existence cannot be determined. The root check
			// keeps paths on an unavailable drive from counting as deleted.
			if (Files.notExists(p) && Files.isDirectory(p.getRoot())) {
				gone.add(p);
			}
		}
		if (gone.isEmpty()) {
			return;
		}
		Platform.runLater(() -> {
			// The set removes duplicates when several deleted paths match the same item, and keeps
			// the order they were found in.
			Set<PhotoItem> affected = new LinkedHashSet<>();
			for (Path d : gone) {
				PhotoItem exact = byPath.get(d);
				if (exact != null) {
					affected.add(exact);
				} else {
					var dirAbs = d.toAbsolutePath();
					for (PhotoItem it : master) {
						// Path.startsWith compares whole name elements, so a folder "a/b" does not
						// match "a/bc/x".
						if (it.path().toAbsolutePath().startsWith(dirAbs)) {
							affected.add(it);
						}
					}
				}
			}
			if (affected.isEmpty()) {
				return;
			}
			Log.info(() -> "[PV-WATCH] 外部删除同步移除 " + affected.size() + " 项");
			purgeItems(new ArrayList<>(affected));
			statusLabel.setText(I18n.formatMessage("main.status.deleted", affected.size()));
		});
	}
}
