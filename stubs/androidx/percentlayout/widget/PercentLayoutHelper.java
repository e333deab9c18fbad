// Plain stand-in for androidx.percentlayout (the registries this build reaches do not serve it):
// a PercentRelativeLayout child's percentages and how they become its size and margins.
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import net.vallara.ads.R;

public class PercentLayoutHelper {

    /**
     * Fractions of the parent's inner size (width for the width and left margin, height for the
     * height and top margin); a negative value leaves the child's own value.
     */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
        public float leftMarginPercent = -1f;
        public float topMarginPercent = -1f;
        private final ViewGroup.MarginLayoutParams preserved = new ViewGroup.MarginLayoutParams(0, 0);

        /**
         * Only the width, height and left-margin percentages are read, so topMarginPercent always
         * stays -1 here. The androidx class also reads the top, right, bottom, start and end
         * margin percentages and an aspect ratio.
         */
        static PercentLayoutInfo read(Context context, AttributeSet attrs) {
            PercentLayoutInfo info = new PercentLayoutInfo();
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
            info.widthPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_widthPercent, 1, 1, -1f);
            info.heightPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_heightPercent, 1, 1, -1f);
            info.leftMarginPercent = a.getFraction(R.styleable.PercentLayout_Layout_layout_marginLeftPercent, 1, 1, -1f);
            a.recycle();
            return info;
        }

        /** Keeps the child's own values, then sets those given as percentages of width x height. */
        void apply(ViewGroup.MarginLayoutParams params, int width, int height) {
            preserved.width = params.width;
            preserved.height = params.height;
            preserved.leftMargin = params.leftMargin;
            preserved.topMargin = params.topMargin;
            if (widthPercent >= 0) {
                params.width = Math.round(width * widthPercent);
            }
            if (heightPercent >= 0) {
                params.height = Math.round(height * heightPercent);
            }
            if (leftMarginPercent >= 0) {
                params.leftMargin = Math.round(width * leftMarginPercent);
            }
            if (topMarginPercent >= 0) {
                params.topMargin = Math.round(height * topMarginPercent);
            }
        }

        /** Gives the child back its own values after the measure pass (the layout keeps the result). */
        void restore(ViewGroup.MarginLayoutParams params) {
            params.width = preserved.width;
            params.height = preserved.height;
            params.leftMargin = preserved.leftMargin;
            params.topMargin = preserved.topMargin;
        }
    }
}
