/*
 * Signals that a load finished, with no payload, or that it failed.
 */
package camera.crop_operation;

/**
 * Load Callback
 */
public interface LoadCallback extends Callback {

  void onSuccess();

  void onError();
}
