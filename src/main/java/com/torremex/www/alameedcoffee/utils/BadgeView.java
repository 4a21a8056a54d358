/*
 * Draws a small round count label over a corner of a target view. The constructor styles the
 * label, places it at the top right and adds it to the target's wrapper frame. On first use,
 * frameOf puts a FrameLayout tagged with BadgeView.class where the target was, so later badges of
 * the same target join that frame. setBadgePosition moves the badge through its frame gravity, and
 * show and hide switch its visibility.
 */
package com.torremex.www.alameedcoffee.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count shown on a corner of another view. The first badge of a view wraps the view in a
 * frame that later badges of the same view share; a badge starts hidden.
 */
public class BadgeView extends TextView {
    /**
     * Positions 1 and 2 form the top row and the odd numbers form the left column;
     * setBadgePosition relies on this numbering.
     */
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;

    public BadgeView(Context context, View target) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(UiConstants.Colors.colorAccent);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        // 18 dp in pixels, used as both minimum width and minimum height, so short counts get an
        // equal width and height on the oval.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, getResources().getDisplayMetrics());
        setMinWidth(size);
        setMinHeight(size);
        setVisibility(GONE);
        // The layout params must be FrameLayout ones before setBadgePosition runs, because it
        // casts getLayoutParams() to that type.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        setBadgePosition(POSITION_TOP_RIGHT);
        // The target must already have a parent ViewGroup, since frameOf reads and changes that
        // parent.
        frameOf(target).addView(this);
    }

    private static FrameLayout frameOf(View target) {
        ViewGroup parent = (ViewGroup) target.getParent();
        // The class object used as a tag marks frames made here, so a target that is already
        // wrapped is not wrapped again.
        if (parent instanceof FrameLayout && parent.getTag() == BadgeView.class) {
            return (FrameLayout) parent;
        }
        FrameLayout frame = new FrameLayout(target.getContext());
        frame.setTag(BadgeView.class);
        // The frame takes the target's index and layout params, so the siblings keep their order
        // and the frame takes the target's place and size; the target then fills the frame.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        parent.addView(frame, index, params);
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return frame;
    }

    /** One of the POSITION_ constants. */
    public void setBadgePosition(int position) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // For example, POSITION_BOTTOM_LEFT is 3, which is above 2 and so gives BOTTOM, and 3 % 2
        // is 1, which gives START; START and END follow the layout direction, so in right-to-left
        // layouts they swap sides.
        params.gravity = (position <= POSITION_TOP_RIGHT ? Gravity.TOP : Gravity.BOTTOM)
                | (position % 2 == 1 ? Gravity.START : Gravity.END);
        setLayoutParams(params);
    }

    public void show(boolean animate) {
        setVisibility(VISIBLE);
        if (animate) {
            // The fade runs from fully transparent to opaque over 200 ms.
            AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(200);
            startAnimation(fadeIn);
        }
    }

    public void hide(boolean animate) {
        setVisibility(GONE);
    }
}
