/*
 * Maps each dialog severity to an icon literal and a CSS style class, and converts JavaFX Alert
 * types to one of the three levels.
 */
package org.cyrafen.ui;

import javafx.scene.control.Alert;

/**
 * 消息对话框的严重度 — 决定图标与样式类。
 */
public enum MessageSeverity {
    INFO("fltral-info-20", "sev-info"),
    WARNING("fltrmz-warning-20", "sev-warn"),
    ERROR("fltfal-error-circle-20", "sev-error");

    private final String iconLiteral;
    private final String styleClass;

    MessageSeverity(String iconLiteral, String styleClass) {
        this.iconLiteral = iconLiteral;
        this.styleClass = styleClass;
    }

    public String getIconLiteral() {
        return iconLiteral;
    }

    /** 语义样式类 */
    public String getStyleClass() {
        return styleClass;
    }

    /** 把 Alert.AlertType 映射到最接近的 MessageSeverity（CONFIRMATION 视为 INFO） */
    public static MessageSeverity fromAlertType(Alert.AlertType type) {
        // Null and every type other than ERROR and WARNING, such as INFORMATION or NONE, yield
        // INFO.
        if (type == null) return INFO;
        return switch (type) {
            case ERROR -> ERROR;
            case WARNING -> WARNING;
            default -> INFO;
        };
    }
}
