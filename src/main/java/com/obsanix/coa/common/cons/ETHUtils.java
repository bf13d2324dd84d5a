package com.obsanix.coa.common.cons;

import java.io.IOException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.log4j.Logger;

/*
 * 以太坊节点 JSON-RPC 调用
 */
public class ETHUtils {

	private static final Logger log = Logger.getLogger(ETHUtils.class);
	private static OkHttpClient client = new OkHttpClient();
	private ERCWalletConfig config;
	private Object data;

	public ETHUtils(ERCWalletConfig config) {
		this.config = config;
	}

	public boolean exec(String method, Object... params) {
		JSONObject request = new JSONObject();
		request.put("jsonrpc", "2.0");
		request.put("id", 1);
		request.put("method", method);
		// The varargs become the JSON params array, so a call with no params sends an empty array.
		request.put("params", JSONArray.fromObject(params));
		Request req = new Request.Builder().url("http://" + config.getIP() + ":" + config.getPort() + "/")
				.post(RequestBody.create(MediaType.parse("application/json"), request.toString())).build();
		try (Response res = client.newCall(req).execute()) {
			JSONObject json = JSONObject.fromObject(res.body().string());
			if (json.has("error")) {
				log.error(method + " 执行失败：" + json.get("error"));
				return false;
			}
			data = json.get("result");
			return true;
		} catch (IOException e) {
			log.error(method + " 执行失败：" + e.getMessage());
			return false;
		}
	}

	public Object getData() {
		return data;
	}
}
