// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.input.touch.detector;

import org.andengine.input.touch.TouchEvent;

/**
 * DOWN notes the pointer. Once it has moved more than 10 units from there, the scroll starts
 * (onScrollStarted) and that and every later MOVE gives onScroll with the distance since the last
 * event. UP or CANCEL gives onScrollFinished with the distance since the last event.
 */
public class ScrollDetector {
    private static final float TRIGGER_DISTANCE = 10;

    private final IScrollDetectorListener mScrollDetectorListener;
    private boolean mScrolling;
    private float mLastX;
    private float mLastY;

    public ScrollDetector(IScrollDetectorListener pScrollDetectorListener) {
        mScrollDetectorListener = pScrollDetectorListener;
    }

    public boolean onTouchEvent(TouchEvent pTouchEvent) {
        float x = getX(pTouchEvent);
        float y = getY(pTouchEvent);
        int pointerID = pTouchEvent.getPointerID();
        if (pTouchEvent.isActionDown()) {
            mScrolling = false;
            mLastX = x;
            mLastY = y;
        } else if (pTouchEvent.isActionMove()) {
            float dx = x - mLastX;
            float dy = y - mLastY;
            if (!mScrolling) {
                if (Math.abs(dx) <= TRIGGER_DISTANCE && Math.abs(dy) <= TRIGGER_DISTANCE) {
                    return true;
                }
                mScrolling = true;
                mScrollDetectorListener.onScrollStarted(this, pointerID, dx, dy);
            }
            mScrollDetectorListener.onScroll(this, pointerID, dx, dy);
            mLastX = x;
            mLastY = y;
        } else if (pTouchEvent.isActionUp() || pTouchEvent.isActionCancel()) {
            mScrolling = false;
            mScrollDetectorListener.onScrollFinished(this, pointerID, x - mLastX, y - mLastY);
        }
        return true;
    }

    float getX(TouchEvent pTouchEvent) {
        return pTouchEvent.getX();
    }

    float getY(TouchEvent pTouchEvent) {
        return pTouchEvent.getY();
    }

    public interface IScrollDetectorListener {
        void onScrollStarted(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY);

        void onScroll(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY);

        void onScrollFinished(ScrollDetector pScrollDetector, int pPointerID, float pDistanceX, float pDistanceY);
    }
}
