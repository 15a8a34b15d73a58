/*
 * Shows one camera image full-size. A thumbnail is shown first. LoadImageTask then gets the image
 * bytes from the shared disk cache or the network, using only the embedded JPEG of a RAW file. It
 * decodes a downsampled bitmap and shows the EXIF text. Menu actions pass the current URL to save,
 * share, tether and delete tasks. In monitor mode it opens a CamController session to the box,
 * loads each capture the box reports, and closes the session on back or destroy. The setters must
 * be called before onCreate and onCreateView, which read their fields.
 */
package com.nordevik.gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.nordevik.dslrcontroller.CamController;
import com.nordevik.dslrcontroller.CommandUtils;
import com.nordevik.utils.FileUtils;
import com.nordevik.utils.InternetThread;
import com.nordevik.utils.RawExif;
import com.nordevik.utils.SimpleExif;
import com.nordevik.utils.Utils;
import com.nordevik.weyefeye.R;
import com.nordevik.weyefeye.ShareReferenceHelper;
import com.nordevik.wpacontroller.WlanDevices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/** The full-image viewer of DetailedImageActivity2: a page of the pager, a single review or the monitor. */
public class DetailedImageFragment extends SherlockFragment implements DetailedImageView.OnSingleTapConfirmListener,
		DetailedImageActivity2.OnBackPressedListener, CamController.IEventNotify {
	private static final String TAG = "DetailedImageFragment";
	/**
	 * Passed as both required sizes when computing the sample size. Sampling halves only while
	 * both sides stay at or above 1024. Example: 4000x3000 decodes at sample 2, giving 2000x1500,
	 * because 4000/4 = 1000 is below 1024.
	 */
	private static final int JPEG_MAX_SIZE = 1024;

	public interface OnFileDeletedListener {
		void onFileDeleted();
	}

	private Bitmap mThumbnailBitmap;
	/**
	 * Replaced by each capture URL once that image is shown (in onPostExecute), so the menu acts
	 * on the image currently on screen.
	 */
	private URL mUrl;
	private boolean mSingleImageReview;
	private String mRawPadding;
	private OnFileDeletedListener mOnFileDeletedListener;
	private boolean mStartMonitor;
	private String mMonitorIp;

	private DetailedImageView mImageView;
	private TextView mExifView;
	private DetailImageDiskCache mDiskCache;
	private ShareReferenceHelper mSharePrefer;
	private WlanDevices mWlanDevices;
	private CamController mCamController;
	private Handler mHandler;

	public DetailedImageFragment() {
	}

	public void setThumbnailBitmap(Bitmap bitmap) {
		mThumbnailBitmap = bitmap;
	}

	public void setUrl(URL url) {
		mUrl = url;
	}

	public void setSingleImageReview(boolean singleImageReview) {
		mSingleImageReview = singleImageReview;
	}

	/** The camera's RAW extension (CR2, NEF), for the photo under review. */
	public void setRawPadding(String rawPadding) {
		mRawPadding = rawPadding;
	}

	public void setOnFileDeletedListener(OnFileDeletedListener l) {
		mOnFileDeletedListener = l;
	}

	public void setStartMonitor(boolean startMonitor, String ip) {
		mStartMonitor = startMonitor;
		mMonitorIp = ip;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mDiskCache = DetailImageDiskCache.getDetailImageDiskCache(getActivity().getApplication());
		mSharePrefer = new ShareReferenceHelper(getActivity());
		mWlanDevices = WlanDevices.getAppWlanRouter(getActivity().getApplication());
		// Probes internet access only when it is not already known to be reachable. The result is
		// stored for the share action.
		if (!mWlanDevices.isInternetReachable()) {
			InternetThread inetThread = new InternetThread(getActivity());
			inetThread.setListener(new InternetThread.InetFinishListener() {
				@Override
				public void onInetFinish(boolean ok) {
					mWlanDevices.setInternetReachable(ok);
				}
			});
			inetThread.start();
		}
		mHandler = new Handler();
		if (mStartMonitor) {
			((DetailedImageActivity2) getActivity()).setBackPressListener(this);
			mCamController = CamController.create(mMonitorIp, 8080, getActivity());
			mCamController.setEventNotify(this);
			mCamController.monitorConnectAync(new CamController.OnCgiFinishListener() {
				@Override
				public void onCgiFiished(int status, Object obj) {
					// isAdded guards against a reply that arrives after the fragment is detached.
					// A busy box and a missing box get different messages, and both end the
					// activity.
					if (status != CamController.STATUS_OK && isAdded()) {
						Toast.makeText(getActivity(), status == CamController.STATUS_SERVER_BUSY
								? R.string.monitor_weyefeye_busy : R.string.monitor_weyefeye_not_found, Toast.LENGTH_SHORT).show();
						getActivity().finish();
					}
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.detailed_image_fragment, container, false);
		mImageView = (DetailedImageView) v.findViewById(R.id.detailed_image);
		mExifView = (TextView) v.findViewById(R.id.detailed_image_exif);
		mImageView.setOnSingleTapConfirmListener(this);
		if (mThumbnailBitmap != null) {
			mImageView.setImageBitmap(mThumbnailBitmap);
		}
		if (mUrl != null) {
			// Auto-save applies only to a single review, and only when the package constant or the
			// user preference enables it.
			boolean autoSave = mSingleImageReview && (PackageConfig.CAPTURE_REVIEW_AUTO_SAVE
					|| mSharePrefer.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_AUTO_SAVE_IMAGE));
			new LoadImageTask(mUrl, autoSave).execute();
		}
		return v;
	}

	@Override
	public void onDestroy() {
		if (mCamController != null) {
			// Passes false because the activity is already being destroyed and must not be
			// finished again.
			closeMonitor(false);
		}
		super.onDestroy();
	}

	@Override
	public boolean onSingleTapConfirm(View v) {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		boolean show = !actionBar.isShowing();
		if (show) {
			actionBar.show();
		} else {
			actionBar.hide();
		}
		// The EXIF text is shown and hidden together with the action bar.
		mExifView.setVisibility(show ? View.VISIBLE : View.GONE);
		return true;
	}

	/** Monitor mode: back closes the session with the box first. */
	@Override
	public boolean doBack() {
		if (mCamController == null) {
			// false leaves the back key to the activity's default handling.
			return false;
		}
		closeMonitor(true);
		return true;
	}

	private void closeMonitor(final boolean finish) {
		final CamController controller = mCamController;
		// Clearing the field first makes a later doBack or onDestroy see no session, so the
		// controller is closed only once. Removing the notifier stops further capture events.
		mCamController = null;
		controller.setEventNotify(null);
		controller.disconnectAync(new CamController.OnCgiFinishListener() {
			@Override
			public void onCgiFiished(int status, Object obj) {
				// The controller is closed only after the box replies to the disconnect.
				controller.close();
				if (finish && isAdded()) {
					getActivity().finish();
				}
			}
		});
	}

	/** Called on the event thread of the CamController. */
	@Override
	public void onDslrChanged(final int event, final Object ctx) {
		if (event == CamController.EVENT_CAPTURE_IMAGE) {
			// The event arrives on the controller's thread. The Handler was created in onCreate,
			// so onCapture, which starts an AsyncTask, runs on the main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onCapture((String) ctx);
				}
			});
		}
	}

	@Override
	public void onDslrScriptExecuted(String value, int status) {
	}

	private void onCapture(String path) {
		URL url;
		try {
			url = new URL(CommandUtils.buildHttpCgi(mMonitorIp, path));
		} catch (MalformedURLException e) {
			Log.e(TAG, "bad capture path " + path);
			return;
		}
		// Example: "/DCIM/IMG_0001.jpg" becomes upper case, ends with ".JPG", and is treated as
		// JPEG.
		boolean jpeg = path.toUpperCase(Locale.US).endsWith(".JPG");
		// A capture is loaded only when the preference for its type is on. Files that are neither
		// JPEG nor RAW are ignored.
		if ((jpeg && mSharePrefer.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_MONITOR_DOWN_JPG))
				|| (isRaw(url) && mSharePrefer.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_MONITOR_DOWN_RAW))) {
			new LoadImageTask(url, mSharePrefer.getAppSharePreferenceBool(ShareReferenceHelper.REF_KEY_MONITOR_AUTO_SAVE))
					.execute();
		}
	}

	private boolean isRaw(URL url) {
		return FileUtils.isRawFile(url)
				|| (mRawPadding != null && url.getPath().toUpperCase(Locale.US).endsWith("." + mRawPadding));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.detailed_image_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mUrl == null) {
			// In monitor mode before the first capture is shown there is no URL, so every item
			// falls through to the default handling.
			return super.onOptionsItemSelected(item);
		}
		switch (item.getItemId()) {
		case R.id.share:
			if (mWlanDevices.isInternetReachable()) {
				new SaveTask(getActivity(), true).execute(mUrl);
			} else {
				Toast.makeText(getActivity(), R.string.station_activity_internet_not_reachable, Toast.LENGTH_SHORT).show();
			}
			return true;
		case R.id.save:
			new SaveTask(getActivity(), false).execute(mUrl);
			return true;
		case R.id.tether:
			if (!mWlanDevices.isTetherEnable()) {
				Toast.makeText(getActivity(), R.string.wifi_tether_not_enable, Toast.LENGTH_SHORT).show();
			} else {
				new TetherTask().execute(mUrl);
			}
			return true;
		case R.id.delete:
			// A final copy is taken so the dialog deletes the URL that was current when it opened,
			// even if a capture changes mUrl in the meantime.
			final URL url = mUrl;
			new AlertDialog.Builder(getActivity())
					.setMessage(R.string.dialog_msg_delete_these_files_q)
					.setPositiveButton(R.string.dialog_confirm_delete, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new DeleteTask(getActivity()).execute(url);
						}
					})
					.setNegativeButton(R.string.dialog_confirm_cancel, null)
					.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/** The full image (of a RAW file its embedded JPEG), saved to the phone when asked. */
	private class LoadImageTask extends AsyncTask<Void, Void, Bitmap> {
		private final URL mTaskUrl;
		private final boolean mSave;
		private String mExif;
		private int mSaveResult = FileUtils.ERR_NONE;

		LoadImageTask(URL url, boolean save) {
			mTaskUrl = url;
			mSave = save;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			String key = mTaskUrl.toString();
			boolean raw = isRaw(mTaskUrl);
			try {
				// readFully gives null when the disk cache has no stream for the key, and then the
				// network is used.
				byte[] data = readFully(mDiskCache.getInputStreamFromDiskCache(key));
				if (data == null) {
					data = raw ? fetchRawJpeg(mTaskUrl) : fetch(mTaskUrl, null);
					if (data == null) {
						return null;
					}
					// For a RAW file the cache holds only the embedded JPEG, under the RAW URL's
					// key.
					mDiskCache.addJpegDataToCache(key, data, data.length);
				}
				// RAW files are not saved here; onPostExecute saves the whole file instead. A JPEG
				// is saved from these bytes unless it already exists and overriding is off.
				if (mSave && !raw && (PackageConfig.OVERRIDE_JPEG_WHEN_AUTO_SAVE || !FileUtils.checkFileExists(mTaskUrl))) {
					mSaveResult = FileUtils.saveImageToStorage(mTaskUrl, data, data.length);
				}
				SimpleExif exif = new SimpleExif(data, data.length);
				// Null when parsing fails; setText(null) then shows an empty label.
				mExif = exif.parseExif() ? exifText(exif) : null;
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = Utils.computeSampleSizeFromMemory(data, 0, data.length, JPEG_MAX_SIZE, JPEG_MAX_SIZE);
				return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			} catch (IOException e) {
				Log.e(TAG, "cannot load " + mTaskUrl + ": " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// On failure the thumbnail stays on screen and no message is shown.
			if (bitmap == null || !isAdded()) {
				return;
			}
			mUrl = mTaskUrl;
			mImageView.setImageBitmap(bitmap);
			mExifView.setText(mExif);
			if (mSaveResult != FileUtils.ERR_NONE) {
				Toast.makeText(getActivity(), R.string.gallery_msg_cannot_save_file_to_phone, Toast.LENGTH_SHORT).show();
			}
			// Saving a RAW file downloads the full file again through SaveTask, because only its
			// embedded JPEG is in memory.
			if (mSave && isRaw(mTaskUrl)) {
				new SaveTask(getActivity(), false).execute(mTaskUrl);
			}
		}
	}

	private static String exifText(SimpleExif exif) {
		StringBuilder sb = new StringBuilder();
		String width = exif.getTagValue(SimpleExif.EXIF_TAG_PixelXDimension);
		String height = exif.getTagValue(SimpleExif.EXIF_TAG_PixelYDimension);
		if (width != null && height != null) {
			// Gives a first line such as "6000x4000". Each tag present follows on its own line,
			// and absent tags are skipped.
			sb.append(width).append('x').append(height);
		}
		int[] tags = { SimpleExif.EXIF_TAG_DateTimeOriginal, SimpleExif.TIFF_TAG_Make, SimpleExif.EXIF_TAG_ExposureTime,
				SimpleExif.EXIF_TAG_FNumber, SimpleExif.EXIF_TAG_ISOSpeedRatings, SimpleExif.EXIF_TAG_ExposureBias,
				SimpleExif.EXIF_TAG_ExposureProgram, SimpleExif.EXIF_TAG_XX_WhiteBalance };
		for (int tag : tags) {
			String value = exif.getTagValue(tag);
			if (value != null) {
				sb.append(sb.length() > 0 ? "\n" : "").append(value);
			}
		}
		return sb.toString();
	}

	/** The RAW file's header in blocks until RawExif has read it, then its embedded JPEG. */
	private static byte[] fetchRawJpeg(URL url) throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		RawExif rawExif;
		RawExif.RC_CODE rc;
		do {
			// Requests successive blocks of size B = EXIF_PAYLOAD_ONE_BLOCK: first
			// "bytes=0-(B-1)", then "bytes=B-(2B-1)", and so on.
			byte[] block = fetch(url, String.format(Locale.US, "bytes=%d-%d", header.size(),
					header.size() + RawExif.EXIF_PAYLOAD_ONE_BLOCK - 1));
			if (block == null) {
				return null;
			}
			header.write(block);
			// The header is parsed again from the start each time, with all bytes fetched so far.
			rawExif = new RawExif(header.toByteArray(), header.size());
			rawExif.setType(url);
			rc = rawExif.parseExif();
		} while (rc == RawExif.RC_CODE.RC_NEED_MORE_DATD && header.size() < RawExif.EXIF_PAYLOAD_MAX_SIZE);
		String range = rawExif.getJpegRange();
		// The byte range of the embedded JPEG comes from the parser. Without a range there is no
		// image.
		return range == null ? null : fetch(url, range);
	}

	/** The body of a GET, of a Range request (206) when range is set; null on another status. */
	private static byte[] fetch(URL url, String range) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(5000);
			// The read timeout is longer than the connect timeout because whole files are read
			// through this method.
			conn.setReadTimeout(30000);
			if (range != null) {
				conn.setRequestProperty("Range", range);
			}
			int expected = range == null ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_PARTIAL;
			// A ranged request must receive 206. A 200 with the full file, or any other status,
			// gives null without reading the body.
			return conn.getResponseCode() == expected ? readFully(conn.getInputStream()) : null;
		} finally {
			conn.disconnect();
		}
	}

	private static byte[] readFully(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		try {
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			// The stream is closed even when a read fails.
			in.close();
		}
		return out.toByteArray();
	}

	/** Saves the file to the phone, then shares it when asked. */
	private class SaveTask extends DownloadFilesTask {
		private final boolean mShare;

		SaveTask(Context context, boolean share) {
			super(context);
			mShare = share;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The parent's handling runs before the downloaded file list is read.
			super.onPostExecute(result);
			ArrayList<String> files = getDownloadedFiles();
			if (!isAdded()) {
				return;
			}
			if (!result || files.isEmpty()) {
				Toast.makeText(getActivity(), R.string.gallery_msg_cannot_save_file_to_phone, Toast.LENGTH_SHORT).show();
			} else if (mShare) {
				Intent i = new Intent(Intent.ACTION_SEND);
				// Only the first downloaded file is shared, with its MIME type taken from the
				// name.
				i.setType(MediaItem.getShareMime(files.get(0)));
				i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(files.get(0))));
				startActivity(Intent.createChooser(i, getString(R.string.gallery_inet_share)));
			} else {
				Toast.makeText(getActivity(), getString(R.string.setting_prefer_save_location_folder) + files.get(0),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/** Sends the whole file from the box to the tethered PC. */
	private class TetherTask extends AsyncTask<URL, Void, Boolean> {
		@Override
		protected Boolean doInBackground(URL... params) {
			try {
				byte[] data = fetch(params[0], null);
				// The whole file is held in memory. It is uploaded only when the download
				// succeeded and a tethered PC address is known.
				return data != null && mWlanDevices.getTetherPcAddr() != null && CommandUtils.uploadToTether(
						mWlanDevices.getTetherPcAddr(), FileUtils.fileNameFromUrl(params[0]), data) == CommandUtils.STATUS_OK;
			} catch (IOException e) {
				Log.e(TAG, "cannot upload " + params[0] + ": " + e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!result && isAdded()) {
				Toast.makeText(getActivity(), R.string.wifi_tether_upload_fail, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class DeleteTask extends DeleteCameraFilesTask {
		DeleteTask(Context context) {
			super(context);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the listener lets the host react to the removed file.
			if (!result) {
				if (isAdded()) {
					Toast.makeText(getActivity(), R.string.gallery_msg_cannot_delete_files, Toast.LENGTH_SHORT).show();
				}
			} else if (mOnFileDeletedListener != null) {
				mOnFileDeletedListener.onFileDeleted();
			}
		}
	}
}
