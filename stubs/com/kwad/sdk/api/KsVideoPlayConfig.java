// Plain stand-in for Kuaishou's ad SDK: how a full-screen video plays (sound on or off).
package com.kwad.sdk.api;

public class KsVideoPlayConfig {
    final boolean soundEnable;

    private KsVideoPlayConfig(boolean soundEnable) {
        this.soundEnable = soundEnable;
    }

    public static class Builder {
        private boolean soundEnable = true;

        public Builder videoSoundEnable(boolean enable) {
            soundEnable = enable;
            return this;
        }

        public KsVideoPlayConfig build() {
            return new KsVideoPlayConfig(soundEnable);
        }
    }
}
