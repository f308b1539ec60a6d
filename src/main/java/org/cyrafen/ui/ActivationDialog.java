/*
 * Builds and shows a modal activation dialog that displays the license status and this machine's
 * code, accepts an auth code, and manages the machines bound to that code. Everything is wired
 * inside show(): single-element arrays and lambdas hold the shared state, namely the selected
 * device ref, the last auto-loaded code and a sizing guard. Activation, listing and removal calls
 * go through LicenseClient futures, and their results are moved back onto the FX thread with
 * Platform.runLater before any node is touched. loadMachines hands the response to renderMachines,
 * which builds rows with buildMachineRow; those rows call confirmRemove, which can clear local
 * activation or reload the list. After each content change the dialog grows to fit and is clamped
 * to the screen it is on.
 */
package org.cyrafen.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.license.Installation;
import org.cyrafen.license.LicenseClient;
import org.cyrafen.license.LicenseManager;
import org.cyrafen.license.LicenseTier;
import org.cyrafen.license.LicenseToken;
import org.cyrafen.license.MachineId;
import org.cyrafen.app.AppSettings;
import org.cyrafen.I18n;
import org.cyrafen.util.BrandImages;

/**
 * 激活对话框.
 *
 * <p>展示授权状态与本机机器码,输入授权码激活本机;授权码合法时加载该码已绑定的
 * 机器列表(deviceRef/machineCode/osName/lastSeen),点机器行选中后可「顶替释放」,
 * 每台机器也可单独「移除」.
 */
public final class ActivationDialog {

    private ActivationDialog() {}

    /**
     * Blocks in showAndWait until the user closes the dialog. The close button is the only
     * ButtonType, so the dialog returns no result value.
     */
    public static void show(Window owner) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.initOwner(owner);
        dialog.getDialogPane().getStylesheets().add(
                ActivationDialog.class
                        .getResource("/styles/base.css").toExternalForm());
        dialog.getDialogPane().getStylesheets().add(
                ActivationDialog.class
                        .getResource("/styles/main.css").toExternalForm());
        // The dark class is added only once, when the dialog opens, so switching the theme later
        // does not restyle a dialog that is already open.
        if (AppSettings.getInstance().isDarkTheme()) dialog.getDialogPane().getStyleClass().add("dark");
        dialog.getDialogPane().getStyleClass().add("activation-dialog");
        dialog.setTitle(I18n.translate("license.dialog.title"));
        dialog.setHeaderText(null);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        ((Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE)).setText(I18n.translate("common.close"));

        VBox content = new VBox(10);
        content.setPadding(new Insets(8, 24, 12, 24));
        content.setAlignment(Pos.TOP_LEFT);

        // ── Brand: logo ─────────────────────────────────────────────────────
        ImageView logoText = new ImageView(BrandImages.getLogoText(AppSettings.getInstance().isDarkTheme()));
        logoText.setFitWidth(180);
        logoText.setPreserveRatio(true);
        VBox logoBox = new VBox(4, logoText);
        logoBox.getStyleClass().add("activation-logo-box");
        logoBox.setAlignment(Pos.CENTER);

        // ── Status line: 激活 / 试用剩余 / 免费使用 ──
        Label statusLabel = LabelFactory.emptyLabel();
        statusLabel.getStyleClass().addAll("license-status-label", "t-status");
        updateStatusLabel(statusLabel);

        // ── Machine code: plain-text field + copy button ─────────────────────
        String machineCode = MachineId.getMachineId();
        Label machineLabel = LabelFactory.label(I18n.translate("license.machineCode"));
        machineLabel.getStyleClass().add("t-label");
        TextField machineField = new TextField(machineCode);
        machineField.setEditable(false);
        machineField.getStyleClass().addAll("license-mono-label", "t-body");
        HBox.setHgrow(machineField, Priority.ALWAYS);
        Button copyBtn = new Button(I18n.translate("license.copyMachineCode"));
        copyBtn.getStyleClass().add("btn");
        // Each click starts its own 1.5 s PauseTransition, which puts the button text back to the
        // copy label when it ends. A second quick click just starts another timer, and both timers
        // end by setting that same text.
        copyBtn.setOnAction(ev -> {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(machineCode);
            javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
            copyBtn.setText(I18n.translate("license.copied"));
            javafx.animation.PauseTransition pt = new javafx.animation.PauseTransition(Duration.seconds(1.5));
            pt.setOnFinished(e -> copyBtn.setText(I18n.translate("license.copyMachineCode")));
            pt.play();
        });
        HBox machineRow = new HBox(8, machineLabel, machineField, copyBtn);
        machineRow.setAlignment(Pos.CENTER_LEFT);

        // ── Separator ────────────────────────────────────────────────────────
        Separator sep = new Separator();

        // ── Auth code section ────────────────────────────────────────────────
        Label codeLabel = LabelFactory.label(I18n.translate("license.enterCode"));
        codeLabel.getStyleClass().addAll("license-hint", "t-aux");
        Dialogs.applyLabelStyle(codeLabel);
        codeLabel.setMaxWidth(Double.MAX_VALUE);
        // 高度跟折行同步,避免遗留一行空框
        codeLabel.minHeightProperty().bind(Bindings.createDoubleBinding(
                () -> codeLabel.prefHeight(codeLabel.getWidth() > 0 ? codeLabel.getWidth() : 400),
                codeLabel.fontProperty(), codeLabel.textProperty(), codeLabel.widthProperty()));
        // 已有保存的激活记录但当前未激活时,提示本机机器码与保存时是否一致
        Label reactivateHint = null;
        // The hint is built only when a saved activation exists and this run is not paid, which
        // includes the case where no manager exists yet. With no saved machine code the Unknown
        // text is used. A saved code equal to the current machine ID gives Same, and any other
        // value gives Changed.
        if (Installation.hasSavedActivation()
                && (LicenseManager.existingInstance() == null || !LicenseManager.existingInstance().isPaid())) {
            String saved = Installation.savedMachineCode();
            String hintKey = saved == null ? "license.reactivateHintUnknown"
                    : saved.equals(MachineId.getMachineId())
                            ? "license.reactivateHintSame" : "license.reactivateHintChanged";
            Label hint = LabelFactory.label(I18n.translate(hintKey));
            hint.getStyleClass().addAll("license-hint", "t-aux");
            Dialogs.applyLabelStyle(hint);
            hint.setMaxWidth(Double.MAX_VALUE);
            hint.minHeightProperty().bind(Bindings.createDoubleBinding(
                    () -> hint.prefHeight(hint.getWidth() > 0 ? hint.getWidth() : 400),
                    hint.fontProperty(), hint.textProperty(), hint.widthProperty()));
            reactivateHint = hint;
        }
        TextField codeField = new TextField();
        codeField.setPromptText(I18n.translate("license.codePrompt"));
        codeField.getStyleClass().addAll("license-code-field", "t-body");
        // 实时清洗输入:全角转半角 + 去除所有空白/零宽字符
        codeField.setTextFormatter(new TextFormatter<String>(ch -> {
            if (!ch.isContentChange()) return ch;
            String added = ch.getText();
            if (added.isEmpty()) return ch; // 删除/退格:无新增文本
            String cleaned = cleanCode(added);
            if (!cleaned.equals(added)) ch.setText(cleaned);
            return ch;
        }));
        Button activateBtn = new Button(I18n.translate("license.activateBtn"));
        activateBtn.getStyleClass().addAll("btn", "accent");
        // 结果/错误 Label 折行 + 高度跟折行同步
        Label resultLabel = LabelFactory.emptyLabel();
        resultLabel.getStyleClass().addAll("license-result-label", "t-aux");
        // The result label starts unmanaged, so it takes no layout space until a message is shown.
        // Every message path below sets it managed again before writing text.
        resultLabel.setManaged(false);
        Dialogs.applyLabelStyle(resultLabel);
        resultLabel.setMaxWidth(420);
        resultLabel.minHeightProperty().bind(Bindings.createDoubleBinding(
                () -> resultLabel.prefHeight(resultLabel.getWidth() > 0 ? resultLabel.getWidth() : 420),
                resultLabel.fontProperty(), resultLabel.textProperty(), resultLabel.widthProperty()));
        HBox codeRow = new HBox(8, codeField, activateBtn);
        HBox.setHgrow(codeField, Priority.ALWAYS);

        // ── Machines section ─────────────────────────────────────────────────
        String[] selectedMachineRef = { null };
        VBox machinesBox = new VBox(6);
        Label machinesLabel = LabelFactory.label(I18n.translate("license.machines"));
        machinesLabel.getStyleClass().addAll("license-hint", "t-aux");
        Button refreshMachinesBtn = new Button(I18n.translate("license.refreshMachines"));
        refreshMachinesBtn.getStyleClass().add("btn");
        Button replaceBtn = new Button(I18n.translate("license.replaceDevice"));
        replaceBtn.getStyleClass().add("btn");
        replaceBtn.setDisable(true); // 未选中机器前禁用
        HBox machinesFooter = new HBox(8, replaceBtn, refreshMachinesBtn);
        machinesFooter.setAlignment(Pos.CENTER_RIGHT);

        // 对话框随内容增高自长:重套 CSS 并布局 → sizeToScene → clampToScreen 防超屏.
        // inSizing 防重入.
        final boolean[] inSizing = {false};
        // The sizing is posted with runLater so that it runs after the current pulse has laid out
        // the new content. The flag is cleared in finally, so an exception or the early return
        // when no Stage exists never leaves later sizing blocked.
        Runnable fitDialog = () -> {
            Platform.runLater(() -> {
                if (inSizing[0]) return;
                inSizing[0] = true;
                try {
                    DialogPane pane = dialog.getDialogPane();
                    if (pane.getScene() == null || !(pane.getScene().getWindow() instanceof Stage st)) return;
                    pane.applyCss();
                    pane.layout();
                    st.sizeToScene();
                    clampToScreen(st);
                } finally {
                    inSizing[0] = false;
                }
            });
        };
        // 仅内容增高时跟随,变矮不主动收缩
        content.heightProperty().addListener((obs, oldH, newH) -> {
            // Only growth of more than 0.5 px triggers a refit, which ignores sub-pixel jitter.
            // When content shrinks the window keeps its size.
            if (newH.doubleValue() > oldH.doubleValue() + 0.5) fitDialog.run();
        });

        // 收起机器列表并清除结果提示
        Runnable hideMachines = () -> {
            machinesLabel.setVisible(false); machinesLabel.setManaged(false);
            machinesBox.setVisible(false); machinesBox.setManaged(false);
            machinesFooter.setVisible(false); machinesFooter.setManaged(false);
            machinesBox.getChildren().clear();
            resultLabel.setText(""); resultLabel.setManaged(false);
            resultLabel.getStyleClass().removeAll("ok", "err");
            fitDialog.run();
        };
        // Runs when a listing reports the code as disabled. The message depends on whether this
        // machine is currently paid, so an active user is told the code was revoked while it was
        // in use.
        Consumer<String> hideForRevokedCode = revokedCode -> {
            // 只处理与输入框当前内容一致的码(忽略晚到的旧码结果)
            if (!revokedCode.equalsIgnoreCase(codeField.getText().trim())) return;
            hideMachines.run();
            resultLabel.setManaged(true);
            resultLabel.setText(isPaidNow()
                    ? I18n.translate("license.error.revokedWhileActive")
                    : I18n.translate("license.error.codeRevoked"));
            resultLabel.getStyleClass().removeAll("ok", "err");
            resultLabel.getStyleClass().add("err");
            fitDialog.run();
        };
        // Shows the machine section before loadMachines puts its spinner in, so the progress
        // indicator is visible while the list is fetched.
        java.util.function.Consumer<String> loadForCode = code -> {
            machinesLabel.setVisible(true); machinesLabel.setManaged(true);
            machinesBox.setVisible(true); machinesBox.setManaged(true);
            machinesFooter.setVisible(true); machinesFooter.setManaged(true);
            loadMachines(machinesBox, owner, statusLabel, hideMachines, code, selectedMachineRef, replaceBtn,
                    hideForRevokedCode);
            fitDialog.run();
        };

        // Checks run in order: an empty field, then the format check, and only then a network
        // call. Neither of the local checks disables the button.
        activateBtn.setOnAction(ev -> {
            String code = codeField.getText().trim();
            if (code.isEmpty()) {
                resultLabel.setManaged(true);
                resultLabel.setText(I18n.translate("license.codeEmpty"));
                resultLabel.getStyleClass().removeAll("ok", "err");
                resultLabel.getStyleClass().add("err");
                return;
            }
            if (!isValidCode(code)) {
                // 非法格式本地拦截,不加载机器列表
                hideMachines.run();
                resultLabel.setManaged(true);
                resultLabel.setText(I18n.translate("license.error.invalidRequest"));
                resultLabel.getStyleClass().removeAll("ok", "err");
                resultLabel.getStyleClass().add("err");
                return;
            }
            // The button stays disabled until the future completes, which stops a second
            // activation request from starting while one is in flight.
            activateBtn.setDisable(true);
            resultLabel.setManaged(true);
            resultLabel.setText(I18n.translate("license.activating"));
            resultLabel.getStyleClass().removeAll("ok", "err");
            LicenseClient client = new LicenseClient();
            // whenComplete runs on a client thread, so the whole handler is wrapped in
            // Platform.runLater. A null result, as when err is set, falls through to the final
            // else and is reported as a network error.
            client.activate(code).whenComplete((result, err) -> Platform.runLater(() -> {
                activateBtn.setDisable(false);
                if (result instanceof LicenseClient.ActivationResult.ActivationSuccess) {
                    // 绑定成功 → 清空输入
                    codeField.clear();
                    resultLabel.setManaged(true);
                    resultLabel.setText(I18n.translate("license.activated"));
                    resultLabel.getStyleClass().removeAll("ok", "err");
                    resultLabel.getStyleClass().add("ok");
                    LicenseManager mgr = LicenseManager.existingInstance();
                    if (mgr != null) mgr.onActivated();
                    updateStatusLabel(statusLabel);
                    loadForCode.accept(code);
                } else if (result instanceof LicenseClient.ActivationResult.ActivationFailure failure) {
                    String resultText;
                    switch (failure.reason()) {
                        // invalid_code and revoked_code also collapse the machine list, because
                        // the list for a bad code has no meaning. The other reasons leave any
                        // shown list in place.
                        case "invalid_code" -> {
                            hideMachines.run();
                            resultText = isPaidNow()
                                    ? I18n.translate("license.error.invalidWhileActive")
                                    : I18n.translate("license.error.invalidCode");
                        }
                        case "revoked_code" -> {
                            hideMachines.run();
                            resultText = isPaidNow()
                                    ? I18n.translate("license.error.revokedWhileActive")
                                    : I18n.translate("license.error.codeRevoked");
                        }
                        // With a known limit, the used count shown is never below the maximum. For
                        // example, max 3 with used 2 is shown as 3 and 3, and max 3 with used 5 as
                        // 3 and 5. A maximum of 0 or less uses the generic text.
                        case "max_reached" -> resultText = failure.maxDevices() > 0
                                ? I18n.formatMessage("license.error.maxReachedN",
                                        failure.maxDevices(), Math.max(failure.usedDevices(), failure.maxDevices()))
                                : I18n.translate("license.error.maxReached");
                        case "no_code" -> resultText = I18n.translate("license.codeEmpty");
                        case "no_device" -> resultText = I18n.translate("license.machines.notBound");
                        case "token_forged" -> resultText = I18n.translate("license.error.tokenForged");
                        case "network" -> resultText = I18n.translate("license.error.network");
                        case "rate_limited" -> resultText = I18n.translate("license.error.rateLimited");
                        case "db_error" -> resultText = I18n.translate("license.error.dbError");
                        case "invalid_request" -> resultText = I18n.translate("license.error.invalidRequest");
                        case "io" -> resultText = I18n.translate("license.error.io");
                        default -> resultText = I18n.translate("license.error.unknown");
                    }
                    final String shownText = resultText;
                    resultLabel.setManaged(true);
                    resultLabel.setText(shownText);
                    resultLabel.getStyleClass().add("err");
                } else {
                    resultLabel.setText(I18n.translate("license.error.network"));
                    resultLabel.getStyleClass().add("err");
                }
            }));
        });

        // ── Footer links ─────────────────────────────────────────────────────
        Separator sep2 = new Separator();
        Hyperlink buyLink = new Hyperlink(I18n.translate("license.buyLink"));
        // A configured URL is used first, with the translated fallback URL used when it is empty.
        // Any exception from opening the browser is caught and ignored, so the click just does
        // nothing.
        buyLink.setOnAction(ev -> {
            try {
                String url = org.cyrafen.app.AppInfo.getLicenseBuyUrl();
                if (url.isEmpty()) url = I18n.translate("license.buyUrl");
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
            } catch (Exception ignored) {
            }
        });
        Hyperlink recoverLink = new Hyperlink(I18n.translate("license.recoverLink"));
        recoverLink.setOnAction(ev -> {
            try {
                String url = org.cyrafen.app.AppInfo.getLicenseRecoverUrl();
                if (url.isEmpty()) url = I18n.translate("license.recoverUrl");
                java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
            } catch (Exception ignored) {
            }
        });

        content.getChildren().addAll(logoBox, statusLabel, machineRow, sep, codeLabel,
                codeRow, resultLabel,
                machinesLabel, machinesBox, machinesFooter, sep2, buyLink, recoverLink);
        if (reactivateHint != null) {
            // Index 5 places the hint right after codeLabel and before codeRow in the order shown
            // on the line above.
            content.getChildren().add(5, reactivateHint); // logoBox,statusLabel,machineRow,sep,codeLabel,[提示],codeRow
        }
        // 打开时预填本机已保存的授权码并加载其机器列表;空框 → 收起
        String storedCode = storedAuthCode();
        // Prefilling goes through setText, which fires the text listener and starts the debounce
        // timer. Because lastAutoLoadedCode is set to storedCode below, that timer does not load
        // the same code a second time after loadForCode has already loaded it.
        if (!storedCode.isEmpty()) codeField.setText(storedCode);
        if (codeField.getText().trim().isEmpty()) {
            hideMachines.run();
        } else {
            loadForCode.accept(codeField.getText().trim());
        }

        // 输码停顿 600ms 后自动加载机器列表;同一码不重复请求,不足长度/非法格式不加载
        String[] lastAutoLoadedCode = { storedCode };
        javafx.animation.PauseTransition autoLoadDebounce = new javafx.animation.PauseTransition(Duration.millis(600));
        autoLoadDebounce.setOnFinished(ev -> {
            String code = codeField.getText().trim();
            // Auto-load needs at least 8 characters, even though the format check accepts as few
            // as 4. A code of 4 to 7 characters loads its list only through Activate or Refresh.
            if (code.length() < 8 || !isValidCode(code)) return; // 不足长度/非法格式不自动加载
            if (code.equals(lastAutoLoadedCode[0])) return;     // 已加载同一码不重复请求
            lastAutoLoadedCode[0] = code;
            loadForCode.accept(code);
        });
        // Every edit hides any result message and restarts the 600 ms timer, so a load happens
        // only after typing has stopped for 600 ms.
        codeField.textProperty().addListener((obs, prev, cur) -> {
            if (resultLabel.isManaged()) {
                resultLabel.setText("");
                resultLabel.setManaged(false);
                resultLabel.getStyleClass().removeAll("ok", "err");
                fitDialog.run();
            }
            autoLoadDebounce.playFromStart(); // 每次输入重启计时
        });

        refreshMachinesBtn.setOnAction(ev -> {
            String code = codeField.getText().trim();
            // Refresh skips the 8-character minimum and the duplicate check, so a valid code is
            // always fetched again when the button is pressed.
            if (!isValidCode(code)) {
                // 非法格式同「激活」按钮处理:收起,不发请求
                hideMachines.run();
                resultLabel.setManaged(true);
                resultLabel.setText(I18n.translate("license.error.invalidRequest"));
                resultLabel.getStyleClass().removeAll("ok", "err");
                resultLabel.getStyleClass().add("err");
                return;
            }
            loadMachines(machinesBox, owner, statusLabel, hideMachines, code, selectedMachineRef, replaceBtn,
                    hideForRevokedCode);
        });

        // 顶替释放:移除选中的机器,成功后自动触发本机激活
        replaceBtn.setOnAction(ev -> {
            // The ref comes from the shared selection, which renderMachines sets to the first row
            // by default. With no selected ref or an empty field nothing is sent.
            String ref = selectedMachineRef[0];
            String code = codeField.getText().trim();
            if (ref == null || code.isEmpty()) return;
            replaceBtn.setDisable(true);
            new LicenseClient().removeDevice(code, ref).whenComplete((r, err) -> Platform.runLater(() -> {
                replaceBtn.setDisable(false);
                if (r instanceof LicenseClient.RemoveResult.RemoveSuccess) {
                    resultLabel.setManaged(true);
                    resultLabel.setText(I18n.translate("license.replaceReleased"));
                    // Firing the Activate button runs the full activation path again on the
                    // current field text, including the checks and the list reload on success.
                    activateBtn.fire();
                } else {
                    // 释放失败:提示并刷新机器列表
                    resultLabel.setManaged(true);
                    resultLabel.setText(I18n.translate("license.machines.removeFailed"));
                    resultLabel.getStyleClass().removeAll("ok", "err");
                    resultLabel.getStyleClass().add("err");
                    loadMachines(machinesBox, owner, statusLabel, hideMachines, code, selectedMachineRef, replaceBtn,
                            hideForRevokedCode);
                }
            }));
        });

        ScrollPane scroll = new ScrollPane(content);
        scroll.setFitToWidth(true);
        scroll.getStyleClass().add("activation-scroll");
        // A minimum height of 0 lets clampToScreen make the window shorter than its content, with
        // the scroll pane taking up the overflow.
        scroll.setMinHeight(0);

        // 对话框不设固定高度,随内容自长
        dialog.getDialogPane().setContent(scroll);
        dialog.getDialogPane().setPrefWidth(440);
        dialog.setResizable(false);
        ((Stage) dialog.getDialogPane().getScene().getWindow()).getIcons()
                .add(org.cyrafen.CyrafenApp.getAppIcon());

        dialog.showAndWait();
    }

    /** 把窗口钳到自身所在屏可视区内,同时限制宽高 */
    private static void clampToScreen(Stage st) {
        Rectangle2D b = screenOf(st).getVisualBounds();
        double maxW = Math.max(360, b.getWidth() - 32);
        double maxH = Math.max(320, b.getHeight() - 48);
        if (st.getWidth() > maxW) st.setWidth(maxW);
        if (st.getHeight() > maxH) st.setHeight(maxH);
        st.setX(Math.max(b.getMinX() + 8, Math.min(st.getX(), b.getMaxX() - st.getWidth() - 8)));
        st.setY(Math.max(b.getMinY() + 8, Math.min(st.getY(), b.getMaxY() - st.getHeight() - 8)));
    }

    /**
     * The screen is chosen by the point 10 px inside the window's top-left corner. If no screen
     * contains that point, the primary screen is used.
     */
    private static Screen screenOf(Window w) {
        double cx = w.getX() + 10, cy = w.getY() + 10; // 按左上角附近的点定屏
        for (Screen s : Screen.getScreens()) {
            if (s.getBounds().contains(cx, cy)) return s;
        }
        return Screen.getPrimary();
    }

    /** 更新激活/试用/免费状态文本,按状态切换样式类 */
    private static void updateStatusLabel(Label label) {
        LicenseManager mgr = LicenseManager.existingInstance();
        if (mgr == null) {
            label.setText(I18n.translate("license.status.unknown"));
            return;
        }
        if (mgr.isPaid()) {
            label.setText(I18n.translate("license.status.paid"));
            label.getStyleClass().removeAll("off", "warn");
            label.getStyleClass().add("ok");
        } else if (mgr.getTier() == LicenseTier.Tier.TRIAL) {
            int days = mgr.getRemainingTrialDays();
            label.setText(I18n.formatMessage("license.status.trial", Math.max(0, days)));
            label.getStyleClass().removeAll("ok", "off");
            label.getStyleClass().add("warn");
        } else {
            label.setText(I18n.translate("license.status.free"));
            label.getStyleClass().removeAll("ok", "warn");
            label.getStyleClass().add("off");
        }
    }

    /** 异步加载并展示授权码已绑定的机器列表;码被吊销时交给 onRevoked */
    private static void loadMachines(VBox container, Window owner, Label statusLabel,
                                      Runnable hideMachines, String authCode,
                                      String[] selectedRef, Button replaceBtn,
                                      Consumer<String> onRevoked) {
        // The container is emptied right away, so rows from the previous code never stay beside a
        // new request. A blank code also clears the selection and disables replace without making
        // a call.
        container.getChildren().clear();
        if (authCode == null || authCode.isBlank()) {
            selectedRef[0] = null;
            replaceBtn.setDisable(true);
            return;
        }
        // A determinate indicator set to 0.5 is shown while the fetch runs. It is removed when the
        // response arrives, whether the call worked or failed.
        container.getChildren().add(new ProgressIndicator(0.5));
        new LicenseClient().fetchMachines(authCode).whenComplete((r, err) ->
                Platform.runLater(() -> {
                    container.getChildren().clear();
                    if (r instanceof LicenseClient.MachinesResult.MachinesSuccess ok) {
                        // A disabled code is handed to onRevoked with the code that was asked for.
                        // That handler ignores it if the field has changed since, so late replies
                        // for old codes have no effect.
                        if (ok.disabled()) {
                            onRevoked.accept(authCode);
                            return;
                        }
                        renderMachines(container, ok.body(), owner, statusLabel, hideMachines, authCode,
                                selectedRef, replaceBtn, onRevoked);
                    } else {
                        // 失败 → 不显示列表,清空选中并禁用替换按钮
                        container.getChildren().add(LabelFactory.label(
                                I18n.translate("license.machines.loadFailed")));
                        selectedRef[0] = null;
                        replaceBtn.setDisable(true);
                    }
                }));
    }

    /**
     * lastSeenAt is read as epoch seconds by formatLastSeen, and a value of 0 or less means no
     * time is shown.
     */
    private record Machine(String deviceRef, String machineCode, String osName, long lastSeenAt) {}

    /**
     * 渲染机器列表(最小手解析,逐个扁平对象抽取 deviceRef/machineCode/osName/lastSeenAt).
     * 每行可点击选中(高亮) + 含「移除」按钮可单独解绑.
     * 本机机器码以该行 machineCode 结尾时 → 按「本机」格式标注.
     */
    private static void renderMachines(VBox container, String json, Window owner, Label statusLabel,
                                       Runnable hideMachines) {
        renderMachines(container, json, owner, statusLabel, hideMachines,
                "", new String[1], new Button(I18n.translate("license.replaceDevice")), err -> {});
    }

    private static void renderMachines(VBox container, String json, Window owner, Label statusLabel,
                                       Runnable hideMachines, String authCode,
                                       String[] selectedRef, Button replaceBtn,
                                       Consumer<String> onRevoked) {
        List<Machine> machines = new ArrayList<>();
        int pos = 0;
        // Each candidate object runs from a '{' to the next '}', and scanning resumes just after
        // that '}'. The objects must therefore be flat. Candidates without a non-empty deviceRef
        // are skipped, and a missing machineCode or osName becomes an empty string.
        while (true) {
            int start = json.indexOf('{', pos);
            if (start < 0) break;
            int end = json.indexOf('}', start);
            if (end < 0) break;
            String obj = json.substring(start, end + 1);
            String ref = LicenseClient.jsonString(obj, "deviceRef");
            if (ref != null && !ref.isEmpty()) {
                String mc = LicenseClient.jsonString(obj, "machineCode");
                String os = LicenseClient.jsonString(obj, "osName");
                long seen = LicenseClient.jsonLong(obj, "lastSeenAt");
                machines.add(new Machine(ref, mc == null ? "" : mc, os == null ? "" : os, seen));
            }
            pos = end + 1;
        }
        if (machines.isEmpty()) {
            container.getChildren().add(LabelFactory.label(
                    I18n.translate("license.machines.empty")));
            selectedRef[0] = null;
            replaceBtn.setDisable(true);
            return;
        }
        // 默认选中首行
        selectedRef[0] = machines.get(0).deviceRef();
        for (int i = 0; i < machines.size(); i++) {
            container.getChildren().add(
                    buildMachineRow(container, machines.get(i), owner, statusLabel,
                            hideMachines, authCode, selectedRef, replaceBtn, i, onRevoked));
        }
        highlightRow(container, 0);
        replaceBtn.setDisable(false);
    }

    /** 格式化为本地时区的 "yyyy-MM-dd HH:mm";非正值返回空串 */
    private static String formatLastSeen(long epochSec) {
        // Zero or a negative value, meaning the time is unknown, returns an empty string. Any
        // other value is shown in the system time zone.
        if (epochSec <= 0) return "";
        java.time.Instant inst = java.time.Instant.ofEpochSecond(epochSec);
        return inst.atZone(java.time.ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    /** 仅高亮当前选中行(其余清除),实现单选效果 */
    private static void highlightRow(VBox container, int selectedIndex) {
        // Only HBox children are counted, so the index matches the rowIndex given to
        // buildMachineRow even when other node types are mixed into the container.
        int idx = 0;
        for (javafx.scene.Node node : container.getChildren()) {
            if (node instanceof HBox h) {
                if (idx++ == selectedIndex) {
                    h.getStyleClass().add("license-row-selected");
                } else {
                    h.getStyleClass().remove("license-row-selected");
                    h.setStyle(null); // 清除内联样式
                }
            }
        }
    }

    private static HBox buildMachineRow(VBox container, Machine machine, Window owner, Label statusLabel,
                                        Runnable hideMachines, String authCode,
                                        String[] selectedRef, Button replaceBtn, int rowIndex,
                                        Consumer<String> onRevoked) {
        HBox row = new HBox(8);
        row.getStyleClass().add("license-row");
        row.setAlignment(Pos.CENTER_LEFT);
        row.setCursor(javafx.scene.Cursor.HAND);
        // 是否本机:本机机器码以该行 machineCode 结尾
        boolean isSelf = !machine.machineCode().isEmpty()
                && MachineId.getMachineId().endsWith(machine.machineCode());
        String macField = machine.machineCode();
        String macShown = isSelf
                ? I18n.formatMessage("license.machineSelf", macField) : macField;
        FontIcon desktopIcon = new FontIcon("fltral-desktop-24:16");
        Label macLabel = LabelFactory.label(macShown);
        macLabel.getStyleClass().addAll("license-mono-label", "t-body");
        macLabel.setMinWidth(Region.USE_PREF_SIZE); // 不压缩机器码列
        // When formatLastSeen returns an empty string the label ends with two spaces. Min width 0
        // and grow let it wrap instead of pushing the Remove button out of the row.
        Label detailLabel = LabelFactory.label(machine.osName() + "  " + formatLastSeen(machine.lastSeenAt()));
        detailLabel.getStyleClass().addAll("license-hint", "t-aux");
        // 撑满行宽折行,高度跟折行同步
        Dialogs.applyLabelStyle(detailLabel);
        detailLabel.setMinWidth(0);
        HBox.setHgrow(detailLabel, Priority.ALWAYS);
        detailLabel.minHeightProperty().bind(Bindings.createDoubleBinding(
                () -> detailLabel.prefHeight(detailLabel.getWidth() > 0 ? detailLabel.getWidth() : 200),
                detailLabel.fontProperty(), detailLabel.textProperty(), detailLabel.widthProperty()));
        Button removeBtn = new Button(I18n.translate("license.removeMachine"));
        removeBtn.getStyleClass().add("btn");
        removeBtn.setMinWidth(Region.USE_PREF_SIZE);
        removeBtn.setOnAction(ev -> confirmRemove(container, machine, macShown, isSelf, owner, statusLabel,
                hideMachines, authCode, replaceBtn, onRevoked));

        // 点击行选中
        row.setOnMouseClicked(ev -> {
            // A click aimed at a Button returns early, so pressing Remove does not also change
            // which row is selected.
            if (ev.getTarget() instanceof Button) return; // 点按钮不触发行选中
            selectedRef[0] = machine.deviceRef();
            highlightRow(container, rowIndex);
        });

        row.getChildren().addAll(desktopIcon, macLabel, detailLabel, removeBtn);
        return row;
    }

    /**
     * Only the OK button leads to a removal. Local activation is wiped only when this machine's
     * own row is removed and the code used matches the stored code, compared without regard to
     * case; otherwise the list is reloaded.
     */
    private static void confirmRemove(VBox container, Machine machine, String macAbbr, boolean isSelf,
                                      Window owner, Label statusLabel, Runnable hideMachines,
                                      String authCode, Button replaceBtn,
                                      Consumer<String> onRevoked) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        Dialogs.applyDialogStyle(confirm, AppSettings.getInstance().isDarkTheme());
        confirm.initOwner(owner);
        confirm.setTitle(I18n.translate("license.removeConfirm.title"));
        confirm.setHeaderText(null);
        confirm.setContentText(I18n.formatMessage("license.removeConfirm.msg", macAbbr));
        ButtonType okBtn = Dialogs.okButton();
        confirm.getButtonTypes().setAll(okBtn, Dialogs.cancelButton());
        // 移除本机且授权码与本机保存的码一致时,同时清除本地激活状态
        confirm.showAndWait().ifPresent(bt -> {
            if (bt != okBtn) return;
            new LicenseClient().removeDevice(authCode, machine.deviceRef()).whenComplete((r, err) ->
                    Platform.runLater(() -> {
                        if (r instanceof LicenseClient.RemoveResult.RemoveSuccess) {
                            // The stored code is read again after the removal succeeds, not when
                            // the dialog opened. It can be an empty string, and an empty string
                            // never counts as a match.
                            String code = storedAuthCode();
                            // 本次移除用的授权码是否即本机保存的授权码
                            boolean isLocalByRef = !code.isEmpty() && authCode.equalsIgnoreCase(code);
                            if (isSelf && isLocalByRef) {
                                // The in-memory state is cleared and deactivation is announced
                                // only after the file is deleted. If the delete fails, the local
                                // activation stays as it was and an error alert is shown.
                                if (Installation.deleteFile()) {
                                    Installation.clear();
                                    LicenseManager.onDeactivated();
                                    updateStatusLabel(statusLabel);
                                    hideMachines.run();
                                } else {
                                    // 本地删除失败:提示用户
                                    Alert mgmt = new Alert(Alert.AlertType.ERROR);
                                    mgmt.initOwner(owner);
                                    mgmt.setTitle(I18n.translate("license.removeConfirm.title"));
                                    mgmt.setHeaderText(null);
                                    mgmt.setContentText(I18n.translate("license.localDeleteFailed"));
                                    Dialogs.applyDialogStyle(mgmt, AppSettings.getInstance().isDarkTheme());
                                    Dialogs.localizeOkButton(mgmt);
                                    mgmt.showAndWait();
                                }
                            } else {
                                // 本机行则刷新状态栏;随后刷新列表
                                if (isSelf) updateStatusLabel(statusLabel);
                                // A new selection array is passed here, so this reload writes its
                                // default selection into that new array and not into the one the
                                // dialog uses for replace.
                                loadMachines(container, owner, statusLabel, hideMachines, authCode, new String[1],
                                        replaceBtn, onRevoked);
                            }
                        } else {
                            String shownErr;
                            // A result that is not a RemoveFailure, such as null after an
                            // exception, maps to an empty reason and the generic removal-failed
                            // text.
                            String reason = (r instanceof LicenseClient.RemoveResult.RemoveFailure rf)
                                    ? rf.reason() : "";
                            Alert mgmtErr = new Alert(Alert.AlertType.ERROR);
                            mgmtErr.initOwner(owner);
                            mgmtErr.setTitle(I18n.translate("license.removeConfirm.title"));
                            mgmtErr.setHeaderText(null);
                            if ("not_bound".equals(reason)) {
                                shownErr = I18n.translate("license.machines.notBound");
                            } else if ("rate_limited".equals(reason)) {
                                shownErr = I18n.translate("license.error.rateLimited");
                            } else if ("db_error".equals(reason)) {
                                shownErr = I18n.translate("license.error.dbError");
                            } else {
                                shownErr = I18n.translate("license.machines.removeFailed");
                            }
                            mgmtErr.setContentText(shownErr);
                            Dialogs.applyDialogStyle(mgmtErr, AppSettings.getInstance().isDarkTheme());
                            Dialogs.localizeOkButton(mgmtErr);
                            mgmtErr.showAndWait();
                        }
                    }));
        });
    }

    /**
     * 清洗授权码:全角转半角 + 去除所有空白/零宽字符;null/空原样返回.
     */
    static String cleanCode(String s) {
        // The range U+FF01 to U+FF5E is the full-width form of ASCII 0x21 to 0x7E, so subtracting
        // 0xFEE0 maps each character to its ASCII twin; for example, U+FF21 'Ａ' becomes 'A'.
        // Whitespace, space characters, U+200B and U+FEFF are dropped after that mapping.
        if (s == null || s.isEmpty()) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= 0xFF01 && c <= 0xFF5E) c -= 0xFEE0; // 全角→半角
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)
                    || c == '\u200B' || c == '\uFEFF') continue;
            sb.append(c);
        }
        return sb.toString();
    }

    /** 授权码格式 `[A-Za-z0-9-]{4,32}` 校验 */
    private static boolean isValidCode(String code) {
        // Accepts 4 to 32 characters, each a letter, a digit or a hyphen. A null code is rejected.
        return code != null && code.matches("[A-Za-z0-9-]{4,32}");
    }

    /** 当前是否为已付费激活状态,用于选择错误文案 */
    private static boolean isPaidNow() {
        // Returns false when no manager instance exists yet.
        LicenseManager m = LicenseManager.existingInstance();
        return m != null && m.isPaid();
    }

    /**
     * 读取本机保存的授权码;锁定态或无可用授权码时返回空串.
     * 用于打开激活对话框时预填充授权码输入框 + 自动加载机器列表.
     */
    private static String storedAuthCode() {
        // Never returns null. A locked installation, a missing token, a token that cannot be
        // parsed or a token with no code all give an empty string, which callers take to mean
        // nothing is stored.
        if (Installation.isLocked()) return "";
        return Installation.storedToken()
                .map(st -> LicenseToken.parse(st.raw()))
                .map(tok -> tok == null || tok.code() == null ? "" : tok.code())
                .orElse("");
    }
}
