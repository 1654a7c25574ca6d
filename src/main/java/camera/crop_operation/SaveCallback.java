/*
 * Reports a save either with the output Uri or as a failure.
 */
package camera.crop_operation;

import android.net.Uri;

/**
 * Save callback
 */

public interface SaveCallback extends Callback {

    void onSuccess(Uri outputUri);

    void onError();
}
