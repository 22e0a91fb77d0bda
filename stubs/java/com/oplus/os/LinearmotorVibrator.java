// Stand-in for the device's linear motor (com.oplus.os.LinearmotorVibrator). It hands the effect on to
// Android's Vibrator as a short pulse, repeated while the effect loops, at the effect's strength (the
// default amplitude when the user's strength setting applies).
package com.oplus.os;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

public class LinearmotorVibrator {
    private static final long PULSE_MILLIS = 30;

    private final Vibrator vibrator;

    public LinearmotorVibrator(Context context) {
        vibrator = context.getSystemService(Vibrator.class);
    }

    public void vibrate(WaveformEffect effect) {
        int amplitude = effect.strengthSettingEnabled
                ? VibrationEffect.DEFAULT_AMPLITUDE : Math.max(1, Math.min(255, effect.strength));
        vibrator.vibrate(effect.loop
                ? VibrationEffect.createWaveform(new long[] {PULSE_MILLIS, PULSE_MILLIS}, new int[] {amplitude, 0}, 0)
                : VibrationEffect.createOneShot(PULSE_MILLIS, amplitude));
    }
}
