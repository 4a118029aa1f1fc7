package com.lanvebex.delviewerservicesutils;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Calls to the platform server's web services at WEB_SERVICES_URL. Every member is static.
 */
public class DELWebCommonAPIs {
	private static final XLogger _logger = XLoggerFactory.getXLogger("DELWebCommonAPIs");
	private static final HttpClient HTTPCLIENT = HttpClient.newHttpClient();

	/**
	 * Expands the process; filter and sessionId are sent only when not null.
	 */
	public static String getProcessExpandData(Context context, String mfgProcessId, String mfgId, JsonObject filter,
			Boolean addMBOM, String sessionId) throws Exception {
		JsonObjectBuilder param = Json.createObjectBuilder().add("mfgProcessId", mfgProcessId).add("mfgId", mfgId)
				.add("addMBOM", addMBOM);
		if (null != filter) {
			param.add("filter", filter);
		}
		if (null != sessionId) {
			param.add("sessionId", sessionId);
		}
		return post("processExpand", param.build().toString());
	}

	/**
	 * Progressive expand; param is the JSON payload as text.
	 */
	public static String getCVExpandV2Data(Context context, String param) throws Exception {
		return post("cvExpandV2", param);
	}

	/**
	 * Any status but 200 throws, with the status and the server's answer in the message.
	 */
	private static String post(String service, String body) throws Exception {
		String url = System.getenv("WEB_SERVICES_URL") + "/" + service;
		_logger.debug("post -> " + url + " payload: " + body);
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		HttpResponse<String> response = HTTPCLIENT.send(request, HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() != 200) {
			throw new Exception(service + " failed with status " + response.statusCode() + ": " + response.body());
		}
		return response.body();
	}
}
