/*
 * LinearLayout panel that holds a fade animation, a duration read from the SlidingPanel duration
 * attribute, and a listener that sets the panel to GONE when an animation using it ends.
 * SavedState carries a visibility value through a Parcel.
 */
package com.Music.CNCO.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300; // 300 is default
    private boolean animating = false;
    private Animation animation = null;
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the layout doesn't set the attribute; recycle must come after the
        // last read.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        a.recycle();
        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) { }
        public final void onAnimationRepeat(Animation animation) { }
        // Hiding at the end rather than the start lets the animation play out while the panel is
        // still visible.
        public final void onAnimationEnd(Animation animation) { setVisibility(GONE); }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Reads the superclass state first and then visibility, the same order that writeToParcel
         * writes them. Changing one order without the other misreads the parcel.
         */
        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
