/*
 * build() makes and shows a white dialog holding an image, a bold title, a message and two
 * equal-width buttons, negative left of positive. Each button closes the dialog, then calls its
 * listener if one was set.
 */
package com.shashank.sony.fancygifdialoglib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the FancyGifDialog library, which no registry serves: a dialog with an image, a
 * title, a message and two coloured buttons. build() shows it.
 */
public class FancyGifDialog {

    public static class Builder {
        private final Activity activity;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private String positiveBackground = "#cf0a2c";
        private String negativeBackground = "#585555";
        private int gifResource;
        private boolean cancellable = true;
        private FancyGifDialogListener positiveListener;
        private FancyGifDialogListener negativeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveBtnText(String text) {
            positiveText = text;
            return this;
        }

        public Builder setNegativeBtnText(String text) {
            negativeText = text;
            return this;
        }

        public Builder setPositiveBtnBackground(String color) {
            positiveBackground = color;
            return this;
        }

        public Builder setNegativeBtnBackground(String color) {
            negativeBackground = color;
            return this;
        }

        public Builder setGifResource(int resource) {
            gifResource = resource;
            return this;
        }

        public Builder isCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder OnPositiveClicked(FancyGifDialogListener listener) {
            positiveListener = listener;
            return this;
        }

        public Builder OnNegativeClicked(FancyGifDialogListener listener) {
            negativeListener = listener;
            return this;
        }

        public FancyGifDialog build() {
            Dialog dialog = new Dialog(activity);
            dialog.setCancelable(cancellable);
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundColor(Color.WHITE);
            content.setPadding(32, 32, 32, 32);
            ImageView image = new ImageView(activity);
            image.setImageResource(gifResource);
            content.addView(image);
            TextView titleView = text(title);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            content.addView(titleView);
            content.addView(text(message));
            LinearLayout buttons = new LinearLayout(activity);
            buttons.addView(button(dialog, negativeText, negativeBackground, negativeListener), new LinearLayout.LayoutParams(0, -2, 1));
            buttons.addView(button(dialog, positiveText, positiveBackground, positiveListener), new LinearLayout.LayoutParams(0, -2, 1));
            content.addView(buttons);
            dialog.setContentView(content);
            dialog.show();
            // The returned object holds nothing of the dialog just shown.
            return new FancyGifDialog();
        }

        private TextView text(String value) {
            TextView view = new TextView(activity);
            view.setText(value);
            view.setTextColor(Color.BLACK);
            view.setGravity(Gravity.CENTER);
            view.setPadding(0, 16, 0, 16);
            return view;
        }

        private Button button(final Dialog dialog, String text, String color, final FancyGifDialogListener listener) {
            Button button = new Button(activity);
            button.setText(text);
            button.setTextColor(Color.WHITE);
            // Color.parseColor throws IllegalArgumentException on a colour string it cannot read,
            // so the background setters need values like the #rrggbb defaults.
            button.setBackgroundColor(Color.parseColor(color));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (listener != null) {
                        listener.OnClick();
                    }
                }
            });
            return button;
        }
    }
}
