/*
 * Runs a progress window for a background transfer and carries cancellation back to it. The worker
 * calls setProgress, setStatus and then showResult or showResultWithFolder, which each post their
 * UI change with Platform.runLater, and it polls isCancelled. The cancel button, a window close
 * request and Escape set the shared cancelled flag. The constructor, show and closeSync touch the
 * Stage directly, so they belong on the FX application thread.
 */
package org.cyrafen.ui;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.app.AppSettings;
import org.cyrafen.util.FileRevealer;
import org.cyrafen.util.Log;

/**
 * 有进度的传输弹窗 - 支持取消操作
 * 展示进度百分比
 */
public class TransferDialog {

    private final Stage stage;
    private final ProgressBar progressBar;
    private final Label statusLabel;
    private final Label descriptionLabel;
    private final Button cancelButton;
    private final Button openFolderButton;
    private final HBox buttonRow;
    /**
     * Written on the FX thread by the cancel paths and read by the worker through isCancelled,
     * hence an atomic flag.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * 「打开文件夹」按钮目标 — {@link #showResultWithFolder} 写入，按钮 handler 用。
     * <p>FX 线程写入 + 读取，无需 volatile。
     */
    private Path targetDirectory;

    public TransferDialog(Window owner, String title) {
        stage = new Stage();
        stage.initOwner(owner);
        stage.setTitle(title);
        stage.getIcons().add(CyrafenApp.getAppIcon());
        stage.setResizable(true);

        // 创建UI组件
        progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(360);
        statusLabel = LabelFactory.statusLabel(I18n.translate("transfer.preparing"));

        // 文件描述：进度条下方 + ELLIPSIS 截断 + Tooltip 显示完整内容
        descriptionLabel = LabelFactory.label("");
        descriptionLabel.getStyleClass().addAll("dlg-desc", "t-aux");
        descriptionLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        descriptionLabel.setMaxWidth(360);
        // A minimum width of 0 lets the label shrink below its text so the ellipsis applies; the
        // tooltip bound below always holds the full text.
        descriptionLabel.setMinWidth(0);
        Tooltip descTip = new Tooltip();
        descTip.textProperty().bind(descriptionLabel.textProperty());
        descriptionLabel.setTooltip(descTip);

        cancelButton = new Button(I18n.translate("common.cancel"));
        // The flag is set before the window hides; the worker sees it only on its next isCancelled
        // call, and the dialog does not wait for the worker to stop.
        cancelButton.setOnAction(e -> {
            cancelled.set(true);
            cancelButton.setDisable(true);
            statusLabel.setText(I18n.translate("transfer.cancelling"));
            stage.hide(); // 取消后立即隐藏弹窗
        });

        // 「打开文件夹」按钮 — 默认隐藏，showResultWithFolder 后显示。
        openFolderButton = new Button(I18n.translate("transfer.openFolder"));
        openFolderButton.getStyleClass().addAll("btn", "accent");
        openFolderButton.setGraphic(new FontIcon("fltral-folder-open-24:16"));
        // Invisible and unmanaged together keep the hidden button from taking space in the row.
        openFolderButton.setVisible(false);
        openFolderButton.setManaged(false);
        openFolderButton.setOnAction(e -> {
            if (targetDirectory == null) return;
            FileRevealer.revealAsync(targetDirectory, failure -> {
                // A null failure means the folder was revealed; any other value is put into the
                // status message.
                if (failure == null) return;
                // 回调可能不在 FX 线程，切回 FX 线程更新文案
                javafx.application.Platform.runLater(() ->
                        statusLabel.setText(I18n.formatMessage(
                                "main.status.openFolderFail", failure)));
            });
        });

        // 按钮行右对齐
        cancelButton.getStyleClass().add("btn");
        buttonRow = new HBox(8, openFolderButton, cancelButton);
        buttonRow.getStyleClass().add("dlg-btn-row");
        buttonRow.setAlignment(Pos.CENTER_RIGHT);

        // 窗口关闭时触发取消
        stage.setOnCloseRequest(e -> {
            // The close event is not consumed, so the window still closes after the flag is set.
            cancelled.set(true);
            cancelButton.setDisable(true);
        });

        VBox layout = new VBox(10, statusLabel, progressBar, descriptionLabel, buttonRow);
        layout.setPadding(new Insets(16));

        Scene scene = new Scene(layout);
        // 独立 Stage，需手动加载 CSS + 挂 .dark class
        scene.getStylesheets().add(
                getClass().getResource("/styles/base.css").toExternalForm());
        scene.getStylesheets().add(
                getClass().getResource("/styles/main.css").toExternalForm());
        if (AppSettings.getInstance().isDarkTheme()) {
            scene.getRoot().getStyleClass().add("dark");
        }

        // ESC 热键 — 仅在 cancelButton 可点时触发它
        scene.addEventFilter(KeyEvent.KEY_PRESSED, e -> {
            // The filter sees Escape before any control does. While the button is disabled after a
            // cancel, Escape does nothing; after a result it fires Close.
            if (e.getCode() == KeyCode.ESCAPE && !cancelButton.isDisable()) {
                Log.info(() -> "[PV-DUP-DBG] 进度弹窗捕获 ESC → 触发取消/关闭按钮");
                cancelButton.fire();
                e.consume();
            }
        });
        stage.setScene(scene);
    }

    /**
     * 更新进度（0.0 - 1.0）
     */
    public void setProgress(double progress, String fileName) {
        // The value is passed through unclamped, and a negative value makes the JavaFX ProgressBar
        // indeterminate; a null fileName keeps the previous description.
        Platform.runLater(() -> {
            progressBar.setProgress(progress);
            if (fileName != null) {
                descriptionLabel.setText(fileName);
            }
        });
    }

    /**
     * 更新状态文本
     */
    public void setStatus(String status) {
        Platform.runLater(() -> statusLabel.setText(status));
    }

    /**
     * 是否已取消
     */
    public boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * 显示最终结果后切换按钮行为。
     * - 保留弹窗，让用户能看到最终状态
     * - 清空描述文案，避免终态残留
     * - 取消按钮改为"关闭"，点击直接 stage.hide
     */
    public void showResult(String resultText) {
        Platform.runLater(() -> {
            // Replacing the action means a later click only hides the window and no longer sets
            // the cancel flag; re-enabling undoes the disable from an earlier cancel.
            statusLabel.setText(resultText);
            progressBar.setProgress(1.0);
            descriptionLabel.setText("");
            cancelButton.setText(I18n.translate("common.close"));
            cancelButton.setDisable(false);
            cancelButton.setOnAction(e -> stage.hide());
        });
    }

    /**
     * 在 {@link #showResult} 基础上额外显示一个「打开文件夹」按钮，
     * 点击用 {@link FileRevealer} 打开目标。
     *
     * @param resultText      终态文案
     * @param openTargetDir   点击时打开的目标
     */
    public void showResultWithFolder(String resultText, Path openTargetDir) {
        Platform.runLater(() -> {
            statusLabel.setText(resultText);
            progressBar.setProgress(1.0);
            descriptionLabel.setText("");
            cancelButton.setText(I18n.translate("common.close"));
            cancelButton.setDisable(false);
            cancelButton.setOnAction(e -> stage.hide());
            // 写入目标 + 显示「打开文件夹」按钮
            this.targetDirectory = openTargetDir;
            openFolderButton.setVisible(true);
            openFolderButton.setManaged(true);
        });
    }

    /**
     * 显示弹窗
     */
    public void show() {
        stage.show();
    }

    /**
     * 异步关闭对话框（用 runLater 包装 hide）。
     */
    public void hideAsync() {
        // Can be called from the worker thread; the hide happens later on the FX thread.
        Platform.runLater(stage::hide);
    }

    /**
     * 同步关闭对话框。<b>必须</b>在 FX 应用线程上调用，直接 hide Stage
     * 不调度到 FX 队列。非 FX 线程调用时抛 IllegalStateException。
     */
    public void closeSync() {
        // Unlike hideAsync, the window is already hidden when this returns.
        if (!Platform.isFxApplicationThread()) {
            throw new IllegalStateException(
                    "closeSync() must be called on FX thread");
        }
        stage.hide();
    }
}
