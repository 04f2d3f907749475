package com.Daltalin.NancyAjram;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/** LinearLayout with a fade animation and a listener that hides the panel once an animation ends */
public class SlidingPanel extends LinearLayout {
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;

	//listener to remove from view after hiding is complete
	Animation.AnimationListener hideListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so once the fade ends the panel also stops taking space
			// in the layout.
			setVisibility(View.GONE);

		}

		//below event handlers must exist, but we have no use for them

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}

	};

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		//get attributes from theme
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.Styleable.SlidingPanel, 0, 0);
		// The first styleable attribute is the duration; 300 is kept when the layout does not set
		// it, matching the field's default.
		duration = a.getInt(0, 300);
		// Nothing may be read from the array after recycling, so the duration is copied out first.
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);

	}

	/**
	 * Holds one int on top of the base view state.
	 */
	static class SavedState extends View.BaseSavedState {
		public static final Parcelable.Creator<SlidingPanel.SavedState> CREATOR = new Parcelable.Creator() {
			public SlidingPanel.SavedState createFromParcel(Parcel in) {
				return new SlidingPanel.SavedState(in);
			}

			public SlidingPanel.SavedState[] newArray(int size) {
				return new SlidingPanel.SavedState[size];
			}

		};

		int value;

		private SavedState(Parcel in) {
			super(in);
			// Must read in the same order writeToParcel writes: base state first, then value.
			value = in.readInt();
		}

		@Override 
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(value);
		}

	}

}
