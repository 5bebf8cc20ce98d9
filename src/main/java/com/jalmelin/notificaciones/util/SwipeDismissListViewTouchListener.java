/*
 * Watches the touch events of one ListView and turns a mostly horizontal leftward drag on a
 * dismissable row into a swipe. ACTION_DOWN records the row and starts a VelocityTracker;
 * ACTION_MOVE decides whether a swipe has begun and moves and fades the row; ACTION_UP either
 * animates the row off and calls onDismiss, or slides it back. The scroll listener from
 * makeScrollListener shares the paused flag, which blocks new swipes during a touch scroll.
 * reset() clears the per-gesture state after UP or CANCEL.
 */
package com.jalmelin.notificaciones.util;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets the user dismiss a row of a ListView by dragging it from right to left. A row dragged past
 * half the list's width, or flung to the left, slides out and is handed to the callbacks; a shorter
 * drag snaps back. Touches that don't become a swipe reach the list as usual (click, long-press).
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {
        /**
         * Asked on ACTION_DOWN; returning false means the row is never tracked, so it cannot be
         * swiped.
         */
        boolean canDismiss(int position);

        /**
         * Receives a single-element array holding the swiped row's adapter position.
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView listView;
    private final DismissCallbacks callbacks;
    /**
     * Distance in pixels a finger must travel before a move counts as a drag.
     */
    private final int slop;
    /**
     * Sixteen times the platform's scaled minimum fling velocity, in pixels per second, so only a
     * fast fling dismisses a row that has not crossed half the width.
     */
    private final int minFlingVelocity;
    private final long animationTime;

    private float downX;
    private float downY;
    /**
     * Adapter position of the touched row; reset to INVALID_POSITION between gestures.
     */
    private int downPosition = ListView.INVALID_POSITION;
    private View downView;
    /**
     * Non-null only between an accepted ACTION_DOWN and the end of that gesture; the MOVE, UP and
     * CANCEL branches use it as the sign that a row is being tracked.
     */
    private VelocityTracker velocityTracker;
    private boolean swiping;
    private boolean paused;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        this.listView = listView;
        this.callbacks = callbacks;
        ViewConfiguration configuration = ViewConfiguration.get(listView.getContext());
        slop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * No swipe starts while the list is being scrolled.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only SCROLL_STATE_TOUCH_SCROLL pauses; a fling or idle state clears the flag.
                paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false here and at the end of the branch lets the list still see the
                // press for clicks and scrolling.
                if (paused) return false;
                int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
                if (position != ListView.INVALID_POSITION && callbacks.canDismiss(position)) {
                    downPosition = position;
                    // getChildAt takes an index among visible children, so the first visible
                    // position is subtracted; e.g. position 7 with first visible 5 is child 2.
                    downView = listView.getChildAt(position - listView.getFirstVisiblePosition());
                    downX = event.getRawX();
                    downY = event.getRawY();
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                return false;

            case MotionEvent.ACTION_MOVE:
                if (velocityTracker == null || paused) break;
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                // A swipe starts only when the drag is leftward by more than slop and more
                // horizontal than vertical; a drag of -30 px across and 10 px down with slop 16
                // qualifies, -30 across and 40 down does not.
                if (!swiping && deltaX < -slop && Math.abs(deltaX) > Math.abs(event.getRawY() - downY)) {
                    swiping = true;
                    // Keeps the list and its parents from taking over the gesture as a scroll once
                    // the swipe has begun.
                    listView.requestDisallowInterceptTouchEvent(true);

                    // The list must forget the press, so that no click or long-press follows.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (swiping) {
                    // Math.min keeps the row from moving right of its resting place if the finger
                    // comes back past the start point.
                    downView.setTranslationX(Math.min(deltaX, 0));
                    // Fades with distance: on a 720 px list a drag of -180 px gives alpha 0.75,
                    // and -720 px or further gives 0.
                    downView.setAlpha(Math.max(0f, 1f + deltaX / listView.getWidth()));
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                if (velocityTracker == null) break;
                velocityTracker.addMovement(event);
                // Units of 1000 give the velocity in pixels per second, matching minFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float distanceX = event.getRawX() - downX;
                // Dismisses when past half the width (on a 720 px list, beyond -360 px), or on a
                // leftward fling faster than minFlingVelocity that ends left of the start and is
                // faster across than down.
                boolean dismiss = swiping && (distanceX < -listView.getWidth() / 2f
                        || (velocityX < -minFlingVelocity && distanceX < 0
                            && Math.abs(velocityX) > Math.abs(velocityTracker.getYVelocity())));
                if (dismiss) {
                    // Copies are captured because reset() below clears downView and downPosition
                    // before the animation ends.
                    final View dismissView = downView;
                    final int dismissPosition = downPosition;
                    dismissView.animate().translationX(-listView.getWidth()).alpha(0).setDuration(animationTime)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // The row view is restored before onDismiss because the list
                                    // will reuse it for another item.
                                    dismissView.setTranslationX(0);
                                    dismissView.setAlpha(1);
                                    callbacks.onDismiss(listView, new int[]{dismissPosition});
                                }
                            });
                } else if (swiping) {
                    downView.animate().translationX(0).alpha(1).setDuration(animationTime);
                }
                // Read before reset() clears swiping, so a completed swipe still consumes the up
                // event and no click follows.
                boolean handled = swiping;
                reset();
                if (handled) return true;
                break;

            case MotionEvent.ACTION_CANCEL:
                if (velocityTracker == null) break;
                // A cancelled gesture never dismisses; a row in mid-swipe slides back.
                if (swiping) downView.animate().translationX(0).alpha(1).setDuration(animationTime);
                reset();
                break;
        }
        return false;
    }

    private void reset() {
        velocityTracker.recycle();
        velocityTracker = null;
        downView = null;
        downPosition = ListView.INVALID_POSITION;
        swiping = false;
    }
}
