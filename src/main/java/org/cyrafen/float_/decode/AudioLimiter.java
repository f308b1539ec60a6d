/*
 * Applies a peak-following automatic gain to 16-bit PCM samples one at a time, then soft-clips the
 * result. process updates a decaying peak envelope, turns it into a clamped target gain, moves the
 * stored gain toward that target and passes the scaled sample to softClip. Envelope and gain carry
 * over between calls, so one instance serves one continuous stream until reset.
 */
package org.cyrafen.float_.decode;

public final class AudioLimiter {

    private static final float TARGET_PEAK = 0.95f;
    private static final float MAX_GAIN = 8.0f;
    private static final float MIN_GAIN = 0.5f;
    private static final float NOISE_FLOOR = 0.006f;
    static final double ATTACK_MS = 50.0;
    static final double RELEASE_MS = 200.0;
    private static final float GAIN_SMOOTHING = 0.25f;

    private static final float KNEE = 0.9f;

    private final double sampleRate;
    private final double envelopeRelease;
    private final double gainRecovery;
    private double envelope;
    private float gain = 1.0f;

    public AudioLimiter(double sampleRate) {
        this.sampleRate = sampleRate > 0 ? sampleRate : 44100;
        // Per-sample decay factor: at 44100 Hz, 50 ms is 2205 samples, giving exp(-1/2205) ≈
        // 0.99955, so with no louder input the envelope falls to about 37% in 50 ms.
        this.envelopeRelease = Math.exp(-1.0 / (ATTACK_MS * 0.001 * this.sampleRate));
        // Fraction of the gap closed per sample when gain rises: at 44100 Hz this is 1 -
        // exp(-1/8820) ≈ 0.000113, far slower than the 0.25 used for cuts.
        this.gainRecovery = 1.0 - Math.exp(-1.0 / (RELEASE_MS * 0.001 * this.sampleRate));
    }

    public void reset() {
        envelope = 0.0;
        gain = 1.0f;
    }

    public short process(short sample) {
        float x = sample / 32768.0f;
        float ax = x < 0 ? -x : x;
        envelope = (ax > envelope) ? ax : envelope * envelopeRelease;

        float target = gain;
        // Below the floor the target equals the current gain, so the gain holds instead of
        // boosting noise.
        if (envelope >= NOISE_FLOOR) {
            // Example: envelope 0.5 gives 1.9; 0.05 gives 19, clamped to 8; 1.0 gives 0.95.
            target = (float) (TARGET_PEAK / envelope);
            if (target > MAX_GAIN) target = MAX_GAIN;
            else if (target < MIN_GAIN) target = MIN_GAIN;
        }

        if (target < gain) {
            gain += (target - gain) * GAIN_SMOOTHING;
        } else {
            gain += (target - gain) * gainRecovery;
        }

        float y = x * gain;
        return softClip(y);
    }

    public float getGain() {
        return gain;
    }

    // 超过拐点的部分用 tanh 压缩到 [KNEE, 1.0)
    private static short softClip(float x) {
        float ax = x < 0 ? -x : x;
        if (ax <= KNEE) return (short) (x * 32767.0f);
        float over = ax - KNEE;
        // Example: |x| = 1.2 gives over = 0.3 and tanh(3) ≈ 0.995, so the output level is 0.9995,
        // still below 1.0.
        float clipped = KNEE + (1.0f - KNEE) * (float) Math.tanh(over / (1.0f - KNEE));
        float y = x < 0 ? -clipped : clipped;
        int out = (int) (y * 32767.0f);
        if (out > 32767) out = 32767;
        else if (out < -32768) out = -32768;
        return (short) out;
    }
}
