/*
 * Builds a horizontal stepper in code: a minus label, a white value label and a plus label of
 * equal width over a rounded background. The inner Stepper holds the value and its bounds, writes
 * each new value into the middle label and tells every registered OnStepCallback. Taps on the side
 * labels reach Stepper.step only after enableSideTap(true). step keeps the value within min and
 * max, while setValue accepts any value.
 */
package com.torremex.www.alameedcoffee.stepertouch;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A quantity stepper: a minus side, the value and a plus side. With side taps enabled, a tap on a
 * side steps the value down or up, within min and max.
 */
public class StepperTouch extends LinearLayout {
    /**
     * Public, so callers set bounds, value and callbacks on it directly; as an inner-class
     * instance it writes into this view's count label.
     */
    public final Stepper stepper = new Stepper();
    private final TextView count;
    /**
     * False by default, so side taps do nothing until enableSideTap(true).
     */
    private boolean sideTap;

    /** The value and its bounds; every change is told to the callbacks. */
    public class Stepper {
        private int min = 0;
        /**
         * By default the value may run from 0 up to Integer.MAX_VALUE.
         */
        private int max = Integer.MAX_VALUE;
        private int value;
        private final List<OnStepCallback> callbacks = new ArrayList<>();

        public void setMin(int min) {
            this.min = min;
        }

        public void setMax(int max) {
            this.max = max;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int newValue) {
            // Direction is judged against the old value, so setting the same value again reports
            // positive as false.
            boolean positive = newValue > value;
            value = newValue;
            count.setText(String.valueOf(value));
            // Callbacks run in the order they were added, after the label already shows the new
            // value.
            for (OnStepCallback callback : callbacks) {
                callback.onStep(value, positive);
            }
        }

        public void addStepCallback(OnStepCallback callback) {
            callbacks.add(callback);
        }

        private void step(int by) {
            int next = value + by;
            // A step that would leave the range [min, max] is dropped without a callback; for
            // example, at value 0 with min 0 a minus tap leaves 0 and no callback runs.
            if (next >= min && next <= max) {
                setValue(next);
            }
        }
    }

    public StepperTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#cf0a2c"));
        // 24 dp converted to pixels for the current screen density.
        background.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));
        setBackground(background);
        // count is final and must be assigned in the constructor; Stepper.setValue writes into it.
        count = label("0");
        count.setBackgroundColor(Color.WHITE);
        count.setTextColor(Color.BLACK);
        // Each of the three children has width 0 and weight 1, so they split the width equally;
        // the minus side shows a minus sign and steps by -1.
        addView(side("\u2212", -1), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(count, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        addView(side("+", 1), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    private TextView label(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.setTextColor(Color.WHITE);
        return view;
    }

    /**
     * by is -1 for the minus side and +1 for the plus side.
     */
    private TextView side(String text, final int by) {
        TextView view = label(text);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sideTap) {
                    stepper.step(by);
                }
            }
        });
        return view;
    }

    public void enableSideTap(boolean enabled) {
        sideTap = enabled;
    }
}
