/*
 * Writes one warning through Log.warn, with a lazily built message, when the exit thread has timed
 * out.
 */
package org.cyrafen.shutdown;

import org.cyrafen.util.Log;

/**
 * 退出看门狗超时时的最后一步：在线程转储与 halt 之前记下超时，快速且不阻塞。
 */
public final class ExitTimeoutHook {

    private ExitTimeoutHook() {
    }

    public static void onTimeout() {
        Log.warn(() -> "[EXIT] 退出线程超时，即将强制结束进程");
    }
}
