package com.brimeza.maziviewer.zxing.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.brimeza.maziviewer.util.Log;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Owns the camera of the QR scan: opens it on a preview surface, hands single preview frames to a
 * handler and knows the scan frame (a rectangle centred in the preview view).
 */
@SuppressWarnings("deprecation")
public final class CameraManager {
	
	static final String TAG = CameraManager.class.getSimpleName();
	
	static CameraManager smCameraManager = null;
	
	final Context mContext;
	int mViewWidth;
	int mViewHeight;
	int mFrameWidth;
	int mFrameHeight;
	
	Camera mCamera = null;
	boolean mPreviewing = false;
	/** The view is taller than wide: the picture is shown turned by 90 degrees. */
	boolean mPortrait = false;
	final PreviewCallback mPreviewCallback = new PreviewCallback();
	
	/**
	 * Sets the size of the preview view and of the scan frame in it. The first call creates the
	 * manager; later calls update the sizes and keep the camera.
	 */
	public static void init(Context context, int viewWidth, int viewHeight, int frameWidth, int frameHeight) {
		if (null == smCameraManager) {
			// The application context is used, so the static manager holds no activity.
			smCameraManager = new CameraManager(context.getApplicationContext());
		}
		smCameraManager.mViewWidth = viewWidth;
		smCameraManager.mViewHeight = viewHeight;
		smCameraManager.mFrameWidth = frameWidth;
		smCameraManager.mFrameHeight = frameHeight;
	}
	
	/**
	 * @return the manager, or null before init
	 */
	public static CameraManager get() {
		return smCameraManager;
	}
	
	CameraManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Opens the camera (if not yet open) and starts its preview on the surface.
	 * @throws IOException if the surface cannot take the preview
	 * @throws RuntimeException if the camera is refused (in use, or no permission)
	 */
	public void openDriver(SurfaceHolder holder) throws IOException {
		if (null == mCamera) {
			mCamera = Camera.open();
			// Camera.open() gives null when the device has no back-facing camera.
			if (null == mCamera) {
				throw new IOException("no camera");
			}
		}
		try {
			mCamera.setPreviewDisplay(holder);
			// Decided at each open from the sizes given to init, so init must come before
			// openDriver.
			mPortrait = mViewHeight > mViewWidth;
			mCamera.setDisplayOrientation(mPortrait ? 90 : 0);
			startPreview();
		} catch (IOException e) {
			// On failure the camera is released and mCamera cleared, so the next call opens it
			// afresh.
			closeDriver();
			throw e;
		} catch (RuntimeException e) {
			closeDriver();
			throw e;
		}
		Log.d(TAG, "openDriver: preview " + getPreviewSize().x + "x" + getPreviewSize().y + " portrait " + mPortrait);
	}
	
	/**
	 * Stops the preview and releases the camera.
	 */
	public void closeDriver() {
		if (mCamera != null) {
			stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
	
	public void startPreview() {
		if (mCamera != null && !mPreviewing) {
			mCamera.startPreview();
			mPreviewing = true;
		}
	}
	
	public void stopPreview() {
		if (mCamera != null && mPreviewing) {
			// The handler is cleared first, so a frame already on its way is dropped rather than
			// sent.
			mPreviewCallback.setHandler(null, 0);
			mCamera.setOneShotPreviewCallback(null);
			mCamera.stopPreview();
			mPreviewing = false;
		}
	}
	
	/**
	 * Asks for one preview frame. It arrives at the handler as a message: what, arg1 = width,
	 * arg2 = height, obj = the NV21 data.
	 */
	public void requestPreviewFrame(Handler handler, int what) {
		if (mCamera != null && mPreviewing) {
			mPreviewCallback.setHandler(handler, what);
			// One-shot: each frame must be asked for again. While not previewing, the request is
			// ignored.
			mCamera.setOneShotPreviewCallback(mPreviewCallback);
		}
	}
	
	Point getPreviewSize() {
		Camera.Size size = mCamera.getParameters().getPreviewSize();
		return new Point(size.width, size.height);
	}
	
	/**
	 * @return the scan frame in the coordinates of the preview view, or null before init
	 */
	public Rect getFramingRect() {
		if (mViewWidth <= 0 || mViewHeight <= 0) {
			return null;
		}
		// Centred; for example, a 1080x1920 view and a 600x600 frame give left 240 and top 660.
		int left = (mViewWidth - mFrameWidth) / 2;
		int top = (mViewHeight - mFrameHeight) / 2;
		return new Rect(left, top, left + mFrameWidth, top + mFrameHeight);
	}
	
	/**
	 * Makes the luminance source of the scan frame out of a preview frame. In portrait the frame
	 * is first turned by 90 degrees, as it is shown.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
		if (mPortrait) {
			byte[] rotated = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Turns the luminance plane 90 degrees clockwise into a picture `height` wide.
					// For example, in a 640x480 frame, pixel (0,0) lands at index 479, the
					// top-right corner of the 480x640 result. Only width*height bytes are kept,
					// which is the luminance the source reads.
					rotated[x * height + height - y - 1] = data[x + y * width];
				}
			}
			data = rotated;
			int tmp = width;
			width = height;
			height = tmp;
		}
		Rect rect = getFramingRect();
		if (null == rect) {
			return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
		}
		// The frame scaled from view to picture coordinates.
		int left = rect.left * width / mViewWidth;
		int top = rect.top * height / mViewHeight;
		int right = rect.right * width / mViewWidth;
		int bottom = rect.bottom * height / mViewHeight;
		return new PlanarYUVLuminanceSource(data, width, height, left, top, right - left, bottom - top, false);
	}
	
	/**
	 * Passes one preview frame on to the handler that asked for it.
	 */
	static final class PreviewCallback implements Camera.PreviewCallback {
		Handler mHandler;
		int mWhat;
		
		synchronized void setHandler(Handler handler, int what) {
			mHandler = handler;
			mWhat = what;
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Handler handler;
			int what;
			synchronized (this) {
				handler = mHandler;
				what = mWhat;
				// The handler is taken and cleared under the lock. One request therefore gives at
				// most one message, and a handler cleared by stopPreview is never used.
				mHandler = null;
			}
			if (handler != null && data != null) {
				Camera.Size size = camera.getParameters().getPreviewSize();
				handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
			}
		}
	}
}
