package org.cyrafen.util;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Background;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

/**
 * 主题色查询（JavaFX 层）：让 Canvas 图形绘制能跟随当前主题。
 * <p>
 * Canvas {@code GraphicsContext.setFill} 不认 CSS 颜色变量，须落到具体 Color 值；
 * 本类按颜色令牌解析当前主题下的实色。
 * <p>
 * 机制：临时在场景图里加一个隐藏 Region（{@code -fx-background-color: <令牌>}），应用 CSS 后读出实色 Color。
 * 因对 {@code pane.getScene().getRoot()} 应用 CSS，主题样式表切换后再调一次即可取到对应主题色。
 */
public final class ThemeColors {

    private ThemeColors() {
    }

    /**
     * 按颜色令牌解析实色；{@code token} 为 CSS 颜色变量引用或颜色值。
     * 以传入节点（或其最近的 Pane 祖先）所在场景的根节点应用 CSS，因此解析结果跟随该节点所在场景的样式表。
     * <p>
     * 应在 FX 应用线程调用。节点或令牌为 null、找不到 Pane、解析失败或结果不是 Color 时返回 {@code fallback}。
     */
    public static Color resolveThemeColor(Node themeRefNode, String token, Color fallback) {
        if (themeRefNode == null || token == null) {
            return fallback;
        }
        // A Pane is required because its children list is public. Any other Parent is searched
        // upward for a Pane ancestor.
        Pane host = (themeRefNode instanceof Pane p) ? p : findParentPane(themeRefNode);
        if (host == null) {
            return fallback;
        }
        Region probe = new Region();
        // The probe is unmanaged, invisible and mouse-transparent, so during its brief stay it
        // does not shift layout, show up or take input.
        probe.managedProperty().set(false);
        probe.setVisible(false);
        probe.setMouseTransparent(true);
        probe.setStyle("-fx-background-color: " + token + ";");
        host.getChildren().add(probe);
        try {
            Scene s = host.getScene();
            (s != null ? s.getRoot() : host).applyCss(); // 解析当前主题变量 → 背景 Paint
            Background bg = probe.getBackground();
            // Only the first fill is read. A token that resolves to a gradient or image paint
            // returns the fallback.
            if (bg != null && !bg.getFills().isEmpty()
                    && bg.getFills().get(0).getFill() instanceof Color c) {
                return c;
            }
        } catch (RuntimeException e) {
            Log.warn(() -> "[ThemeColor] 解析令牌 " + token + " 失败: " + e.getMessage());
        } finally {
            // Removal runs on every path, including the return above.
            host.getChildren().remove(probe);
        }
        return fallback;
    }

    /** 取 n 在场景图上最近的 Pane 祖先节点（用于挂探针 Region）。 */
    private static Pane findParentPane(Node n) {
        Parent p = n.getParent();
        while (p != null) {
            if (p instanceof Pane pane) {
                return pane;
            }
            p = p.getParent();
        }
        return null;
    }
}
