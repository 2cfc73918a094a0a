/*
 * Applies one shared scale and translation to every child, so stacked layers stay aligned. init
 * creates the ScaleGestureDetector, and until it runs onTouchEvent refuses touches. Each event
 * goes to the detector first; its onScale multiplies and clamps scale, and a one-finger move adds
 * its delta to the pan. Both paths end in transformChildren, which writes the shared state onto
 * every child.
 */
package com.aldenix.digitalatlas.lungs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the picture and its overlays stacked. Once init has readied it, a pinch zooms all of its
 * children together (1x to 4x) and a one-finger drag pans them.
 */
public class ZoomLayout extends FrameLayout {

    private ScaleGestureDetector scaleDetector;
    private float scale = 1, panX, panY, lastX, lastY;
    private boolean pointerLifted;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Context context) {
        // A second call to init keeps the first detector, so gesture state is not reset.
        if (scaleDetector == null) {
            scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    // Example: scale 3.5 with factor 1.5 gives 5.25, which is clamped to 4.
                    scale = Math.max(1, Math.min(4, scale * detector.getScaleFactor()));
                    transformChildren();
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scaleDetector == null) {
            // Returning false leaves the touch to the parent.
            return false;
        }
        scaleDetector.onTouchEvent(event);
        // After a pinch the finger left behind may not be the one last read, so the first move
        // after a finger lifts only takes its place.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !pointerLifted) {
            // The pan is in screen pixels and is neither divided by scale nor bounded; a move from
            // 100,100 to 130,120 adds 30 and 20.
            panX += event.getX() - lastX;
            panY += event.getY() - lastY;
            transformChildren();
        }
        pointerLifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP;
        // getX reads the first pointer. Recording it on every event, including the down, makes the
        // next move's delta start from there.
        lastX = event.getX();
        lastY = event.getY();
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true;
    }

    private void transformChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child scales about its own pivot, which by default is its centre, so layers of
            // equal size zoom the same way.
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.setTranslationX(panX);
            child.setTranslationY(panY);
        }
    }
}
