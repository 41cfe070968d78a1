/*
 * Wraps a server reply that carries a success flag, a message and an array of records, turning
 * each record into an instance of the given class. The JSON constructor reads the reply with
 * org.json, hands each array element to Gson with a date adapter, and turns any parsing failure
 * into success=false with a fixed error message instead of throwing. The other constructor builds
 * a result locally with an empty list.
 */
package com.welnovex.api.sdk.result;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welnovex.api.sdk.utility.DateDeserializer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListResult<T> implements Serializable {
	private static final long serialVersionUID = -2576439904292678787L;
	
	private boolean success;
	private String message;
	private List<T> datas;
	/**
	 * Element class handed to Gson for each array entry; only the JSON constructor sets it.
	 */
	Class<T> type;
	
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

	public List<T> getDatas() {
		return datas;
	}

	public void setDatas(List<T> datas) {
		this.datas = datas;
	}
	
	public ListResult(boolean success, String message) {
		this.success = success;
		this.message = message;
		// Results built this way return an empty list from getDatas, not null.
		datas = new ArrayList<T>();
	}
	
	public ListResult(String jsonString, Class<T> type) {
		this.type = type;
		
		try {		
			JSONObject root = new JSONObject(jsonString);
        	// Records are read only when Success is true; when it is false datas stays null, since
        	// this constructor never initialises it.
        	if (root.getBoolean("Success")) {   
				Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
				
				List<T> datas = new ArrayList<T>();
        		JSONArray jsonDatas = root.getJSONArray("Datas");
        		for (int i = 0; i < jsonDatas.length(); i++) {
        			JSONObject jsonData = jsonDatas.getJSONObject(i);
        			T t = gson.fromJson(jsonData.toString(), this.type);
        			datas.add(t);
        		}
        		
        		// Assigned only after every element has converted, so a failure midway leaves
        		// datas null rather than partial; a missing Message after this point still flips
        		// success to false but keeps the parsed list.
        		this.datas = datas;
			}
			
			this.success = root.getBoolean("Success");
			this.message = root.getString("Message");
		} catch (Exception e) {
			this.success = false;
			this.message = "数据转换异常";
		}
	}
}
