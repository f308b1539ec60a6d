/*
 * Holds one boolean, initially false, and pushes each change to the Consumer given at
 * construction. toggle and muteOnVolume change the value through set. apply re-sends the current
 * value without changing it.
 */
package org.cyrafen.floatplayer;

import java.util.function.Consumer;

/**
 * 双态开关：翻转/设置时同步把新值施加到 applier。纯 Java。
 */
public final class BooleanToggle {

    private boolean value;
    private final Consumer<Boolean> applier;

    public BooleanToggle(Consumer<Boolean> applier) {
        this.applier = applier;
    }

    public boolean get() {
        return value;
    }

    /** 翻转并施加，返回翻转后的新值。 */
    public boolean toggle() {
        set(!value);
        return value;
    }

    /**
     * 当前为开且音量非 0 → 置为关并施加；否则不动。
     * 返回是否确实做了解除。
     */
    public boolean muteOnVolume(int volume) {
        // Only an on state with a positive volume is turned off; for example, on with volume 0
        // stays on and returns false.
        if (value && volume > 0) {
            set(false);
            return true;
        }
        return false;
    }

    /** 不翻转，仅把当前值施加到运行时。 */
    public void apply() {
        applier.accept(value);
    }

    public void set(boolean newValue) {
        this.value = newValue;
        applier.accept(newValue);
    }
}
