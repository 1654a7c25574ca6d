/*
 * Exercises GalleryActivity against files written into CameraApp with chosen modification times.
 * It reads the activity's package-visible fields and views directly and checks started intents,
 * dialogs, broadcasts and results through Robolectric shadows. file() builds each fixture, and
 * start() runs the activity through resume so it reads the folder at that point. The tests cover
 * which files are listed and in what order, the empty state, video play, sharing, the edit round
 * trip, deleting, and returning the newest photo.
 */
package camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import camera.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The gallery as the app starts it, on files made in CameraApp.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    private File folder;

    @Before
    public void makeFolder() {
        // The folder is not created here, so a test that writes no file starts with no CameraApp
        // at all.
        folder = new File(Environment.getExternalStorageDirectory(), "CameraApp");
    }

    /**
     * A file in CameraApp, modified at the given second: a small JPEG for .jpg, empty otherwise.
     */
    private File file(String name, long second) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (name.endsWith(".jpg")) {
                // Only .jpg names get real JPEG bytes. Other names are empty files, enough where
                // only listing or type is checked.
                Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // setLastModified takes milliseconds. Listing order follows these times, not the order
        // files were written.
        file.setLastModified(second * 1000);
        return file;
    }

    private GalleryActivity start() {
        return Robolectric.buildActivity(GalleryActivity.class).setup().get();
    }

    private static String counter(GalleryActivity gallery) {
        return gallery.tvImageCount.getText().toString();
    }

    @Test
    public void browsesPhotosAndVideosNewestFirst() throws IOException {
        File photo = file("a.jpg", 1000), video = file("b.mp4", 3000), text = file("c.txt", 4000), newer = file("d.jpg", 2000);
        GalleryActivity gallery = start();

        // c.txt is left out, and the rest run newest first: b.mp4 at 3000, d.jpg at 2000, a.jpg at
        // 1000. Edit is hidden while the first page shows a video.
        assertEquals(Arrays.asList(video, newer, photo), gallery.imageList);
        assertEquals("1/3", counter(gallery));
        assertEquals(View.INVISIBLE, gallery.layoutEdit.getVisibility());
        assertEquals(View.INVISIBLE, gallery.tvNoneImage.getVisibility());
        assertEquals(View.INVISIBLE, gallery.imgViewNoneImage.getVisibility());

        // Page 1 is d.jpg, a photo, so the counter reads 2/3 and Edit becomes visible.
        gallery.galleryViewPager.setCurrentItem(1);
        assertEquals("2/3", counter(gallery));
        assertEquals(View.VISIBLE, gallery.layoutEdit.getVisibility());
    }

    @Test
    public void withoutFolderShowsEmptyStateAndButtonsDoNothing() {
        GalleryActivity gallery = start();

        assertEquals(View.VISIBLE, gallery.tvNoneImage.getVisibility());
        assertEquals(View.VISIBLE, gallery.imgViewNoneImage.getVisibility());
        assertEquals(View.INVISIBLE, gallery.tvImageCount.getVisibility());
        // With nothing listed, none of the three buttons starts an activity or opens a dialog.
        gallery.layoutShare.performClick();
        gallery.layoutEdit.performClick();
        gallery.layoutDelete.performClick();
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());

        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(gallery).getResultCode());
    }

    @Test
    public void playButtonOpensVideo() throws IOException {
        File video = file("clip.mp4", 1000);
        GalleryActivity gallery = start();

        // The first page's second child is the play control.
        ViewGroup page = (ViewGroup) gallery.galleryViewPager.getChildAt(0);
        page.getChildAt(1).performClick();

        Intent play = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());
        assertEquals(Uri.fromFile(video), play.getData());
    }

    @Test
    public void shareSendsCurrentFileWithItsType() throws IOException {
        File photo = file("a.jpg", 2000), video = file("b.mp4", 1000);
        GalleryActivity gallery = start();

        // a.jpg, modified at 2000, is page 0 and is shared first; b.mp4 on page 1 is shared
        // second.
        gallery.layoutShare.performClick();
        gallery.galleryViewPager.setCurrentItem(1);
        gallery.layoutShare.performClick();

        ShadowActivity shadow = shadowOf(gallery);
        // The newest start comes first.
        for (File shared : new File[] {video, photo}) {
            // getNextStartedActivity returns the most recently started intent first, so the
            // video's chooser is read before the photo's.
            Intent chooser = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
            // The chooser wraps the real ACTION_SEND intent, whose type and stream follow the
            // shared file.
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(shared == photo ? "image/*" : "video/*", send.getType());
            assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void editSendsPhotoAndRereadsFolderOnSave() throws IOException {
        file("a.jpg", 1000);
        GalleryActivity gallery = start();

        gallery.layoutEdit.performClick();
        ShadowActivity.IntentForResult edit = shadowOf(gallery).getNextStartedActivityForResult();
        assertEquals(EditImageActivity.class.getName(), edit.intent.getComponent().getClassName());
        // Request code 1 is the code the gallery uses to start the editor.
        assertEquals(1, edit.requestCode);
        byte[] jpeg = edit.intent.getByteArrayExtra("CurrentImage");
        assertEquals(80, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        // A newer file written here plays the part of the editor's save. Receiving RESULT_OK then
        // makes the gallery rescan, putting saved.jpg first.
        File saved = file("saved.jpg", 2000);
        shadowOf(gallery).receiveResult(edit.intent, Activity.RESULT_OK, new Intent());
        assertEquals(saved, gallery.imageList.get(0));
        assertEquals("1/2", counter(gallery));
    }

    /**
     * Clicks Delete and answers the dialog with the given button.
     */
    private static void delete(GalleryActivity gallery, int button) {
        gallery.layoutDelete.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling the main looper runs work posted by the button click before the asserts read the
        // gallery.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteAsksThenRemovesCurrentFile() throws IOException {
        File older = file("a.jpg", 1000), newer = file("b.jpg", 2000);
        GalleryActivity gallery = start();

        // Choosing the negative answer leaves the file and the counter unchanged.
        delete(gallery, DialogInterface.BUTTON_NEGATIVE);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals("Delete Image", title.getText().toString());
        assertTrue(newer.exists());
        assertEquals("1/2", counter(gallery));

        // Deleting removes the current, newest file. The gallery then announces the removed file
        // to the media scanner by its file URI.
        delete(gallery, DialogInterface.BUTTON_POSITIVE);
        assertFalse(newer.exists());
        assertEquals(Arrays.asList(older), gallery.imageList);
        assertEquals("1/1", counter(gallery));
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(newer), broadcasts.get(0).getData());

        // Deleting the last file brings back the empty state and hides the counter.
        delete(gallery, DialogInterface.BUTTON_POSITIVE);
        assertFalse(older.exists());
        assertEquals(View.INVISIBLE, gallery.tvImageCount.getVisibility());
        assertEquals(View.VISIBLE, gallery.tvNoneImage.getVisibility());
        assertEquals(View.VISIBLE, gallery.imgViewNoneImage.getVisibility());
    }

    @Test
    public void topBarBackReturnsNewestPhoto() throws IOException {
        file("a.jpg", 1000);
        GalleryActivity gallery = start();

        // The top bar's back returns RESULT_OK with the newest photo's JPEG bytes under
        // "last_image". Height 60 is the size written by file().
        gallery.topbar_back.performClick();

        assertTrue(gallery.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        byte[] jpeg = shadowOf(gallery).getResultIntent().getByteArrayExtra("last_image");
        assertEquals(60, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());
    }
}
