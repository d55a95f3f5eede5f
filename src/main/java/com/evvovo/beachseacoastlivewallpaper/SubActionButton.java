/*
 * Builds a clickable FrameLayout button from layout params, a background drawable and an optional
 * content view, and can add a text label under an icon. The nested Builder collects these values,
 * defaulting the button size to the sub_action_button dimensions anchored top-left, and build
 * passes them to the constructor. The constructor sets the background first and then attaches the
 * content view through setContentView. Only after that, and only when text is given, does it
 * detach the view again and regroup it with a label in a vertical LinearLayout.
 */
package com.evvovo.beachseacoastlivewallpaper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SubActionButton extends FrameLayout {

	@SuppressLint("NewApi")
	public SubActionButton(Context context, 
			FrameLayout.LayoutParams params, 
			Drawable backgroundDrawable, 
			View contentView, 
			LayoutParams contentParams,
            String text) {
		super(context);
		setLayoutParams(params);
		setBackgroundResource(backgroundDrawable);
        if (contentView != null) setContentView(contentView, contentParams);
        // A non-null text requires a non-null content view that is an ImageView. The view is read
        // for its parent, which after setContentView is normally this button, and is then cast
        // below.
        if (text != null) {
            // Replace the content view with a vertical icon + label column
            TextView tv = new TextView(context);
            tv.setText(text);
            ViewGroup parent = (ViewGroup)contentView.getParent();
            parent.removeView(contentView);
            // The column is as wide as the button dimension, and its height wraps the icon and the
            // label.
            int sub_action_max_width = context.getResources().getDimensionPixelSize(R.dimen.sub_action_button_width);
            LinearLayout ll = new LinearLayout(context);
            LayoutParams lp = new FrameLayout.LayoutParams(
                    sub_action_max_width,
                    LayoutParams.WRAP_CONTENT
            );
            ll.setGravity(Gravity.CENTER);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll.setLayoutParams(lp);
            ImageView iv = (ImageView)contentView;
            // The icon is a square half the button height on each side; for example, a 96 px
            // height gives a 48 × 48 px icon with a 10 px left margin.
            int half_size = context.getResources().getDimensionPixelSize(R.dimen.sub_action_button_height) / 2;
            lp = new FrameLayout.LayoutParams(half_size, half_size);
            lp.setMargins(10, 0, 0, 0);
            iv.setBackgroundColor(Color.BLACK);
            iv.setLayoutParams(lp);
            ll.addView(iv);
            lp = new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
            );
            tv.setLayoutParams(lp);
            // The dimension is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
            // second time as sp.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.action_button_text_size));
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundColor(Color.BLACK);
            ll.addView(tv);
            // The column goes into the same parent the icon was removed from, so it takes the
            // icon's place.
            parent.addView(ll);
        }
		setClickable(true);		
	}
	
	public void setContentView(View subView, FrameLayout.LayoutParams layoutParams) {
		// With no params, the view is centered at wrap-content size, with the content margin on
		// all four sides.
		if (layoutParams==null) {
			layoutParams = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, 
					LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			int margin = getResources().getDimensionPixelSize(R.dimen.sub_action_button_content_margin);
			layoutParams.setMargins(margin, margin, margin, margin);
		}
        // The child is made non-clickable so that touches reach this button instead of being
        // consumed by the child.
        subView.setClickable(false);
        // addView throws IllegalStateException when the view already has a parent; the exception
        // is only logged, and the view stays with its old parent.
        try {
            addView(subView, layoutParams);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
	}

	public void setContentView(View subView) {
		setContentView(subView, null);
	}

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void setBackgroundResource(Drawable drawable) {
        // setBackground exists only from API 16 (Jelly Bean), so older devices fall back to the
        // deprecated setBackgroundDrawable.
        int sdk = Build.VERSION.SDK_INT;
        if(sdk >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
    }
	
	public static class Builder {
		private FrameLayout.LayoutParams layoutParams;
		private Drawable backgroundDrawable;
		private View contentView;
		private LayoutParams contentParams;
        private String text;
        private Context context;

        /**
         * Seeds the layout params from the button dimension resources, anchored top-left; a later
         * setLayoutParams call replaces them.
         */
        public Builder(Context context) {
            this.context = context;
			int sub_action_max_width = context.getResources().getDimensionPixelSize(R.dimen.sub_action_button_width);
			int sub_action_max_height = context.getResources().getDimensionPixelSize(R.dimen.sub_action_button_height);
			LayoutParams lp=new FrameLayout.LayoutParams(
					sub_action_max_width, 
					sub_action_max_height, 
					Gravity.TOP | Gravity.LEFT);
			setLayoutParams(lp);
		}
		
		public Builder setLayoutParams(FrameLayout.LayoutParams layoutParams) {
			this.layoutParams = layoutParams;
			return this;
		}
		
		public Builder setBackgroundDrawable(Drawable backgroundDrawable) {
			this.backgroundDrawable = backgroundDrawable;
			return this;
		}
		
		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}
		
		public Builder setContentView(View view, FrameLayout.LayoutParams contentParams) {
			this.contentView = view;
			this.contentParams = contentParams;
			return this;
		}
		
		/**
		 * Fields that were never set stay null. A null text skips the label column, and a null
		 * content view leaves the button with only its background.
		 */
		public SubActionButton build() {
			return new SubActionButton(
					context,
					layoutParams, 
					backgroundDrawable, 
					contentView, contentParams, text);
		}

        public Builder setText(String text) {
            this.text = text;
            return this;
        }
	}

	
}
