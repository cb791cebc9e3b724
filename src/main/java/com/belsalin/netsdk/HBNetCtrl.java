/*
 * Runs one session with a remote video device over a TCP control connection. login fetches a hash
 * seed on a short-lived connection, reconnects and authenticates. It then reads the channel names,
 * device type and serial number and starts a heartbeat whose timer also serves as the online flag.
 * Each configuration call registers a NetCommand in the shared list, sends its frame and blocks in
 * waitCmd until handleRecvData matches a reply frame by command value. Preview, playback and voice
 * objects stream on their own using the saved host, port and login id, while their stop and
 * control frames go out here.
 */
package com.belsalin.netsdk;

import android.content.Context;

import com.brimeza.maziviewer.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 网络连接控制类，提供用户登录服务。
 */
public class HBNetCtrl extends BaseNetControl implements RealPlay {

  private static final String TAG = HBNetCtrl.class.getSimpleName();
  public static final byte AUDIO_ENCODE_TYPE_G711 = 0;// 音频编码G711
  public static final byte AUDIO_ENCODE_TYPE_G722 = 1;// 音频编码G722

  /**
   * Passed to every waitCmd call; a request with no matching reply within it is treated as failed,
   * and login then reports ERROR_RECV_TIMEOUT.
   */
  private static final int RESPONSE_WAIT_TIME = 10000;

  /**
   * Period, in seconds, of the heartbeat scheduled by setTimer; the first heartbeat goes out
   * immediately.
   */
  private static final int SHAKEHAND_SEND_INTERVAL = 5;// 发送心跳间隔

  /**
   * Limits user names to at most 31 characters in login and setDevicePassword, and is also the
   * fixed width of every name slot in the binary configuration blocks.
   */
  private static final byte NAME_MAX_LENGTH = 32;
  /**
   * Passwords must be shorter than this, so at most 15 characters.
   */
  private static final byte PASSWORD_MAX_LENGTH = 16;

  /**
   * Read from byte 52 of the login reply; a value of 1 makes the device count as IPC, and the
   * value sizes the name, preview and playback arrays.
   */
  private int mnChannelCount; // 通道数
  private String mHostAddress;
  private int mnHostPort;
  private Context mContext;
  /**
   * Holds the user handle copied from a successful login reply; every command built here carries
   * it, including the hand-built logout frame and the heartbeat, and it is handed to preview,
   * playback and voice objects.
   */
  private byte[] mLoginId = new byte[4];
  /**
   * Indexed by channel; multi-channel devices get one more slot than the channel count, so
   * startPreview also accepts index mnChannelCount. Entries are created lazily and kept across
   * logins while the array is large enough.
   */
  private PreviewNetCtrl[] mNetPreview; // 实时预览数组
  /**
   * One lazily created playback object per channel; startPlayback may replace a slot with a
   * PlaybackNetCtrl when it retries.
   */
  private VodNetCtrl[] mNetVod;          // 录像回放数组
  private VoiceNetCtrl mVoiceTalkback;// 语音对讲

  private String[] mChannelName;          // 所有通道名称
  /**
   * Charset name chosen at login from byte 53 of the reply; all name strings are decoded and
   * encoded with it, so it is null until the first login parses a reply.
   */
  private String mEncodeType;              // 通道名称编码

  private String mSoftVersion;            // 软件版本
  private String mDeviceMode;            // 设备型号

  /**
   * Set to UNKNOWN when the device-type reply matches neither pattern; setVideoParam then does
   * nothing, and config reads use the non-NVR command variants.
   */
  private NetParamDef.DeviceType mDeviceType;         // 设备类型(目前只区分DVR、NVR、IPC)

  /**
   * Commands waiting for a reply; handleRecvData walks this list under mCmdLock to deliver
   * replies, so every add, remove and iteration takes the same lock.
   */
  private List<NetCommand> mCmdList = new ArrayList<NetCommand>();
  private ReentrantLock mCmdLock = new ReentrantLock();
  /**
   * Lets only one findRecordFile paging loop run at a time.
   */
  private ReentrantLock mFindFileLock = new ReentrantLock();

  /**
   * Serialises the read-modify-write sequences of setVideoParam.
   */
  private ReentrantLock mVideoParamLock = new ReentrantLock();
  /**
   * 设备的序列号
   */
  private String mSerialNo = "";
  /**
   * Rebuilt on each successful login with the current login id and reused by every heartbeat tick.
   */
  private NetCommand mShakeHandCmd;
  /**
   * Static, so the heartbeat tasks of all instances and their cancellation tasks run one after
   * another on the same single thread.
   */
  private static final ScheduledExecutorService mShakehandService = Executors
          .newSingleThreadScheduledExecutor();
  /**
   * Set by setTimer and cleared by the task that cancelTimer queues; isDeviceOnline treats
   * non-null as online.
   */
  private ScheduledFuture<?> mShakehandHandle;

  /**
   * 登录一个远程设备，并获取该设备参数信息
   * 
   * @param sUserName
   *            用户名，长度小于32
   * @param sPassword
   *            用户密码，长度小于16
   * @param sHostAddress
   *            设备地址，IPv4地址/域名。
   * @param nHostPort
   *            设备端口，取值1-65535
   * @return 返回登录结果，0为成功
   * @see {@link #logout()}
   */
  public int login(String sUserName, String sPassword, String sHostAddress,
                   int nHostPort, BaseNetControl.NetDataCallback callback) {
    // Bad arguments return ERROR_WRONG_PARAMETER without touching the connection; the name and
    // password limits are checked in characters, not encoded bytes.
    short nResult = NetParamDef.ERROR_WRONG_PARAMETER;
    byte[] byLoginData;
    if (sUserName == null || sUserName.equals("") ||
            sUserName.length() >= NAME_MAX_LENGTH || sPassword == null
            || sPassword.equals("") || sPassword.length() >= PASSWORD_MAX_LENGTH
            || sHostAddress == null || sHostAddress.equals("")
            || nHostPort > 65535 || nHostPort <= 0) {
      return nResult;
    }
    // Kept for later preview, playback and voice sessions, which connect to the same host and
    // port.
    mHostAddress = sHostAddress;
    mnHostPort = nHostPort;
    // From here the default outcome is a timeout, which stands unless a reply arrives.
    nResult = NetParamDef.ERROR_RECV_TIMEOUT;
    // getMD5Code opens and closes its own connection, so a second connect is needed for the
    // session itself; a null seed is reported as a connection failure.
    byte[] MD5Code = getMD5Code();
    if (MD5Code == null) {
      nResult = NetParamDef.ERROR_CONNECT_FAILED;
      return nResult;
    }
    if (!createTCPConnect(mHostAddress, mnHostPort)) {
      nResult = NetParamDef.ERROR_CONNECT_FAILED;
      return nResult;
    }
    // Only the first byte of the seed reply feeds the password hash.
    byLoginData = encodeAndCreateLoginData(sUserName, sPassword, MD5Code[0]);

    NetCommand cmd = new NetCommand();
    cmd.createSendData(mLoginId, NetParamDef.CMD_LOGIN, byLoginData);
    // Registered before sending, so a reply that arrives quickly still finds a waiting command.
    addCommand(cmd);
    sendData(cmd.getCommandBuffer());

    // A non-zero getResult means the device accepted the request; zero means it answered with an
    // error, which the else branch handles.
    if (cmd.waitCmd(RESPONSE_WAIT_TIME)) {
      // 登录成功
      if (cmd.getResult() != 0) {
        // On acceptance the returned handle replaces mLoginId before anything else is sent,
        // because every later frame carries it. For example, a reply with channel count 4 leads to
        // the device-type query, while a count of 1 skips that query.
        nResult = 0;
        // 成功获得用户句柄
        System.arraycopy(cmd.getUserId(), 0, mLoginId, 0, mLoginId.length);
        // 解析登录获得的信息提取通道总数及通道名称
        parseLoginResponseInfo(cmd.getData());
        // 单通道设备视为IPC，否则向设备查询类型
        if (1 == mnChannelCount) {
          mDeviceType = NetParamDef.DeviceType.DEV_TYPE_IPC;
        } else {
          // The same NetCommand is rebuilt for each follow-up request and stays registered until
          // removeCommand at the end.
          cmd.createSendData(mLoginId, NetParamDef.CMD_GET_DEVTYPE, null);
          sendData(cmd.getCommandBuffer());
          // A missing or refused device-type reply turns the whole login into a failure, which
          // then triggers logout below.
          if (!cmd.waitCmd(RESPONSE_WAIT_TIME)
                  || cmd.getResult() == 0) {
            nResult = NetParamDef.ERROR_RECV_TIMEOUT;
          } else {
            parseDeviceType(cmd.getData());
          }
        }
        if (nResult == 0) {
          // Only a fully successful login installs the data callback; logout clears it again.
          mCallback = callback;
          if (mShakeHandCmd == null) {
            mShakeHandCmd = new NetCommand();
          }
          // Heartbeat frames carry no payload; setTimer sends the first one at once.
          mShakeHandCmd.createSendData(mLoginId, NetParamDef.CMD_SHAKEHAND,
                  null);
          setTimer();
          // The serial number is optional: if this query fails or its reply is short, the login
          // still succeeds and mSerialNo keeps its previous value.
          cmd.createSendData(mLoginId, NetParamDef.CMD_GET_NETCFG,
                  null);
          sendData(cmd.getCommandBuffer());
          if(cmd.waitCmd(RESPONSE_WAIT_TIME)
                  && cmd.getResult() != 0) {
            byte[] Info = cmd.getData();
            if (hasLength(Info, 24)) {
              // Bytes 20 to 23 become eight lowercase hex digits. Bytes 0x1A, 0x2B, 0x3C and
              // (byte)0xF0 give "1a2b3cf0", because %x prints a negative Byte as its unsigned
              // 8-bit value.
              mSerialNo = String.format("%02x%02x%02x%02x",Info[20],Info[21],Info[22],Info[23]);
            }
          }
          // 单通道设备分配1个预览对象，多通道设备多分配1个
          int nPreviewCount = mnChannelCount == 1 ? 1 : mnChannelCount + 1;
          // These arrays only grow: a 4-channel device needs 5 preview slots and 4 playback slots.
          // A later login to a device with fewer channels keeps the larger arrays and the objects
          // already in them.
          if (mNetPreview == null || mNetPreview.length < nPreviewCount){
            mNetPreview = new PreviewNetCtrl[nPreviewCount];
          }
          if (mNetVod == null || mNetVod.length < mnChannelCount) {
            mNetVod = new VodNetCtrl[mnChannelCount];
          }
        }
      } else {
        // On refusal, the first reply byte is taken as the device's code, or the command's own
        // error code is used when the reply is empty. The switch maps the known device codes,
        // positive or negative, onto SDK constants and passes any other value through unchanged.
        byte[] retData = cmd.getData();
        if (retData == null || retData.length == 0) {
          nResult = cmd.getErrorCode();
        } else {
          nResult = retData[0];
        }
        // 将设备返回的错误码转换为SDK错误码
        switch (nResult) {
        case -105:
        case 5:
          nResult = NetParamDef.ERROR_USER_IS_FULL;
          break;
        case -104:
        case 4:
        case 104:
          nResult = NetParamDef.ERROR_WRONG_NAMEORPSW;
          break;
        case -103:
        case 3:
        case 103:
          nResult = NetParamDef.ERROR_WRONG_NAMEORPSW;
          break;
        case -102:
        case 2:
          nResult = NetParamDef.ERROR_MAC_NOT_MATCH;
          break;
        case -101:
        case 1:
          nResult = NetParamDef.ERROR_IP_NOT_MATCH;
          break;
        default:
          break;
        }
      }
    }
    // Removal happens on every path that reached the send, including timeouts.
    removeCommand(cmd);
    // Any failure after the connection was opened tears it down, so a failed login leaves no open
    // session or heartbeat behind.
    if (nResult != 0) {
      logout();
    }

    return nResult;
  }

  public boolean isDeviceOnline() {
    // Reflects the heartbeat timer rather than the socket: true from a successful login until the
    // cancellation task queued by logout has run.
    return mShakehandHandle != null;
  }

  /**
   * 注销远程登录
   * 
   * @see {@link #login(String, String, String, int, BaseNetControl.NetDataCallback)}
   */
  public void logout() {
    // login calls this after any failure, including failures where getMD5Code has already closed
    // the connection; the isConnected check then skips the whole teardown.
    if (isConnected()) {
      mCallback = null;
      cancelTimer();
      // A bare 16-byte frame header: the tag at bytes 0 to 3, the login id at bytes 4 to 7 and the
      // command in byte 8, with no payload.
      byte[] cmd = new byte[16];
      cmd[0] = 'S';
      cmd[1] = 'D';
      cmd[2] = 'V';
      cmd[3] = 'R';
      cmd[4] = mLoginId[0];
      cmd[5] = mLoginId[1];
      cmd[6] = mLoginId[2];
      cmd[7] = mLoginId[3];
      cmd[8] = NetParamDef.CMD_LOGOUT;
      sendData(cmd);
      // The logout frame is sent before the socket closes; no reply is awaited.
      closeConnect();
      // Any thread still blocked in waitCmd is woken, so it returns at once instead of waiting out
      // RESPONSE_WAIT_TIME.
      mCmdLock.lock();
	  try {
		  for (NetCommand netCmd : mCmdList) {
			  netCmd.cancelWait();
		  }
	  } finally {
		  mCmdLock.unlock();
	  }
    }
  }

  /**
   * 获取设备序列号
   * @return 设备序列号字符串
  */
  public String getSerialNo() {
    return mSerialNo;
  }

  /**
   * 获取设备通道数
   * 
   * @return 设备的通道总数
   */
  public int getChannelCount() {
    return mnChannelCount;
  }

  /**
   * 获取远程设备名称
   * 
   * @return 设备名称
   */
  public String getDeviceName() {
    // Passing null makes handleDeviceCfg read rather than write. It returns an empty string when
    // offline or on failure, and the first successful read also fills in the model and software
    // version.
    return handleDeviceCfg(null);
  }

  /**
   * 设置设备名称
   * 
   * @param sName
   *            用户名，长度小于32
   * @return 返回设置结果，true表示成功，false表示失败
   */
  public boolean setDeviceName(String sName) {
    // 参数判断
    if (sName == null || sName.equals("")) {
      return false;
    }
    // handleDeviceCfg returns the requested name only after the device has accepted the write, so
    // a non-empty result means success.
    if (!handleDeviceCfg(sName).equals("")) {
      return true;
    }
    return false;
  }

  /**
   * 获取所有通道名称
   * 
   * @return 所有通道名称数组
   */
  public String[] getAllChannelName() {
    // Returns the cached array filled at login and updated by handleChannelName, without querying
    // the device; it is null before the first login.
    return mChannelName;
  }

  /**
   * 设置通道名称
   * 
   * @param nChannelIndex
   *            通道索引，零起始。
   * @param sChannelName
   *            该通道新的名称
   * @return 返回设置通道名称的结果，true表示成功，false表示失败
   */
  public boolean setChannelName(int nChannelIndex, String sChannelName) {
    // 参数判断
    if (nChannelIndex < 0 || nChannelIndex >= mnChannelCount
            || sChannelName == null || sChannelName.equals("")) {
      return false;
    }
    // handleChannelName returns a non-empty name only after a successful write, and it writes only
    // when the config it read back is long enough.
    if (!handleChannelName(nChannelIndex, sChannelName).equals("")) {
      return true;
    }
    return false;
  }

  /**
   * 获取软件版本
   * 
   * @return 软件版本号描述字符串
   */
  public String getSoftwareVersion() {
    // Stays empty until getDeviceName, or isValidSubStream which calls it, has read the device
    // config.
    return mSoftVersion == null ? "" : mSoftVersion;
  }

  /**
   * 获取设备型号
   * 
   * @return 设备型号描述字符串
   */
  public String getDeviceMode() {
    return mDeviceMode == null ? "" : mDeviceMode;
  }

  /**
   * 设置新密码
   * 
   * @param sUserName
   *            用户名，长度小于32
   * @param sNewPassword
   *            新密码，长度小于16
   * @return 返回设置结果，true表示成功，false表示失败
   */
  public boolean setDevicePassword(String sUserName, String sNewPassword) {
    // 参数判断
    if (sUserName == null || sUserName.equals("")
            || sUserName.length() >= NAME_MAX_LENGTH
            || sNewPassword == null || sNewPassword.equals("")
            || sNewPassword.length() >= PASSWORD_MAX_LENGTH) {
      return false;
    }
    // handlePassword returns the new password on success and an empty string on any failure.
    String strRet = handlePassword(sUserName, sNewPassword);
    if (strRet.equals("")) {
      return false;
    }
    return true;
  }

  /**
   * Description 零通道参数
   */
  public ZeroChannelConfig getZeroChannelParam() {
    // 此处包含子码流是否可用的版本判断
    boolean supportSubStream = false;
    // Tries the extended zero-channel query first and falls back to the older one, whose parser
    // also needs the channel count; a null result means neither query was answered.
    ZeroChannelConfig reVal = null;
    NetCommand cmd = new NetCommand();

    cmd.createSendData(mLoginId, NetParamDef.CMD_GET_ZEROCHAN_CFG_EX,null);
    addCommand(cmd);
    sendData(cmd.getCommandBuffer());
    if(cmd.waitCmd(RESPONSE_WAIT_TIME)
            && cmd.getResult() != 0){
      reVal = new ZeroChannelConfig();
      reVal.parseParam(cmd.getData());
    }else{
      cmd.createSendData(mLoginId, NetParamDef.CMD_GET_ZEROCHAN_CFG,null);
      sendData(cmd.getCommandBuffer());
      if(cmd.waitCmd(RESPONSE_WAIT_TIME)
              && cmd.getResult() != 0){
        reVal = new ZeroChannelConfig();
        reVal.parseParam(cmd.getData(), mnChannelCount);
      }
    }
    // setSupportSubStream is called only when the zero channel is enabled and the host-function
    // query succeeds.
    if (reVal != null && reVal.isEnableZeroChannel()) {
      cmd.createSendData(mLoginId, NetParamDef.CMD_GET_HOST_SUPPORT_FUNC,
              null);
      sendData(cmd.getCommandBuffer());
      if (cmd.waitCmd(RESPONSE_WAIT_TIME)
              && cmd.getResult() != 0) {
        byte[] streamInfo = cmd.getData();
        // Sub-streams count as supported only when byte 11 of the function reply equals 0x02 and
        // the software build also passes isValidSubStream.
        supportSubStream = hasLength(streamInfo, 12) && (streamInfo[11] == (byte)0x02);
        supportSubStream = supportSubStream? isValidSubStream() :supportSubStream;
        reVal.setSupportSubStream(supportSubStream);
      }
    }
    // The one NetCommand served up to three sequential requests and is unregistered once, here.
    removeCommand(cmd);
    return reVal;
  }
  /*
   * 获取子码流是否可用。
  */
  private boolean isValidSubStream() {
    boolean bValid = true;
    // mSoftVersion is only set by getDeviceName: read it here if that has not run yet. A version
    // that cannot be read counts as valid.
    if (mSoftVersion == null) {
      getDeviceName();
    }
    if (mSoftVersion == null) {
      return bValid;
    }
    // Looks for "Build" first and only then for "build"; both words have the same length, so the
    // substring offset below works for either.
    int startIndex = mSoftVersion.indexOf("Build");
    startIndex = startIndex == -1? mSoftVersion.indexOf("build") : startIndex;
    if (startIndex < 0) {
      return bValid;
    }
    // Everything after the marker, trimmed, must parse as an integer. "Build 20151117" gives true;
    // "Build 20151116" gives false because the test is strictly greater; "Build 2.1" fails to
    // parse and leaves the default of true.
    String versionTime = mSoftVersion.substring(startIndex + "Build".length(), mSoftVersion.length()).trim();
    try {
      bValid = Integer.parseInt(versionTime) > 20151116;
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }

    return bValid;

  }

  /**
   * Description 零通道编码配置
   * 
   * @param nType
   *          码流类型: 0:主码流 1:辅码流（只有DVR使用，IPC均使用分辨率和码率设置修改）
   * @param nFrameRate
   *            帧率（单位：fps）（支持动态），值为-1表示不修改
   * @param nBitRate
   *            码率（单位：Kbps）（支持动态），值为-1表示不修改
   * @return 返回0表示成功，小于0返回错误码
   */
  public int setZeroChannelVideoParam(int nType, int nFrameRate, int nBitRate) {
    int nResult = 0;
    // With nothing to change, no request is sent and success is reported.
    if ((-1 == nFrameRate) && (-1 == nBitRate)) {
      return nResult;
    }
    // 目前只支持主子码流设置码率帧率，暂不支持图像质量的设置
    nResult = setZeroChannelVideoParamV2((byte) nType, (short) nFrameRate,
            nBitRate);
    // Any non-zero result from the extended path falls back to the older command, including a
    // timeout or a short reply. The type is narrowed to a byte and the frame rate to a short
    // before either call.
    if (nResult != 0) {
      nResult = setZeroChannelVideoParamV1((byte) nType, (short) nFrameRate,
              nBitRate);
    }

    return nResult;

  }

  /**
   * Description 查询远程设备允许查询的文件。
   * 
   * @param nChannel
   *          用户的通道编号 通道编号从0开始。
   * @param nFileType
   *          查询文件类型，-1为所有文件，其他见RecordFileType定义
   * @param startTime
   *          查询的起始时间
   * @return 返回查询结果，查询失败返回null。
   */
  public List<RecordFileParam> findRecordFile(int nChannel, int nFileType,
          Calendar startTime) {

    // Returns null for a channel outside the known range or when the session is not online.
    if (nChannel < 0 || nChannel >= mnChannelCount || !isDeviceOnline()) {
      return null;
    }
    mFindFileLock.lock();
    Calendar stopTime = Calendar.getInstance();
    // The query window runs from startTime to 23:59:59 on the same calendar day, so one call
    // covers at most one day.
    stopTime.set(startTime.get(Calendar.YEAR), startTime.get(Calendar.MONTH),
            startTime.get(Calendar.DATE), 23, 59, 59);

    int nStartTime = NetDataTypeTransform.calendar2Int(startTime);
    int nStopTime = NetDataTypeTransform.calendar2Int(stopTime);
    int nCurCounts = 0;
    int nTotalCounts = 0;
    int nTmp = 0;
    int nQueryIndex = 0;
    RecordFileParam file = null;
    List<RecordFileParam> fileList = null;

    // Request layout: channel byte, file-type byte, start and stop as ints, then the page start
    // index and the page size as shorts at offsets 10 and 12. order(null) leaves the buffer
    // little-endian, as it does for every buffer here.
    byte[] cmdData = new byte[14];
    ByteBuffer buffer = ByteBuffer.wrap(cmdData);
    buffer.order(null);
    buffer.put((byte) nChannel);
    buffer.put((byte) nFileType);
    buffer.putInt(nStartTime);
    buffer.putInt(nStopTime);

    NetCommand cmd = new NetCommand();
    // Registered once for the whole loop; each page rebuilds the same command.
    addCommand(cmd);
    while (true) {
      // Only the index changes between pages; the page size stays at 100.
      buffer.putShort(10, (short) nQueryIndex);
      buffer.putShort(12, (short) 100);
      cmd.createSendData(mLoginId, NetParamDef.CMD_QUERY_RECORDFILE,
              cmdData);
      sendData(cmd.getCommandBuffer());
      if (cmd.waitCmd(RESPONSE_WAIT_TIME)
              && cmd.getResult() != 0) {
        // The list is created on the first answered page. A null result therefore means the very
        // first request failed, while an empty list means the device answered but sent no usable
        // records.
        if (fileList == null) {
          fileList = new ArrayList<RecordFileParam>();
        }
        byte[] fileInfo = cmd.getData();
        if (!hasLength(fileInfo, 4)) {
          break;
        }
        ByteBuffer bufResult = ByteBuffer.wrap(fileInfo);
        bufResult.order(null);
        // Each reply starts with the total match count, followed by 16-byte records, and a page
        // holds min(100, total - index) records. With a total of 250, the pages hold 100, 100 and
        // 50 records, and the loop stops when the index reaches 250. A total of 0 ends after the
        // first page with an empty list.
        nTotalCounts = bufResult.getInt();
        nTmp = nTotalCounts - nQueryIndex;
        nCurCounts = nTmp > 100 ? 100 : nTmp;
        // A reply too short for the records it claims ends the loop, keeping the pages already
        // collected.
        if (nCurCounts > 0 && !hasLength(fileInfo, 4 + nCurCounts * 16)) {
          break;
        }
        nQueryIndex += nCurCounts;

        for (int i = 0; i < nCurCounts; i++) {
          file = new RecordFileParam(fileInfo, 4 + i * 16);
          fileList.add(file);
        }

        if (nQueryIndex >= nTotalCounts) {
          Log.d(TAG, "通道 " + nChannel + " 查询到的文件总数为： "
              + nTotalCounts);
          break;
        }
      } else {
        // A timeout or refusal on a later page also stops the loop, and the caller gets the
        // partial list.
        break;
      }
    }
    removeCommand(cmd);
    mFindFileLock.unlock();
    return fileList;
  }

  /**
   * Description 设置通道音视频编码属性。
   * 
   * @param nChannel
   *            通道号，范围：0~
   * @param nType
   *            码流类型: 0:主码流 1:辅码流（只有DVR使用，IPC均使用分辨率和码率设置修改）
   * @param nFrameRate
   *            帧率（单位：fps）（支持动态），值为-1表示不修改
   * @param nBitRate
   *            码率（单位：Kbps）（支持动态），值为-1表示不修改
   * @param nAudioEnable
   *            是否开启音频功能（支持动态），值为-1表示不修改,0为禁用,1为开启
   * @return 返回设置结果，true则表示设置成功，否则失败。
   */
  public boolean setVideoParam(int nChannel, int nType, int nFrameRate,
          int nBitRate, int nAudioEnable) {
    boolean bResult = false;
    if (!isDeviceOnline()) {
      return bResult;
    }
    // The device type fixed at login selects the message format; UNKNOWN falls to default and
    // returns false.
    mVideoParamLock.lock();
    try {
      switch (mDeviceType) {
        case DEV_TYPE_DVR:
          bResult = setDVRVideoParam(nChannel, nType, nFrameRate, nBitRate,
                  (byte) nAudioEnable);
          break;
        case DEV_TYPE_NVR:
          bResult = setNVRVideoParam(nChannel, nType, nFrameRate, nBitRate,
                  (byte) nAudioEnable);
          break;
        case DEV_TYPE_IPC:
          bResult = setIPCVideoParam(nType, nFrameRate, nBitRate,(byte) nAudioEnable);
          break;
        default:
          break;
      }
    } finally {
      mVideoParamLock.unlock();
    }
    return bResult;
  }

  /**
   * Description 设置远程设备音频编码类型。
   * 
   * @param nType
   *            编码类型: 取值0为g711，1为g722
   * @return 返回设置结果，true为成功，false为失败。
   */
  public boolean setVoiceEncodeType(byte nType) {
    // DVR devices are refused without sending a request.
    if (mDeviceType == NetParamDef.DeviceType.DEV_TYPE_DVR) {
      return false;
    }
    boolean bResult = false;
    NetCommand cmd = new NetCommand();
    byte[] byType = new byte[1];
    byType[0] = nType;
    cmd.createSendData(mLoginId, NetParamDef.CMD_SET_VOICEENCODE, byType);
    addCommand(cmd);
    sendData(cmd.getCommandBuffer());
    // True only when a non-zero device result arrives within the wait time.
    if (cmd.waitCmd(RESPONSE_WAIT_TIME)) {
      if (cmd.getResult() != 0) {
        bResult = true;
      }
    }
    removeCommand(cmd);

    return bResult;
  }

  /**
   * Description 开始对讲。
   * 
   * @param callback
   *          接收录音数据的回调接口
   */
  public boolean startVioceTalkback(BaseNetControl.NetDataCallback callback) {
    // Created once and reused, so a second start while already talking reports success without
    // opening another session.
    if (mVoiceTalkback == null) {
      mVoiceTalkback = new VoiceNetCtrl();
    }

    if (mVoiceTalkback.isTalking()) {
      return true;
    }
    // Uses the address, port and login id of the current session; a play result of 0 means
    // success.
    return mVoiceTalkback.play(mHostAddress, mnHostPort, mLoginId, callback) == 0;
  }

  /**
   * Description 发送语音对讲数据。
   * 
   * @param data
   *          一段完整的编码语音片段 
   */
  public boolean sendVoiceData(byte[] data) {
    boolean result = false;
    if (mVoiceTalkback != null && data != null) {
      // Returns true once the data is handed over; it does not report whether the voice object
      // delivered it.
      mVoiceTalkback.sendData(data);
      result = true;
    }
    return result;
  }

  /**
   * Description 停止对讲，与startVioceTalkback成对调用。
   * @see {@link #startVioceTalkback(BaseNetControl.NetDataCallback)}
   */
  public void stopVoiceTalkback() {
    if (mVoiceTalkback != null && mVoiceTalkback.isTalking()) {
      // The stop command is not registered, so no reply is awaited before the voice object stops.
      NetCommand cmd = new NetCommand();
      cmd.createSendData(mLoginId, NetParamDef.CMD_VOICE_STOP, null);
      sendData(cmd.getCommandBuffer());
      mVoiceTalkback.stop();
    }
  }

  /**
   * 实时预览
   * 
   * @param nChannel
   *            通道号，范围：0~
   * @param nStreamType
   *            码流类型: 0:主码流 1:辅码流 2:辅助码流（支持辅码流的设备才有效）
   * @param callback
   *            预览数据回调接口
   * @return 返回0表示预览成功，小于0返回错误码
   * @see {@link #stopPreview(int)}
   */
  @Override
  public int startPreview(int nChannel, int nStreamType,
                  BaseNetControl.NetDataCallback callback) {
    int result = NetParamDef.ERROR_WRONG_PARAMETER;
    // mNetPreview is null before the first successful login, so this check also rejects preview
    // before login.
    if (nChannel < 0 || mNetPreview == null || nChannel >= mNetPreview.length) {
      return result;
    }

    long beginTm = System.nanoTime();
    // Each slot's preview object is created once, with the context and device type current at that
    // moment, and reused afterwards.
    if (mNetPreview[nChannel] == null) {
      mNetPreview[nChannel] = new PreviewNetCtrl(mContext, mDeviceType,
              nChannel);
    }
    result = mNetPreview[nChannel].play(mHostAddress,
            mnHostPort, (byte) nStreamType, mLoginId, callback);
    // Elapsed nanoseconds are divided by 1,000,000 to give the millisecond figure in the log.
    Log.d(TAG, "开启预览耗时： " + (System.nanoTime() - beginTm)/1000000 + " ms");    
  
    return result;
  }

  /**
   * 停止实时预览。
   * 
   * @param nChannel
   *            停止录像通道号，范围：0~
   * @see {@link #startPreview(int, int, BaseNetControl.NetDataCallback)}
   */
  @Override
  public void stopPreview(int nChannel) {
    if (nChannel < 0 || mNetPreview == null || nChannel >= mNetPreview.length) {
      return;
    }
    if (mNetPreview[nChannel] == null) {
      return;
    }
    // The preview object supplies the stop payload; the device is told to stop before the local
    // stream is torn down, and no reply is awaited.
    byte[] data = mNetPreview[nChannel].getStopCmdData();
    NetCommand cmd = new NetCommand();
    cmd.createSendData(mLoginId, NetParamDef.CMD_REALPLAY_STOP, data);
    sendData(cmd.getCommandBuffer());
    mNetPreview[nChannel].stop();
  }

  /**
   * 开始回放录像文件
   * 
   * @param nChannel
   *            通道索引，范围：0~
   * @param StartTime
   *            录像起始时间
   * @param StopTime
   *            录像结束时间
   * @param callback
   *            接收录像数据的回调函数
   * @return 返回0表示成功，小于0返回错误码
   * @see {@link #stopPlayback(int)}
   */
  public int startPlayback(int nChannel, Calendar StartTime,
          Calendar StopTime, BaseNetControl.NetDataCallback callback) {
    int nResult = 0;
    if(!isDeviceOnline()){
      nResult = NetParamDef.ERROR_CONNECT_FAILED;
    }else if (nChannel < 0 || mNetVod == null || nChannel >= mNetVod.length) {
      nResult = NetParamDef.ERROR_WRONG_PARAMETER;
    } else if (!StartTime.after(StopTime)) {
      // Reached only when StartTime is not after StopTime, so equal times are accepted.
      if (mNetVod[nChannel] == null) {
        mNetVod[nChannel] = new VodNetCtrl(mContext, mDeviceType);
      }
      int nStartTime = NetDataTypeTransform.calendar2Int(StartTime);
      int nStopTime = NetDataTypeTransform.calendar2Int(StopTime);
      // Playback always requests stream type 0.
      nResult = mNetVod[nChannel].play(mHostAddress, mnHostPort, (byte) nChannel,
              (byte) 0, mLoginId, nStartTime, nStopTime, callback);
      // When the first attempt fails and the object reports protocol version 2, the slot is
      // replaced by a PlaybackNetCtrl and play is retried once with the same arguments.
      if (nResult != 0 && 2 == mNetVod[nChannel].getProtocalVersion()) {
        mNetVod[nChannel] = new PlaybackNetCtrl(mContext, mDeviceType);
        nResult = mNetVod[nChannel].play(mHostAddress, mnHostPort, (byte) nChannel,
                (byte) 0, mLoginId, nStartTime, nStopTime, callback);
      }
    } else {
      nResult = NetParamDef.ERROR_WRONG_PARAMETER;
    }
    return nResult;
  }

  /**
   * Description 流控回放获取音视频数据
   * 
   * @param nChannel
   *            通道索引，范围：0~
   * @param nFrameCount
   *            要求获取的帧个数（一帧音频或一帧视频被认为一帧）
   * @return 返回true表示成功，false表示参数无效
   * @see {@link #startPlayback(int, Calendar, Calendar, BaseNetControl.NetDataCallback)}
   */
  public boolean getPlaybackData(int nChannel, int nFrameCount) {
    boolean bResult = true;
    if (nChannel < 0 || mNetVod == null || nChannel >= mNetVod.length
            || mNetVod[nChannel] == null) {
      bResult = false;
    } else {
      // A true result only means the channel has a playback object; the request itself is not
      // confirmed.
      mNetVod[nChannel].requestData(1, 0, nFrameCount, 0);
    }
    return bResult;
  }

  /**
   * 停止回放录像文件
   * 
   * @param nChannel
   *            通道号。
   */
  public void stopPlayback(int nChannel) {
    if (nChannel < 0 || mNetVod == null || nChannel >= mNetVod.length
            || mNetVod[nChannel] == null) {
      return;
    }

    byte[] stopData = mNetVod[nChannel].getStopData();
    // An object with no stop payload is stopped locally without sending a device command.
    if(stopData != null) {
      NetCommand cmd = new NetCommand();
      cmd.createSendData(mLoginId, NetParamDef.CMD_PLAYBACK_STOP, stopData);
      sendData(cmd.getCommandBuffer());
    }
    mNetVod[nChannel].stop();
  }

  /**
   * 控制远程录像回放状态
   * 
   * @param nChannel
   *            通道索引
   * @param nControlType
   *            控制类型,0为恢复播放1为暂停播放
   * @return 返回true为成功,false为失败
   */
  public boolean controlPlayback(int nChannel, int nControlType) {
    boolean result;
    // Bounded by the channel count rather than the array length; a control type other than 0 or 1
    // returns false.
    if (nChannel < 0 || nChannel >= mnChannelCount || mNetVod == null
            || mNetVod[nChannel] == null) {
      return false;
    }
    result = false;
    byte[] cmdData;
    switch (nControlType) {
    case 0:
      // Protocol version 1 objects fill an 8-byte control payload, which is sent on the control
      // connection only if the object accepted the change. Objects of other versions are given
      // null and handle resume or pause themselves.
      if (1 == mNetVod[nChannel].getProtocalVersion()) {
        cmdData = new byte[8];
        result = mNetVod[nChannel].replay(cmdData);
        if (result) {
          NetCommand cmd = new NetCommand();
          cmd.createSendData(mLoginId, NetParamDef.CMD_PLAYBACK_CONTROL, cmdData);
          sendData(cmd.getCommandBuffer());
        }
      } else {
        result = mNetVod[nChannel].replay(null);
      }

      break;
    case 1:
      if (1 == mNetVod[nChannel].getProtocalVersion()) {
        cmdData = new byte[8];
        result = mNetVod[nChannel].pause(cmdData);
        if (result) {
          NetCommand cmd = new NetCommand();
          cmd.createSendData(mLoginId, NetParamDef.CMD_PLAYBACK_CONTROL, cmdData);
          sendData(cmd.getCommandBuffer());
        }
      } else {
        result = mNetVod[nChannel].pause(null);
      }
      break;

    default:
      break;
    }
    return result;
  }

  @Override
  public boolean controlPTZ(int nChannel, com.belsalin.netsdk.NetParamDef.PTZAction nCommand,
          int nSpeed, int nPresetPoint) {
    // A 17-byte payload: the channel byte followed by four ints for the action, a zero field, the
    // preset point and the speed. The method always returns true because no reply is awaited.
    byte[] cmdData = new byte[17];
    ByteBuffer buffer = ByteBuffer.wrap(cmdData);
    buffer.order(null);

    buffer.put((byte) nChannel);
    buffer.putInt(nCommand.getValue());
    buffer.putInt(0);
    buffer.putInt(nPresetPoint);
    buffer.putInt(nSpeed);

    NetCommand cmd = new NetCommand();

    cmd.createSendData(mLoginId, NetParamDef.CMD_PTZ_CONTROL, cmdData);
    sendData(cmd.getCommandBuffer());
    return true;
  }

  /**
  * 发送命令请求远程服务器刷新所有视频
  */
  public void refreshFlash(){
    // No payload is sent, the command is not registered, and no reply is checked.
    NetCommand cmd = new NetCommand();
    cmd.createSendData(mLoginId, NetParamDef.CMD_REFRESH_FLASH, null);
    sendData(cmd.getCommandBuffer());
  }
  /**
   * 设置上下文参数，需要在使用前设置。 
   * @param context 上下文
   */ 
  public void setContext(Context context) {
    // Read when preview and playback objects are first created, so it must be set before those
    // calls.
    mContext = context;
  }

  /**
   * Null-safe minimum-length test, used before every fixed-offset read of reply data.
   */
  private static boolean hasLength(byte[] data, int nLength) {
    return data != null && data.length >= nLength;
  }

  private byte[] getMD5Code() {
    // Uses a temporary connection that is closed whether or not the seed arrives; the caller
    // reconnects afterwards. Returns null when the connection or the request fails.
    byte[] reponse = null;
    // 获取MD5编码种子
    if (createTCPConnect(mHostAddress, mnHostPort)) {
      NetCommand cmd = new NetCommand();
      cmd.createSendData(mLoginId, NetParamDef.CMD_GET_MD5CODE, null);
      addCommand(cmd);
      sendData(cmd.getCommandBuffer());
      if (cmd.waitCmd(RESPONSE_WAIT_TIME)
              && cmd.getResult() != 0) {
        reponse = cmd.getData();
      }
      removeCommand(cmd);
      closeConnect();
    }
    return reponse;
  }

  /**
   * Builds the 56-byte login payload: the user name bytes from offset 0, the 16-byte hash at 32,
   * the name length at 48 and the hash length 16 at 52, with all other bytes zero.
   */
  private byte[] encodeAndCreateLoginData(String sUserName, String sPassword,
          byte MD5Code) {
    byte[] byHash = new byte[16];
    HBMD5Encode encode = new HBMD5Encode();
    // The length passed to the hash is the password's character count.
    encode.MD5enc(MD5Code, sPassword.getBytes(), sPassword.length(), byHash);
    byte[] loginData = new byte[56];
    System.arraycopy(sUserName.getBytes(), 0, loginData, 0, sUserName.length());
    System.arraycopy(byHash, 0, loginData, 32, 16);
    loginData[48] = (byte) sUserName.length();
    loginData[52] = 16;
    return loginData;
  }

  /**
   * The channel count comes from byte 52, with negative values clamped to 0, and byte 53 equal to
   * 1 selects GB2312, anything else UTF-8. Names follow at offset 86 in 32-byte slots, so channel
   * 2 sits at bytes 150 to 181. A slot past the end of the reply, or one with no valid characters,
   * becomes an empty string.
   */
  private void parseLoginResponseInfo(byte[] Info) {
    mnChannelCount = hasLength(Info, 53) ? Math.max(Info[52], 0) : 0;// 通道数
    mEncodeType = hasLength(Info, 54) && Info[53] == 1 ? "GB2312" : "UTF-8";
    // The name array is replaced only when the count changes, so the same array object survives
    // re-logins to a device with the same count.
    if (mChannelName == null || mChannelName.length != mnChannelCount) {
      mChannelName = new String[mnChannelCount];
    }
    int nPos = 86;
    for (byte i = 0; i < mnChannelCount; i++) {
      int nValidCounts = hasLength(Info, nPos + NAME_MAX_LENGTH)
              ? NetDataTypeTransform.getValidCharacterCounts(Info, nPos, NAME_MAX_LENGTH)
              : 0;
      if (nValidCounts == 0) {
        mChannelName[i] = "";
      } else {
        try {
          mChannelName[i] = new String(Info, nPos, nValidCounts, mEncodeType);
        } catch (UnsupportedEncodingException e) {
          mChannelName[i] = "";
          Log.e(TAG,"parse channel name error: UnsupportedEncodingException");
        }
      }
      nPos += NAME_MAX_LENGTH;
    }
  }
  // 首字节为'7'、'8'或'9'且第二字节为'T'表示DVR；'N','V','R','s'表示NVR
  private void parseDeviceType(byte[] Info) {
    // Starts from UNKNOWN, so a short or unmatched reply never keeps the type from an earlier
    // login.
    mDeviceType = NetParamDef.DeviceType.DEV_TYPE_UNKNOWN;
    if (hasLength(Info, 2) && Info[1] == 'T'
        && (Info[0] == '7' || Info[0] == '8' || Info[0] == '9')) {
      mDeviceType = NetParamDef.DeviceType.DEV_TYPE_DVR;
    } else if (hasLength(Info, 4) && Info[0] == 'N' && Info[1] == 'V'
        && Info[2] == 'R' && Info[3] == 's') {
      mDeviceType = NetParamDef.DeviceType.DEV_TYPE_NVR;
    } 
  }

  /**
   * Reads the device config block and, depending on strName, either extracts the name or writes a
   * new one back; NVR devices use the _EX command pair. Returns an empty string when offline, or
   * on a timeout, refusal, short data or encoding failure.
   */
  private String handleDeviceCfg(String strName) {
    String responseName = "";
    if(!isDeviceOnline()){
      return responseName;
    }
    short cmdValue = NetParamDef.CMD_GET_DEVCFG;
    if (mDeviceType == NetParamDef.DeviceType.DEV_TYPE_NVR) {
      cmdValue = NetParamDef.CMD_GET_DEVCFG_EX;
    }

    NetCommand cmd = new NetCommand();
    cmd.createSendData(mLoginId, cmdValue, null);
    addCommand(cmd);
    sendData(cmd.getCommandBuffer());

    if (cmd.waitCmd(RESPONSE_WAIT_TIME)
            && cmd.getResult() != 0) {
      byte[] cfgData;
      try {
        cfgData = cmd.getData();
        // The name lives in a 32-byte slot at offset 4, so at least 36 bytes are needed for either
        // reading or writing.
        if (!hasLength(cfgData, 4 + NAME_MAX_LENGTH)) {
          Log.e(TAG, "device config data too short");
        } else if (strName == null) {
          // 获取设备名称
          int nValidCounts = NetDataTypeTransform.getValidCharacterCounts(
                  cfgData, 4, NAME_MAX_LENGTH);
          responseName = new String(cfgData, 4, nValidCounts, mEncodeType);

          // Version and model are parsed only on the first successful read; after that
          // mSoftVersion is non-null, even if empty, and this block is skipped.
          if (mSoftVersion == null) {
            // 获得设备型号及软件版本
            String strVersion1 = "";
            String strVersion2 = "";
            // DVR and IPC blocks need 160 bytes: two 16-byte version fields at offsets 92 and 108,
            // and a 16-byte model field at 144.
            if ((mDeviceType == NetParamDef.DeviceType.DEV_TYPE_DVR ||
                    mDeviceType == NetParamDef.DeviceType.DEV_TYPE_IPC)
                    && hasLength(cfgData, 160)) {
              // 得到硬件、软件版本号
              int nValidCounts1 = NetDataTypeTransform.getValidCharacterCounts(
                      cfgData, 92, 16);
              strVersion1 = new String(cfgData, 92, nValidCounts1, mEncodeType);

              nValidCounts1 = NetDataTypeTransform.getValidCharacterCounts(
                      cfgData, 108, 16);
              strVersion2 = new String(cfgData, 108, nValidCounts1, mEncodeType);

              // 获得设备软、硬件型号
              nValidCounts1 = NetDataTypeTransform.getValidCharacterCounts(
                      cfgData, 144, 16);
              mDeviceMode = new String(cfgData, 144, nValidCounts1,mEncodeType);

            } else if (mDeviceType == NetParamDef.DeviceType.DEV_TYPE_NVR
                    && hasLength(cfgData, 188)) {
              // 得到硬件、软件版本号
              int nValidCounts1 = NetDataTypeTransform.getValidCharacterCounts(
                      cfgData, 92, 64);
              // NVR blocks need 188 bytes: a 64-byte field at offset 92 and a 32-byte field at
              // 156; the model has no field of its own.
              strVersion1 = new String(cfgData, 92, nValidCounts1, mEncodeType);

              nValidCounts1 = NetDataTypeTransform.getValidCharacterCounts(
                      cfgData, 156, 32);
              strVersion2 = new String(cfgData, 156, nValidCounts1, mEncodeType);

              // 获得设备软、硬件型号
              int nSpacePos = strVersion1.indexOf(' ');
              // The model is the first version field up to its first space, so "MODEL V2.1" yields
              // "MODEL"; with no space, the whole field is used.
              mDeviceMode = nSpacePos >= 0 ? strVersion1.substring(0, nSpacePos) : strVersion1;
            }
            // The software version is the two fields joined without a separator; for UNKNOWN
            // devices both stay empty.
            mSoftVersion = strVersion1 + strVersion2;
            Log.d(TAG,"设备型号= "+mDeviceMode+", 软件版本= "+mSoftVersion);
          }
        } else {
          // 设置设备名称
          byte[] nameSrc = strName.getBytes(mEncodeType);
          // The new name is encoded, then truncated or zero-padded to exactly 32 bytes and written
          // over the slot in the config just read, so every other field goes back unchanged. A
          // 5-byte name leaves 27 zero bytes.
          byte[] byName = new byte[NAME_MAX_LENGTH];
          System.arraycopy(nameSrc, 0, byName, 0,
                  nameSrc.length < byName.length ? nameSrc.length
                          : byName.length);
          System.arraycopy(byName, 0, cfgData, 4, byName.length);

          cmdValue = NetParamDef.CMD_SET_DEVCFG;
          if (mDeviceType == NetParamDef.DeviceType.DEV_TYPE_NVR) {
            cmdValue = NetParamDef.CMD_SET_DEVCFG_EX;
          }
          cmd.createSendData(mLoginId, cmdValue, cfgData);
          sendData(cmd.getCommandBuffer());
          if (cmd.waitCmd(RESPONSE_WAIT_TIME)
                  && cmd.getResult() != 0) {
            // Once the device accepts the write, the requested name is returned rather than a
            // re-read value.
            responseName = strName;
          }
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    removeCommand(cmd);
    return responseName;
  }

  /**
   * Follows the same read-modify-write pattern as handleDeviceCfg for one channel's config, with
   * the channel index as the single request byte. A successful read or write also updates the
   * cached name array.
   */
  private String handleChannelName(int nChannelIndex, String newName) {
    String responseName = "";
    if(!isDeviceOnline()){
      return responseName;
    }
    short cmdValue;
    if (NetParamDef.DeviceType.DEV_TYPE_NVR == mDeviceType) {
      cmdValue = NetParamDef.CMD_GET_CHANNELCFG_EX;
    } else {
      cmdValue = NetParamDef.CMD_GET_CHANNELCFG;
    }

    NetCommand cmd = new NetCommand();
    byte[] cmdData = new byte[1];
    cmdData[0] = (byte) nChannelIndex;
    cmd.createSendData(mLoginId, cmdValue, cmdData);
    addCommand(cmd);
    sendData(cmd.getCommandBuffer());

    if (cmd.waitCmd(RESPONSE_WAIT_TIME)
            && cmd.getResult() != 0) {
      byte[] cfgData;
      try {
        cfgData = cmd.getData();
        int nPos;
        // The name slot starts at offset 4 in the NVR block and at offset 5 in the others.
        if (NetParamDef.DeviceType.DEV_TYPE_NVR == mDeviceType) {
          nPos = 4;
        } else {
          nPos = 5;
        }
        if (!hasLength(cfgData, nPos + NAME_MAX_LENGTH)) {
          Log.e(TAG, "channel config data too short");
        } else if (newName == null) {
          int nValidCounts = NetDataTypeTransform.getValidCharacterCounts(
                  cfgData, nPos, NAME_MAX_LENGTH);
          responseName = new String(cfgData, nPos, nValidCounts, mEncodeType);
          // Keeps getAllChannelName in step with the device.
          mChannelName[nChannelIndex] = responseName;
        } else {
          byte[] nameSrc = newName.getBytes(mEncodeType);
          byte[] byName = new byte[NAME_MAX_LENGTH];
          System.arraycopy(nameSrc, 0, byName, 0,
                  nameSrc.length < byName.length ? nameSrc.length
                          : byName.length);
          System.arraycopy(byName, 0, cfgData, nPos, byName.length);

          cmdValue = NetParamDef.CMD_SET_CHANNELCFG;
          if (mDeviceType == NetParamDef.DeviceType.DEV_TYPE_NVR) {
            cmdValue = NetParamDef.CMD_SET_CHANNELCFG_EX;
          }
          cmd.createSendData(mLoginId, cmdValue, cfgData);
          sendData(cmd.getCommandBuffer());
          if (cmd.waitCmd(RESPONSE_WAIT_TIME)
                  && cmd.getResult() != 0) {
            responseName = newName;
            mChannelName[nChannelIndex] = responseName;
          }
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    removeCommand(cmd);
    return responseName;
  }

  private String handlePassword(String userName, String password) {
    String responseName = "";
    if(!isDeviceOnline()){
      return responseName;
    }
    // 获取用户参数列表
    NetCommand cmd = new NetCommand();
    cmd.createSendData(mLoginId, NetParamDef.CMD_GET_USERCFG, null);
    addCommand(cmd);
    sendData(cmd.getCommandBuffer());
    if (cmd.waitCmd(RESPONSE_WAIT_TIME)
            && cmd.getResult() != 0) {
      byte[] userData = cmd.getData();
      // When setPassword reports success for the named user, the same userData array is sent back
      // with the set command; if it reports failure, nothing is sent and the result stays empty.
      UserParameter userParam = new UserParameter(mEncodeType);
      // 获取相应用户项
      if (userParam.setPassword(userData, userName, password)) {
        // 修改用户
        cmd.createSendData(mLoginId, NetParamDef.CMD_SET_USERCFG,
                userData);
        sendData(cmd.getCommandBuffer());
        if (cmd.waitCmd(RESPONSE_WAIT_TIME)
                && cmd.getResult() != 0) {
          // The new password doubles as the success marker returned to setDevicePassword.
          responseName = password;
        }
      }
    }
    removeCommand(cmd);
    return responseName;
  }

  private boolean setDVRVideoParam(int nChannel, int nType, int nFrameRate,
          int nBitRate, byte nAudioEnable) {
    NetCommand cmd = new NetCommand();
    // The 30-byte request holds the channel, the struct size as an int and 0xFF; the reply must be
    // at least 30 bytes for the fixed offsets below.
    int nStructSize = 30;
    byte[] cmdData = new byte[nStructSize];
    ByteBuffer buf = ByteBuffer.wrap(cmdData);
    buf.order(null);
    buf.put((byte) nChannel);
    buf.putInt(nStructSize);
    buf.put((byte) (0xFF));

    cmd.createSendData(mLoginId, NetParamDef.CMD_GET_VIDEOPARAM,
            cmdData);
    addCommand(cmd);
    sendData(cmd.getCommandBuffer());

    boolean bResult = false;
    if (cmd.waitCmd(RESPONSE_WAIT_TIME)
            && cmd.getResult() != 0 && hasLength(cmd.getData(), 30)) {
      bResult = true;
      byte[] byVideoParam = cmd.getData();
      buf = ByteBuffer.wrap(byVideoParam);
      buf.order(null);

      // Reply offsets: audio flag at byte 18, fixed-bitrate flag at 20, bitrate int at 22 and
      // frame-rate int at 26. Only values that differ are patched, and a write is sent only if
      // something changed. An unchanged config counts as success without a second request.
      boolean bModify = false;
      if (nAudioEnable != -1 && byVideoParam[18] != nAudioEnable) {
        bModify = true;
        byVideoParam[18] = nAudioEnable;
      }
      // 目前只设置main stream的码率帧率
      if (nBitRate != -1 && buf.getInt(22) != nBitRate) {
        bModify = true;
        byVideoParam[20] = 1; // 设置码率时 byFixBitRate有效
        buf.putInt(22, nBitRate);
      }
      if (nFrameRate != -1 && buf.getInt(26) != nFrameRate) {
        bModify = true;
        buf.putInt(26, nFrameRate);
      }
      if (bModify) {
        bResult = false;
        cmd.createSendData(mLoginId, NetParamDef.CMD_SET_VIDEOPARAM,
                byVideoParam);
        sendData(cmd.getCommandBuffer());
        if (cmd.waitCmd(RESPONSE_WAIT_TIME)
                && cmd.getResult() != 0) {
          bResult = true;
        }
      }
    }
    removeCommand(cmd);
    return bResult;
  }

  private boolean setNVRVideoParam(int nChannel, int nType, int nFrameRate,
          int nBitRate, byte nAudioEnable) {
    NetCommand cmd = new NetCommand();
    // The NVR request carries the channel and the stream type; the reply must reach byte 566.
    byte[] cmdData = { (byte) nChannel, (byte) nType };
    cmd.createSendData(mLoginId, NetParamDef.CMD_GET_VIDEOPARAM_EX, cmdData);
    addCommand(cmd);
    sendData(cmd.getCommandBuffer());
    boolean bResult = false;
    if (cmd.waitCmd(RESPONSE_WAIT_TIME)
            && cmd.getResult() != 0 && hasLength(cmd.getData(), 567)) {
      bResult = true;
      byte[] byVideoParam = cmd.getData();
      boolean bModify = false;
      // Frame rate, bitrate and audio each occupy a single byte here (564, 565 and 566), and
      // setting the bitrate also sets byte 561 to 1; values are narrowed to a byte before storing.
      if (nFrameRate != -1 && byVideoParam[564] != nFrameRate) {
        bModify = true;
        byVideoParam[564] = (byte) nFrameRate;
      }
      if (nBitRate != -1 && byVideoParam[565] != nBitRate) {
        bModify = true;
        byVideoParam[561] = 1; // 设置码率时 byFixBitRate有效
        byVideoParam[565] = (byte) nBitRate;
      }
      if (nAudioEnable != -1 && byVideoParam[566] != nAudioEnable) {
        bModify = true;
        byVideoParam[566] = (byte) nAudioEnable;
      }
      // bResult drops to false while the write is in flight, so a failed write reports failure
      // even though the read succeeded.
      if (bModify) {
        bResult = false;
        cmd.createSendData(mLoginId, NetParamDef.CMD_SET_VIDEOPARAM_EX,
                byVideoParam);
        sendData(cmd.getCommandBuffer());
        if (cmd.waitCmd(RESPONSE_WAIT_TIME)
                && cmd.getResult() != 0) {
          bResult = true;
        }
      }
    }
    removeCommand(cmd);
    return bResult;
  }

  private boolean setIPCVideoParam(int nType, int nFrameRate, int nBitRate,
          byte nAudioEnable) {
    // Stream types 0, 1 and 2 are sent as 1, 2 and 3 in the first of four request bytes.
    nType = nType + 1;          // 1,2,3对应0,1,2
    byte[] cmdData = new byte[4];
    cmdData[0] = (byte) nType;

    NetCommand cmd = new NetCommand();
    cmd.createSendData(mLoginId, NetParamDef.CMD_GET_IPC_WORKPARAM, cmdData);
    addCommand(cmd);
    sendData(cmd.getCommandBuffer());

    boolean bResult = false;
    // The reply must be at least 534 bytes to cover the offsets up to 533.
    if (cmd.waitCmd(RESPONSE_WAIT_TIME)
            && cmd.getResult() != 0 && hasLength(cmd.getData(), 534)) {
      bResult = true;
      boolean bModify = false;
      byte[] byVideoParam = cmd.getData();
      ByteBuffer buf = ByteBuffer.wrap(byVideoParam);
      buf.order(null);
      // Byte 4 is forced to 2 on every call, so a write can happen even when frame rate, bitrate
      // and audio are all -1.
      if (2 != byVideoParam[4]) {          //码流控制方式
        bModify = true;
        byVideoParam[4] = 2;
      }
      // Audio is only touched when byte 6 is already non-zero, and the requested value is shifted
      // by one: 0 becomes 1 and 1 becomes 2.
      if (byVideoParam[6] != 0) {          //开启关闭音频
        if (nAudioEnable != -1) {
          bModify = true;
          byVideoParam[6] = (byte) (nAudioEnable + 1);
        }
      }
      if (nFrameRate != -1 && nFrameRate != byVideoParam[10]) {// 目前只修改主码流的帧率
        bModify = true;
        byVideoParam[10] = (byte) nFrameRate;
      }
      // The bitrate is an int at offset 508; changing it also sets byte 533 to 2.
      if (nBitRate != -1 && nBitRate != buf.getInt(508)) {
        bModify = true;
        buf.putInt(508, nBitRate);
        byVideoParam[533] = 2;
      }

      if (bModify) {
        bResult = false;
        cmd.createSendData(mLoginId, NetParamDef.CMD_SET_IPC_WORKPARAM,byVideoParam);
        sendData(cmd.getCommandBuffer());
        if (cmd.waitCmd(RESPONSE_WAIT_TIME)
                && cmd.getResult() != 0) {
          bResult = true;
        }
      }
    }
    removeCommand(cmd);
    return bResult;
  }

  private void requestKeyFrame(int nChannelIndex) {
    // Single-byte request carrying the channel index, sent without registering or waiting for a
    // reply.
    byte[] data = { (byte) nChannelIndex };
    NetCommand cmd = new NetCommand();
    cmd.createSendData(mLoginId, NetParamDef.CMD_MAKE_KETFRAME, data);
    sendData(cmd.getCommandBuffer());
  }

  /**
   * Legacy zero-channel write: reads the config for the stream type, patches the bitrate (int at
   * 136) and frame rate (short at 140) where they differ, stamps the type at 150 and writes the
   * block back. Returns 0 on success or when nothing changed, the command's error code on refusal,
   * and ERROR_RECV_TIMEOUT on a timeout or a short accepted reply.
   */
  private int setZeroChannelVideoParamV1(byte Type, short frameRate, int bitRate) {
    int nResult = NetParamDef.ERROR_RECV_TIMEOUT;
    NetCommand cmd = new NetCommand();
    byte[] data = new byte[1];
    data[0] = Type;
    cmd.createSendData(mLoginId, NetParamDef.CMD_GET_ZEROCHAN_CFG, data);
    addCommand(cmd);
    sendData(cmd.getCommandBuffer());
    if (cmd.waitCmd(RESPONSE_WAIT_TIME)) {
      if (cmd.getResult() != 0 && hasLength(cmd.getData(), 151)) {
        byte[] responseData = cmd.getData();
        ByteBuffer buffer = ByteBuffer.wrap(responseData);
        buffer.order(null);
        boolean bModify = false;
        // For example, a bitRate of 2048 against a stored 1024 marks the block modified, while -1
        // leaves the stored value alone.
        if (-1 != bitRate && bitRate != buffer.getInt(136)) {
          bModify = true;
          buffer.putInt(136, bitRate);
        }
        if (-1 != frameRate && frameRate != buffer.getShort(140)) {
          bModify = true;
          buffer.putShort(140, frameRate);
        }
        if (bModify) {                           //byStreamType
          buffer.put(150, Type);
          cmd.createSendData(mLoginId, NetParamDef.CMD_SET_ZEROCHAN_CFG,
                  responseData);
          sendData(cmd.getCommandBuffer());
          if (cmd.waitCmd(RESPONSE_WAIT_TIME)) {
            if (cmd.getResult() != 0) {
              nResult = 0;
            } else {
              nResult = cmd.getErrorCode();
            }
          }
        } else {
          nResult = 0; // 参数未变, 无需写入
        }

      } else if (cmd.getResult() == 0) {
        // A refused read reports the device's error code rather than a timeout.
        nResult = cmd.getErrorCode();
      }
    }

    removeCommand(cmd);
    return nResult;
  }

  /**
   * Same flow as the V1 method for the extended block: the reply must be at least 154 bytes, the
   * bitrate is an int at 140, the frame rate a short at 144, and the stream-type byte sits at 153.
   */
  private int setZeroChannelVideoParamV2(byte Type, short frameRate, int bitRate) {
    int nResult = NetParamDef.ERROR_RECV_TIMEOUT;
    NetCommand cmd = new NetCommand();
    byte[] data = new byte[1];
    data[0] = Type;
    cmd.createSendData(mLoginId, NetParamDef.CMD_GET_ZEROCHAN_CFG_EX,
            data);
    addCommand(cmd);
    sendData(cmd.getCommandBuffer());
    if (cmd.waitCmd(RESPONSE_WAIT_TIME)) {
      if (cmd.getResult() != 0 && hasLength(cmd.getData(), 154)) {
        byte[] responseData = cmd.getData();
        ByteBuffer buffer = ByteBuffer.wrap(responseData);
        buffer.order(null);
        boolean bModify = false;
        if (-1 != bitRate && bitRate != buffer.getInt(140)) {
          bModify = true;
          buffer.putInt(140, bitRate);
        }
        if (-1 != frameRate && frameRate != buffer.getShort(144)) {
          bModify = true;
          buffer.putShort(144, frameRate);
        }
        if (bModify) {                             //byStreamType
          buffer.put(153, Type);
          cmd.createSendData(mLoginId, NetParamDef.CMD_SET_ZEROCHAN_CFG_EX,
                  responseData);
          sendData(cmd.getCommandBuffer());
          if (cmd.waitCmd(RESPONSE_WAIT_TIME)) {
            // As in the V1 method, a non-zero result means the write succeeded; only the branch
            // order differs.
            if (cmd.getResult() == 0) {
              nResult = cmd.getErrorCode();
            } else {
              nResult = 0;
            }
          }
        } else {
          nResult = 0; // 参数未变, 无需写入
        }

      } else if (cmd.getResult() == 0) {
        nResult = cmd.getErrorCode();
      }
    }
    removeCommand(cmd);
    return nResult;
  }

  private void setTimer() {
    // Fixed-rate schedule with no initial delay, repeating every SHAKEHAND_SEND_INTERVAL seconds
    // until cancelled; each tick resends the heartbeat buffer prepared at login.
    mShakehandHandle = mShakehandService.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        sendData(mShakeHandCmd.getCommandBuffer());
      }
    }, 0, SHAKEHAND_SEND_INTERVAL, TimeUnit.SECONDS);
  }

  private void cancelTimer() {
    if (mShakehandHandle != null) {
      // Does nothing when no heartbeat is scheduled. The cancellation runs as a task on the
      // heartbeat executor, so the handle is cleared there rather than on the caller's thread, and
      // isDeviceOnline turns false only after that task has run.
      mShakehandService.schedule(new Runnable() {
        @Override
        public void run() {
          mShakehandHandle.cancel(true);
          mShakehandHandle = null;
        }
      }, 0, TimeUnit.SECONDS);      
    }
  }

  /**
   * Both list helpers take mCmdLock, so they never overlap with reply delivery in handleRecvData
   * or with the cancellation loop in logout.
   */
  private void addCommand(NetCommand cmd) {
    mCmdLock.lock();
	try {
		mCmdList.add(cmd);
	} finally {
		mCmdLock.unlock();
	}
  }

  private void removeCommand(NetCommand cmd) {
    mCmdLock.lock();
	try {
		mCmdList.remove(cmd);
	} finally {
		mCmdLock.unlock();
	}
  }

  /**
   * Splits the received bytes into frames with 16-byte headers and hands each payload to the
   * waiting command with the same command value. Returns how many trailing bytes remain; those
   * bytes are moved to the start of dataBuffer for the next read.
   */
  @Override
  protected int handleRecvData(byte[] dataBuffer, int nLength) {
    int nRemainLength = nLength;
    int nOffset = 0;
    int nCmdValue;
    int nSize = 0;
    // The wrap is limited to nLength, so compact below moves only received data.
    ByteBuffer buffer = ByteBuffer.wrap(dataBuffer, 0, nLength);
    buffer.order(null);
    // Fewer than 16 bytes cannot hold a header, so they are kept as a partial frame.
    while (nRemainLength >= 16) {
      // A frame that does not start with the four tag characters makes the rest of the buffer
      // unusable, so everything left is discarded by reporting 0 remaining bytes.
      if ((byte) 'S' != dataBuffer[nOffset] || (byte) 'D' != dataBuffer[nOffset + 1]
              || (byte) 'V' != dataBuffer[nOffset + 2]
              || (byte) 'R' != dataBuffer[nOffset + 3]) {
        nRemainLength = 0;
        break;
      }
      // The payload length is a short at header offset 10, and the command is a short at offset 8.
      short nDataLength = buffer.getShort(nOffset + 10);
      // An incomplete frame stops parsing and keeps the rest. For instance, with 100 bytes
      // received, a first frame with a 40-byte payload consumes 56 bytes. If the next header
      // announces 60 bytes, it needs 76 of the remaining 44, so those 44 bytes are compacted and
      // returned.
      if ((nDataLength + 16) > nRemainLength) {
        break;
      }
      nCmdValue = buffer.getShort(nOffset + 8);

      // 心跳回应不需要分发
      if (nCmdValue != NetParamDef.CMD_SHAKEHAND) {
        // Only the first registered command with a matching value receives the payload; frames
        // that no command waits for are dropped, and heartbeat replies never reach the list.
        mCmdLock.lock();
        for (NetCommand cmd : mCmdList) {
          if (nCmdValue == cmd.getCommandValue()) {
            // A negative length is treated as an empty frame, and nothing is delivered to the
            // command.
            if (nDataLength < 0) {
              nDataLength = 0;
              if(mContext != null) { 	
				byte[] cmdHead = new byte[16];
				System.arraycopy(dataBuffer, nOffset, cmdHead, 0, 16);
                StringBuilder message = new StringBuilder("设备型号:");
                message.append(mDeviceMode);
                message.append(", 命令头：");
                message.append(Arrays.toString(cmdHead));
              }
            } else {
              cmd.setRecvData(dataBuffer, nOffset, nDataLength);
            }
            break;
          }
        }
        mCmdLock.unlock();
      }
      // Step over the whole frame. A 40-byte payload moves the offset forward by 56; a negative
      // length steps over the header only.
      nSize = Math.max(nDataLength, 0) + 16;
      nOffset += nSize;
      nRemainLength -= nSize;
    }
    // compact copies the bytes from nOffset up to nLength to index 0 of the backing array, which
    // is dataBuffer itself.
    if (nRemainLength > 0) {
      buffer.position(nOffset);
      buffer.compact();
    }
    return nRemainLength;
  }
}
