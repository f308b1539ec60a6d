/*
 * Turns a decode failure recorded in DurationCache into the icon, tooltip and message shown for an
 * item. isDrmProtected looks up the item's absolute path there. decodeFailMessage and
 * installTooltip build on that lookup, while setWarningIcon only swaps the icon literal.
 */
package org.cyrafen.ui;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;

import org.kordamp.ikonli.javafx.FontIcon;
import org.cyrafen.I18n;
import org.cyrafen.core.DurationCache;
import org.cyrafen.floatplayer.VideoPlayerFactory;
import org.cyrafen.model.PhotoItem;

/** 无法解码的条目（DRM 保护、损坏）在瓦片、托盘与胶片条上的状态图标、提示与文案。 */
public final class PhotoStatusHelper {
    private PhotoStatusHelper() {}

    /** 播放器已判定为 DRM 保护的文件；这类文件不再尝试解码。 */
    public static boolean isDrmProtected(PhotoItem item) {
        return DurationCache.failureReason(item.absolutePath()) == VideoPlayerFactory.DRM_FAILURE;
    }

    /** 解码失败原因的文案：DRM 保护，否则按损坏或格式不受支持处理。 */
    public static String decodeFailMessage(PhotoItem item) {
        // Any reason other than the DRM constant, including an unknown one, gets the
        // corrupt-or-unsupported text.
        return I18n.translate(isDrmProtected(item) ? "preview.decodeFail.drm" : "preview.decodeFail.corrupt");
    }

    /** 把占位图标换成警告图标。 */
    public static void setWarningIcon(FontIcon icon, PhotoItem item) {
        icon.setIconLiteral("fltrmz-warning-24");
    }

    /** 提示：文件名 + 失败原因。 */
    public static void installTooltip(Node node, PhotoItem item) {
        Tooltip.install(node, new Tooltip(item.name() + "\n" + decodeFailMessage(item)));
    }
}
