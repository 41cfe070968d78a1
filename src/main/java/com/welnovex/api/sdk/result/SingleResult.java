/*
 * Wraps a server reply holding a success flag, a message and at most one record, which is
 * converted into the given class through Gson with a date adapter. Parsing problems are caught and
 * become success=false with a fixed message. Two further constructors build a result locally from
 * a flag plus either a message or a record.
 */
package com.welnovex.api.sdk.result;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welnovex.api.sdk.utility.DateDeserializer;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class SingleResult<T> implements Serializable {
	private static final long serialVersionUID = 3566045462033367714L;
	
	private Class<T> type;
	private boolean success;
	private String message;
	private T data;

	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
	
	public SingleResult(String jsonString, Class<T> type) {
		this.type = type;
		
		try {		
			JSONObject root = new JSONObject(jsonString);
        	if (root.getBoolean("Success")) {      		
				Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
				
        		// A JSON null or absent Data leaves data null while success stays true, so a
        		// successful result may carry no data.
        		if (!root.isNull("Data")) {
        			JSONObject json = root.getJSONObject("Data");
        			data = gson.fromJson(json.toString(), this.type);
        		}
			}
			
			this.success = root.getBoolean("Success");
			this.message = root.getString("Message");
		} catch (Exception e) {
			this.success = false;
			this.message = "数据转换异常";
		}
	}
	
	public SingleResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}
	
	/**
	 * message stays null for results built here.
	 */
	public SingleResult(boolean success, T data) {
		this.success = success;
		this.data = data;
	}
}
