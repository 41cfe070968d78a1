/*
 * Handles a reply the same way as the list result, plus a paging block. On a successful reply it
 * converts each entry of the Datas array into the given class with Gson and a date adapter, then
 * maps the Pager object onto Pager's fields by name. Any parse error, missing key or conversion
 * failure is caught and reported as success=false with a fixed message.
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

public class PageResult<T> implements Serializable {
	private static final long serialVersionUID = 4072691263524436177L;
	
	private boolean success;
	private String message;
	private List<T> datas;
	private Pager pager;
	Class<T> type;
	
	/**
	 * Locally built results get an empty list and a zeroed Pager, so getDatas and getPager return
	 * objects rather than null.
	 */
	public PageResult(boolean success, String message) {
		this.success = success;
		this.message = message;
		datas = new ArrayList<T>();
		pager = new Pager();
	}
	
	public PageResult(String jsonString, Class<T> type) {
		this.type = type;
		
		try {		
			JSONObject root = new JSONObject(jsonString);
        	if (root.getBoolean("Success")) {   
				Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
				
				List<T> datas = new ArrayList<T>();
        		JSONArray jsonDatas = root.getJSONArray("Datas");
        		for (int i = 0; i < jsonDatas.length(); i++) {
        			JSONObject jsonData = jsonDatas.getJSONObject(i);
        			T t = gson.fromJson(jsonData.toString(), this.type);
        			datas.add(t);
        		}
        		
        		// Gson matches JSON keys to Pager's field names exactly, so PageIndex, PageSize,
        		// PageCount and Total need that casing; if Pager is absent, getJSONObject throws
        		// and the whole result becomes a failure even though the list parsed.
        		Pager pager = gson.fromJson(root.getJSONObject("Pager").toString(), Pager.class);
        		
        		// Both fields are set together, only after all conversions succeed; on an
        		// unsuccessful reply both remain null.
        		this.datas = datas;
        		this.pager = pager;
			}
			
			this.success = root.getBoolean("Success");
			this.message = root.getString("Message");
		} catch (Exception e) {
			this.success = false;
			this.message = "数据转换异常";
		}
	}
	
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
	public Pager getPager() {
		return pager;
	}

	public void setPager(Pager pager) {
		this.pager = pager;
	}

}
