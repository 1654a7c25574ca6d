/*
 * Receives the start, scale-update and finish events from a SimpleValueAnimator it is registered
 * with.
 */
package camera.crop_operation;

public interface SimpleValueAnimatorListener {

  void onAnimationStarted();

  void onAnimationUpdated(float scale);

  void onAnimationFinished();
}
