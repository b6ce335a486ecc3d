/*
 * Owns the device camera for as long as its surface exists. surfaceCreated opens the camera and
 * attaches the preview. surfaceChanged picks preview and picture sizes and starts the preview, and
 * surfaceDestroyed stops and releases the camera. The owner must set the listener and the file
 * name before calling takePicture. The JPEG callback then writes the bytes to that file and
 * reports RESULT_OK or RESULT_CANCELED through the listener, which also receives autofocus
 * results. Camera failures are logged or shown as toasts rather than thrown.
 */
package com.galnevia.android.c2t;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 *
 * Camera2TweetのカメラPreviewView
 *
 */
public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder mHolder;
	/**
	 * Null when there is no surface or opening or attaching failed; the resulting
	 * NullPointerException in autoFocus or takePicture is a RuntimeException, so it is caught and
	 * logged.
	 */
	private Camera mCamera;

	private PictureTakenCallBack mPtcb;
	private String mFilename;

	private Camera.PictureCallback mJpegCB = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			int result = Activity.RESULT_OK;

			try {
				FileOutputStream out = new FileOutputStream(new File(mFilename));
				try {
					out.write(data);
					out.flush();
				} finally {
					// The finally block closes the stream even when the write fails; a close
					// failure lands in the IOException handler.
					out.close();
				}
			} catch (FileNotFoundException e) {
				Logger.putLog(e.toString());
				Toast.makeText(getContext(), getResources().getText(R.string.exception_file_not_found), Toast.LENGTH_LONG).show();
				result = Activity.RESULT_CANCELED;
			} catch (IOException e) {
				Logger.putLog(e.toString());
				result = Activity.RESULT_CANCELED;
				Toast.makeText(getContext(), getResources().getText(R.string.exception_io_error), Toast.LENGTH_LONG).show();
			}

			// The listener runs on success and on failure alike, so the activity finishes after
			// every capture that delivers data.
			mPtcb.onPictureTaken(result);
		}

	};

	/**
	 * This raw callback and the shutter callback below do nothing; only the JPEG stage produces
	 * output.
	 */
	private Camera.PictureCallback mRawCB = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}

	};

	private Camera.ShutterCallback mShutterCB = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
		}

	};

	private Camera.AutoFocusCallback mAutoFocusCB = new Camera.AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			mPtcb.onAutoFocused(success);
		}

	};

	/**
	 * 初期化処理を行う
	 */
	@SuppressWarnings("deprecation")
	private void init() {
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Old Android versions need this push-buffer type for a camera preview surface; the call
		// is deprecated, hence the suppressed warning.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public CameraPreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public CameraPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CameraPreviewView(Context context) {
		super(context);
		init();
	}

	/**
	 * オートフォーカスを実行する。外部からはこのメソッドを使ってオートフォーカスを実行すること。
	 */
	public void autoFocus() {
		try {
			// The outcome arrives later through mAutoFocusCB, which forwards it to the listener.
			mCamera.autoFocus(mAutoFocusCB);
		} catch (RuntimeException ex) {
			Logger.putErrorLog(ex.toString(), ex);
		}
	}

	/**
	 * 撮影を行う。外部からはこのメソッドを使って撮影処理を行うこと。
	 */
	public void takePicture() {
		try {
			mCamera.takePicture(mShutterCB, mRawCB, mJpegCB);
		} catch (RuntimeException ex) {
			Logger.putErrorLog(ex.toString(), ex);
		}
	}

	public void setFilename(String filename) {
		mFilename = filename;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Logger.putLog("surfaceCreated()");
		try {
			// Opening throws a RuntimeException when another client holds the camera, leaving
			// mCamera null.
			mCamera = Camera.open();
		} catch (RuntimeException ex) {
			// カメラが使用中
			Logger.putErrorLog(ex.toString(), ex);
			Toast.makeText(getContext(), getResources().getText(R.string.exception_camera_in_use), Toast.LENGTH_LONG).show();
		}

		if (mCamera == null) {
			Logger.putErrorLog("mCamera is null!");
		} else {

			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				Logger.putLog(e.getMessage());
				// If the preview cannot be attached, the camera is released so the device is not
				// left held.
				mCamera.release();
				mCamera = null;
			}

		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Logger.putLog("surfaceDestroyed()");

		if (mCamera == null) {
			Logger.putLog("mCamera is null!");
		} else {

			// The preview is stopped before release so the camera is not freed mid-stream.
			mCamera.stopPreview();
			mCamera.release();

			mCamera = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Logger.putLog("surfaceChanged(): W=" + w + ":H=" + h);

		if (mCamera == null) {
			Logger.putLog("mCamera is null!");
		} else {
			Camera.Parameters parameters = mCamera.getParameters();

			List<Camera.Size> sizeList;
			Camera.Size size;

			// When no list is available, the surface's own size is used for the preview and the
			// picture size is left at the camera's setting.
			sizeList = Reflect.getSupportedPreviewSizes(parameters);
			if (sizeList != null) {

				for (Camera.Size s : sizeList)
					Logger.putLog("W=" + s.width + ":H=" + s.height);

				size = getOptimalPreviewSize(sizeList, w, h);
				Logger.putLog("Optimal Size is " + size.width + ":" + size.height);

				parameters.setPreviewSize(size.width, size.height);
			}
			else
				parameters.setPreviewSize(w, h);

			sizeList = Reflect.getSupportedPictureSizes(parameters);
			if (sizeList != null) {

				for (Camera.Size s : sizeList)
					Logger.putLog("W=" + s.width + ":H=" + s.height);

				// Only width counts here: with supported widths 2048 and 1280, the differences
				// from 1600 are 448 and 320, so 1280 is chosen.
				size = getClosestSize(sizeList, 1600, 1280);
				Logger.putLog("Closest Size is " + size.width + ":" + size.height);

				parameters.setPictureSize(size.width, size.height);
			}

			try {
				// If the parameters are rejected, this is logged and the preview still starts with
				// the camera's previous settings.
				mCamera.setParameters(parameters);
			} catch (RuntimeException ex) {
				Logger.putErrorLog(ex.getMessage(), ex);
			}

			mCamera.startPreview();

		}
	}

	/**
	 * PictureTakenの時に呼ばれるコールバック
	 *
	 */
	public interface PictureTakenCallBack {
			void onPictureTaken(int result);

			void onAutoFocused(boolean success);
	}

	/**
	* PictureTakenCallBackをセットする
	* @param cb コールバック
	*/
	public void setOnPictureTakenListener(PictureTakenCallBack cb) {
	   mPtcb = cb;
	}

	/**
	 * Determines the preview size for camera.
	 *
	 * @param sizes Preview size list of camera that supported
	 * @param w Width of SurfaceView
	 * @param h Height of SurfaceView
	 * @return the optimal preview size of camera. Returns the size whose height is closest to h if no aspect ratio matches.
	 */
	private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.05;
		// For an 800x480 surface the target is 1.667: 640x480 (1.333) is rejected, and 800x480
		// (1.667, height difference 0) is chosen.
		double targetRatio = (double) w / h;
		if (sizes == null) return null;

		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;

		int targetHeight = h;

		// Try to find an size match aspect ratio and size
		for (Camera.Size s : sizes) {
			double ratio = (double) s.width / s.height;
			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			// A strict comparison keeps the first of sizes with equal height difference.
			if (Math.abs(s.height - targetHeight) < minDiff) {
				optimalSize = s;
				minDiff = Math.abs(s.height - targetHeight);
			}
		}

		// Cannot find the one match the aspect ratio, ignore the requirement
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size s : sizes) {
				if (Math.abs(s.height - targetHeight) < minDiff) {
					optimalSize = s;
					minDiff = Math.abs(s.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * 幅が引数で指定した幅に最も近いサイズを返す。
	 *
	 * @param sizeList サイズのリスト。
	 * @param w 幅。
	 * @param h 高さ（未使用）。
	 * @return 幅が引数で指定した幅に最も近いサイズ。
	 */
	private Camera.Size getClosestSize(List<Camera.Size> sizeList, int w, int h) {
		int minimum = Integer.MAX_VALUE;
		int difference;
		Camera.Size r = null;
		for (Camera.Size s : sizeList) {
			difference = Math.abs(s.width - w);
			// A strict comparison keeps the earlier size on ties; an empty list returns null.
			if (difference < minimum) {
				minimum = difference;
				r = s;
			}
		}
		return r;
	}
}
