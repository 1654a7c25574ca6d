/*
 * Lets the user crop, rotate and flip an image passed in as encoded bytes in an intent extra, then
 * save it as a new JPEG in a folder on external storage and register it with the media store. The
 * Crop and Rotate buttons swap the bottom bar for a panel and set a mode flag. Rotate and flip
 * taps only change what the crop view shows. The confirm button, RightClick, commits the last
 * change into mBitmap. Saving is refused until a confirm has happened, and the activity finishes
 * when an interstitial ad closes, or at once if no ad has loaded.
 */
package camera.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import camera.R;
import camera.crop_operation.CropImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditImageActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Flip codes for getFlipBitmap; any other value makes it return null.
     */
    static final int FLIP_VERTICAL = 1;
    static final int FLIP_HORIZONTAL = 2;
    /**
     * Toggles recording whether the view currently shows mBitmap mirrored on that axis, while
     * mBitmap stays unmirrored until RightClick commits.
     */
    boolean isFlippedHorizontal = false;
    boolean isFlippedVertical = false;
    CropImageView mCropImageViewEdit;
    RelativeLayout layoutGalleryBottom, layoutEditCrop, layoutEditRotate,
            layoutEditCancel, layoutEditSave, layoutFreeCrop,
            layoutOneToOne, layoutFourToThree, layoutSixteenToNine, layoutAntiClockWise, layoutClockWise, layoutHorizontalTurn, layoutVerticalTurn, layoutWrong, layoutRight;
    LinearLayout layoutMainCrop, layoutMainRotate, layoutGalleryBottomFirst, layoutGalleryBottomSecond;
    TextView tvCrop, tvCropOneToOne, tvCropFourToThree, tvCropSixteenToNine;
    /**
     * Record which panel was opened last; RightClick uses them to choose between committing the
     * crop or the rotate/flip change, and clears both.
     */
    boolean isCropClick = false;
    boolean isRotateClick = false;
    /**
     * Set by RightClick and never cleared, so after one confirm SaveImage writes whatever the view
     * shows at that moment.
     */
    boolean isRightClick = false;
    /**
     * Mark the kind of the most recent rotate or flip tap; each such tap sets its own flag and
     * clears the other three, so only that kind is committed by RightClick or baked in before a
     * flip.
     */
    boolean yesRotateAntiClock = false;
    boolean yesRotateClock = false;
    boolean yesFlippedHorizontal = false;
    boolean yesFlippedVertical = false;
    /**
     * Angle in degrees not yet baked into mBitmap, never reduced modulo 360, applied to the current
     * mBitmap and set back to 0 once baked in; e.g. three clockwise taps give 270, then one
     * anticlockwise gives 180.
     */
    private int rotation;
    /**
     * Last committed image; rotations and flips are drawn from it into the view without changing
     * it until they are baked in.
     */
    Bitmap mBitmap;
    File mAppDirectory, mImageFile;
    /**
     * Interstitial requested in onCreate and shown after a successful save.
     */
    private InterstitialAd iad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_editimage);
        // The ad is requested up front so it may be ready by the time SaveImage checks isLoaded.
        iad = new InterstitialAd(this);
        iad.setAdUnitId(getString(R.string.ad_full));
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        iad.loadAd(adRequest);
        mCropImageViewEdit = findViewById(R.id.mCropImageViewEdit);
        layoutGalleryBottom = findViewById(R.id.layoutGalleryBottom);
        layoutGalleryBottomFirst = findViewById(R.id.layoutGalleryBottomFirst);
        layoutGalleryBottomSecond = findViewById(R.id.layoutGalleryBottomSecond);
        layoutEditCrop = findViewById(R.id.layoutEditCrop);
        layoutEditRotate = findViewById(R.id.layoutEditRotate);
        layoutEditCancel = findViewById(R.id.layoutEditCancel);
        layoutEditSave = findViewById(R.id.layoutEditSave);
        layoutMainCrop = findViewById(R.id.layoutMainCrop);
        layoutFreeCrop = findViewById(R.id.layoutFreeCrop);
        layoutOneToOne = findViewById(R.id.layoutOneToOne);
        layoutFourToThree = findViewById(R.id.layoutFourToThree);
        layoutSixteenToNine = findViewById(R.id.layoutSixteenToNine);
        layoutMainRotate = findViewById(R.id.layoutMainRotate);
        layoutAntiClockWise = findViewById(R.id.layoutAntiClockWise);
        layoutClockWise = findViewById(R.id.layoutClockWise);
        layoutHorizontalTurn = findViewById(R.id.layoutHorizontalTurn);
        layoutVerticalTurn = findViewById(R.id.layoutVerticalTurn);
        layoutWrong = findViewById(R.id.layoutWrong);
        layoutRight = findViewById(R.id.layoutRight);
        tvCrop = findViewById(R.id.tvCrop);
        tvCropOneToOne = findViewById(R.id.tvCropOneToOne);
        tvCropFourToThree = findViewById(R.id.tvCropFourToThree);
        tvCropSixteenToNine = findViewById(R.id.tvCropSixteenToNine);

        layoutEditCrop.setOnClickListener(this);
        layoutEditRotate.setOnClickListener(this);
        layoutEditCancel.setOnClickListener(this);
        layoutEditSave.setOnClickListener(this);
        layoutFreeCrop.setOnClickListener(this);
        layoutOneToOne.setOnClickListener(this);
        layoutFourToThree.setOnClickListener(this);
        layoutSixteenToNine.setOnClickListener(this);
        layoutAntiClockWise.setOnClickListener(this);
        layoutClockWise.setOnClickListener(this);
        layoutHorizontalTurn.setOnClickListener(this);
        layoutVerticalTurn.setOnClickListener(this);
        layoutWrong.setOnClickListener(this);
        layoutRight.setOnClickListener(this);
        //Just checking if directory exist or not
        mAppDirectory = new File(Environment.getExternalStorageDirectory() + "/CameraApp");
        // The folder is made if missing; mImageFile is set only if it exists then, and its name is
        // fixed now, to the second, not at save time.
        if (mAppDirectory.exists() || mAppDirectory.mkdirs()) {
            mImageFile = new File(mAppDirectory.getAbsolutePath() + File.separator + getFileNameCustomFormat() + ".jpg");
        }

        // decodeByteArray returns null for bytes it can't decode, leaving mBitmap null; the edit
        // methods check for that before drawing.
        if (getIntent().hasExtra("CurrentImage")) {
            mBitmap = BitmapFactory.decodeByteArray(getIntent().getByteArrayExtra("CurrentImage"), 0, getIntent().getByteArrayExtra("CurrentImage").length);
            if (mBitmap != null) {
                mCropImageViewEdit.setImageBitmap(mBitmap);
                // Handles, guides, frame and overlay are hidden so the image shows plain until the
                // crop panel is opened.
                mCropImageViewEdit.setHandleShowMode(CropImageView.ShowMode.NOT_SHOW);
                mCropImageViewEdit.setGuideShowMode(CropImageView.ShowMode.NOT_SHOW);
                mCropImageViewEdit.setFrameColor(Color.TRANSPARENT);
                mCropImageViewEdit.setOverlayColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Builds the file name as day-month-year then hour.minute.second, with dots in the time part,
     * in the default locale.
     */
    private String getFileNameCustomFormat() {
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy HH.mm.ss");
        return sdfDate.format(new Date());
    }

    /**
     * Swaps the main tool bar for the second bar with the crop panel and marks crop mode, so
     * RightClick takes the cropped bitmap.
     */
    private void CropImage() {
        layoutGalleryBottomFirst.setVisibility(View.GONE);
        layoutGalleryBottomSecond.setVisibility(View.VISIBLE);
        layoutMainCrop.setVisibility(View.VISIBLE);
        layoutMainRotate.setVisibility(View.GONE);
        tvCrop.setSelected(true);
        if (mBitmap != null) {
            // The crop frame is styled only when an image was decoded; WrongClick and RightClick
            // set the frame and overlay back to transparent.
            mCropImageViewEdit.setInitialFrameScale(0.75f);
            mCropImageViewEdit.setHandleShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
            mCropImageViewEdit.setGuideShowMode(CropImageView.ShowMode.SHOW_ALWAYS);
            mCropImageViewEdit.setFrameColor(Color.parseColor("#9400D3"));
            mCropImageViewEdit.setOverlayColor(Color.parseColor("#AA1C1C1C"));
        }
        isCropClick = true;
        isRotateClick = false;
    }

    /**
     * Same bar swap as CropImage, for the rotate panel; only the mode flags change, not the crop
     * view styling.
     */
    private void RotateImage() {
        layoutGalleryBottomFirst.setVisibility(View.GONE);
        layoutGalleryBottomSecond.setVisibility(View.VISIBLE);
        layoutMainRotate.setVisibility(View.VISIBLE);
        layoutMainCrop.setVisibility(View.GONE);
        isRotateClick = true;
        isCropClick = false;
    }

    private void SaveImage() {
        // Without a prior confirm nothing is written and only a toast is shown.
        if (!isRightClick) {
            Toast.makeText(getApplicationContext(), "No Saving Changes", Toast.LENGTH_SHORT).show();
        } else {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The bitmap is read back from the view, so the file holds what the view shows now,
            // including a rotate or flip not yet confirmed; quality 100 gives the least JPEG loss.
            mBitmap = mCropImageViewEdit.getImageBitmap();
            if (mBitmap != null) {
                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            }
            try {
                // try-with-resources closes the stream even if write fails; an IOException skips
                // the media store row and the result, and shows a failure toast.
                try (FileOutputStream fo = new FileOutputStream(mImageFile)) {
                    fo.write(bytes.toByteArray());
                }
                // The row gives the media store the MIME type and the file path in its data
                // column, so the new file is indexed in the shared images collection.
                ContentValues mContentValues = new ContentValues();
                mContentValues.put("mime_type", "image/jpeg");
                mContentValues.put("_data", mImageFile.getAbsolutePath());
                getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mContentValues);
                Intent returnIntent = new Intent();
                // RESULT_OK with an empty intent tells the caller only that a save happened; the
                // file path is not returned.
                setResult(Activity.RESULT_OK, returnIntent);
                // If the ad is ready, the activity stays open until the listener's onAdClosed
                // finishes it; otherwise it finishes now.
                if (iad.isLoaded()) {
                    iad.show();
                } else {
                    finish();
                }
                iad.setAdListener(new AdListener() {
                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                    }

                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Saving Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Leaves without setting a result, so the caller gets the activity default of RESULT_CANCELED.
     */
    private void CancelImage() {
        finish();
    }

    /**
     * Each ratio method sets the crop view's mode and highlights only its own label, clearing the
     * other three.
     */
    private void FreeCrop() {
        mCropImageViewEdit.setCropMode(CropImageView.CropMode.FREE);
        tvCrop.setSelected(true);
        tvCropOneToOne.setSelected(false);
        tvCropFourToThree.setSelected(false);
        tvCropSixteenToNine.setSelected(false);
    }

    private void OneToOneCrop() {
        mCropImageViewEdit.setCropMode(CropImageView.CropMode.SQUARE);
        tvCropOneToOne.setSelected(true);
        tvCrop.setSelected(false);
        tvCropFourToThree.setSelected(false);
        tvCropSixteenToNine.setSelected(false);
    }

    private void FourToThreeCrop() {
        mCropImageViewEdit.setCropMode(CropImageView.CropMode.RATIO_4_3);
        tvCropFourToThree.setSelected(true);
        tvCrop.setSelected(false);
        tvCropOneToOne.setSelected(false);
        tvCropSixteenToNine.setSelected(false);
    }

    private void SixteenToNineCrop() {
        mCropImageViewEdit.setCropMode(CropImageView.CropMode.RATIO_16_9);
        tvCropSixteenToNine.setSelected(true);
        tvCrop.setSelected(false);
        tvCropOneToOne.setSelected(false);
        tvCropFourToThree.setSelected(false);
    }

    /**
     * Rotates by the accumulated angle; createBitmap with filtering gives a new bitmap sized to
     * the rotated bounds. A null source, an image that failed to decode, gives null.
     */
    private Bitmap getRotatedBitmap(Bitmap source) {
        if (source == null) {
            return null;
        }
        // postRotate pivots at the bottom-right corner, but createBitmap positions the output from
        // the transformed bounds, so the pivot does not shift the result; e.g. rotation 90 on a
        // 400x300 bitmap yields 300x400.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation, source.getWidth(), source.getHeight());
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Mirrors across one axis with a negative scale; as with rotation, createBitmap moves the
     * mirrored bounds back to the origin, so no translate is needed. A null source or an unknown
     * type gives null.
     */
    public static Bitmap getFlipBitmap(Bitmap source, int type) {
        if (source == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        switch (type) {
            case FLIP_VERTICAL:
                matrix.preScale(1.0f, -1.0f);
                break;

            case FLIP_HORIZONTAL:
                matrix.preScale(-1.0f, 1.0f);
                break;

            default:
                return null;
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private void AntiClockWiseRotate() {
        // rotation is not bounded, so one tap from 0 gives -90; the view is redrawn from the
        // unchanged mBitmap each time, so repeated taps resample the image only once.
        rotation = rotation - 90;
        if (mBitmap != null) {
            mCropImageViewEdit.setImageBitmap(getRotatedBitmap(mBitmap));
        }
        yesRotateAntiClock = true;
        yesRotateClock = false;
        yesFlippedHorizontal = false;
        yesFlippedVertical = false;

    }

    /**
     * Mirror of AntiClockWiseRotate, adding 90 instead.
     */
    private void ClockWiseRotate() {
        rotation = rotation + 90;
        if (mBitmap != null) {
            mCropImageViewEdit.setImageBitmap(getRotatedBitmap(mBitmap));
        }
        yesRotateClock = true;
        yesRotateAntiClock = false;
        yesFlippedHorizontal = false;
        yesFlippedVertical = false;
    }

    private void HorizontalFlip() {
        // A rotation still pending from the last tap is baked into mBitmap first, so the flip is
        // drawn on the rotated image; resetting rotation stops it from being applied twice.
        if (yesRotateAntiClock || yesRotateClock) {
            mBitmap = getRotatedBitmap(mBitmap);
            rotation = 0;
        }
        // The flip is only displayed; mBitmap keeps the unflipped pixels until RightClick stores it.
        if (!isFlippedHorizontal) {
            if (mBitmap != null) {
                mCropImageViewEdit.setImageBitmap(getFlipBitmap(mBitmap, FLIP_HORIZONTAL));
            }
            isFlippedHorizontal = true;

        } else {
            if (mBitmap != null) {
                // Flipping twice gives back the original orientation, so a second tap shows
                // mBitmap unmirrored as a fresh bitmap.
                mCropImageViewEdit.setImageBitmap(getFlipBitmap(getFlipBitmap(mBitmap, FLIP_HORIZONTAL), FLIP_HORIZONTAL));
            }
            isFlippedHorizontal = false;
        }
        // Recorded as the last action, so RightClick commits this flip and a following flip does
        // not bake a rotation again.
        yesFlippedHorizontal = true;
        yesFlippedVertical = false;
        yesRotateAntiClock = false;
        yesRotateClock = false;
    }

    private void VerticalFlip() {
        // As in HorizontalFlip, a pending rotation is baked into mBitmap before flipping.
        if (yesRotateAntiClock || yesRotateClock) {
            mBitmap = getRotatedBitmap(mBitmap);
            rotation = 0;
        }
        if (!isFlippedVertical) {
            if (mBitmap != null) {
                mCropImageViewEdit.setImageBitmap(getFlipBitmap(mBitmap, FLIP_VERTICAL));
            }
            isFlippedVertical = true;
        } else {
            if (mBitmap != null) {
                mCropImageViewEdit.setImageBitmap(getFlipBitmap(getFlipBitmap(mBitmap, FLIP_VERTICAL), FLIP_VERTICAL));
            }
            isFlippedVertical = false;
        }
        yesFlippedVertical = true;
        yesFlippedHorizontal = false;
        yesRotateAntiClock = false;
        yesRotateClock = false;
    }

    /**
     * Dismisses the panel and hides the crop styling, but leaves mBitmap, the displayed image and
     * the mode and action flags as they are.
     */
    private void WrongClick() {
        layoutGalleryBottomFirst.setVisibility(View.VISIBLE);
        layoutGalleryBottomSecond.setVisibility(View.GONE);
        tvCrop.setSelected(false);
        tvCropOneToOne.setSelected(false);
        tvCropFourToThree.setSelected(false);
        tvCropSixteenToNine.setSelected(false);
        if (mBitmap != null) {
            mCropImageViewEdit.setHandleShowMode(CropImageView.ShowMode.NOT_SHOW);
            mCropImageViewEdit.setGuideShowMode(CropImageView.ShowMode.NOT_SHOW);
            mCropImageViewEdit.setFrameColor(Color.TRANSPARENT);
            mCropImageViewEdit.setOverlayColor(Color.TRANSPARENT);
        }
    }

    private void RightClick() {
        layoutGalleryBottomFirst.setVisibility(View.VISIBLE);
        layoutGalleryBottomSecond.setVisibility(View.GONE);
        tvCrop.setSelected(false);
        tvCropOneToOne.setSelected(false);
        tvCropFourToThree.setSelected(false);
        tvCropSixteenToNine.setSelected(false);
        mCropImageViewEdit.setHandleShowMode(CropImageView.ShowMode.NOT_SHOW);
        mCropImageViewEdit.setGuideShowMode(CropImageView.ShowMode.NOT_SHOW);
        mCropImageViewEdit.setFrameColor(Color.TRANSPARENT);
        mCropImageViewEdit.setOverlayColor(Color.TRANSPARENT);
        // Crop mode replaces mBitmap with the cropped region and shows it, so later rotations
        // start from the crop.
        if (isCropClick) {
            mBitmap = mCropImageViewEdit.getCroppedBitmap();
            mCropImageViewEdit.setImageBitmap(mBitmap);
        } else if (isRotateClick) {
            // In rotate mode only the kind of the last tap is committed, checked in the order
            // rotation, horizontal flip, vertical flip; e.g. two clockwise taps bake 180 degrees
            // into mBitmap.
            if (yesRotateAntiClock || yesRotateClock) {
                mBitmap = getRotatedBitmap(mBitmap);
                rotation = 0;
                mCropImageViewEdit.setImageBitmap(mBitmap);
            } else if (yesFlippedHorizontal) {
                // isFlippedHorizontal reflects the toggle, so true means the flipped image is what
                // should be shown; it is stored into mBitmap, and the toggle starts again from it.
                if (!isFlippedHorizontal) {
                    // The toggle is off, so the unmirrored image is shown again through a double
                    // flip, and mBitmap is left unchanged.
                    mCropImageViewEdit.setImageBitmap(getFlipBitmap(getFlipBitmap(mBitmap, FLIP_HORIZONTAL), FLIP_HORIZONTAL));
                } else {
                    mBitmap = getFlipBitmap(mBitmap, FLIP_HORIZONTAL);
                    isFlippedHorizontal = false;
                    mCropImageViewEdit.setImageBitmap(mBitmap);
                }
            } else if (yesFlippedVertical) {
                // Same commit rule as the horizontal case, applied to the vertical toggle.
                if (!isFlippedVertical) {
                    mCropImageViewEdit.setImageBitmap(getFlipBitmap(getFlipBitmap(mBitmap, FLIP_VERTICAL), FLIP_VERTICAL));
                } else {
                    mBitmap = getFlipBitmap(mBitmap, FLIP_VERTICAL);
                    isFlippedVertical = false;
                    mCropImageViewEdit.setImageBitmap(mBitmap);
                }
            }
        }
        // All mode and action flags are cleared so the next panel starts fresh, and isRightClick
        // now permits saving.
        isRotateClick = false;
        isCropClick = false;
        yesRotateAntiClock = false;
        yesRotateClock = false;
        yesFlippedHorizontal = false;
        yesFlippedVertical = false;
        isRightClick = true;
    }


    @Override
    public void onClick(View v) {
        // Routes each registered button to its action by view id; other ids are ignored.
        switch (v.getId()) {
            case R.id.layoutEditCrop:
                CropImage();
                break;
            case R.id.layoutEditRotate:
                RotateImage();
                break;
            case R.id.layoutEditCancel:
                CancelImage();
                break;
            case R.id.layoutEditSave:
                SaveImage();
                break;
            case R.id.layoutFreeCrop:
                FreeCrop();
                break;
            case R.id.layoutOneToOne:
                OneToOneCrop();
                break;
            case R.id.layoutFourToThree:
                FourToThreeCrop();
                break;
            case R.id.layoutSixteenToNine:
                SixteenToNineCrop();
                break;
            case R.id.layoutAntiClockWise:
                AntiClockWiseRotate();
                break;
            case R.id.layoutClockWise:
                ClockWiseRotate();
                break;
            case R.id.layoutHorizontalTurn:
                HorizontalFlip();
                break;
            case R.id.layoutVerticalTurn:
                VerticalFlip();
                break;
            case R.id.layoutWrong:
                WrongClick();
                break;
            case R.id.layoutRight:
                RightClick();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
