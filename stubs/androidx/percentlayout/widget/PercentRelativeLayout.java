// Plain stand-in for androidx.percentlayout (the registries this build reaches do not serve it):
// a RelativeLayout whose children may give their size and margins as percentages of it.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Each child's percentages are turned into pixels of this measure, then measured as usual. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
            if (params instanceof LayoutParams) {
                ((LayoutParams) params).info.apply((LayoutParams) params, width, height);
            }
        }
        // Params are restored right after a single measure. androidx re-measures when a child's
        // wrap_content size came out too small, and restores the params only after onLayout.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup.LayoutParams params = getChildAt(i).getLayoutParams();
            if (params instanceof LayoutParams) {
                ((LayoutParams) params).info.restore((LayoutParams) params);
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /** A child added without params fills this layout until percentages say otherwise. */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) params) : new LayoutParams(params);
    }

    /** Plain RelativeLayout params are kept as they are (they carry no percentages). */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof RelativeLayout.LayoutParams;
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        private final PercentLayoutHelper.PercentLayoutInfo info;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            info = PercentLayoutHelper.PercentLayoutInfo.read(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
            info = new PercentLayoutHelper.PercentLayoutInfo();
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            info = new PercentLayoutHelper.PercentLayoutInfo();
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
            info = new PercentLayoutHelper.PercentLayoutInfo();
        }

        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            return info;
        }
    }
}
