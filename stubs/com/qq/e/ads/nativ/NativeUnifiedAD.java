// Plain stand-in for GDT's (Tencent) ad SDK: loads native ads for a position. A position whose id
// ends in an odd digit serves video ads, any other image ads; images and icons carry no URL.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.managers.GdtSdk;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

public class NativeUnifiedAD {
    private final String posId;
    private final NativeADUnifiedListener listener;

    public NativeUnifiedAD(Context context, String posId, NativeADUnifiedListener listener) {
        this.posId = posId;
        this.listener = listener;
    }

    /**
     * Empty here. In the SDK this call sets how the video ad's container is rendered.
     */
    public void setVideoADContainerRender(int render) {
    }

    /**
     * Empty here. In the SDK this sets the video autoplay policy, which this stub never reads.
     */
    public void setVideoPlayPolicy(int policy) {
    }

    public void loadData(final int count) {
        final AdError error = GdtSdk.check(posId);
        GdtSdk.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onNoAD(error);
                    return;
                }
                boolean video = (posId.charAt(posId.length() - 1) - '0') % 2 == 1;
                List<NativeUnifiedADData> ads = new ArrayList<>();
                for (int i = 0; i < Math.max(1, count); i++) {
                    ads.add(new Data(posId, video));
                }
                listener.onADLoaded(ads);
            }
        }, 0);
    }

    private static class Data implements NativeUnifiedADData {
        private final String posId;
        private final boolean video;
        private NativeADEventListener listener;
        private boolean exposed;
        private boolean destroyed;

        Data(String posId, boolean video) {
            this.posId = posId;
            this.video = video;
        }

        public int getAdPatternType() {
            return video ? 2 : 1;
        }

        public void preloadVideo(final VideoPreloadListener l) {
            GdtSdk.post(new Runnable() {
                @Override
                public void run() {
                    if (video) {
                        l.onVideoCached();
                    } else {
                        l.onVideoCacheFailed(GdtSdk.ERROR_NO_FILL, "not a video ad");
                    }
                }
            }, 0);
        }

        public void setNativeAdEventListener(NativeADEventListener l) {
            listener = l;
        }

        /**
         * Empty here. In the SDK, resume is meant to be called when the host page resumes.
         */
        public void resume() {
        }

        public void destroy() {
            destroyed = true;
        }

        public String getDesc() {
            return "A plain " + (video ? "video" : "image") + " ad of position " + posId;
        }

        public String getTitle() {
            return "GDT native ad";
        }

        public String getImgUrl() {
            return "";
        }

        public String getIconUrl() {
            return "";
        }

        public boolean isAppAd() {
            return false;
        }

        public int getAppStatus() {
            return 0;
        }

        public int getProgress() {
            return 0;
        }

        /**
         * logoParams is ignored. The SDK places its ad logo in the container with these params; no
         * logo is added here.
         */
        public void bindAdToView(Context context, final NativeAdContainer container,
                                 FrameLayout.LayoutParams logoParams, List<View> clickableViews) {
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!destroyed && listener != null) {
                        listener.onADClicked();
                    }
                }
            };
            if (clickableViews == null || clickableViews.isEmpty()) {
                container.setOnClickListener(click);
            } else {
                for (View view : clickableViews) {
                    view.setOnClickListener(click);
                }
            }
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View v) {
                    expose();
                }

                public void onViewDetachedFromWindow(View v) {
                }
            });
            if (container.isAttachedToWindow()) {
                expose();
            }
        }

        private void expose() {
            GdtSdk.post(new Runnable() {
                @Override
                public void run() {
                    if (!exposed && !destroyed && listener != null) {
                        exposed = true;
                        listener.onADExposed();
                    }
                }
            }, 0);
        }

        /**
         * option is ignored and no video plays. The view is only painted grey, and init and start
         * are reported.
         */
        public void bindMediaView(MediaView mediaView, VideoOption option, final NativeADMediaListener l) {
            if (mediaView == null) {
                return;
            }
            mediaView.setBackgroundColor(0xFF424242);
            GdtSdk.post(new Runnable() {
                @Override
                public void run() {
                    if (!destroyed && l != null) {
                        l.onVideoInit();
                        l.onVideoStart();
                    }
                }
            }, 0);
        }
    }
}
