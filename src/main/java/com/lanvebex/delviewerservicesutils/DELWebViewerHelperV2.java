/*
 * Parses the input JSON and expands the process through DELWebViewerProcess, failing when a parsed
 * count is above its limit. It expands the resource when one is given, then passes the process
 * data, its mbom part and the resource data to DELWebViewerBuildUp.prepareInitBuildUpPayload. The
 * returned map holds processId, mfgId and that prepared payload under initBuildUp.
 */
package com.lanvebex.delviewerservicesutils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvebex.buildup.DELWebViewerBuildUp;
import com.lanvebex.buildup.DELWebViewerProcess;
import com.lanvebex.buildup.DELWebViewerResource;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * The default build-up: one process expansion that also carries the manufactured items, and every
 * limit that has a number is compared.
 */
@SuppressWarnings("unchecked")
public class DELWebViewerHelperV2 {
	private static final XLogger _logger = XLoggerFactory.getXLogger("DELWebViewerHelperV2");

	/**
	 * Same input as the V1 build-up. Every failure comes back wrapped in a new Exception.
	 */
	public static Map<String, Object> getInitBuildupDataV2(Context context, String sessionId, String data,
			Boolean addMBOM, Map<String, Integer> limits) throws Exception {
		_logger.debug("getInitBuildupDataV2 -> Session Id: " + sessionId + " invoked");
		Map<String, Object> initBuildUpPayload = new HashMap<>();

		try {
			JsonReader jsonReader = Json.createReader(new StringReader(data));
			JsonObject localPayload = jsonReader.readObject();
			jsonReader.close();

			final String processId = getInputId(localPayload, "dsprcs:MfgProcess");
			final String mfgId = getInputId(localPayload, "dsprcs:Mfg");
			final String resourceId = getInputId(localPayload, "dsprcs:Resource");
			JsonObject filter = localPayload.containsKey("filter") ? localPayload.getJsonObject("filter") : null;

			// The process id and the mfg id must both be non-empty. getInputId gives null when the
			// key or its id is absent, so either case also ends here.
			if (null == processId || null == mfgId || processId.isEmpty() || mfgId.isEmpty()) {
				throw new Exception("Invalid Input");
			}
			Map<String, Object> processParsedData = DELWebViewerProcess.parseProcessData(
					DELWebViewerProcess.getProcessData(context, processId, mfgId, filter, addMBOM, sessionId));

			Map<String, Integer> pprCounts = (Map<String, Integer>) processParsedData.get("pprCounts");
			// A count with no entry in limits is skipped, and the first count found above its
			// limit stops the run. Example: an IS of 4 against a limit of 3 throws "... IS: 4
			// ACTUAL LIMIT: ", followed by the whole limits map as JSON.
			for (Map.Entry<String, Integer> count : pprCounts.entrySet()) {
				Integer limit = limits.get(count.getKey());
				if (null != limit && count.getValue().intValue() > limit.intValue()) {
					String errorMsg = "BuildUp Computation Limit exceeded. " + count.getKey() + ": " + count.getValue()
							+ " ACTUAL LIMIT: " + new ObjectMapper().writeValueAsString(limits);
					_logger.debug(errorMsg);
					throw new Exception(errorMsg);
				}
			}

			// Without a resource id, an empty map rather than null goes to
			// prepareInitBuildUpPayload.
			Map<String, Object> resourceParsedData = new HashMap<>();
			if (null != resourceId && !resourceId.isEmpty()) {
				resourceParsedData = DELWebViewerResource
						.parseResourceData(DELWebViewerResource.getResourceData(context, resourceId, filter));
			}

			initBuildUpPayload.put("processId", processId);
			initBuildUpPayload.put("mfgId", mfgId);
			initBuildUpPayload.put("initBuildUp", DELWebViewerBuildUp.prepareInitBuildUpPayload(processParsedData,
					(Map<String, Object>) processParsedData.get("mbom"), resourceParsedData));
		} catch (Exception e) {
			// Each exception, the two thrown above included, is wrapped, so the caller's message
			// is the original's toString: the class name, a colon and the message.
			throw new Exception(e);
		}

		_logger.debug("getInitBuildupDataV2 -> Session Id: " + sessionId + " done");
		return initBuildUpPayload;
	}

	private static String getInputId(JsonObject payload, String key) {
		return payload.containsKey(key) && payload.getJsonObject(key).containsKey("id")
				? payload.getJsonObject(key).getString("id")
				: null;
	}
}
