/*
 * Java front end to a native media player. openStream creates a native instance and keeps its
 * handle in mPlayHandle, where 0 means closed, and most other methods forward to a static native
 * function with that handle. While no stream is open those methods skip the native call and return
 * false, 0, 0f or null. Each listener setter stores the listener in a field and switches the
 * matching native callback on or off together with it. The private callback methods dispatch to
 * those fields and have no Java caller here, while naOpenStream receives this instance. The static
 * initializer loads the native libraries when the class is first used.
 */
package com.belsalin.playsdk;

import android.view.Surface;

import java.io.Closeable;
import java.io.IOException;

public final class PlaySDK implements Closeable{
	/**
	 * 关闭播放库
	 */
	public void close() throws IOException{
		closeAudioEncoder();
		closeStream();
	}

	/**
	 * 判断播放库是否打开
	 * @return boolean 是否打开
	 */
	public boolean isOpenStream(){
		return 0!=mPlayHandle;
	}

	/**
	 * 打开播放库
	 * @param data First media data
	 * @return boolean true on success, otherwise false.
	 */
	public boolean openStream(byte[] data){
		// A null array returns false without reaching the native layer; otherwise the whole array
		// is the first media data.
		return (data!=null)?openStream(data, 0, data.length):false;
	}

	/*
	 *打开播放库
	 *@param data First media data
	 *@param offset Offset in data
	 *@param size Length in data
	 *@return boolean true on success, otherwise false.
	 */
	public boolean openStream(byte[] data, int offset, int size){
		boolean bRet=false;
		// Calling this while a stream is already open does not reopen it and returns false,
		// keeping the existing handle.
		if(!isOpenStream())
		{
			// The instance itself is passed to native; a returned handle of 0 means failure and
			// leaves the stream closed.
			mPlayHandle = naOpenStream(data, offset, size, this);		
			bRet = 0!=mPlayHandle;
		}
		
		return bRet;
	}

	/*
	 *关闭播放
	 *@return boolean 是否成功
	 */
	public boolean closeStream(){
		boolean bRet=false;		
		if(!isOpenStream()){
			bRet=false;
		}
		else
		{
			final long handle=mPlayHandle;
			// The handle is cleared before the native close, so every later call sees a closed
			// stream and skips native calls whatever naCloseStream returns.
			mPlayHandle = 0;
			bRet=naCloseStream(handle);
		}
		return bRet;
	}

	/**
	 * Open or close some functions for playing
	 * @param flag Enable or disable some functions
	 * @return boolean 是否成功
	 */
	public boolean setEnableFlag(int flag){
		// flag is a bitwise OR of PLAY_ENABLE_* values, passed through unchanged.
		return !isOpenStream()?false:naSetEnableFlag(mPlayHandle, flag);
	}
		
	/**
	 * Get the enable flag
	 * @return int The enable flag
	 */
	public int getEnableFlag(){
		return !isOpenStream()?0:naGetEnableFlag(mPlayHandle);
	}

	/*
	 *停止播放
	 */
	public boolean stop(){
		return !isOpenStream()?false:naStop(mPlayHandle);
	}

	/**
	 * Pause stream
	 * @return boolean 是否成功
	 */
	public boolean pause(){
		return !isOpenStream()?false:naPause(mPlayHandle);
	}

	/**
	 * Resume stream
	 * @return boolean 是否成功
	 */
	public boolean play(){
		return !isOpenStream()?false:naPlay(mPlayHandle);
	}

	public static final int PLAY_STATE_STOPPED=0;
	public static final int PLAY_STATE_PAUSED=1;
	public static final int PLAY_STATE_PLAYING=2;

	/**
	 * Get play state
	 * @return int See PLAY_STATE_*
	 */
	public int getPlayState(){
		// A closed stream reports 0, the same value as PLAY_STATE_STOPPED.
		return !isOpenStream() ? 0 : naGetPlayState(mPlayHandle);
	}

	public static final int PLAY_BUFFER_MODE_NONE = 0;
	public static final int PLAY_BUFFER_MODE_REALTIME = 1;
	public static final int PLAY_BUFFER_MODE_BALANCED = 2;
	public static final int PLAY_BUFFER_MODE_FLUENCY = 3;

	public boolean setBufferMode(int bufferMode){
		return !isOpenStream() ? false : naSetBufferMode(mPlayHandle, bufferMode);
	}

	public int getBufferMode(){
		// 0 for a closed stream is the same value as PLAY_BUFFER_MODE_NONE.
		return !isOpenStream() ? 0 : naGetBufferMode(mPlayHandle);
	}

	public static final int PLAY_BUFFER_STATE_BUFFERING = 0;
	public static final int PLAY_BUFFER_STATE_SUITABLE = 1;
	public static final int PLAY_BUFFER_STATE_MORE = 2;

	public int getBufferState(){
		// 0 for a closed stream equals PLAY_BUFFER_STATE_BUFFERING, so this value alone cannot
		// tell a closed stream from one that is buffering.
		return !isOpenStream() ? 0 : naGetBufferState(mPlayHandle);
	}


	/**
	 * The PLAY_BUFFER_COUNT_* limits are not applied in this class; resetBuffer and
	 * setBufferCountMax pass their argument to native without clamping.
	 */
	public static final int PLAY_BUFFER_COUNT_DEFAULT = 600;

	public static final int PLAY_BUFFER_COUNT_MIN = 150;

	public static final int PLAY_BUFFER_COUNT_MAX = 10000;

	public boolean resetBuffer(int bufferCount){
		return !isOpenStream() ? false : naResetBuffer(mPlayHandle, bufferCount);
	}

	public boolean setBufferCountMax(int bufferCountMax){
		return !isOpenStream() ? false : naSetBufferCountMax(mPlayHandle, bufferCountMax);
	}

	public int getBufferCountMax(){
		return !isOpenStream() ? 0 : naGetBufferCountMax(mPlayHandle);
	}

	public int getBufferedFrameCount(){
		return !isOpenStream() ? 0 : naGetBufferedFrameCount(mPlayHandle);
	}

	public int getBufferedDuration(){
		return !isOpenStream() ? 0 : naGetBufferedDuration(mPlayHandle);
	}

	public int getBufferedLength(){
		return !isOpenStream() ? 0 : naGetBufferedLength(mPlayHandle);
	}

	public static final float PLAY_SPEED_1X = 1.0f;
	/**
	 * PLAY_SPEED_MIN is 0.015625; as with the maximum, setSpeed does not check the range in Java.
	 */
	public static final float PLAY_SPEED_MIN = 1f / 64f;
	public static final float PLAY_SPEED_MAX = 64f;

	public boolean setSpeed(float speed){
		return !isOpenStream() ? false : naSetSpeed(mPlayHandle, speed);
	}

	/**
	 * Get play speed
	 * @return float 播放速度
	 */
	public float getSpeed(){
		return !isOpenStream() ? 0f : naGetSpeed(mPlayHandle);
	}

	/**
	 * Get picture width
	 * @return int Width
	 */
	public int getPictureWidth(){
		return !isOpenStream() ? 0 : naGetPictureWidth(mPlayHandle);
	}

	/**
	 * Get picture height
	 * @return int Height
	 */
	public int getPictureHeight(){
		return !isOpenStream() ? 0 : naGetPictureHeight(mPlayHandle);
	}

	public long getPlayDataLength(){
		return !isOpenStream() ? 0 : naGetPlayDataLength(mPlayHandle);
	}

	public int getPlayVideoDuration(){
		return !isOpenStream() ? 0 : naGetPlayVideoDuration(mPlayHandle);
	}

	public long getPlayVideoTimestamp(){
		return !isOpenStream() ? 0 : naGetPlayVideoTimestamp(mPlayHandle);
	}

	public int getPlayVideoIndex(){
		return !isOpenStream() ? 0 : naGetPlayVideoIndex(mPlayHandle);
	}

	public boolean setVideoFrameRate(float videoFrameRate){
		return !isOpenStream() ? false : naSetVideoFrameRate(mPlayHandle, videoFrameRate);
	}

	public float getVideoFrameRate(){
		return !isOpenStream() ? 0f : naGetVideoFrameRate(mPlayHandle);
	}

	public float getAudioFrameRate(){
		return !isOpenStream() ? 0f : naGetAudioFrameRate(mPlayHandle);
	}

	public float getVideoBitrate(){
		return !isOpenStream() ? 0f : naGetVideoBitrate(mPlayHandle);
	}

	public float getAudioBitrate(){
		return !isOpenStream() ? 0f : naGetAudioBitrate(mPlayHandle);
	}

	public int addViewport(Surface hSurface) {
		// The returned int identifies the viewport for removeViewport; 0 is also what a closed
		// stream returns.
		return !isOpenStream() ? 0 : naAddViewport(mPlayHandle, hSurface);
	}

	public boolean removeViewport(int id) {
		return !isOpenStream() ? false : naRemoveViewport(mPlayHandle, id);
	}
	
	public byte[] snapshot2Jpeg(){
		return !isOpenStream() ? null : naSnapshot2Jpeg(mPlayHandle);
	}

	/**
	 * PLAY_FRAME_* values go in the type argument of inputData; the overloads without a type use
	 * PLAY_FRAME_UNKNOWN.
	 */
	public static final int PLAY_FRAME_UNKNOWN = 0;
	public static final int PLAY_FRAME_AUDIO = 1;
	public static final int PLAY_FRAME_VIDEO_I = 2;
	public static final int PLAY_FRAME_VIDEO_P = 3;
	public static final int PLAY_FRAME_VIDEO_B = 4;
	public static final int PLAY_FRAME_VIDEO_E = 5;

	public boolean inputData(byte[] data){
		// The array-only overloads send the whole array with timestamp 0 and return false for
		// null, while the offset-and-size forms pass data on without a null check.
		return (data!=null)?inputData(data, 0, data.length, PLAY_FRAME_UNKNOWN, 0):false;
	}

	public boolean inputData(byte[] data, int type){
		return (data!=null)?inputData(data, 0, data.length, type, 0):false;
	}

	public boolean inputData(byte[] data, int offset, int size){
		return inputData(data, offset, size, PLAY_FRAME_UNKNOWN, 0);
	}

	public boolean inputData(byte[] data, int offset, int size, int type, long timestamp) {
		return !isOpenStream() ? false : naInputData(mPlayHandle, data, offset, size, type, timestamp);
	}

	public interface OnBufferStateListener {
		/*
		 *缓存状态即将变化时回调
		 */
		public void onBufferStateAlmostChange(boolean bLowerLimit);

		public void onBufferStateChanged(int oldState, int newState);
	}

	private OnBufferStateListener mBufferStateListener = null;

	/**
	 * Has no Java caller; it forwards the event to the current listener if one is set and drops it
	 * otherwise.
	 */
	private void bufferStateAlmostChangeCallback(boolean bLowerLimit) {
		if (mBufferStateListener != null) {
			mBufferStateListener.onBufferStateAlmostChange(bLowerLimit);
		}
	}

	private void bufferStateChangedCallback(int oldState, int newState) {
		if (mBufferStateListener != null) {
			mBufferStateListener.onBufferStateChanged(oldState, newState);
		}
	}

	/**
	 * Works only on an open stream; a closed stream returns false and the listener is not stored.
	 * The listener is stored before the native callbacks are enabled, so it is already in place
	 * when they start. Passing null asks native to disable both callbacks.
	 */
	public boolean setOnBufferStateListener(OnBufferStateListener l) {
		boolean bRet = false;
		if (isOpenStream()) {
			mBufferStateListener = l;

			bRet = naSetBufferStateAlmostChangeCallback(mPlayHandle, l != null) && naSetBufferStateChangedCallback(mPlayHandle, l != null);
			// On failure both callbacks are switched off and the field cleared so Java and native
			// agree; because of &&, a failing first call skips the second one above.
			if (!bRet) {
				mBufferStateListener = null;
				naSetBufferStateAlmostChangeCallback(mPlayHandle, false);
				naSetBufferStateChangedCallback(mPlayHandle, false);
			}
		}

		return bRet;
	}

	public interface OnPictureSizeChangedListener {
		public void onPictureSizeChanged(int nWidth, int nHeight);
	}

	private OnPictureSizeChangedListener mPictureChangedListener = null;

	private void pictureSizeChangedCallback(int nWidth, int nHeight) {
		if (mPictureChangedListener != null) {
			mPictureChangedListener.onPictureSizeChanged(nWidth, nHeight);
		}
	}

	/**
	 * Same pattern with a single native callback: store, enable, and on failure clear the field
	 * and disable the callback.
	 */
	public boolean setOnPictureSizeChangedListener(OnPictureSizeChangedListener l) {
		boolean bRet = false;
		if (isOpenStream()) {
			mPictureChangedListener = l;

			bRet = naSetPictureSizeChangedCallback(mPlayHandle, l != null);
			if (!bRet) {
				mPictureChangedListener = null;
				naSetPictureSizeChangedCallback(mPlayHandle, false);
			}
		}
		return bRet;
	}

	public interface OnNoDecodeDataListener {
		public void onNoDecodeData(int nDuration);
	}

	private OnNoDecodeDataListener mNoDecodeDataListener = null;

	private void noDecodeDataCallback(int nDuration) {
		if (mNoDecodeDataListener != null) {
			mNoDecodeDataListener.onNoDecodeData(nDuration);
		}
	}

	/**
	 * nNoDecodeInterval is passed to native together with the enable flag; the rollback disables
	 * with an interval of 0.
	 */
	public boolean setOnNoDecodeDataListener(OnNoDecodeDataListener l, int nNoDecodeInterval) {
		boolean bRet = false;
		if (isOpenStream()) {
			mNoDecodeDataListener = l;

			bRet = naSetNoDecodeDataCallback(mPlayHandle, nNoDecodeInterval, l != null);
			if (!bRet) {
				mNoDecodeDataListener = null;
				naSetNoDecodeDataCallback(mPlayHandle, 0, false);
			}
		}

		return bRet;
	}

	/**
	 * 	打开音频编码库，对原始音频数据进行编码
	 * @param algorithm  	音频编码格式，见 PLAY_AUDIO_FORMAT_*
	 * @param channels		通道个数
	 * @param bitPerSample	每个采样的位数
	 * @param sampleRate	数据的采样率
	 * @return boolean		 true on success, otherwise false.
	 */
	public boolean openAudioEncoder(int algorithm, int channels, int bitPerSample, int sampleRate){
		// algorithm is one of PLAY_AUDIO_FORMAT_*; the encoder lives on the player handle, so it
		// can only be opened after openStream and is closed by close.
		return !isOpenStream() ? false : naOpenAudioEncoder(mPlayHandle, algorithm, channels, bitPerSample, sampleRate);
	}		

	/**
	 * 停止音频编码库工作
	 * @return boolean is on success, otherwise false.
	 */
	public boolean closeAudioEncoder(){
		return !isOpenStream() ? false : naCloseAudioEncoder(mPlayHandle);
	}

	/**
	 * 调用音频编码库对音频数据进行编码
	 * @param input 	原始数据的缓冲指针
	 * @return  is on success, otherwise false.
	 */
	public boolean inputAudioRawData(byte[] input){
		// Null input returns false; encoded output is collected separately through
		// getAudioEncodedData.
		return (input!=null)?inputAudioRawData(input, 0, input.length):false;
	}

	/**
	 * 调用音频编码库对音频数据进行编码 
	 * @param input 	原始数据的缓冲指针
	 * @param offset    原始数据的缓冲区中的偏移。
	 * @param length    原始数据的有效长度。
	 * 
	 * @return  is on success, otherwise false.
	 */
	public boolean inputAudioRawData(byte[] input, int offset, int length){
		return !isOpenStream() ? false : naInputAudioRawData(mPlayHandle, input, offset, length);
	}

	/**
	 * 获取音频编码库编码处理过的数据
	 * 
	 * @return   data.
	 */
	public byte[] getAudioEncodedData(){
		return !isOpenStream() ? null : naGetAudioEncodedData(mPlayHandle);
	}

	/**
	 * Static, so it works without an open stream, though it still needs the libraries loaded by
	 * the static initializer.
	 */
	public static String getVersion() {
		return naGetVersion();
	}

	private static native String naGetVersion();

	private static native long naOpenStream(byte[] header, int offset, int size, PlaySDK hPlaySDK);

	private static native boolean naCloseStream(long handle);

	private static native boolean naSetEnableFlag(long handle, int flag);

	private static native int naGetEnableFlag(long handle);

	private static native boolean naStop(long handle);

	private static native boolean naPause(long handle);

	private static native boolean naPlay(long handle);

	private static native int naGetPlayState(long handle);

	private static native boolean naSetBufferMode(long handle, int bufferMode);

	private static native int naGetBufferMode(long handle);

	private static native int naGetBufferState(long handle);

	private static native boolean naResetBuffer(long handle, int bufferCount);

	private static native boolean naSetBufferCountMax(long handle, int bufferCountMax);

	private static native int naGetBufferCountMax(long handle);

	private static native int naGetBufferedFrameCount(long handle);

	private static native int naGetBufferedDuration(long handle);

	private static native int naGetBufferedLength(long handle);

	private static native boolean naSetSpeed(long handle, float speed);

	private static native float naGetSpeed(long handle);

	private static native int naGetPictureWidth(long handle);

	private static native int naGetPictureHeight(long handle);

	private static native long naGetPlayDataLength(long handle);

	private static native int naGetPlayVideoDuration(long handle);

	private static native long naGetPlayVideoTimestamp(long handle);

	private static native int naGetPlayVideoIndex(long handle);

	private static native boolean naSetVideoFrameRate(long handle, float frameRate);

	private static native float naGetVideoFrameRate(long handle);

	private static native float naGetAudioFrameRate(long handle);

	private static native float naGetVideoBitrate(long handle);

	private static native float naGetAudioBitrate(long handle);

	private static native int naAddViewport(long handle, Surface hSurface);

	private static native boolean naRemoveViewport(long handle, int id);

	private static native byte[] naSnapshot2Jpeg(long handle);

	private static native boolean naInputData(long handle, byte[] data, int offset, int size, int type, long timestamp);

	//设置各回调是否启用
	private static native boolean naSetBufferStateAlmostChangeCallback(long handle, boolean bEnable);

	private static native boolean naSetBufferStateChangedCallback(long handle, boolean bEnable);

	private static native boolean naSetPictureSizeChangedCallback(long handle, boolean bEnable);

	private static native boolean naSetNoDecodeDataCallback(long handle, int nNoDecodeInterval, boolean bEnable);

	private static native boolean naOpenAudioEncoder(long handle, int algorithm, int channels, int bitPerSample, int sampleRate);

	private static native boolean naCloseAudioEncoder(long handle);

	private static native boolean naInputAudioRawData(long handle, byte[] input, int offset, int length);

	private static native byte[] naGetAudioEncodedData(long handle);

	/**
	 * Native handle of the open player; 0 means no stream, which is the test isOpenStream uses and
	 * that every guarded method relies on.
	 */
	private long mPlayHandle = 0;	
	/**
	 * Values for the algorithm argument of openAudioEncoder, passed to native as given.
	 */
	public static final int PLAY_AUDIO_FORMAT_MP3=540233805;
	public static final int PLAY_AUDIO_FORMAT_AAC=541278529;
	public static final int PLAY_AUDIO_FORMAT_G722_BELSALIN=1211249207;
	public static final int PLAY_AUDIO_FORMAT_G711_ALAW=1093742903;
	public static final int PLAY_AUDIO_FORMAT_G711_ULAW=1429287223;

	/**
	 * Bit flags for setEnableFlag; PLAY_ENABLE_STREAM_PARSE is 0 and so sets no bit.
	 */
	public static final int PLAY_ENABLE_STREAM_PARSE = 0;
	public static final int PLAY_ENABLE_VIDEO_CODEC = 1;
	public static final int PLAY_ENABLE_MULTITHREADING_VIDEO_CODEC = 1<<1;
	public static final int PLAY_ENABLE_HARDWARE_VIDEO_CODEC = 1<<2;
	public static final int PLAY_ENABLE_VIDEO_QUALITY_PRIORITY = 1<<3;
	public static final int PLAY_ENABLE_VERIFY_CONTINUOUS_VIDEO = 1<<4;
	public static final int PLAY_ENABLE_DISPLAY = 1<<8;
	public static final int PLAY_ENABLE_AUDIO_CODEC = 1<<12;
	public static final int PLAY_ENABLE_SOUND = 1<<13;
	public static final int PLAY_ENABLE_SOUND_PRIORITY = 1<<14;
	public static final int PLAY_ENABLE_DIRECT_OUTPUT = 1<<28;

	/**
	 * Combines six flags into 1 + 2 + 16 + 256 + 4096 + 8192 = 12563; hardware decoding, quality
	 * priority, sound priority and direct output are left off.
	 */
	public static final int PLAY_ENABLE_DEFAULT = PLAY_ENABLE_VIDEO_CODEC | PLAY_ENABLE_MULTITHREADING_VIDEO_CODEC | PLAY_ENABLE_VERIFY_CONTINUOUS_VIDEO | PLAY_ENABLE_DISPLAY | PLAY_ENABLE_AUDIO_CODEC | PLAY_ENABLE_SOUND;

	/**
	 * Video format identifiers, defined here but not used by any method of this class.
	 */
	public static final int PLAY_VIDEO_FORMAT_H264 = 875967048;
	public static final int PLAY_VIDEO_FORMAT_H265 = 892744264;
	public static final int PLAY_VIDEO_FORMAT_MPEG4 = 877088845;
	public static final int PLAY_VIDEO_FORMAT_MJPEG = 1196444237;
	
	static {
		// The three libraries load in this order when the class is initialised; if any one fails,
		// the error is printed and the whole process exits with status -100 rather than failing
		// later at a native call.
		try {
			System.loadLibrary("_h265d");
			System.loadLibrary("stlport_shared");
			System.loadLibrary("HBPlaySDK");
		} catch (UnsatisfiedLinkError e) {
			e.printStackTrace();
			System.exit(-100);
		}
	}
}
