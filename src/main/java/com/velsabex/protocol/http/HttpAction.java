/*
 * Describes one HTTP request: a base URL, a method code from the POST, GET, PUT and DELETE
 * constants, string parameters, an optional JSON object, an optional query string and a listener.
 * HttpClientRequest.submit reads the method and parameters; for GET it turns the parameters into a
 * query string through addUrlParam, which getUrl then appends to the base URL.
 */
package com.velsabex.protocol.http;

import com.google.gson.Gson;
import com.velsabex.protocol.http.client.HttpMethodType;
import com.velsabex.protocol.utils.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpAction {

	private String url;
	private String urlParamsString;

	public static final int POST = 1;
	public static final int GET = 2;
	public static final int PUT = 3;
	public static final int DELETE = 4;

	private int method;

	private HashMap<String, String> params = new HashMap<String, String>();

	private JSONObject obj;

	private Boolean needParase;

	private ActionListener<?> mActionListener;

	public HttpAction(HttpMethodType type) {
		this.url = type.URL;
		this.method = type.method;
		this.needParase = false;
		this.urlParamsString = "";
	}

	public HttpAction(String url, int method) {
		this.url = url;
		this.method = method;
		this.needParase = false;
		this.urlParamsString = "";
	}

	public int getMethod() {
		return method;
	}

	public String getUrl() {
		return url + urlParamsString;
	}

	public String getUrlNoParams() {
		return url;
	}

	public Boolean getNeedParase() {
		return needParase;
	}

	public void setNeedParase(Boolean needParase) {
		this.needParase = needParase;
	}

	public void setActionListener(ActionListener<?> listener) {
		this.mActionListener = listener;
	}

	public ActionListener<?> getActionListener() {
		return mActionListener;
	}

	public JSONObject getJson() {
		return obj;
	}

	public void putAll(JSONObject json) {
		this.obj = json;
	}

	/**
	 * Creates an empty JSON object on first use, and returns null for a null, missing or JSON-null
	 * key instead of throwing.
	 */
	public Object getJsonParam(String key) {
		if (obj == null) {
			obj = new JSONObject();
		}
		Object o = null;
		try {
			if (key != null && !obj.isNull(key)) {
				o = obj.get(key);
			}
		} catch (JSONException e) {
			Logger.e(e);
		}
		return o;
	}

	public void putJson(String key, Object value) {
		if (obj == null) {
			obj = new JSONObject();
		}

		try {
			// A null value removes the key, so putting null works as a delete.
			if (value == null) {
				obj.remove(key);
			} else {
				obj.put(key, value);
			}
		} catch (JSONException e) {
			Logger.e(e);
		}
	}

	public void putParam(String key, String value) {
		params.put(key, value);
	}

	public HashMap<String, String> getParams() {
		return params;
	}

	/**
	 * 添加url后面的参数
	 */
	public void addUrlParam(HashMap<String, String> urlParams) {
		// Each call replaces any earlier query string; a null map leaves it empty.
		urlParamsString = "";
		if (urlParams != null) {
			urlParamsString += "?";
			for (String key : urlParams.keySet()) {
				urlParamsString += (key + "=" + urlParams.get(key) + "&");
			}
			// Cuts the trailing '&', e.g. {a=1, b=2} gives "?a=1&b=2" in HashMap order, with
			// values not URL-encoded; an empty map loses its lone '?' and leaves "".
			urlParamsString = urlParamsString.substring(0, urlParamsString.length() - 1);
		}
	}

	/**
	 * 将此次请求的参数转换成json字符创
	 */
	public String getParamsJson() {

		Gson gson = new Gson();
		return gson.toJson(params);

	}

}
