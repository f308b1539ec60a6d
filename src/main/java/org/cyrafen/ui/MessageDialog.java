/*
 * Shows a modal Swing warning box with no parent window, using the given title and message.
 */
package org.cyrafen.ui;

import javax.swing.JOptionPane;

/** Swing 消息框：JavaFX 无法启动时的回退提示（在 EDT 上调用，阻塞到关闭）。 */
public final class MessageDialog {

    private MessageDialog() {
    }

    public static void show(String title, String message) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
    }
}
