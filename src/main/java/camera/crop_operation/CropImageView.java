/*
 * Shows a bitmap scaled to fit the view and centred, darkens the image outside a crop frame, and
 * draws thirds guides, the frame outline and four corner handles over it. The frame lives in
 * mFrame in bitmap pixels. scale(), offsetX() and offsetY() map it into the view on each draw and
 * map each touch back into bitmap pixels, using the view's current size. Setting the bitmap, the
 * mode or the initial scale re-centres the frame through placeFrame, which drops any drag.
 * getCroppedBitmap cuts out the bitmap pixels under the frame. Touch is taken only while handles
 * are shown.
 */
package camera.crop_operation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted and centred, with a crop frame over it that the user can move and
 * resize. The frame is kept in the bitmap's own pixels.
 */
public class CropImageView extends ImageView {

    /**
     * Width:height of the frame; FREE starts at the image's own shape and may then take any.
     */
    public enum CropMode {
        /**
         * FREE's zero sides are never divided: placeFrame and resizeFrame compute the ratio only
         * when the mode is not FREE.
         */
        FREE(0, 0), SQUARE(1, 1), RATIO_4_3(4, 3), RATIO_16_9(16, 9);

        final int width, height;

        CropMode(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public enum ShowMode { SHOW_ALWAYS, NOT_SHOW }

    private static final int TOUCH_NONE = -1;
    /**
     * Touch targets 0 to 3 are the corners: bit 0 set for the right side, bit 1 for the bottom.
     */
    private static final int TOUCH_MOVE = 4;
    /**
     * Sizes are in dp. Touch code multiplies them by mDensity to get view pixels, then divides by
     * scale() to get bitmap pixels. For example, TOUCH_DP 24 at density 2 and scale 0.5 reaches 96
     * bitmap pixels.
     */
    private static final float HANDLE_DP = 8, TOUCH_DP = 24, MIN_FRAME_DP = 40;

    private Bitmap mBitmap;
    /**
     * mFrame is in bitmap pixels and is the only frame state. mViewFrame is its view-pixel copy,
     * rebuilt on every onDraw and reused so drawing creates no RectF.
     */
    private final RectF mFrame = new RectF();
    private final RectF mViewFrame = new RectF();
    private CropMode mCropMode = CropMode.FREE;
    /**
     * This is the fraction of the largest frame that fits: 1 fills the image edge to edge in the
     * limiting direction, and 0.75 gives three quarters of each side.
     */
    private float mInitialFrameScale = 1f;
    private ShowMode mHandleShowMode = ShowMode.SHOW_ALWAYS;
    private ShowMode mGuideShowMode = ShowMode.SHOW_ALWAYS;
    private int mFrameColor = Color.WHITE;
    private int mOverlayColor = 0xBB000000;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The screen density is read once here. Every dp size above is converted with it.
     */
    private final float mDensity;
    /**
     * The target is chosen on ACTION_DOWN and kept for the whole gesture. mLastX and mLastY hold
     * the previous touch in bitmap pixels, so a move applies only the delta since the last event.
     */
    private int mTouchTarget = TOUCH_NONE;
    private float mLastX, mLastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        super.setImageBitmap(bm);
        // Setting a new bitmap re-centres the frame, so a crop dragged on the previous image is
        // not kept.
        placeFrame();
    }

    public Bitmap getImageBitmap() {
        return mBitmap;
    }

    public void setInitialFrameScale(float scale) {
        mInitialFrameScale = scale;
        placeFrame();
    }

    public void setCropMode(CropMode mode) {
        mCropMode = mode;
        placeFrame();
    }

    public void setHandleShowMode(ShowMode mode) {
        mHandleShowMode = mode;
        invalidate();
    }

    public void setGuideShowMode(ShowMode mode) {
        mGuideShowMode = mode;
        invalidate();
    }

    public void setFrameColor(int color) {
        mFrameColor = color;
        invalidate();
    }

    public void setOverlayColor(int color) {
        mOverlayColor = color;
        invalidate();
    }

    /**
     * A new bitmap of the image's pixels under the frame, or null with no image.
     */
    public Bitmap getCroppedBitmap() {
        if (mBitmap == null) {
            return null;
        }
        // Rounding can push the far edge past the bitmap, so width and height are capped at what
        // remains from the rounded origin. For example, left 0.5 rounds to 1 and width 799.5
        // rounds to 800; on an 800-wide image the width becomes 800 - 1 = 799.
        int left = Math.round(mFrame.left);
        int top = Math.round(mFrame.top);
        int width = Math.min(Math.round(mFrame.width()), mBitmap.getWidth() - left);
        int height = Math.min(Math.round(mFrame.height()), mBitmap.getHeight() - top);
        return Bitmap.createBitmap(mBitmap, left, top, width, height);
    }

    /**
     * Centres the frame, as large as the mode's ratio allows inside the image, times the initial
     * scale.
     */
    private void placeFrame() {
        // With no bitmap the frame is left as it was until one is set.
        if (mBitmap == null) {
            return;
        }
        float imageWidth = mBitmap.getWidth(), imageHeight = mBitmap.getHeight();
        float width = imageWidth, height = imageHeight;
        if (mCropMode != CropMode.FREE) {
            float ratio = (float) mCropMode.width / mCropMode.height;
            // The image dimension that is short for the ratio limits the frame. For an 800x600
            // image in SQUARE mode, 800/600 > 1, so width becomes 600 and the frame is 100,0 to
            // 700,600. In 16:9 mode, 1.33 < 1.78, so height becomes 800/1.78 = 450.
            if (imageWidth / imageHeight > ratio) {
                width = imageHeight * ratio;
            } else {
                height = imageWidth / ratio;
            }
        }
        width *= mInitialFrameScale;
        height *= mInitialFrameScale;
        // Equal margins on both sides centre the frame. At scale 0.75, the square above becomes
        // 450 wide from 175 to 625.
        mFrame.set((imageWidth - width) / 2, (imageHeight - height) / 2,
                (imageWidth + width) / 2, (imageHeight + height) / 2);
        invalidate();
    }

    /**
     * View pixels per bitmap pixel, as the image is fitted into the view.
     */
    private float scale() {
        // Taking the smaller of the two axis scales keeps the whole bitmap visible. An 800x600
        // bitmap in a 1080x1440 view gives min(1.35, 2.4) = 1.35, and offsetY is then (1440 - 810)
        // / 2 = 315.
        return Math.min((float) getWidth() / mBitmap.getWidth(), (float) getHeight() / mBitmap.getHeight());
    }

    private float offsetX() {
        return (getWidth() - mBitmap.getWidth() * scale()) / 2;
    }

    private float offsetY() {
        return (getHeight() - mBitmap.getHeight() * scale()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null) {
            return;
        }
        float scale = scale(), x = offsetX(), y = offsetY();
        float right = x + mBitmap.getWidth() * scale, bottom = y + mBitmap.getHeight() * scale;
        // Every frame edge is mapped bitmap-to-view with the same scale and offsets that
        // onTouchEvent inverts.
        mViewFrame.set(x + mFrame.left * scale, y + mFrame.top * scale,
                x + mFrame.right * scale, y + mFrame.bottom * scale);
        RectF f = mViewFrame;

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mOverlayColor);
        // The top and bottom bands span the full image width. The left and right bands cover only
        // the frame's height, so no area is darkened twice.
        canvas.drawRect(x, y, right, f.top, mPaint);
        canvas.drawRect(x, f.bottom, right, bottom, mPaint);
        canvas.drawRect(x, f.top, f.left, f.bottom, mPaint);
        canvas.drawRect(f.right, f.top, right, f.bottom, mPaint);

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        if (mGuideShowMode == ShowMode.SHOW_ALWAYS) {
            mPaint.setColor(0xAAFFFFFF);
            // i takes 1 and 2, giving two vertical and two horizontal lines at one and two thirds
            // of the frame.
            for (int i = 1; i < 3; i++) {
                float gx = f.left + f.width() * i / 3, gy = f.top + f.height() * i / 3;
                canvas.drawLine(gx, f.top, gx, f.bottom, mPaint);
                canvas.drawLine(f.left, gy, f.right, gy, mPaint);
            }
        }
        mPaint.setColor(mFrameColor);
        mPaint.setStrokeWidth(2 * mDensity);
        canvas.drawRect(f, mPaint);

        if (mHandleShowMode == ShowMode.SHOW_ALWAYS) {
            mPaint.setStyle(Paint.Style.FILL);
            // Corner indices map as 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right,
            // matching cornerX and cornerY.
            for (int corner = 0; corner < 4; corner++) {
                canvas.drawCircle(cornerX(f, corner), cornerY(f, corner), HANDLE_DP * mDensity, mPaint);
            }
        }
    }

    /**
     * Bit 0 of the corner picks the right edge, and bit 1 picks the bottom (in cornerY).
     */
    private static float cornerX(RectF r, int corner) {
        return (corner & 1) == 0 ? r.left : r.right;
    }

    private static float cornerY(RectF r, int corner) {
        return (corner & 2) == 0 ? r.top : r.bottom;
    }

    /**
     * While the handles show, a drag inside the frame moves it and a drag from a corner resizes
     * it; while they are hidden, touch does nothing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means Android sends this view no further events of that
        // gesture, so a preview with hidden handles passes every touch on.
        if (mBitmap == null || mHandleShowMode == ShowMode.NOT_SHOW) {
            return false;
        }
        float scale = scale();
        // This inverts the mapping used in onDraw, so touch positions are compared with mFrame in
        // bitmap pixels.
        float x = (event.getX() - offsetX()) / scale, y = (event.getY() - offsetY()) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchTarget = touchTarget(x, y, TOUCH_DP * mDensity / scale);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move shifts the frame by the finger's delta, while a resize places the dragged
                // corner at the finger's absolute position.
                if (mTouchTarget == TOUCH_MOVE) {
                    moveFrame(x - mLastX, y - mLastY);
                } else if (mTouchTarget != TOUCH_NONE) {
                    resizeFrame(mTouchTarget, x, y, MIN_FRAME_DP * mDensity / scale);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // UP and CANCEL clear the target and return early, so mLastX and mLastY keep the
                // previous point. The next ACTION_DOWN overwrites them before any move uses them.
                boolean handled = mTouchTarget != TOUCH_NONE;
                mTouchTarget = TOUCH_NONE;
                return handled;
            default:
                break;
        }
        // These are stored after ACTION_DOWN too, so the first move's delta is measured from the
        // touch-down point.
        mLastX = x;
        mLastY = y;
        // Touches that hit neither a corner nor the frame return false, so they are not claimed.
        return mTouchTarget != TOUCH_NONE;
    }

    private int touchTarget(float x, float y, float reach) {
        // Corners are tested before the inside, so a touch near a corner resizes instead of
        // moving. Each corner's hit area is a square reaching `reach` on every side.
        for (int corner = 0; corner < 4; corner++) {
            if (Math.abs(x - cornerX(mFrame, corner)) <= reach && Math.abs(y - cornerY(mFrame, corner)) <= reach) {
                return corner;
            }
        }
        return mFrame.contains(x, y) ? TOUCH_MOVE : TOUCH_NONE;
    }

    private void moveFrame(float dx, float dy) {
        // The delta is clamped so the frame cannot leave the image. For example, with the frame at
        // left 100 and dx -400, the result is max(-100, -400) = -100, so the left edge stops at 0.
        dx = Math.max(-mFrame.left, Math.min(dx, mBitmap.getWidth() - mFrame.right));
        dy = Math.max(-mFrame.top, Math.min(dy, mBitmap.getHeight() - mFrame.bottom));
        mFrame.offset(dx, dy);
    }

    /**
     * Moves the dragged corner to (x, y) with the opposite corner held, inside the image, at least
     * minSize wide and high, and in the mode's ratio except in FREE.
     */
    private void resizeFrame(int corner, float x, float y, float minSize) {
        boolean right = (corner & 1) != 0, bottom = (corner & 2) != 0;
        // The corner opposite the dragged one stays fixed. maxWidth and maxHeight are the room
        // from that anchor to the image edge on the dragged side.
        float anchorX = right ? mFrame.left : mFrame.right;
        float anchorY = bottom ? mFrame.top : mFrame.bottom;
        float maxWidth = right ? mBitmap.getWidth() - anchorX : anchorX;
        float maxHeight = bottom ? mBitmap.getHeight() - anchorY : anchorY;
        // The minimum is applied before the image limit, so when the room to the edge is smaller
        // than minSize, the edge wins.
        float width = Math.min(Math.max(right ? x - anchorX : anchorX - x, minSize), maxWidth);
        float height = Math.min(Math.max(bottom ? y - anchorY : anchorY - y, minSize), maxHeight);
        if (mCropMode != CropMode.FREE) {
            float ratio = (float) mCropMode.width / mCropMode.height;
            // In a fixed ratio, height follows width. If that overflows the image, height is
            // capped and width recomputed. For a square frame anchored at 175,75 and dragged to
            // 900,900: width 625, height 625 > 525, so both sides become 525.
            height = width / ratio;
            if (height > maxHeight) {
                height = maxHeight;
                width = height * ratio;
            }
        }
        // For a left or top corner the frame grows away from the anchor toward smaller
        // coordinates.
        float left = right ? anchorX : anchorX - width;
        float top = bottom ? anchorY : anchorY - height;
        mFrame.set(left, top, left + width, top + height);
    }
}
