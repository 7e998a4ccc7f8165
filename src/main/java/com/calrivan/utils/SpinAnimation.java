package com.calrivan.utils;

import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

/**
 * The rotating cover: a RotateAnimation (endless, linear by default) that can be paused at its
 * current angle and resumed from there.
 */
public class SpinAnimation extends RotateAnimation {

    private boolean paused = false;
    private long pausedElapsed = -1;

    public SpinAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue,
                         int pivotYType, float pivotYValue) {
        super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
        setRepeatCount(Animation.INFINITE);
        setInterpolator(new LinearInterpolator());
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        if (paused) {
            if (pausedElapsed < 0) {
                pausedElapsed = getStartTime() < 0 ? 0 : currentTime - getStartTime();
            }
            // Moving the start time along with the clock keeps the angle where it was.
            setStartTime(currentTime - pausedElapsed);
        }
        return super.getTransformation(currentTime, outTransformation);
    }

    public void pause() {
        if (!paused) {
            paused = true;
            pausedElapsed = -1;
        }
    }

    public void resume() {
        paused = false;
    }
}
