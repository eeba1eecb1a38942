/*
 * Stand-in for the vector-compat library's MorphButton, which no registry here serves: a plain
 * image button that shows its start drawable in state START and its end drawable in state END,
 * without the morph animation. Only the members that PlayerActivity calls are here.
 */
package com.wnafee.vector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class MorphButton extends ImageButton {
    public enum MorphState {
        START, END
    }

    private MorphState mState = MorphState.START;
    private Drawable mStartDrawable;
    private Drawable mEndDrawable;

    public MorphButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MorphState getState() {
        return mState;
    }

    public void setState(MorphState state, boolean animate) {
        mState = state;
        setImageDrawable(state == MorphState.START ? mStartDrawable : mEndDrawable);
    }

    public void setStartDrawable(Drawable drawable) {
        mStartDrawable = drawable;
        setState(mState, false);
    }

    public void setEndDrawable(Drawable drawable) {
        mEndDrawable = drawable;
        setState(mState, false);
    }
}
