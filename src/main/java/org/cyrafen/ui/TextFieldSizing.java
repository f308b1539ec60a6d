/*
 * Widens a text input's preferred width to fit its prompt text, measured in the field's font.
 */
package org.cyrafen.ui;

import javafx.scene.control.TextInputControl;
import javafx.scene.text.Text;

/** 依 prompt 文字寬度放寬輸入框的偏好寬度。 */
public final class TextFieldSizing {
    private TextFieldSizing() {}

    public static void fitWidthToPrompt(TextInputControl field) {
        if (field == null) return;
        String prompt = field.getPromptText();
        if (prompt == null || prompt.isBlank()) return;
        Text meas = new Text(prompt);
        meas.setFont(field.getFont());
        // Example: a prompt measuring 100.3 px gives ceil 101 + 24 = 125.
        double w = Math.ceil(meas.getLayoutBounds().getWidth()) + PROMPT_PADDING;
        // Only grows the field; a computed pref width (-1) is always replaced.
        if (w > field.getPrefWidth()) field.setPrefWidth(w);
    }

    /** prompt 文字寬度之外追加的內距。 */
    private static final double PROMPT_PADDING = 24.0;
}
