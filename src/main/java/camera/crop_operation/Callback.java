/*
 * Base error hook that the crop, load and save callbacks extend with their own success methods.
 */
package camera.crop_operation;

public interface Callback {

    void onError();
}
