/*
 * Stand-in for the vector-compat library's AnimatedVectorDrawable, which no registry here serves:
 * it wraps the drawable resource as it is, with no animation.
 */
package com.wnafee.vector.compat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;

public class AnimatedVectorDrawable extends DrawableWrapper {
    private AnimatedVectorDrawable(Drawable drawable) {
        super(drawable);
    }

    public static AnimatedVectorDrawable getDrawable(Context context, int resId) {
        return new AnimatedVectorDrawable(context.getResources().getDrawable(resId, context.getTheme()));
    }
}
