/*
 * Stand-in for the Umeng feedback SDK's Reply (com.umeng.fb.model, a vendor jar): one message of
 * a feedback conversation. The app uses the type only.
 */
package com.umeng.fb.model;

public class Reply {
}
