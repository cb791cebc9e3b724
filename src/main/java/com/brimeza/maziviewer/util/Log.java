package com.brimeza.maziviewer.util;

/**
 * Logging wrapper over android.util.Log, gated by a level mask.
 * Bits: VERBOSE=1, DEBUG=2, INFO=4, WARN=8, ERROR=16; 31 enables all levels.
 */
public final class Log {
	static final int VERBOSE = 1;
	static final int DEBUG = 2;
	static final int INFO = 4;
	static final int WARN = 8;
	static final int ERROR = 16;

	/** Nothing is printed until setFlag is called. */
	static volatile int smFlag = 0;

	private Log() {
	}

	/**
	 * 设置日志输出级别的掩码
	 */
	public static void setFlag(int flag) {
		// The field is volatile, so a new mask reaches every thread without locking.
		smFlag = flag;
	}

	public static void v(String tag, String msg) {
		// Each level tests its own bit, not a threshold. A flag of 6 (DEBUG | INFO) prints d and
		// i, but not v, w or e.
		if (0 != (smFlag & VERBOSE)) {
			android.util.Log.v(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (0 != (smFlag & DEBUG)) {
			android.util.Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (0 != (smFlag & INFO)) {
			android.util.Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (0 != (smFlag & WARN)) {
			android.util.Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (0 != (smFlag & ERROR)) {
			android.util.Log.e(tag, msg);
		}
	}
}
