// Plain stand-in for Kuaishou's ad SDK: how a native ad's video plays.
package com.kwad.sdk.api;

public class KsAdVideoPlayConfig {
    final boolean soundEnable;
    final boolean dataFlowAutoStart;

    private KsAdVideoPlayConfig(boolean soundEnable, boolean dataFlowAutoStart) {
        this.soundEnable = soundEnable;
        this.dataFlowAutoStart = dataFlowAutoStart;
    }

    public static class Builder {
        private boolean soundEnable;
        private boolean dataFlowAutoStart;

        public Builder videoSoundEnable(boolean enable) {
            soundEnable = enable;
            return this;
        }

        public Builder dataFlowAutoStart(boolean autoStart) {
            dataFlowAutoStart = autoStart;
            return this;
        }

        public KsAdVideoPlayConfig build() {
            return new KsAdVideoPlayConfig(soundEnable, dataFlowAutoStart);
        }
    }
}
