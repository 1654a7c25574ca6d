/*
 * Reports a crop either as the cropped bitmap or as a failure.
 */
package camera.crop_operation;

import android.graphics.Bitmap;

/**
 * Crop Callback
 */
public interface CropCallback extends Callback {
    void onSuccess(Bitmap cropped);

    void onError();
}
