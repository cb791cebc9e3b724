/*
 * Protocol constants shared by the SDK: the 16-byte command header length and its leading flag
 * used by NetCommand, and the 16-bit command codes. It also holds stream and file header markers,
 * SMS data and frame type bytes, a device type enum, negative 16-bit error codes and the PTZ
 * actions with their numeric codes and action names. Get and set commands mostly come in adjacent
 * pairs, such as 0x0026 and 0x0027.
 */
package com.belsalin.netsdk;

public class NetParamDef {
	
	/**
	 * createSendData sizes every request as this length plus the payload, and setRecvData finds
	 * the reply payload at this offset. The header carries the flag at 0, the user id at 4, the
	 * command at 8 and the payload length at 10; replies put the result at 12 and the error code
	 * at 14.
	 */
	static final short CMD_HEAD_LENGTH						= 16;
			
	static final short CMD_LOGIN						= 0x0000;    //用户登录
	static final short CMD_LOGOUT						= 0x0001;    //用户登出
	static final short CMD_REALPLAY						= 0x0002;    //预览（状态）
	static final short CMD_REALPLAY_STOP				= 0x0003;    //停止预览
	
	static final short CMD_VOICE_START					= 0x001B;    //音频对讲请求讲话
	static final short CMD_VOICE_STOP					= 0x001C;    //音频对讲停止讲话
	
	static final short CMD_MAKE_KETFRAME				= 0x0006;    //请求关键帧

	static final short CMD_PTZ_CONTROL					= 0x0007;    //云台控制命令
	
	static final short CMD_VOD_START					= 0x0056;	 //开始回放
	static final short CMD_VOD_STOP						= 0x0059;	 //停止回放
	static final short CMD_VOD_SENDDATA					= 0x0057;	 //回放数据包确认
	
	/**
	 * Written as the first four header bytes of every request through putInt on a little-endian
	 * buffer.
	 */
	static final int CMD_HEAD_FLAG						= 1381385299;                   //命令头字段
	
	static final short CMD_GET_DEVTYPE					= 0x0071;    //设备类型
	static final short CMD_GET_MD5CODE                  = 0x0040;    //获取设备序列号
	static final short CMD_REFRESH_FLASH				= 0x0041;    //刷新数据
	static final short CMD_SHAKEHAND					= 0x00FF;    //客户端心跳
	
	static final short CMD_PLAYBACK_START				= 0x004A;    //回放
	static final short CMD_PLAYBACK_CONTROL				= 0x004C;    //回放控制
	static final short CMD_PLAYBACK_STOP				= 0x004F;    //回放停止
	
	static final short CMD_QUERY_RECORDFILE				= 0x0045;     //录像查询

	//网络参数
	static final short CMD_GET_NETCFG                   = 0x0028;    //获取网络参数
	//设备参数
	static final short CMD_GET_DEVCFG                   = 0x0026;    //获取设备参数
	static final short CMD_SET_DEVCFG                   = 0x0027;    //设置设备参数
	/**
	 * The _EX codes sit well apart from their plain counterparts, so they cannot be found by
	 * adding an offset to the older code.
	 */
	static final short CMD_GET_DEVCFG_EX				= 0x00C6;
	static final short CMD_SET_DEVCFG_EX				= 0x00C7;
	//用户信息
	static final short CMD_GET_USERCFG                  = 0x0038;    //获取用户信息
	static final short CMD_SET_USERCFG                  = 0x0039;    //设置用户信息
				                   
	static final short CMD_GET_VIDEOPARAM               = 0x002C;  //获取视频参数
	static final short CMD_SET_VIDEOPARAM               = 0x002D;  //设置视频参数
	static final short CMD_GET_VIDEOPARAM_EX			= 0x00D4;
	static final short CMD_SET_VIDEOPARAM_EX			= 0x00D5; 
		
	static final short CMD_GET_CHANNELCFG				= 0x002A;	//通道配置
	static final short CMD_SET_CHANNELCFG				= 0x002B;  
	
	static final short CMD_GET_CHANNELCFG_EX			= 0x00D2;	//通道配置
	static final short CMD_SET_CHANNELCFG_EX			= 0x00D3;  
		
	static final short CMD_GET_HOST_SUPPORT_FUNC		= 0x005D;   //获取设备支持的功能
	
	static final short CMD_GET_ZEROCHAN_CFG				= 0x00A8;   
	static final short CMD_SET_ZEROCHAN_CFG				= 0x00A9;   
	
	static final short CMD_GET_ZEROCHAN_CFG_EX			= 0x0105;   
	static final short CMD_SET_ZEROCHAN_CFG_EX			= 0x0106;   
	
	static final short CMD_GET_IPC_WORKPARAM			= 0x00B0;
	static final short CMD_SET_IPC_WORKPARAM			= 0x00B1;
	
	static final short CMD_STREAM_TYPE					= 0x00C0;     //流传输类型: 私有流或者RTSP流
	
	
	/**
	 * Length in bytes of a file header; the marker strings below are plain ASCII text to be
	 * compared against its start.
	 */
	static final int FILEHEAD_LENGTH					= 64;         //文件头长度
	static final String FILEHEAD_STREAMV20				= "HBGK7000T";      //流头标志
	static final String FILEHEAD_STREAMV30				= "HBGKSTREAMV30";	//流头标志
	static final String FILEHEAD_STREAMMEDIA			= "HBGKSTREAMMEDIA"; //网络流头标志
	
	
	static final short CMD_SET_VOICEENCODE				= 0x00DE;		/*语音编码格式 */	
    // 以下为HT设备枚举值
		static final byte SMS_DATATYPE_REAL_XML											= 0x09;			//实时数据包据头格式xml
		static final byte SMS_DATATYPE_PTZ_CMD											= 0x0c;			//云台指令
		static final byte SMS_DATATYPE_MEDIA_DATA										= 0x0d;			//媒体数据(assa)
		
		static final byte SMS_FRAME_TYPE_BP												= 0x00;
		static final byte SMS_FRAME_TYPE_I 												= 0x01;
		static final byte SMS_FRAME_TYPE_HEAD											= 0x02;
		static final byte SMS_FRAME_TYPE_SPECIAL										= 0x03;
		static final byte SMS_FRAME_TYPE_AUDIO											= 0x04; //音频带帧头

		static final byte SMS_DATA_TYPE_VOD_INFO										= 0x11; //回放文件信息
		static final byte SMS_DATA_TYPE_VOD_DATA										= 0x12;	//回放数据包
		/**
		 * Header and maximum data lengths for the SMS packets whose type bytes are listed above;
		 * 1024*8 is 8192 bytes.
		 */
		static final int SMS_CMD_HEAD_LENGTH											=28;
		static final int SMS_CMD_DATA_LENGTH_MAX										=1024*8;

	/**
	 * Enum constants map to positions by declaration order, so inserting a value shifts every
	 * ordinal after it.
	 */
	enum DeviceType {
		DEV_TYPE_UNKNOWN,  //未知设备
		DEV_TYPE_DVR,   // DVR/VCA
		DEV_TYPE_NVR,
		DEV_TYPE_IPC

	} 
	
	//错误代码
	public static final short ERROR_SUCCESS					= 0;     //0 成功
	public static final short ERROR_WRONG_NAMEORPSW			= -1;    //-1 用户名或密码错误
	public static final short ERROR_PERMISSION_DENIED		= -2;    //-2 权限不足
	public static final short ERROR_NOT_INIT				= -3;    //-3 没有初始化	
	public static final short ERROR_WRONG_CHANNEL			= -4;   //-4 通道号错误	
	public static final short ERROR_OVER_MAXLINK			= -5;    //-5 连接到DVR的客户端个数超过最大
	public static final short ERROR_VERSION_NOT_MATCHED		= -6;    //-6 版本不匹配	
	public static final short ERROR_CONNECT_FAILED			= -7;    //-7 连接服务器失败	
	public static final short ERROR_RECV_TIMEOUT			= -10;   //-10 接收数据超时	
	public static final short ERROR_NO_PERMISSION			= -13;   //-13 没有权限		
	public static final short ERROR_WRONG_CHANNELSTATE		= -18;   //-18 主码流同时连接超出限制
	public static final short ERROR_WRONG_PARAMETER			= -17;   //-17 参数错误
	public static final short ERROR_NOT_SUPPORT			    = -23;   //-23 设备不支持
	public static final short ERROR_IP_NOT_MATCH			= -55;   
	public static final short ERROR_MAC_NOT_MATCH			= -56;   
	public static final short ERROR_USER_IS_FULL			= -105;
	
	//云台控制命令
	public enum PTZAction
	{
		/**
		 * The eight direction codes and the two focus codes run one after another from 65548 to
		 * 65557, with ALL_STOP apart at 65576. The constants TURN_RIGHR_UP and TURN_RIGHR_DOWN
		 * must be referenced as spelled.
		 */
		TURN_UP(65548, "Up"),	// up
		TURN_DOWN(65549, "Down"),
		TURN_LEFT(65550, "Left"),
		TURN_RIGHT(65551, "Right"),
		
		TURN_LEFT_UP(65552, "LeftUp"),
		TURN_LEFT_DOWN(65553, "LeftDown"),
		TURN_RIGHR_UP(65554, "RightUp"),
		TURN_RIGHR_DOWN(65555, "RightDown"),
		
		
		FOCUS_NEAR(65556, "Focus_Dec"),  // focus-
		FOCUS_FAR(65557, "Focus_Add"),
		
		ALL_STOP(65576, "UpStop"),  
		
		;		
		private int _value;
		private String _action;

		private PTZAction(int value, String action)
		{
			_value = value;
			_action = action;
		}				

		/**
		 * getValue returns the numeric code and getAction the text name, so one constant serves
		 * both a numeric and a text-based command form.
		 */
		public int getValue(){return _value;}
		public String getAction() { return _action;}
	}
}
