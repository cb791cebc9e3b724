package com.belsalin.netsdk;

/**
 * Live preview and PTZ control shared by the direct device link (HBNetCtrl) and the stream-media
 * server link (SMSNetCtrl).
 */
public interface RealPlay {
	/**
	 * Starts the live stream of a channel.
	 *
	 * @param nChannel    channel index, zero-based
	 * @param nStreamType 0 main stream, 1 sub stream
	 * @param callback    receiver of the stream data
	 * @return 0 on success, otherwise a negative error code
	 */
	int startPreview(int nChannel, int nStreamType, BaseNetControl.NetDataCallback callback);

	/**
	 * Stops the live stream of a channel.
	 */
	void stopPreview(int nChannel);

	/**
	 * Sends a PTZ command to a channel.
	 *
	 * @param nChannel     channel index, zero-based
	 * @param action       the PTZ action
	 * @param nSpeed       speed
	 * @param nPresetPoint preset number, 0 for none
	 * @return true when the command was sent
	 */
	boolean controlPTZ(int nChannel, NetParamDef.PTZAction action, int nSpeed, int nPresetPoint);
}
