// Stand-in for the SwipeDeck card stack library: shows the top cards of its adapter, the top card
// last (drawn on top). The top card leaves left or right from swipeTopCardLeft/Right or from a
// horizontal drag past a third of the deck's width; while dragging, the card's left or right image
// view is shown. The swipe is done at once (no animation), then the next card comes in below.
package com.daprlabs.cardstack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class SwipeDeck extends FrameLayout {

    public interface SwipeEventCallback {
        void cardSwipedLeft(int position);

        void cardSwipedRight(int position);

        void cardsDepleted();

        void cardActionDown();

        void cardActionUp();
    }

    private static final int MAX_VISIBLE = 3;

    private Adapter adapter;
    // Adapter position of the next card to add; the cards shown are the ones just before it.
    private int nextPosition;
    private int leftImageId;
    private int rightImageId;
    private SwipeEventCallback eventCallback;

    public SwipeDeck(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        removeAllViews();
        nextPosition = 0;
        while (getChildCount() < MAX_VISIBLE && nextPosition < adapter.getCount()) {
            addNextCard();
        }
    }

    public void setLeftImage(int viewId) {
        leftImageId = viewId;
        hideSwipeImages();
    }

    public void setRightImage(int viewId) {
        rightImageId = viewId;
        hideSwipeImages();
    }

    public void setEventCallback(SwipeEventCallback eventCallback) {
        this.eventCallback = eventCallback;
    }

    public void swipeTopCardLeft(int duration) {
        swipeTopCard(false);
    }

    public void swipeTopCardRight(int duration) {
        swipeTopCard(true);
    }

    private void swipeTopCard(boolean right) {
        if (getChildCount() == 0) {
            return;
        }
        int position = nextPosition - getChildCount();
        removeViewAt(getChildCount() - 1);
        if (right) {
            eventCallback.cardSwipedRight(position);
        } else {
            eventCallback.cardSwipedLeft(position);
        }
        if (nextPosition < adapter.getCount()) {
            addNextCard();
        }
        if (getChildCount() == 0) {
            eventCallback.cardsDepleted();
        }
    }

    // The new card goes below the ones shown.
    private void addNextCard() {
        View card = adapter.getView(nextPosition++, null, this);
        showSwipeImage(card, 0);
        card.setOnTouchListener(dragListener);
        addView(card, 0);
    }

    private void hideSwipeImages() {
        for (int i = 0; i < getChildCount(); i++) {
            showSwipeImage(getChildAt(i), 0);
        }
    }

    // dx < 0: dragged left, dx > 0: dragged right, 0: neither image shown.
    private void showSwipeImage(View card, float dx) {
        setShown(card.findViewById(leftImageId), dx < 0);
        setShown(card.findViewById(rightImageId), dx > 0);
    }

    private static void setShown(View view, boolean shown) {
        if (view != null) {
            view.setVisibility(shown ? VISIBLE : INVISIBLE);
        }
    }

    // Only the top card gets touches, as it covers the others. A touch that does not move is a
    // click on the card.
    private final OnTouchListener dragListener = new OnTouchListener() {
        private float downX;

        @Override
        public boolean onTouch(View card, MotionEvent event) {
            float dx = event.getRawX() - downX;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    eventCallback.cardActionDown();
                    break;
                case MotionEvent.ACTION_MOVE:
                    card.setTranslationX(dx);
                    showSwipeImage(card, dx);
                    break;
                case MotionEvent.ACTION_UP:
                    eventCallback.cardActionUp();
                    float threshold = getWidth() / 3f;
                    if (dx < -threshold) {
                        swipeTopCardLeft(0);
                    } else if (dx > threshold) {
                        swipeTopCardRight(0);
                    } else {
                        card.setTranslationX(0);
                        showSwipeImage(card, 0);
                        if (Math.abs(dx) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                            card.performClick();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    card.setTranslationX(0);
                    showSwipeImage(card, 0);
                    break;
            }
            return true;
        }
    };
}
