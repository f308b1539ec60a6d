package org.cyrafen.ui;

import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.kordamp.ikonli.javafx.FontIcon;

/** 設定介面節卡工廠：提供節卡結構、標題與邊距。 */
public final class SettingsCards {

    private SettingsCards() {}

    /** 構建一個通用設定節卡。
     *
     * <p>卡片 = 圖示 + 標題，其下依序放入 {@code body} 中的 Node。</p>
     *
     * @param iconLiteral 圖示 literal
     * @param titleText 標題文字
     * @param body 卡片主體內容 Node
     * @return 完整節卡（VBox）
     */
    public static VBox createSection(String iconLiteral, String titleText, Node... body) {
        return buildSection(iconLiteral, null, titleText, body);
    }

    /** 構建一個分級節卡：圖示依分級套上 styleClass。
     *
     * @param severity 分級（決定圖示 literal 與 styleClass）
     * @param titleText 標題文字
     * @param body 卡片主體內容 Node
     * @return 完整節卡（VBox）
     * @see MessageSeverity
     */
    public static VBox createSeveritySection(MessageSeverity severity,
                                              String titleText, Node... body) {
        // The ":20" suffix sets the icon size through the icon literal.
        return buildSection(severity.getIconLiteral() + ":20", severity.getStyleClass(),
                            titleText, body);
    }

    /** severityClass 可為 null。 */
    private static VBox buildSection(String iconLiteral, String severityClass,
                                      String titleText, Node... body) {
        // 標題 = 圖示 + 標題文字
        Label title = LabelFactory.label(titleText);
        title.getStyleClass().add("t-sub");
        Dialogs.applyLabelStyle(title);
        FontIcon titleIcon = new FontIcon(iconLiteral);
        if (severityClass != null) titleIcon.getStyleClass().add(severityClass);
        HBox titleRow = new HBox(8, titleIcon, title);
        titleRow.getStyleClass().add("settings-section-title");

        VBox card = new VBox(8, titleRow);
        card.getStyleClass().add("settings-card");
        card.setPadding(new Insets(14, 16, 14, 16));
        if (body != null) {
            // A null body array and null entries are skipped.
            for (Node n : body) if (n != null) {
                // Label 套用統一量測設定，其他 Node 不變
                if (n instanceof Label lbl) LabelFactory.withMetrics(lbl);
                card.getChildren().add(n);
            }
        }
        return card;
    }

    /** 以帶內距的 VBox 包住節卡，並設定最小寬度。 */
    public static VBox wrapCard(VBox card) {
        // This sets the min width on the card passed in, not on a copy.
        card.setMinWidth(360);
        VBox wrap = new VBox(card);
        // Padding is 12 on the top and sides but only 4 on the bottom.
        wrap.setPadding(new Insets(12, 12, 4, 12));
        return wrap;
    }
}
