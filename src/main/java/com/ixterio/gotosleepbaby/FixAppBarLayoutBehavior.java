/*
 * Replaces the AppBarLayout scrolling behaviour so that a fling stops once the app bar is fully
 * expanded or fully collapsed. Both nested-scroll callbacks let the base behaviour act first and
 * then check the edge with stopNestedScrollAtEdge. Only TYPE_NON_TOUCH scrolls, the ones that
 * continue after the finger lifts, are cut off.
 */
package com.ixterio.gotosleepbaby;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.appbar.AppBarLayout;

public class FixAppBarLayoutBehavior extends AppBarLayout.Behavior {
    /**
     * Used when the behaviour is declared in XML; the no-argument constructor below is used when
     * it is created in code.
     */
    public FixAppBarLayoutBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void stopNestedScrollAtEdge(int dyUnconsumed, AppBarLayout child, View target, int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            int topAndBottomOffset = getTopAndBottomOffset();
            // An offset of 0 means fully expanded, and -getTotalScrollRange() means fully
            // collapsed. Example: with a range of 200 and an offset of -200, a positive
            // dyUnconsumed of 30 stops the fling, because the bar cannot collapse any further.
            if (dyUnconsumed < 0 && topAndBottomOffset == 0 ||
                    dyUnconsumed > 0 && topAndBottomOffset == -child.getTotalScrollRange()) {
                // Call stopNestedScroll to prevent NestedScrollingChild from continuing the scroll
                ViewCompat.stopNestedScroll(target, ViewCompat.TYPE_NON_TOUCH);
            }
        }
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        stopNestedScrollAtEdge(dy, child, target, type);
    }

    @Override
    public void onNestedScroll(
            CoordinatorLayout coordinatorLayout,
            @NonNull AppBarLayout child,
            View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, consumed);
        stopNestedScrollAtEdge(dyUnconsumed, child, target, type);
    }

    public FixAppBarLayoutBehavior() {}
}
