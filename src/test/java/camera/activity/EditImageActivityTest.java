/*
 * Starts EditImageActivity with a JPEG passed as the "CurrentImage" byte-array extra, then drives
 * it by clicking its layouts in order. Each test checks the shown bitmap's size or pixels, which
 * controls are selected or visible, touch handling on the CropImageView, and what is saved or
 * returned. The @Before method builds a fresh activity for each test; the helpers click ids, send
 * drags given in image pixels, and sample pixel colour. Native graphics mode gives bitmaps real
 * pixels, which the colour checks need. Because the image's white quarter is on the left, flips
 * and turns can be told apart by where white lands.
 */
package camera.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import camera.R;
import camera.crop_operation.CropImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The edit screen as the gallery starts it, with an 800x600 JPEG, black with a white left quarter,
 * driven by its buttons. CameraApp does not exist yet, as on a first run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageActivityTest {
    private File folder;
    private EditImageActivity edit;
    private CropImageView view;

    @Before
    public void open() {
        Bitmap image = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.BLACK);
        // The clip limits the second fill to x 0 to 200, the left quarter of the 800-wide image.
        canvas.clipRect(0, 0, 200, 600);
        canvas.drawColor(Color.WHITE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG is lossy even at quality 100, which is why whiteAt tests a threshold rather than an
        // exact colour.
        image.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        open(jpeg.toByteArray());
    }

    private void open(byte[] image) {
        folder = new File(Environment.getExternalStorageDirectory(), "CameraApp");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditImageActivity.class)
                .putExtra("CurrentImage", image);
        edit = Robolectric.buildActivity(EditImageActivity.class, intent).setup().get();
        view = edit.findViewById(R.id.mCropImageViewEdit);
    }

    /**
     * Ids are clicked in the order given. Later buttons act on the state earlier ones set, such as
     * a pending rotation or the open crop panel.
     */
    private void click(int... ids) {
        for (int id : ids) {
            edit.findViewById(id).performClick();
        }
    }

    private void assertShown(int width, int height) {
        // Width and height are compared as one "WxH" string, so a failure shows both sides.
        assertEquals(width + "x" + height, view.getImageBitmap().getWidth() + "x" + view.getImageBitmap().getHeight());
    }

    /**
     * Drags on the view between two points given in the shown image's pixels; true if the view
     * took the touch.
     */
    private boolean drag(float fromX, float fromY, float toX, float toY) {
        Bitmap shown = view.getImageBitmap();
        // This uses the same fit-and-centre mapping as CropImageView, turning image pixels into
        // the view coordinates its onTouchEvent maps back.
        float scale = Math.min((float) view.getWidth() / shown.getWidth(), (float) view.getHeight() / shown.getHeight());
        float left = (view.getWidth() - shown.getWidth() * scale) / 2, top = (view.getHeight() - shown.getHeight() * scale) / 2;
        // Only the ACTION_DOWN result is kept, since it decides whether the view claims the
        // gesture. The move and up events are sent either way.
        boolean taken = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left + fromX * scale, top + fromY * scale, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, left + toX * scale, top + toY * scale, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, left + toX * scale, top + toY * scale, 0));
        return taken;
    }

    @Test
    public void opensAsPlainPreviewThatIgnoresTouch() {
        assertShown(800, 600);
        assertTrue(view.getWidth() > 0);
        // The view has an 800x600 bitmap yet refuses the touch, so its handles must be hidden
        // until crop mode is entered.
        assertFalse(drag(400, 300, 100, 100));
        assertEquals(View.GONE, edit.findViewById(R.id.layoutGalleryBottomSecond).getVisibility());
    }

    @Test
    public void cropRatioMarksItsLabelAndConfirmKeepsPixelsUnderFrame() {
        click(R.id.layoutEditCrop);
        assertTrue(edit.findViewById(R.id.tvCrop).isSelected());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layoutMainCrop).getVisibility());

        click(R.id.layoutSixteenToNine);
        assertTrue(edit.findViewById(R.id.tvCropSixteenToNine).isSelected());
        assertFalse(edit.findViewById(R.id.tvCrop).isSelected());
        click(R.id.layoutRight);
        // Full size, 16:9 on 800x600 would be 800x450. The expected 600 by 337.5 is that times
        // 0.75, and the 0.5 tolerance allows for rounding in getCroppedBitmap.
        assertEquals(600, view.getImageBitmap().getWidth());
        assertEquals(337.5, view.getImageBitmap().getHeight(), 0.5);
    }

    @Test
    public void wrongLeavesCropModeAndKeepsImage() {
        // Leaving crop with the wrong button restores the plain preview, so the ratio is not
        // applied and touch is refused again.
        click(R.id.layoutEditCrop, R.id.layoutOneToOne, R.id.layoutWrong);
        assertShown(800, 600);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.layoutGalleryBottomFirst).getVisibility());
        assertFalse(drag(400, 300, 100, 100));
    }

    @Test
    public void dragMovesFrameToImageEdgeAndResizesFromCorner() {
        click(R.id.layoutEditCrop);
        // The free frame starts at 100,75 to 700,525; moved far up-left it stops at 0,0.
        assertTrue(drag(400, 300, -300, -300));
        // Its bottom-right corner, now at 600,450, dragged past the image stops at 800,600.
        assertTrue(drag(600, 450, 900, 900));
        // After the move, the frame is 0,0 to 600,450. The corner drag is anchored at 0,0 and
        // capped at the image's 800 by 600, so confirming keeps the whole image.
        click(R.id.layoutRight);
        assertShown(800, 600);
    }

    @Test
    public void cornerDragKeepsRatioInsideImage() {
        click(R.id.layoutEditCrop, R.id.layoutOneToOne);
        // The square frame is 175,75 to 625,525; its corner dragged far stops at the bottom.
        assertTrue(drag(625, 525, 900, 900));
        click(R.id.layoutRight);
        // The tested corner drag leaves the frame at 175,75 to 700,600, so the crop is 525 square.
        assertShown(525, 525);
    }

    @Test
    public void secondRotationTurnsByItsOwnAngle() {
        // Two clockwise presses and one anticlockwise press leave one net quarter turn. The single
        // turn in the next session starts from the confirmed portrait image, bringing it back to
        // 800x600.
        click(R.id.layoutEditRotate, R.id.layoutClockWise, R.id.layoutClockWise, R.id.layoutAntiClockWise);
        assertShown(600, 800);
        click(R.id.layoutRight);
        assertShown(600, 800);
        click(R.id.layoutEditRotate, R.id.layoutClockWise, R.id.layoutRight);
        assertShown(800, 600);
    }

    @Test
    public void flipBakesPendingRotationOnce() {
        // Each session's one clockwise press turns the image once, whether followed by one flip or
        // two. Two vertical flips cancel, so only the turn changes the shape.
        click(R.id.layoutEditRotate, R.id.layoutClockWise, R.id.layoutHorizontalTurn, R.id.layoutRight);
        assertShown(600, 800);
        click(R.id.layoutEditRotate, R.id.layoutClockWise, R.id.layoutVerticalTurn, R.id.layoutVerticalTurn, R.id.layoutRight);
        assertShown(800, 600);
        click(R.id.layoutEditRotate, R.id.layoutClockWise, R.id.layoutRight);
        assertShown(600, 800);
    }

    private boolean whiteAt(int x, int y) {
        // Red above 200 counts as white. The black area reads near zero even after JPEG blurring.
        return Color.red(view.getImageBitmap().getPixel(x, y)) > 200;
    }

    @Test
    public void confirmedFlipIsKeptByLaterEdits() {
        // A horizontal flip moves the white quarter from the left to the right, so x 700 is white
        // and x 100 is black.
        click(R.id.layoutEditRotate, R.id.layoutHorizontalTurn, R.id.layoutRight);
        assertTrue(whiteAt(700, 300));
        assertFalse(whiteAt(100, 300));
        click(R.id.layoutEditRotate, R.id.layoutClockWise, R.id.layoutRight);
        // Turned clockwise, the right edge is at the bottom.
        assertTrue(whiteAt(300, 700));
        assertFalse(whiteAt(300, 100));
        // A confirmed second flip turns the stored image back.
        click(R.id.layoutEditRotate, R.id.layoutVerticalTurn, R.id.layoutRight);
        assertTrue(whiteAt(300, 100));
        click(R.id.layoutEditRotate, R.id.layoutVerticalTurn, R.id.layoutRight);
        assertTrue(whiteAt(300, 700));
    }

    @Test
    public void undecodableImageSkipsBitmapWork() {
        // These three bytes do not decode. The view then holds no bitmap, and rotate, flip and
        // confirm must still run without one.
        open(new byte[] {1, 2, 3});
        click(R.id.layoutEditRotate, R.id.layoutClockWise, R.id.layoutRight);
        click(R.id.layoutEditRotate, R.id.layoutAntiClockWise, R.id.layoutVerticalTurn, R.id.layoutRight);
        assertNull(view.getImageBitmap());
    }

    @Test
    public void saveWithoutConfirmWritesNothing() {
        // The rotation was never confirmed, so saving only shows the toast, writes nothing, and
        // the screen stays open.
        click(R.id.layoutEditRotate, R.id.layoutClockWise, R.id.layoutEditSave);
        assertEquals("No Saving Changes", ShadowToast.getTextOfLatestToast());
        assertEquals(0, folder.list().length);
        assertFalse(edit.isFinishing());
    }

    @Test
    public void saveWritesConfirmedImageAndCloses() throws IOException {
        // The confirmed square crop is 600 times 0.75 = 450 on each side, and that is what the
        // saved JPEG holds.
        click(R.id.layoutEditCrop, R.id.layoutOneToOne, R.id.layoutRight, R.id.layoutEditSave);
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d\\d-\\d\\d-\\d{4} \\d\\d\\.\\d\\d\\.\\d\\d\\.jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        Bitmap written = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(450, written.getWidth());
        assertEquals(450, written.getHeight());
        // The save is also inserted into the MediaStore external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(edit.getContentResolver()).getInsertStatements().get(0).getUri());
        // RESULT_OK is what makes the gallery reread its folder.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void cancelAndBackCloseWithoutResult() {
        click(R.id.layoutEditCrop, R.id.layoutRight, R.id.layoutEditCancel);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        // A second activity is opened on the same image to test the back key separately from the
        // cancel button.
        open();
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        // Neither closing path writes a file.
        assertEquals(0, folder.list().length);
    }
}
