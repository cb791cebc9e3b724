package com.brimeza.maziviewer.zxing.decoding;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.brimeza.maziviewer.R;
import com.brimeza.maziviewer.fragment.DeviceQRFragment;
import com.brimeza.maziviewer.util.Log;
import com.brimeza.maziviewer.zxing.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;

/**
 * Drives the QR scan on the UI thread: asks the camera for a preview frame, has it decoded on a
 * decode thread, and hands a result to the fragment or asks for the next frame.
 * Messages (what): R.id.restart_preview, R.id.decode_succeeded (obj = Result), R.id.decode_failed.
 */
public final class CaptureActivityHandler extends Handler {
	
	static final String TAG = CaptureActivityHandler.class.getSimpleName();
	
	enum State {
		PREVIEW,
		SUCCESS,
		DONE
	}
	
	final DeviceQRFragment mHost;
	final HandlerThread mDecodeThread;
	final DecodeHandler mDecodeHandler;
	State mState;
	
	/**
	 * Starts the preview and the decoding.
	 * @param decodeFormats the formats to look for; null for QR codes only
	 * @param characterSet the character set of the codes; null for zxing's guess
	 */
	public CaptureActivityHandler(DeviceQRFragment host, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		super(Looper.getMainLooper());
		mHost = host;
		
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		// An empty list counts the same as null: QR codes only.
		if (null == decodeFormats || decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		} else {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		
		mDecodeThread = new HandlerThread("QRDecode");
		mDecodeThread.start();
		mDecodeHandler = new DecodeHandler(mDecodeThread.getLooper(), this, hints);
		
		// Starting in SUCCESS lets restartPreviewAndDecode, which acts only from SUCCESS, make the
		// first frame request. CameraManager.init and openDriver must have run already, or get()
		// is null here.
		mState = State.SUCCESS;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}
	
	@Override
	public void handleMessage(Message message) {
		if (R.id.restart_preview == message.what) {
			restartPreviewAndDecode();
		} else if (R.id.decode_succeeded == message.what) {
			// Acts only in PREVIEW, so a second result, or one arriving after DONE, is dropped.
			// The state stays SUCCESS until a restart_preview message arrives.
			if (mState == State.PREVIEW) {
				mState = State.SUCCESS;
				Log.d(TAG, "decode succeeded");
				mHost.handleDecode((Result) message.obj, null);
			}
		} else if (R.id.decode_failed == message.what) {
			// Not found in this frame: try the next one.
			if (mState == State.PREVIEW) {
				CameraManager.get().requestPreviewFrame(mDecodeHandler, R.id.decode);
			}
		}
	}
	
	/**
	 * Stops the preview and the decode thread; no message of this handler arrives afterwards.
	 */
	public void quitSynchronously() {
		// DONE comes first, so messages handled from here on do nothing. The quit message queues
		// behind any pending decode, so join returns only after that decode has posted its reply,
		// which the removeMessages calls below then drop.
		mState = State.DONE;
		CameraManager.get().stopPreview();
		Message.obtain(mDecodeHandler, R.id.quit).sendToTarget();
		try {
			mDecodeThread.join();
		} catch (InterruptedException e) {
			// continue
		}
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
		removeMessages(R.id.restart_preview);
	}
	
	/**
	 * After a result, goes back to scanning: asks for a frame and redraws the viewfinder.
	 */
	void restartPreviewAndDecode() {
		if (mState == State.SUCCESS) {
			mState = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(mDecodeHandler, R.id.decode);
			mHost.drawViewfinder();
		}
	}
	
	/**
	 * Decodes the preview frames on the decode thread.
	 * Messages (what): R.id.decode (arg1 = width, arg2 = height, obj = data), R.id.quit.
	 */
	static final class DecodeHandler extends Handler {
		final Handler mCaptureHandler;
		final MultiFormatReader mReader = new MultiFormatReader();
		
		DecodeHandler(Looper looper, Handler captureHandler, Map<DecodeHintType, Object> hints) {
			super(looper);
			mCaptureHandler = captureHandler;
			mReader.setHints(hints);
		}

		@Override
		public void handleMessage(Message message) {
			if (R.id.decode == message.what) {
				decode((byte[]) message.obj, message.arg1, message.arg2);
			} else if (R.id.quit == message.what) {
				Looper.myLooper().quit();
			}
		}
		
		void decode(byte[] data, int width, int height) {
			Result result = null;
			CameraManager manager = CameraManager.get();
			if (manager != null) {
				LuminanceSource source = manager.buildLuminanceSource(data, width, height);
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				try {
					result = mReader.decodeWithState(bitmap);
				} catch (ReaderException e) {
					// no code in this frame
				} finally {
					// decodeWithState keeps state between calls. reset makes each frame start
					// anew, whether it decoded or threw.
					mReader.reset();
				}
			}
			// Every decode message gets exactly one reply, which keeps the frame request loop
			// going. Without a manager the reply is decode_failed.
			if (result != null) {
				Message.obtain(mCaptureHandler, R.id.decode_succeeded, result).sendToTarget();
			} else {
				Message.obtain(mCaptureHandler, R.id.decode_failed).sendToTarget();
			}
		}
	}
}
