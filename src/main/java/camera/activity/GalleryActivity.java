/*
 * Shows the .jpg and .mp4 files of a "CameraApp" folder on external storage as swipeable pages,
 * newest first, and lets the user share, edit or delete the page on screen. loadGallery builds the
 * sorted imageList. The inner GalleryAdapter pages over that same list object. The page listener
 * and the share, edit and delete handlers all index it with the ViewPager's current item, so the
 * list and the pager must stay in step. Editing starts EditImageActivity with request code 1, and
 * a RESULT_OK from it reloads the folder. Leaving by back or the top-bar button hands the newest
 * file back to the caller as JPEG bytes.
 */
package camera.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import camera.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class GalleryActivity extends AppCompatActivity implements View.OnClickListener {
	RelativeLayout topbar_back, layoutShare, layoutEdit, layoutDelete;
	ViewPager galleryViewPager;
	TextView tvImageCount, tvNoneImage;
	ImageView imgViewNoneImage;
	/**
	 * Holds the same object the adapter holds, so removing an entry here changes what the pager
	 * shows once notifyDataSetChanged runs.
	 */
	public ArrayList<File> imageList;
	/**
	 * Set from the folder listing and refreshed after each delete attempt; onClick and TopBarClick
	 * treat zero as "nothing to act on".
	 */
	private int imageLength;
	
	GalleryAdapter adapter;
	public File mAppDirectory;
	Bitmap mBitmap;
	File[] fileList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery_main);

		tvImageCount = findViewById(R.id.tvImageCount);
		tvNoneImage = findViewById(R.id.tvNoneImage);
		imgViewNoneImage = findViewById(R.id.imgViewNoneImage);


		topbar_back = findViewById(R.id.topbar_back);
		layoutShare = findViewById(R.id.layoutShare);
		layoutEdit = findViewById(R.id.layoutEdit);
		layoutDelete = findViewById(R.id.layoutDelete);
		galleryViewPager = findViewById(R.id.galleryViewPager);


		topbar_back.setOnClickListener(this);
		layoutShare.setOnClickListener(this);
		layoutEdit.setOnClickListener(this);
		layoutDelete.setOnClickListener(this);
		
		// Runs after every view is bound, because loadGallery writes to the counter, placeholder
		// and edit views.
		loadGallery();

	}

	private void loadGallery() {

		mAppDirectory = new File(Environment.getExternalStorageDirectory(), "CameraApp");

		// listFiles returns null when the folder is missing or unreadable, which the next line
		// maps to a count of zero.
		fileList = mAppDirectory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jpg") || name.endsWith(".mp4");
			}
		});

		imageLength = fileList == null ? 0 : fileList.length;


		if(imageLength > 0) {
			// newest files first
			Arrays.sort(fileList, new Comparator<File>() {
				public int compare(File f1, File f2) {
					return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
				}
			});

			// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and
			// DeleteImage must be able to remove entries.
			imageList = new ArrayList<>(Arrays.asList(fileList));
			adapter = new GalleryAdapter(this, imageList);

			galleryViewPager.setAdapter(adapter);
			galleryViewPager.setOnPageChangeListener(mOnPageChangeListener);

			tvImageCount.setVisibility(View.VISIBLE);
			// A freshly attached adapter shows page 0, so the counter starts at "1/N".
			tvImageCount.setText("1/" + imageList.size());

			if(imageList.size() == 0) {
				tvImageCount.setVisibility(View.INVISIBLE);
				tvNoneImage.setVisibility(View.VISIBLE);
				imgViewNoneImage.setVisibility(View.VISIBLE);
			} else {
				tvNoneImage.setVisibility(View.INVISIBLE);
				imgViewNoneImage.setVisibility(View.INVISIBLE);
			}

			// Edit is offered only for photos; onPageSelected and DeleteImage repeat the same
			// extension test.
			if(imageList.get(galleryViewPager.getCurrentItem()).getName().endsWith(".jpg"))
				layoutEdit.setVisibility(View.VISIBLE);
			else
				layoutEdit.setVisibility(View.INVISIBLE);

		} else {
			// On this path no adapter is attached and imageList is not rebuilt; the imageLength
			// guards in onClick keep the action handlers from running.
			tvImageCount.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 matches the one EditImage passes to startActivityForResult; the reload
		// rebuilds the list and adapter from the folder's current contents.
		if (requestCode == 1) {
			if(resultCode == Activity.RESULT_OK){
				loadGallery();
			}
		}
	}

	/**
	 * Builds one page per file. Photos use the inflated item layout; other files use a FrameLayout
	 * holding a video thumbnail and a centred play button.
	 */
	public class GalleryAdapter extends PagerAdapter {

		ArrayList<File> imageList = new ArrayList<>();
		private Context mContext;

		GalleryAdapter(Context mContext, ArrayList<File> imageList) {
			this.mContext = mContext;
			this.imageList = imageList;

		}

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * POSITION_NONE makes the ViewPager drop and rebuild every page on notifyDataSetChanged,
		 * so the pages after a deletion reflect the shifted list instead of reusing old views.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

		/**
		 * Returns the view it actually added to the container, because isViewFromObject compares
		 * by identity and destroyItem removes that same object.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			View itemView;
			Bitmap mBitmap = null;

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.gallery_viewpager_item, container, false);

			// Created for both branches but added to the container only in the non-photo branch.
			FrameLayout frameLayout = new FrameLayout(container.getContext());

			if(imageList.get(position).getName().endsWith(".jpg")) {
				ImageView mImageView = itemView.findViewById(R.id.imgViewCenterGallery);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				// Decodes the whole file at full resolution with no sampling option set.
				mBitmap = BitmapFactory.decodeFile(imageList.get(position).getAbsolutePath(), options);
				mImageView.setImageBitmap(mBitmap);
				itemView.setVisibility(View.VISIBLE);
				frameLayout.setVisibility(View.INVISIBLE);
				container.addView(itemView);
			} else {
				ImageView imageView = new ImageView(container.getContext());

				// For a name ending in neither extension, mBitmap stays null and the image view is
				// left empty; the folder filter admits only these two endings.
				if(imageList.get(position).getName().endsWith(".mp4"))
					mBitmap = ThumbnailUtils.createVideoThumbnail(imageList.get(position).getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);

				imageView.setImageBitmap(mBitmap);
				frameLayout.addView(imageView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

				ImageView imgViewPlayVideo = new ImageView(container.getContext());
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				layoutParams.gravity = Gravity.CENTER;
				imgViewPlayVideo.setBackgroundResource(R.drawable.ic_gallery_video_play);
				imgViewPlayVideo.setLayoutParams(layoutParams);

				frameLayout.setVisibility(View.VISIBLE);
				itemView.setVisibility(View.INVISIBLE);
				imgViewPlayVideo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Uri videoUri = Uri.fromFile(imageList.get(position));
						Intent intent = new Intent(Intent.ACTION_VIEW, videoUri);
						intent.setDataAndType(videoUri, "video/*");
						startActivity(intent);
					}
				});

				frameLayout.addView(imgViewPlayVideo);
				container.addView(frameLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				// Reassigned so the caller gets back the FrameLayout that was added, not the
				// unused inflated layout.
				itemView = frameLayout;
			}
			return itemView;
		}

	}

	ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

			// The counter is one-based, so position 0 of 5 items reads "1/5".
			tvImageCount.setText((position + 1) + "/" + imageList.size());

			if(imageList.get(galleryViewPager.getCurrentItem()).getName().endsWith(".jpg"))
				layoutEdit.setVisibility(View.VISIBLE);
			else
				layoutEdit.setVisibility(View.INVISIBLE);

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};

	/**
	 * Deletion happens only through the positive button; "No" or cancelling just closes the
	 * dialog.
	 */
	private void OpenDeleteAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Delete Image");

		builder.setMessage("Are you sure you want to delete this Image?");

		builder.setPositiveButton("Delete",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DeleteImage();
					}
				});

		builder.setNegativeButton("No",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});

		builder.setIcon(android.R.drawable.ic_dialog_alert);

		builder.setCancelable(true);

		builder.show();
	}
	
	/**
	 * Decodes the current photo again, re-encodes it as JPEG at quality 100 and passes the bytes
	 * as the "CurrentImage" extra. The Edit button is shown only when the current item is a .jpg.
	 */
	private void EditImage() {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mBitmap = BitmapFactory.decodeFile(imageList.get(galleryViewPager.getCurrentItem()).getAbsolutePath(), options);

		Intent galleryEditIntent = new Intent(this, EditImageActivity.class);

		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs);
		galleryEditIntent.putExtra("CurrentImage", bs.toByteArray());
		startActivityForResult(galleryEditIntent, 1);
	}

	/**
	 * Picks the MIME type from the file extension and sends the file Uri as EXTRA_STREAM through a
	 * chooser titled "Share via".
	 */
	private void ShareImage() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		if(imageList.get(galleryViewPager.getCurrentItem()).getName().endsWith(".jpg"))
			intent.setType("image/*");
		else if(imageList.get(galleryViewPager.getCurrentItem()).getName().endsWith(".mp4"))
			intent.setType("video/*");

		Uri uri = Uri.fromFile(imageList.get(galleryViewPager.getCurrentItem()));
		
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(intent, "Share via"));
	}


	/**
	 * The list, the adapter and the counter change only when file.delete() returns true. After the
	 * refresh, the counter is recomputed from whatever item the pager then reports as current.
	 */
	private void DeleteImage() {
		final File file = imageList.get(galleryViewPager.getCurrentItem());


		boolean deleted = file.delete();
		if(deleted) {
			imageList.remove(galleryViewPager.getCurrentItem());
			adapter.notifyDataSetChanged();
			tvImageCount.setText((galleryViewPager.getCurrentItem() + 1) + "/" + imageList.size());
			if(imageList.size() == 0) {
				tvImageCount.setVisibility(View.INVISIBLE);
				tvNoneImage.setVisibility(View.VISIBLE);
				imgViewNoneImage.setVisibility(View.VISIBLE);
				layoutEdit.setVisibility(View.INVISIBLE);
			}

			if(imageList.size() > 0) {
				if(imageList.get(galleryViewPager.getCurrentItem()).getName().endsWith(".jpg"))
					layoutEdit.setVisibility(View.VISIBLE);
				else
					layoutEdit.setVisibility(View.INVISIBLE);
			}
		}

		// Updated even when deletion failed, so once the last file is gone the onClick guards see
		// zero.
		imageLength = imageList.size();

		// let the media store notice the removed file
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Intent mediaScanIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(file);
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);
		} else {
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}


	/**
	 * Sets the result handed back to the caller. If there is nothing to show, it returns
	 * RESULT_CANCELED with an empty intent. Otherwise it returns RESULT_OK with item 0's bytes as
	 * "last_image". Either way it finishes the activity.
	 */
	private void TopBarClick() {
		if (mAppDirectory.exists() == false
				|| mAppDirectory == null
				|| imageLength == 0){
			Intent returnIntent = new Intent();
			setResult(Activity.RESULT_CANCELED,returnIntent);
			finish();
		} else {

			// hand the newest item back as a preview
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Item 0 is the newest file, because loadGallery sorts newest first and removals keep
			// the order of the rest.
			if(imageList.get(0).getName().endsWith(".jpg"))
				mBitmap = BitmapFactory.decodeFile(imageList.get(0).getAbsolutePath(), options);
			else if(imageList.get(0).getName().endsWith(".mp4"))
				mBitmap = ThumbnailUtils.createVideoThumbnail(imageList.get(0).getAbsolutePath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
			
			Intent returnIntent = new Intent();
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// If no bitmap could be produced, a toast is shown and "last_image" is still sent,
			// holding an empty byte array.
			if (mBitmap != null) {
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs);
			} else {
				Toast.makeText(this, "no bitmap", Toast.LENGTH_SHORT).show();
			}

			returnIntent.putExtra("last_image",bs.toByteArray());
			setResult(Activity.RESULT_OK,returnIntent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {

		// Share, edit and delete each require a non-zero imageLength; the back button is always
		// handled.
		switch (v.getId()) {
			case R.id.layoutShare:
				if (mAppDirectory.exists() == true
						&& mAppDirectory != null
						&& imageLength != 0){
					ShareImage();
				}
				break;

			case R.id.layoutEdit:

				if (mAppDirectory.exists() == true
						&& mAppDirectory != null
						&& imageLength != 0){
					EditImage();
				}
				break;

			case R.id.layoutDelete:
				if (mAppDirectory.exists() == true
						&& mAppDirectory != null
						&& imageLength != 0){
					OpenDeleteAlert();
				}
				break;

			
			case R.id.topbar_back:
				TopBarClick();
				break;

			default:
				break;
		}
	}

	/**
	 * The superclass is not called. TopBarClick finishes the activity itself after setting the
	 * result, so back always reports the newest file or a cancel.
	 */
	@Override
	public void onBackPressed() {

		TopBarClick();
	}
}
