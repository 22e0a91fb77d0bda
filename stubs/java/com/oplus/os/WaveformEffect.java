// Stand-in for the device's linear motor vibration effect (com.oplus.os.WaveformEffect): the effect
// type, whether it loops, its usage, and its strength (or the user's strength setting).
package com.oplus.os;

public class WaveformEffect {
    final int effectType;
    final boolean loop;
    final int usageHint;
    final boolean strengthSettingEnabled;
    final int strength;

    private WaveformEffect(Builder builder) {
        effectType = builder.effectType;
        loop = builder.loop;
        usageHint = builder.usageHint;
        strengthSettingEnabled = builder.strengthSettingEnabled;
        strength = builder.strength;
    }

    public static class Builder {
        private int effectType;
        private boolean loop;
        private int usageHint;
        private boolean strengthSettingEnabled = true;
        private int strength;

        public Builder() {
        }

        public Builder setEffectType(int effectType) {
            this.effectType = effectType;
            return this;
        }

        public Builder setEffectLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        public Builder setUsageHint(int usageHint) {
            this.usageHint = usageHint;
            return this;
        }

        public Builder setStrengthSettingEnabled(boolean enabled) {
            this.strengthSettingEnabled = enabled;
            return this;
        }

        public Builder setEffectStrength(int strength) {
            this.strength = strength;
            return this;
        }

        public WaveformEffect build() {
            return new WaveformEffect(this);
        }
    }
}
