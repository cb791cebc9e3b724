/*
 * Stand-in for the Umeng update SDK's UpdateResponse (com.umeng.update, a vendor jar):
 * the version and size (bytes, as a decimal string) of an available update.
 */
package com.umeng.update;

import org.json.JSONObject;

public class UpdateResponse {
	public String version;
	public String target_size;

	public UpdateResponse(JSONObject json) {
		if (json != null) {
			version = json.optString("version", null);
			target_size = json.optString("target_size", null);
		}
	}
}
