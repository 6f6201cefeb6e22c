/*
 * Stand-in for the SwipeStack view library, which no registry serves. It holds only the members
 * the app calls: a stack of the adapter's cards, the top one in front, swiped off by a drag.
 */
package link.fls.swipestack;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class SwipeStack extends FrameLayout {
    private static final int STACK_SIZE = 3;

    public interface SwipeStackListener {
        void onViewSwipedToLeft(int position);

        void onViewSwipedToRight(int position);

        void onStackEmpty();
    }

    private final int touchSlop;
    private Adapter adapter;
    private SwipeStackListener listener;
    private int topPosition;
    private float downX;

    public SwipeStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        resetStack();
    }

    public void setListener(SwipeStackListener listener) {
        this.listener = listener;
    }

    /** Starts again from the adapter's first card. */
    public void resetStack() {
        topPosition = 0;
        fillStack();
    }

    private void fillStack() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int end = Math.min(adapter.getCount(), topPosition + STACK_SIZE);
        // The last child added is drawn in front, so the top card goes in last.
        for (int position = end - 1; position >= topPosition; position--) {
            addView(adapter.getView(position, null, this));
        }
    }

    private View topCard() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Taps stay with the cards' own views; only a horizontal drag is taken over.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View top = topCard();
        if (top == null) {
            return false;
        }
        float dragged = event.getX() - downX;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                top.setTranslationX(dragged);
                break;
            case MotionEvent.ACTION_UP:
                if (Math.abs(dragged) > getWidth() / 3f) {
                    swipeTopCard(dragged < 0);
                } else {
                    top.setTranslationX(0);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                top.setTranslationX(0);
                break;
        }
        return true;
    }

    private void swipeTopCard(boolean toLeft) {
        int position = topPosition++;
        fillStack();
        if (listener == null) {
            return;
        }
        if (toLeft) {
            listener.onViewSwipedToLeft(position);
        } else {
            listener.onViewSwipedToRight(position);
        }
        if (topPosition >= adapter.getCount()) {
            listener.onStackEmpty();
        }
    }
}
