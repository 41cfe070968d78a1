package com.welnovex.api.sdk.result;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Wraps a server response that carries only Success and Message.
 */
public class NoDataResult implements Serializable {
	private static final long serialVersionUID = -3383766233717262409L;

	private boolean success;
	private String message;

	public boolean isSuccess() {
		return success;
	}
	public String getMessage() {
		return message;
	}

	/**
	 * Never throws: malformed text gives success false and a fixed message.
	 */
	public NoDataResult(String jsonString) {
		try {
			JSONObject root = new JSONObject(jsonString);
			// Both keys are required. A missing Success or Message, or non-JSON text such as an
			// empty answer, ends in the catch below.
			this.success = root.getBoolean("Success");
			this.message = root.getString("Message");
		} catch (Exception e) {
			this.success = false;
			this.message = "数据转换异常";
		}
	}

	public NoDataResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
}
