/*
 * Minimal animation contract: register listeners, start for a duration in milliseconds, cancel,
 * and ask whether it has started.
 */
package camera.crop_operation;

public interface SimpleValueAnimator {

    void addAnimatorListener(SimpleValueAnimatorListener animatorListener);

    void startAnimation(long millis);

    void cancelAnimation();

    boolean isAnimationStarted();
}
