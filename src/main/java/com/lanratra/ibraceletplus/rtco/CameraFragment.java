package com.lanratra.ibraceletplus.rtco;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.lanratra.ibraceletplus.rtco.utils.SysUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Remote camera: a preview that the band's shutter (RTCO.TAKE_PICTURE, via PremierMainActivity.capturePicture)
 * or the shoot button captures. Pictures are saved as JPEG under <sd>/rtco/imgs, or the app's Pictures dir
 * when that is not writable. The buttons' onClick handlers are in BleFragmentActivity, which forwards here.
 */
public class CameraFragment extends Fragment implements SurfaceHolder.Callback {
	private static final String TAG = "CameraFragment";

	private Camera mCamera;
	private int mCameraId = 0;
	private SurfaceHolder mHolder;
	private boolean bSurfaceReady = false;
	private boolean bTaking = false;
	private boolean bPermissionAsked = false;
	// the last saved picture, for gallery, share and trash
	private File mLastFile;
	private Uri mLastUri;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_camera, container, false);
		SurfaceView svPreview = (SurfaceView) v.findViewById(R.id.svCameraPreview);
		mHolder = svPreview.getHolder();
		mHolder.addCallback(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Build.VERSION.SDK_INT >= 23
				&& getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// asked once; after a grant the activity resumes again and opens the camera here
			if (!bPermissionAsked) {
				bPermissionAsked = true;
				requestPermissions(new String[] { Manifest.permission.CAMERA }, 0);
			}
			return;
		}
		openCamera();
	}

	@Override
	public void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void openCamera() {
		try {
			mCamera = Camera.open(mCameraId);

			// turn preview and picture upright for the current display rotation
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(mCameraId, info);
			// getRotation() gives 0..3 for quarter turns, so the product is the display rotation
			// in degrees, e.g. a rotation of 1 gives 90.
			int degrees = getActivity().getWindowManager().getDefaultDisplay().getRotation() * 90;
			boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			// The front preview is mirrored, so its angle is subtracted from 360. Front,
			// orientation 270, display 90: (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0. Back,
			// orientation 90, display 0: 90.
			mCamera.setDisplayOrientation(front ? (360 - (info.orientation + degrees) % 360) % 360
					: (info.orientation - degrees + 360) % 360);
			Camera.Parameters params = mCamera.getParameters();
			// The JPEG rotation is never mirrored, so the front camera uses the plain sum. Back,
			// orientation 90, display 90: (90 - 90 + 360) % 360 = 0.
			params.setRotation(front ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360);
			mCamera.setParameters(params);
		} catch (RuntimeException e) {
			Log.e(TAG, "open camera error: " + e.getMessage());
			// getParameters or setParameters can fail after open succeeded; the half-set-up camera
			// is released so mCamera stays null.
			releaseCamera();
			Toast.makeText(getActivity(), R.string.camera_not_available, Toast.LENGTH_SHORT).show();
			return;
		}
		// The preview starts here only if the surface already exists; otherwise surfaceCreated
		// starts it, so either order of camera and surface works.
		startPreview();
	}

	private void startPreview() {
		if (mCamera == null || !bSurfaceReady)
			return;
		try {
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "start preview error: " + e.getMessage());
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		// Cleared so a capture cut off by a pause or switch does not block the shutter afterwards.
		bTaking = false;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		bSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The camera stays open; the preview starts again when the next surface is created.
		bSurfaceReady = false;
		if (mCamera != null)
			mCamera.stopPreview();
	}

	/**
	 * Captures a picture; ignored while the camera is closed or a capture is still running.
	 */
	public void takePicture() {
		if (mCamera == null || bTaking)
			return;
		// Set before the capture so a second shutter press during it is ignored; cleared in the
		// callback or in releaseCamera.
		bTaking = true;
		mCamera.takePicture(null, null, jpegCallback);
	}

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			bTaking = false;
			savePicture(data);
			// the preview stops after a capture
			if (mCamera != null)
				mCamera.startPreview();
		}
	};

	private void savePicture(byte[] data) {
		Activity activity = getActivity();
		String imgPath = SysUtils.createSDCardDir("/rtco/imgs");
		// An empty path or an unwritable directory falls back to the app's own Pictures directory.
		if (imgPath.length() == 0 || !new File(imgPath).canWrite())
			imgPath = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
		// Milliseconds in the name keep two captures in the same second from overwriting each
		// other.
		File file = new File(imgPath, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".jpg");

		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (IOException e) {
			Log.e(TAG, "save picture error: " + e.getMessage());
			Toast.makeText(activity, R.string.camera_picture_error, Toast.LENGTH_SHORT).show();
			return;
		}

		mLastFile = file;
		// Until the scan reports back, share does nothing and gallery opens the whole gallery; the
		// uri stays null if the scan fails.
		mLastUri = null;
		// let the gallery see it; the content uri is what gallery, share and trash use
		MediaScannerConnection.scanFile(activity, new String[] { file.getAbsolutePath() },
				new String[] { "image/jpeg" }, new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						mLastUri = uri;
					}
				});
		Toast.makeText(activity, String.format(getString(R.string.camera_picture_saved), file.getAbsolutePath()),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the last picture, or the gallery when there is none yet.
	 */
	public void clickedGallery(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (mLastUri != null)
			intent.setDataAndType(mLastUri, "image/jpeg");
		else
			intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivity(intent);
	}

	public void clickedSwitchCamera(View v) {
		// Fewer than two cameras leaves nothing to switch to.
		int count = Camera.getNumberOfCameras();
		if (count < 2)
			return;
		// The open camera is released before the next id is opened.
		releaseCamera();
		// Cycles through the ids; with 2 cameras, id 1 becomes 0.
		mCameraId = (mCameraId + 1) % count;
		openCamera();
	}

	/**
	 * No video mode in this app; kept for BleFragmentActivity's clickedSwitchVideo handler.
	 */
	public void clickedSwitchVideo(View v) {
	}

	public void clickedFlash(View v) {
		if (mCamera == null)
			return;
		Camera.Parameters params = mCamera.getParameters();
		String mode = nextValue(params.getSupportedFlashModes(), params.getFlashMode());
		if (mode == null)
			return;
		params.setFlashMode(mode);
		mCamera.setParameters(params);
		((Button) v).setText(getString(R.string.camera_flash) + ": " + mode);
	}

	public void clickedFocusMode(View v) {
		if (mCamera == null)
			return;
		Camera.Parameters params = mCamera.getParameters();
		String mode = nextValue(params.getSupportedFocusModes(), params.getFocusMode());
		if (mode == null)
			return;
		params.setFocusMode(mode);
		mCamera.setParameters(params);
		((Button) v).setText(getString(R.string.camera_focus_mode) + ": " + mode);
	}

	public void clickedShare(View v) {
		if (mLastUri == null)
			return;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, mLastUri);
		startActivity(Intent.createChooser(intent, getString(R.string.camera_share)));
	}

	/**
	 * Deletes the last picture.
	 */
	public void clickedTrash(View v) {
		if (mLastFile == null)
			return;
		mLastFile.delete();
		if (mLastUri != null)
			getActivity().getContentResolver().delete(mLastUri, null, null);
		mLastFile = null;
		mLastUri = null;
	}

	/**
	 * Steps the exposure compensation up, wrapping from the maximum to the minimum.
	 */
	public void clickedExposure(View v) {
		if (mCamera == null)
			return;
		Camera.Parameters params = mCamera.getParameters();
		int min = params.getMinExposureCompensation();
		int max = params.getMaxExposureCompensation();
		// Equal bounds (both 0) mean the camera has no exposure compensation.
		if (min == max)
			return;
		// With bounds -3..3, a value of 3 steps to 4 and wraps to -3.
		int value = params.getExposureCompensation() + 1;
		if (value > max)
			value = min;
		params.setExposureCompensation(value);
		mCamera.setParameters(params);
		((Button) v).setText(getString(R.string.camera_exposure) + ": " + value);
	}

	public void clickedExposureLock(View v) {
		if (mCamera == null)
			return;
		Camera.Parameters params = mCamera.getParameters();
		if (!params.isAutoExposureLockSupported())
			return;
		boolean lock = !params.getAutoExposureLock();
		params.setAutoExposureLock(lock);
		mCamera.setParameters(params);
		((Button) v).setText(getString(R.string.camera_exposure_lock) + (lock ? ": on" : ": off"));
	}

	/**
	 * No camera settings page in this app; kept for BleFragmentActivity's clickedSettings handler.
	 */
	public void clickedSettings(View v) {
	}

	// the value after cur in values, wrapping; null when the camera offers none
	private static String nextValue(List<String> values, String cur) {
		if (values == null || values.isEmpty())
			return null;
		// indexOf gives -1 for a value not in the list, so the first value is chosen. For [off,
		// on, auto] and cur auto: (2 + 1) % 3 = 0, which gives off.
		return values.get((values.indexOf(cur) + 1) % values.size());
	}
}
