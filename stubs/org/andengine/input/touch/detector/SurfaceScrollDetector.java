// Stand-in for AndEngine (not the real library): written from the game's calls; it draws nothing.
package org.andengine.input.touch.detector;

import android.view.MotionEvent;

import org.andengine.input.touch.TouchEvent;

/** Measures in surface pixels (y down), from the raw MotionEvent. */
public class SurfaceScrollDetector extends ScrollDetector {
    public SurfaceScrollDetector(IScrollDetectorListener pScrollDetectorListener) {
        super(pScrollDetectorListener);
    }

    @Override
    float getX(TouchEvent pTouchEvent) {
        MotionEvent event = pTouchEvent.getMotionEvent();
        return event.getX(event.findPointerIndex(pTouchEvent.getPointerID()));
    }

    @Override
    float getY(TouchEvent pTouchEvent) {
        MotionEvent event = pTouchEvent.getMotionEvent();
        return event.getY(event.findPointerIndex(pTouchEvent.getPointerID()));
    }
}
