/*
 * Shows a modal window with media statistics from a MediaStats.Snapshot: a row of four count and
 * size cards above a bar chart of photos and videos per year. showStatsDialog styles the dialog,
 * builds the cards with createStatCard and the chart with createYearChart, then blocks in
 * showAndWait until the user closes it.
 */
package org.cyrafen.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.cyrafen.media.stats.MediaStats;
import org.cyrafen.I18n;
import org.cyrafen.CyrafenApp;
import org.cyrafen.app.AppSettings;
import org.cyrafen.util.ByteSizeFormat;

/**
 * 统计信息对话框渲染工具类。
 *
 * <p>统计数据（计数 + 体积 + 年度分布）来自 {@link MediaStats.Snapshot}。
 */
public final class StatsDialog {

    private StatsDialog() {}

    /**
     * 显示统计信息对话框；stats 为 null 时不显示。
     */
    public static void showStatsDialog(Window owner, MediaStats.Snapshot stats) {
        if (stats == null) return;
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(owner);
        // WINDOW_MODAL blocks input only to the owner window and its ancestors, not to other
        // application windows.
        dialog.initModality(Modality.WINDOW_MODAL);
        // CSS：显式加载 base + main，挂 .dark 上下文
        dialog.getDialogPane().getStylesheets().add(
                StatsDialog.class.getResource("/styles/base.css").toExternalForm());
        dialog.getDialogPane().getStylesheets().add(
                StatsDialog.class.getResource("/styles/main.css").toExternalForm());
        // The theme is read once when the dialog opens, so a theme switch while it is shown does
        // not restyle it.
        if (AppSettings.getInstance().isDarkTheme()) {
            dialog.getDialogPane().getStyleClass().add("dark");
        }
        dialog.getDialogPane().getStyleClass().add("app-dialog");
        // 标题栏：用 I18n 提供的标题
        dialog.setTitle(I18n.translate("stats.title"));
        dialog.setHeaderText(null);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        // 关闭按钮：accent 强调色
        Button closeBtn = (Button) dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        // closeBtn exists only because CLOSE was added to the button types before the lookup
        // above; reordering those lines would leave it null.
        closeBtn.setText(I18n.translate("common.close"));
        closeBtn.getStyleClass().add("accent");

        // ===== 顶部统计卡片行 =====
        // 4 张卡片（照片/视频/音频数量加体积），每张独立 .stats-card 容器
        HBox cardRow = new HBox(12);
        cardRow.setAlignment(Pos.CENTER);
        cardRow.setPadding(new Insets(12, 16, 8, 16));
        // Total size goes through ByteSizeFormat while the three counts are shown as plain
        // integers.
        cardRow.getChildren().addAll(
                createStatCard(I18n.translate("stats.photos"), String.valueOf(stats.photos),  "photo"),
                createStatCard(I18n.translate("stats.videos"), String.valueOf(stats.videos),  "video"),
                createStatCard(I18n.translate("stats.audios"), String.valueOf(stats.audios),  "audio"),
                createStatCard(I18n.translate("stats.totalSize"), ByteSizeFormat.formatBytes(stats.totalSize), "size")
        );

        // ===== 按年分布柱状图 =====
        VBox chartBox = createYearChart(stats);

        VBox content = new VBox(8, cardRow, chartBox);
        content.setPadding(new Insets(8));

        dialog.getDialogPane().setContent(content);
        // The pane's scene already belongs to the dialog's own window here, so the icon added
        // below is set before the dialog is shown.
        dialog.setResizable(true);
        // 设置弹窗图标（与 main 一致）
        ((Stage) dialog.getDialogPane().getScene().getWindow())
                .getIcons().add(CyrafenApp.getAppIcon());

        // showAndWait blocks the caller until the dialog closes and must run on the FX application
        // thread; the returned button is ignored.
        dialog.showAndWait();
    }

    /**
     * 构建单个统计卡片 — 数字 + 标签，竖排居中。
     *
     * @param label 卡片标签（i18n 已翻译）
     * @param value 卡片数字 / 文本（已格式化）
     * @param toneClass 色调语义类（{@code photo} / {@code video} / {@code audio} / {@code size}）
     */
    private static VBox createStatCard(String label, String value, String toneClass) {
        Label valueLabel = LabelFactory.label(value);
        valueLabel.getStyleClass().addAll("stats-card-value", "t-num", toneClass);

        Label labelLabel = LabelFactory.label(label);
        labelLabel.getStyleClass().addAll("stats-card-label", "t-label");

        VBox card = new VBox(4, valueLabel, labelLabel);
        card.setAlignment(Pos.CENTER);
        // A minimum width of 100 keeps a card with a short value, such as a single digit, from
        // becoming much narrower than the size card.
        card.setMinWidth(100);
        card.setPadding(new Insets(12, 16, 12, 16));
        card.getStyleClass().add("stats-card");
        return card;
    }

    /**
     * 构建按年分布柱状图。
     *
     * <p>X 轴：年份（类别轴）；Y 轴：数量（数值轴）。
     * 两个 Series：一个显示<b>图片</b>数量，一个显示<b>视频</b>数量
     * （仅 {@code stats.videos} &gt; 0 时添加）。
     */
    private static VBox createYearChart(MediaStats.Snapshot stats) {
        CategoryAxis xAxis = new CategoryAxis();
        xAxis.setLabel(I18n.translate("stats.year"));

        NumberAxis yAxis = new NumberAxis();
        yAxis.setLabel(I18n.translate("stats.count"));
        yAxis.setMinorTickCount(1);

        BarChart<String, Number> barChart = new BarChart<>(xAxis, yAxis);
        barChart.setLegendVisible(true);
        barChart.setBarGap(2);
        barChart.setCategoryGap(8);
        // Animation is off so the bars appear at once on this freshly built chart.
        barChart.setAnimated(false);
        barChart.setPrefHeight(300);
        barChart.setPadding(new Insets(8, 16, 8, 16));
        barChart.getStyleClass().add("stats-chart");

        // 分两个 Series：照片 + 视频；视频仅 > 0 时显示，避免空序列在图例里占位
        if (!stats.byYear.isEmpty()) {
            // Reached only when byYear has entries; otherwise the chart keeps its axes with no
            // series.
            XYChart.Series<String, Number> photoSeries = new XYChart.Series<>();
            photoSeries.setName(I18n.translate("stats.photos"));
            XYChart.Series<String, Number> videoSeries = new XYChart.Series<>();
            videoSeries.setName(I18n.translate("stats.videos"));
            // Years become categories in the map's iteration order, e.g. {2021=[5,0], 2022=[3,2]}
            // yields categories 2021 and 2022 with photo bars 5 and 3 and video bars 0 and 2.
            for (var entry : stats.byYear.entrySet()) {
                String year = String.valueOf(entry.getKey());
                int[] p = entry.getValue();   // [photos, videos]
                photoSeries.getData().add(new XYChart.Data<>(year, p[0]));
                videoSeries.getData().add(new XYChart.Data<>(year, p[1]));
            }
            barChart.getData().add(photoSeries);
            // The video series is always filled but added only when the overall video count is
            // above zero; audio counts appear only in the cards.
            if (stats.videos > 0) {
                barChart.getData().add(videoSeries);
            }
        }

        VBox wrap = new VBox(barChart);
        wrap.setPadding(new Insets(0, 8, 8, 8));
        return wrap;
    }
}
