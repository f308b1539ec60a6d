package org.cyrafen.logging;

import org.cyrafen.app.AppSettings;
import org.cyrafen.util.Log;

/**
 * 启动时应用用户的日志偏好：{@link Log#initialize()} 只读静态配置，
 * 这里按 {@link AppSettings#isLogEnabled()} 设定日志开关（文件输出随之一致）。
 */
public final class LoggingConfigurator {

    private LoggingConfigurator() {
    }

    /** 在 launch 之前调用一次。 */
    public static void apply() {
        Log.setEnabled(AppSettings.getInstance().isLogEnabled());
    }
}
