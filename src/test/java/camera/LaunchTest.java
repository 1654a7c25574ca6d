/*
 * Writes one JPEG into CameraApp on external storage and checks that the package's launcher intent
 * names GalleryActivity. It then starts that activity from the intent and expects its counter to
 * read 1/1.
 */
package camera;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.TextView;

import camera.activity.GalleryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, with one photo in CameraApp.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherIntentOpensGalleryWithItsPhoto() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "CameraApp");
        // FileOutputStream does not create folders, so CameraApp must exist before the photo is
        // written.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, "photo.jpg"))) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Context context = RuntimeEnvironment.getApplication();
        // This resolves the activity the manifest marks for launch, the same one a launcher would
        // start.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(GalleryActivity.class.getName(), launch.getComponent().getClassName());

        // setup() runs the activity through create, start and resume, so the counter already
        // reflects the folder when it is read.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, launch).setup().get();

        assertEquals("1/1", ((TextView) gallery.findViewById(R.id.tvImageCount)).getText().toString());
    }
}
