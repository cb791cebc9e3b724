/*
 * Defines the app's own negative error codes and turns codes into text. mapNetsdkError converts
 * raw network SDK results into these constants. getErrorName gives a symbolic name for logs, and
 * getErrorMessage gives localized text from string resources for the user. Codes from -1000 down
 * to -10000 belong to the Ydt SDK, and both text methods pass them to YdtSdkErrorCode instead of
 * using their own switch. Everything is static and holds no state.
 */
package com.brimeza.maziviewer.manager;

import android.content.Context;

import com.belsalin.ydtsdk.YdtSdkErrorCode;
import com.brimeza.maziviewer.R;

public final class UniformError {

    /**
     * Codes fall into bands: generic failures from -1 to -9, network and device from -100, the
     * VVEYE group from -110, accounts from -150, and sessions and video from -210; zero is
     * success.
     */
    public static final int ERR_SUCCUSS = 0;
    
    public static final int ERR_UNKNOWN = -1;
    
    public static final int ERR_NOT_SUPPORTED = -2;
    
    public static final int ERR_NOT_IMPLEMENTED = -3;
    
    public static final int ERR_IO_PENDING = -4;
    
    public static final int ERR_NULL_POINTER = -5;
    
    public static final int ERR_NOT_INITIALIZED = -6;
    
    public static final int ERR_INVALID_PARAMENT = -7;
    
    public static final int ERR_CANCELLED = -8;
    
    public static final int ERR_AUDIO_RECORD_FAILED = -9;
    
    
    public static final int ERR_NETWORK_DISCONNECTED = -100;
    
    public static final int ERR_DEVICE_DISCONNECTED = -101; 
    
    public static final int ERR_NETWORK_TIMEOUT = -102;
    
    public static final int ERR_DEVICE_ALREADY_ADDED = -103;
    
    public static final int ERR_DEVICE_SN_NOT_MACTHED = -104;
    
    public static final int ERR_CREAT_TCP_FAILED = -105;
    
    
    public static final int ERR_VVEYE_STATUS = -110;
    
    public static final int ERR_VVEYE_QUERY = -111;
    
    public static final int ERR_VVEYE_ADDPORTV3 = -112;
    
    public static final int ERR_VVEYE_PORT_STATUS = -113;

    
    public static final int ERR_ACCOUNT_NAME_NOT_EXIST = -150;
    
    public static final int ERR_ACCOUNT_ALREAD_LOGINED = -154;  //has been logined in another place
    
    public static final int ERR_WRONG_PASSWORD = -152;  //账号名和密码不匹配
    
    
    public static final int ERR_TOO_MANY_USERS = -210;
    
    public static final int ERR_TOO_MANY_LINKS = -211;
    
    public static final int ERR_NO_PERMISSION = -212;
    
    public static final int ERR_ALREADY_OPENED = -213;
    
    public static final int ERR_NO_RECORD_FILE = -214;  
    
    /**
     * This and ERR_VIDEO_PLAYSDK_OK have no case in getErrorName or getErrorMessage. They
     * therefore come out as ERR_UNKNOWN(-215) or as the unknown-error text followed by the number.
     */
    public static final int ERR_VIDEO_NETSDK_OK = -215;
    
    public static final int ERR_VIDEO_PLAYSDK_OK = -216;
    
    public static final int ERR_VIDEO_NO_CAMERA = -217;

    
    
    /**
     * Maps a raw network SDK result to a constant above. Several raw codes share one result: -2,
     * -13, -55 and -56 all give ERR_NO_PERMISSION, and -4 and -17 both give ERR_INVALID_PARAMENT.
     * Any code not listed gives ERR_UNKNOWN. For example, raw -1 becomes ERR_WRONG_PASSWORD
     * (-152), so raw and mapped numbers must never be mixed.
     */
    static final int mapNetsdkError(int sdkErr) {
        switch (sdkErr) {
        case 0:
            return ERR_SUCCUSS;
        case -1:
            return ERR_WRONG_PASSWORD;
        case -2:    // APP重连的账号和之前的账号不匹配
            return ERR_NO_PERMISSION;
        case -3:    // NETCONTROL未初始化
            return ERR_NOT_INITIALIZED;
        case -4:
            return ERR_INVALID_PARAMENT;    // 注册时的摄像机IP/PORT非法
        case -5:
            return ERR_TOO_MANY_LINKS;  // 已达到最大连接数
        case -7:
            return ERR_CREAT_TCP_FAILED;
        case -10:
            return ERR_NETWORK_TIMEOUT;
        case -13:
            return ERR_NO_PERMISSION;   // 转发SN有误
        case -17:
            return ERR_INVALID_PARAMENT;
        case -18:
            return ERR_VIDEO_NO_CAMERA;
        case -23:
            return ERR_NOT_SUPPORTED;
        case -55:
        case -56:
            return ERR_NO_PERMISSION;
        // Raw -105 here is the SDK's value and becomes ERR_TOO_MANY_USERS (-210); it has nothing
        // to do with ERR_CREAT_TCP_FAILED, which uses the same number in this class's own scheme.
        case -105: 
            return ERR_TOO_MANY_USERS;
        default:
            return ERR_UNKNOWN;
        }
    }
    
    
    /**
     * Returns a symbolic name for logging. A code that is outside the SDK band and matches no case
     * below prints as ERR_UNKNOWN with the number in brackets; for example, -999 gives
     * ERR_UNKNOWN(-999).
     */
    public static final String getErrorName(int nError) {
        String strError;
        
        // The band is inclusive at both ends: -1000 and -10000 go to YdtSdkErrorCode, while -999
        // and -10001 stay in the switch here.
        if ( (nError <= -1000) && (nError >= -10000) ) {
            strError = YdtSdkErrorCode.getErrorName(nError);
        } else {
            // ERR_UNKNOWN has no case of its own, so -1 also takes the default branch and prints
            // ERR_UNKNOWN(-1).
            switch (nError) {
            case ERR_SUCCUSS:
                strError = "ERR_SUCCUSS";
                break;
                
            case ERR_NOT_SUPPORTED:
                strError = "ERR_NOT_SUPPORTED";
                break;
                
            case ERR_NOT_IMPLEMENTED:
                strError = "ERR_NOT_IMPLEMENTED";
                break;
                
            case ERR_IO_PENDING:
                strError = "ERR_IO_PENDING";
                break;
                
            case ERR_NULL_POINTER:
                strError = "ERR_NULL_POINTER";
                break;
                
            case ERR_NOT_INITIALIZED:
                strError = "ERR_NOT_INITIALIZED";
                break;
                
            case ERR_INVALID_PARAMENT:
                strError = "ERR_INVALID_PARAMENT";
                break;
                
            case ERR_CANCELLED:
                strError = "ERR_CANCELLED";
                break;
            
            case ERR_AUDIO_RECORD_FAILED:
                strError = "ERR_AUDIO_RECORD_FAILED";
                break;
            
            case ERR_NETWORK_DISCONNECTED:
                strError = "ERR_NETWORK_DISCONNECTED";
                break;
                
            case ERR_DEVICE_DISCONNECTED:
                strError = "ERR_DEVICE_DISCONNECTED";
                break;
                
            case ERR_NETWORK_TIMEOUT:
                strError = "ERR_NETWORK_TIMEOUT";
                break;
                
            case ERR_DEVICE_ALREADY_ADDED:
                strError = "ERR_DEVICE_ALREADY_ADDED";
                break;
                
            case ERR_DEVICE_SN_NOT_MACTHED:
                strError = "ERR_DEVICE_SN_NOT_MACTHED";
                break;
                
            case ERR_CREAT_TCP_FAILED:
                strError = "ERR_CREAT_TCP_FAILED";
                break;
                
            case ERR_VVEYE_STATUS:
                strError = "ERR_VVEYE_STATUS";
                break;
                
            case ERR_VVEYE_QUERY:
                strError = "ERR_VVEYE_QUERY";
                break;
                
            case ERR_VVEYE_ADDPORTV3:
                strError = "ERR_VVEYE_ADDPORTV3";
                break;
                
            case ERR_VVEYE_PORT_STATUS:
                strError = "ERR_VVEYE_PORT_STATUS";
                break;
                
            case ERR_ACCOUNT_ALREAD_LOGINED:
                strError = "ERR_ACCOUNT_ALREAD_LOGINED";
                break;
                
            case ERR_WRONG_PASSWORD:
                strError = "ERR_WRONG_PASSWORD";
                break;
                
            case ERR_ACCOUNT_NAME_NOT_EXIST:
                strError = "ERR_ACCOUNT_NAME_NOT_EXIST";
                break;
                
            case ERR_TOO_MANY_USERS:
                strError = "ERR_TOO_MANY_USERS";
                break;
                
            case ERR_TOO_MANY_LINKS:
                strError = "ERR_TOO_MANY_LINKS";
                break;
                
            case ERR_NO_PERMISSION:
                strError = "ERR_NO_PERMISSION";
                break;
                
            case ERR_ALREADY_OPENED:
                strError = "ERR_ALREADY_OPENED";
                break;
                
            case ERR_NO_RECORD_FILE:
                strError = "ERR_NO_RECORD_FILE";
                break;
                
            case ERR_VIDEO_NO_CAMERA:
                strError = "ERR_VIDEO_NO_CAMERA";
                break;
                
            default:
                strError = "ERR_UNKNOWN(" + nError + ")";
                break;
            }
        }
        
        return strError;
    }
    
    
    /**
     * Returns user-facing text from the app's string resources. A null context yields an empty
     * string without any lookup, so callers without a Context still get a non-null result.
     */
    public static final String getErrorMessage(Context context, int nError) {
        String strMessage;
        int iErrDescribe;
        
        if (null == context) {
            strMessage = "";
        } else {
            // Uses the same SDK band as getErrorName; here YdtSdkErrorCode supplies a string
            // resource id rather than text, and the shared lookup below resolves it.
            if ( (nError <= -1000) && (nError >= -10000) ) {
                iErrDescribe = YdtSdkErrorCode.getErrorMessageId(nError);
            } else {
                // Each case picks the resource id named after its constant; any other code,
                // ERR_UNKNOWN included, uses R.string.ERR_UNKNOWN.
                switch (nError) {
                case ERR_SUCCUSS:
                    iErrDescribe = R.string.ERR_SUCCUSS;
                    break;
                    
                case ERR_NOT_SUPPORTED:
                    iErrDescribe = R.string.ERR_NOT_SUPPORTED;
                    break;
                    
                case ERR_NOT_IMPLEMENTED:
                    iErrDescribe = R.string.ERR_NOT_IMPLEMENTED;
                    break;
                    
                case ERR_IO_PENDING:
                    iErrDescribe = R.string.ERR_IO_PENDING;
                    break;
                    
                case ERR_NULL_POINTER:
                    iErrDescribe = R.string.ERR_NULL_POINTER;
                    break;
                    
                case ERR_NOT_INITIALIZED:
                    iErrDescribe = R.string.ERR_NOT_INITIALIZED;
                    break;
                    
                case ERR_INVALID_PARAMENT:
                    iErrDescribe = R.string.ERR_INVALID_PARAMENT;
                    break;
                    
                case ERR_CANCELLED:
                    iErrDescribe = R.string.ERR_CANCELLED;
                    break;
                    
                case ERR_AUDIO_RECORD_FAILED:
                    iErrDescribe = R.string.ERR_AUDIO_RECORD_FAILED;
                    break;
                    
                case ERR_NETWORK_DISCONNECTED:
                    iErrDescribe = R.string.ERR_NETWORK_DISCONNECTED;
                    break;
                    
                case ERR_DEVICE_DISCONNECTED:
                    iErrDescribe = R.string.ERR_DEVICE_DISCONNECTED;
                    break;
                
                case ERR_NETWORK_TIMEOUT:
                    iErrDescribe = R.string.ERR_NETWORK_TIMEOUT;
                    break;
                
                case ERR_CREAT_TCP_FAILED:
                    iErrDescribe = R.string.ERR_CREAT_TCP_FAILED;
                    break;
                    
                case ERR_DEVICE_ALREADY_ADDED:
                    iErrDescribe = R.string.ERR_DEVICE_ALREADY_ADDED;
                    break;
                    
                case ERR_DEVICE_SN_NOT_MACTHED:
                    iErrDescribe = R.string.ERR_DEVICE_SN_NOT_MACTHED;
                    break;
                    
                case ERR_VVEYE_STATUS:
                    iErrDescribe = R.string.ERR_VVEYE_STATUS;
                    break;
                    
                case ERR_VVEYE_QUERY:
                    iErrDescribe = R.string.ERR_VVEYE_QUERY;
                    break;
                    
                case ERR_VVEYE_ADDPORTV3:
                    iErrDescribe = R.string.ERR_VVEYE_ADDPORTV3;
                    break;
                    
                case ERR_VVEYE_PORT_STATUS:
                    iErrDescribe = R.string.ERR_VVEYE_PORT_STATUS;
                    break;
                    
                case ERR_ACCOUNT_ALREAD_LOGINED:
                    iErrDescribe = R.string.ERR_ACCOUNT_ALREAD_LOGINED;
                    break;
                    
                case ERR_WRONG_PASSWORD:
                    iErrDescribe = R.string.ERR_WRONG_PASSWORD;
                    break;
                    
                case ERR_ACCOUNT_NAME_NOT_EXIST:
                    iErrDescribe = R.string.ERR_ACCOUNT_NAME_NOT_EXIST;
                    break;
                    
                case ERR_TOO_MANY_USERS:
                    iErrDescribe = R.string.ERR_TOO_MANY_USERS;
                    break;
                    
                case ERR_TOO_MANY_LINKS:
                    iErrDescribe = R.string.ERR_TOO_MANY_LINKS;
                    break;
                    
                case ERR_NO_PERMISSION:
                    iErrDescribe = R.string.ERR_NO_PERMISSION;
                    break;
                    
                case ERR_ALREADY_OPENED:
                    iErrDescribe = R.string.ERR_ALREADY_OPENED;
                    break;
                    
                case ERR_NO_RECORD_FILE:
                    iErrDescribe = R.string.ERR_NO_RECORD_FILE;
                    break;
                    
                case ERR_VIDEO_NO_CAMERA:
                    iErrDescribe = R.string.ERR_VIDEO_NO_CAMERA;
                    break;
                    
                default:
                    iErrDescribe = R.string.ERR_UNKNOWN;
                    break;
                }
            }
            
            // Both branches end here, so an id from the SDK is resolved the same way as the app's
            // own ids; an id with no matching resource makes getString throw
            // Resources.NotFoundException.
            strMessage = context.getResources().getString(iErrDescribe);
            
            // Success text is shown alone; any other code gets its number appended, so -102 gives
            // the timeout text followed by (-102).
            if 
            (nError != ERR_SUCCUSS) {
                strMessage += "(" + nError + ")";
            }
        }
        
        return strMessage;
    }
    

}
