package org.cyrafen.controller;

import org.cyrafen.app.AppSettings;
import org.cyrafen.backup.MediaBackupService;

/** 启动时把已保存的设置交给后台子系统：媒体备份按保存的开关与目标启动。 */
final class SettingsSync {

    private static final SettingsSync INSTANCE = new SettingsSync();

    private SettingsSync() {
    }

    static SettingsSync getInstance() {
        return INSTANCE;
    }

    /** Later changes reach the service from the settings dialog (setEnabled). */
    void attach(AppSettings config) {
        MediaBackupService.getInstance().start(config);
    }
}
