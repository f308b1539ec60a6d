/*
 * Builds an owned window that first shows JPEG conversion options for the given photos and then
 * swaps to a progress view inside the same scene. Pressing start hides the options pane, shows the
 * progress pane and runs JpegConverter on a daemon platform thread. The converter's listener
 * callbacks arrive on that thread and are pushed to the FX thread with Platform.runLater to update
 * the bar, status text and failure list. The converting flag and the converter field are shared by
 * the close request handler, the progress cancel button and the listener. onFinished runs once,
 * when the window hides after a completed run.
 */
package org.cyrafen.ui;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.cyrafen.convert.ConversionListener;
import org.cyrafen.controller.HeicDecoder;
import org.cyrafen.convert.JpegConverter;
import org.cyrafen.app.AppSettings;
import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.model.PhotoItem;
import org.cyrafen.util.ByteSizeFormat;
import org.cyrafen.util.FileRevealer;

/**
 * JPEG 압축 변환 다이얼로그.
 */
public class ConvertDialog {

    /**
     * Package-private, like the progress widgets below, so code in the same package can reach
     * them; this one stage hosts both panes.
     */
    final Stage stage;
    private final Window owner;
    private final List<PhotoItem> items;
    private final HeicDecoder heicDecoder;

    /**
     * The options pane and progressPane are never shown together: startConversion hides and
     * unmanages the options pane, then shows and manages the progress pane.
     */
    private final javafx.scene.layout.VBox optionsPane;
    private final Slider qualitySlider;
    private final Label qualityValue;
    final TextField outputDirField;
    private final CheckBox skipJpgBox;
    private final CheckBox keepStructureBox;
    private final Label estimateLabel;
    private final Button startButton;
    private final Button cancelButton;

    private final javafx.scene.layout.VBox progressPane;
    final ProgressBar progressBar;
    final Label statusLabel;
    final Label detailLabel;
    final Button progressCancelButton;
    final Button openFolderButton;

    /**
     * Null until start is pressed, which is why the cancel button and the close handler check it
     * before calling cancel.
     */
    private JpegConverter converter;
    /** 변환 작업 진행 중 여부. true면 X 버튼 클릭 시 취소 로직 수행. */
    final AtomicBoolean converting = new AtomicBoolean();
    /** 변환이 끝난 뒤 다이얼로그가 닫힐 때 호출됨. 사용자 취소 시에는 호출 안 됨. */
    Runnable onFinished;

    /**
     * HEIC 디코더 없이 여는 편의 생성자.
     * @param owner 부모 창
     * @param items 선택된 사진 목록
     */
    public ConvertDialog(Window owner, List<PhotoItem> items) {
        // Delegates with a null decoder, which is passed straight to JpegConverter.
        this(owner, items, null);
    }

    /**
     * @param owner        부모 창
     * @param items        선택된 사진 목록
     * @param heicDecoder  변환기에 넘길 HEIC 디코더. null일 수 있다.
     */
    public ConvertDialog(Window owner, List<PhotoItem> items, HeicDecoder heicDecoder) {
        this.owner = owner;
        this.items = items;
        this.heicDecoder = heicDecoder;

        stage = new Stage();
        stage.initOwner(owner);
        stage.setTitle(I18n.translate("convert.title"));
        stage.getIcons().add(CyrafenApp.getAppIcon());
        stage.setResizable(false);

        optionsPane = new javafx.scene.layout.VBox(12);
        optionsPane.setPadding(new Insets(18));

        // ---- 섹션 1: 선택 정보 ----
        Map<String, Integer> extCounts = new HashMap<>();
        // The sum of all item sizes, in bytes, used below for the size estimate.
        long totalSize = 0;
        for (PhotoItem item : items) {
            // Upper-casing with Locale.ROOT makes "jpg" and "JPG" share one count, and the result
            // does not depend on the default locale.
            extCounts.merge(item.extension().toUpperCase(Locale.ROOT), 1, Integer::sum);
            totalSize += item.size();
        }
        javafx.scene.layout.VBox sourceBox = new javafx.scene.layout.VBox(4);
        Label sourceCount = LabelFactory.label(I18n.formatMessage("convert.sourceCount", items.size()));
        sourceCount.getStyleClass().addAll("dlg-desc", "t-aux");
        StringBuilder breakdown = new StringBuilder();
        // Three HEIC files and two PNG files give "  HEIC ×3  PNG ×2", though the order follows
        // HashMap iteration and is not fixed.
        for (var entry : extCounts.entrySet()) {
            breakdown.append("  ").append(entry.getKey()).append(" ×").append(entry.getValue());
        }
        Label breakdownLabel = LabelFactory.label(breakdown.toString());
        breakdownLabel.getStyleClass().addAll("dlg-desc", "t-aux");
        sourceBox.getChildren().addAll(sourceCount, breakdownLabel);

        // ---- 섹션 2: 옵션 ----
        skipJpgBox = new CheckBox(I18n.translate("convert.skipJpg"));
        skipJpgBox.setSelected(true); // 기본: JPEG 제외

        // The range is 60 to 100 with a start of 85; startConversion divides the value by 100, so
        // 85 becomes 0.85f.
        qualitySlider = new Slider(60, 100, 85);
        qualitySlider.setShowTickLabels(false);
        qualitySlider.setShowTickMarks(false);
        qualitySlider.setMajorTickUnit(10);
        qualitySlider.setMinorTickCount(4);
        qualitySlider.setPrefWidth(300);
        qualityValue = LabelFactory.bodyLabel("85");
        // Only the integer part is shown, so a slider value of 85.7 reads "85".
        qualitySlider.valueProperty().addListener((obs, oldV, newV) ->
                qualityValue.setText(String.valueOf(newV.intValue())));
        Label qualityHint = LabelFactory.label(I18n.translate("convert.qualityHint"));
        qualityHint.getStyleClass().addAll("dlg-desc", "t-aux");
        javafx.scene.layout.HBox qualityRow = new javafx.scene.layout.HBox(10, qualitySlider, qualityValue);
        qualityRow.setAlignment(Pos.CENTER_LEFT);

        outputDirField = new TextField();
        outputDirField.setPrefWidth(300);
        // 저장된 경로가 있으면 복원. 없으면 데스크톱(없으면 홈) 기본값.
        String savedOutput = AppSettings.getInstance().getConvertOutput();
        // A saved path is restored as-is, without checking that it still exists.
        if (savedOutput == null || savedOutput.isEmpty()) {
            Path homeDir = Path.of(System.getProperty("user.home"));
            Path desktop = homeDir.resolve("Desktop");
            // The Desktop folder is used only if it exists as a directory under the home folder;
            // otherwise the home folder itself is used.
            Path defaultOut = Files.isDirectory(desktop) ? desktop : homeDir;
            outputDirField.setText(defaultOut.toString());
        } else {
            outputDirField.setText(savedOutput);
        }
        Button browseBtn = new Button(I18n.translate("convert.browse"));
        browseBtn.getStyleClass().add("btn");
        browseBtn.setOnAction(e -> {
            DirectoryChooser dc = new DirectoryChooser();
            dc.setTitle(I18n.translate("convert.chooseOutputDir"));
            // 필드의 현재 값(저장값 또는 기본값)을 초기 선택.
            String current = outputDirField.getText().trim();
            // The initial directory is set only when the field names an existing directory;
            // otherwise the chooser opens at its own default.
            if (!current.isEmpty()) {
                java.io.File currentFile = new java.io.File(current);
                if (currentFile.isDirectory()) dc.setInitialDirectory(currentFile);
            }
            java.io.File selected = dc.showDialog(stage);
            // A null result means the chooser was cancelled, so the field keeps its old text.
            if (selected != null) outputDirField.setText(selected.getAbsolutePath());
        });
        javafx.scene.layout.HBox outputDirRow = new javafx.scene.layout.HBox(8, outputDirField, browseBtn);
        HBox.setHgrow(outputDirField, Priority.ALWAYS);

        keepStructureBox = new CheckBox(I18n.translate("convert.keepStructure"));
        keepStructureBox.setSelected(true);

        // 추정 사이즈: 평균 압축률 ~40% 가정 (JPEG 재인코딩)
        long estimate = (long) (totalSize * 0.4);
        estimateLabel = LabelFactory.label(
                I18n.formatMessage("convert.estimate",
                        ByteSizeFormat.formatBytesShort(estimate),
                        ByteSizeFormat.formatBytesShort(totalSize)));
        estimateLabel.getStyleClass().addAll("dlg-desc", "t-aux");

        startButton = new Button(I18n.translate("convert.start"));
        startButton.getStyleClass().addAll("btn", "accent");
        cancelButton = new Button(I18n.translate("common.cancel"));
        cancelButton.getStyleClass().add("btn");
        // Hiding before a conversion has finished never runs onFinished, because the onHidden
        // handler is only installed in the completion path.
        cancelButton.setOnAction(e -> stage.hide());
        javafx.scene.layout.HBox optionsBtnRow = new javafx.scene.layout.HBox(10, startButton, cancelButton);
        optionsBtnRow.getStyleClass().add("dlg-btn-row");
        optionsBtnRow.setAlignment(Pos.CENTER_RIGHT);

        // 출력 폴더 textField 빈 값이면 시작 버튼 비활성.
        outputDirField.textProperty().addListener((obs, oldV, newV) ->
                startButton.setDisable(newV == null || newV.trim().isEmpty()));

        optionsPane.getChildren().addAll(
                sourceBox,
                skipJpgBox,
                LabelFactory.fieldLabel(I18n.translate("convert.quality")),
                qualityRow,
                qualityHint,
                LabelFactory.fieldLabel(I18n.translate("convert.outputDir")),
                outputDirRow,
                keepStructureBox,
                estimateLabel,
                optionsBtnRow
        );

        // Invisible and unmanaged, so it takes no layout space until startConversion swaps it in.
        progressPane = new javafx.scene.layout.VBox(10);
        progressPane.setPadding(new Insets(18));
        progressPane.setVisible(false);
        progressPane.setManaged(false);
        statusLabel = LabelFactory.statusLabel(I18n.translate("convert.preparing"));
        progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(380);
        detailLabel = LabelFactory.label("");
        detailLabel.getStyleClass().addAll("dlg-desc", "t-aux");
        progressCancelButton = new Button(I18n.translate("common.cancel"));
        progressCancelButton.getStyleClass().add("btn");
        // The click only asks the converter to stop and disables itself against repeats; the
        // visible switch to "cancelled" happens later in onCancelled.
        progressCancelButton.setOnAction(e -> {
            if (converter != null) converter.cancel();
            progressCancelButton.setDisable(true);
            statusLabel.setText(I18n.translate("convert.cancelling"));
        });
        // 변환 완료 후 노출. 클릭 시 OS 파일 매니저로 출력 폴더 보여줌.
        openFolderButton = new Button(I18n.translate("convert.openFolder"));
        openFolderButton.getStyleClass().addAll("btn", "accent");
        openFolderButton.setVisible(false);
        openFolderButton.setManaged(false);
        openFolderButton.setOnAction(e -> {
            // After a successful run, the field holds the resolved output folder that onFinished
            // wrote into it.
            String path = outputDirField.getText();
            if (path == null || path.isBlank()) return;
            // A null failure means the folder was revealed, so nothing is shown; any other value
            // is reported in the status label.
            FileRevealer.revealAsync(Path.of(path.trim()), failure -> {
                if (failure == null) return;
                // 콜백은 FX 스레드가 아닐 수 있어 FX 스레드로 넘긴다.
                Platform.runLater(() -> statusLabel.setText(
                        I18n.formatMessage("main.status.openFolderFail", failure)));
            });
        });
        javafx.scene.layout.HBox progressBtnRow = new javafx.scene.layout.HBox(10, openFolderButton, progressCancelButton);
        progressBtnRow.getStyleClass().add("dlg-btn-row");
        progressBtnRow.setAlignment(Pos.CENTER_RIGHT);
        progressPane.getChildren().addAll(statusLabel, progressBar, detailLabel, progressBtnRow);

        javafx.scene.layout.VBox root = new javafx.scene.layout.VBox(optionsPane, progressPane);
        root.getStyleClass().add("app-dialog");

        Scene scene = new Scene(root);
        scene.getStylesheets().add(getClass().getResource("/styles/base.css").toExternalForm());
        if (AppSettings.getInstance().isDarkTheme()) {
            scene.getRoot().getStyleClass().add("dark");
        }
        // ESC: 옵션 영역이면 cancelButton, 변환 진행 중이면 progressCancelButton 실행.
        scene.setOnKeyPressed(e -> {
            if (e.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
                // A visible progress pane means a conversion was started; ESC then fires cancel
                // only while that button is still visible and enabled, so it does nothing after
                // completion or after a first cancel.
                if (progressPane.isVisible()) {
                    if (progressCancelButton.isVisible() && !progressCancelButton.isDisable()) progressCancelButton.fire();
                } else {
                    cancelButton.fire();
                }
                // consume하지 않음.
            }
        });

        stage.setScene(scene);
        // The handler is wired here, after the scene is attached, and reads the controls' current
        // values only when it is clicked.
        startButton.setOnAction(e -> startConversion());

        // 변환 진행 중에 창을 닫으면 변환을 취소한다.
        // 변환 안 돌고 있으면 Stage 기본 동작 (단순 hide)대로.
        stage.setOnCloseRequest(e -> {
            // The event is not consumed, so the window still closes; cancelling the converter lets
            // the worker stop and report through onCancelled.
            if (converting.get() && converter != null) {
                converter.cancel();
            }
        });
    }

    public void show() {
        stage.show();
    }

    /** 변환 종료 후 호출할 콜백. null이면 호출 안 함. */
    public void setOnFinished(Runnable onFinished) {
        this.onFinished = onFinished;
    }

    // ---- 변환 실행 ----

    /**
     * 변환 시작 — 백그라운드 데몬 스레드에서 변환 작업 수행.
     */
    private void startConversion() {
        // Trimmed again here because the field can hold whitespace-only text; in that case the
        // method returns with the dialog unchanged.
        String outputDirStr = outputDirField.getText().trim();
        if (outputDirStr.isEmpty()) return;

        Path outputDir = Path.of(outputDirStr);
        // The slider's 60 to 100 range becomes 0.6 to 1.0 here.
        float quality = (float) (qualitySlider.getValue() / 100.0);
        boolean skipJpg = skipJpgBox.isSelected();
        boolean keepStructure = keepStructureBox.isSelected();

        optionsPane.setVisible(false);
        optionsPane.setManaged(false);
        progressPane.setVisible(true);
        progressPane.setManaged(true);
        // The flag is set before the worker starts, so a close request at any point during the run
        // cancels it.
        converting.set(true);
        // Resizes the window to fit the progress pane that has just replaced the options pane.
        stage.sizeToScene();

        // The enabled watch paths are passed to the converter unchanged as viewerRoots.
        List<Path> viewerRoots = AppSettings.getInstance().getEnabledWatchPaths();
        // Remembered so the next dialog opens on the same folder.
        AppSettings.getInstance().setConvertOutput(outputDirStr);
        // A new converter is made on each start and kept in the field so cancel and the completion
        // code can reach it.
        converter = new JpegConverter(heicDecoder);
        int total = items.size();
        // 워커가 채우고 FX 스레드가 완료 시 읽음. synchronizedList로 메모리 가시성 확보.
        List<String> failures = Collections.synchronizedList(new ArrayList<>());
        // A daemon thread does not keep the JVM alive if the application exits during a
        // conversion.
        Thread.ofPlatform()
                .daemon(true)
                .name("convert-main")
                .start(() -> converter.convert(items, quality, outputDir,
                        skipJpg, keepStructure, viewerRoots, new ConversionListener() {
                    @Override
                    public void onProgress(int done, int remaining) {
                        Platform.runLater(() -> {
                            // Progress uses done over the item count, not over remaining: 3 done
                            // of 12 items gives 0.25, and an empty list stays at 0.
                            progressBar.setProgress(items.size() == 0 ? 0 : (double) done / items.size());
                            statusLabel.setText(I18n.formatMessage("convert.progress", done, items.size()));
                        });
                    }

                    @Override
                    public void onFileFailed(String fileName, String reasonCode) {
                        // Runs on the worker thread without runLater; the synchronized list lets
                        // the FX thread read it safely when it joins the entries at completion.
                        failures.add(fileName + ": " + failureMessage(reasonCode));
                    }

                    @Override
                    public void onFinished(int converted, int failed) {
                        Platform.runLater(() -> {
                            progressBar.setProgress(1.0);
                            // 정상 완료 — 다이얼로그 안에서 변환된 개수와 출력 폴더 경로를 직접 노출.
                            // 출력 폴더 열기 버튼 함께 활성화.
                            String resolvedOut;
                            // The converter supplies the resolved folder; a null value throws
                            // IllegalStateException from this FX task instead of leaving the
                            // open-folder button with no target.
                            var rstFut = converter.getResolvedOutputDir();
                            if (rstFut == null) {
                                // 출력 폴더가 없으면 열기 버튼을 조용히 죽이지 말고 드러낸다.
                                throw new IllegalStateException("JpegConverter published no resolved output dir");
                            }
                            resolvedOut = rstFut.toString();
                            // Writing the resolved path back into the field gives the open-folder
                            // button its target.
                            outputDirField.setText(resolvedOut);
                            // 변환 작업 종료 — X 버튼이 이제 정상 hide 동작.
                            converting.set(false);

                            String summary = I18n.formatMessage(
                                    "convert.complete.body", converted, failed, resolvedOut);
                            statusLabel.setText(summary);
                            statusLabel.setWrapText(true);
                            // 진행바와 취소 버튼은 접고 Open Folder만 남김.
                            progressBar.setVisible(false);
                            progressBar.setManaged(false);
                            progressCancelButton.setVisible(false);
                            progressCancelButton.setManaged(false);
                            openFolderButton.setVisible(true);
                            openFolderButton.setManaged(true);
                            // 실패 목록은 detailLabel에 별도로 표시.
                            if (failed > 0) {
                                String joined = String.join("\n", failures);
                                // The joined list is cut to its first 500 characters and a line
                                // with an ellipsis is appended, so many failures cannot grow the
                                // label without limit.
                                if (joined.length() > 500) joined = joined.substring(0, 500) + "\n…";
                                detailLabel.setText(I18n.formatMessage("convert.complete.failed", failed, joined));
                                // wrapText 활성화 — 다중 실패 메시지가 prefWidth 안 넘기도록.
                                detailLabel.setWrapText(true);
                            } else {
                                detailLabel.setText("");
                            }
                            // onFinished 콜백은 다이얼로그가 닫힐 때 한 번 호출한다.
                            stage.setOnHidden(e -> {
                                if (onFinished != null) {
                                    onFinished.run();
                                    onFinished = null; // 중복 호출 방지
                                }
                            });
                        });
                    }

                    @Override
                    public void onCancelled(int donePartial) {
                        // 사용자가 취소한 상태 — "취소됨"을 1.5초 표시 후 자동 닫힘.
                        // onFinished 콜백은 사용자 취소 시엔 호출 안 함.
                        converting.set(false);
                        Platform.runLater(() -> {
                            progressBar.setVisible(false);
                            progressBar.setManaged(false);
                            progressCancelButton.setVisible(false);
                            progressCancelButton.setManaged(false);
                            statusLabel.setText(I18n.translate("convert.cancelled"));
                            // The cancelled text stays for 1500 ms, and then the window hides
                            // itself.
                            PauseTransition hold = new PauseTransition(Duration.millis(1500));
                            hold.setOnFinished(e -> stage.hide());
                            hold.play();
                        });
                    }
                }));
    }

    /**
     * Maps a converter reason code to localized text; null and unknown codes both fall back to the
     * generic message.
     */
    private static String failureMessage(String code) {
        if (code == null) return I18n.translate("convert.fail.generic");
        return switch (code) {
            case "decode-failed" -> I18n.translate("convert.fail.decode");
            case "no-jpeg-encoder" -> I18n.translate("convert.fail.noEncoder");
            case "name-conflict" -> I18n.translate("convert.fail.nameConflict");
            case "name-alloc-failed" -> I18n.translate("convert.fail.nameAlloc");
            default -> I18n.translate("convert.fail.generic");
        };
    }
}
