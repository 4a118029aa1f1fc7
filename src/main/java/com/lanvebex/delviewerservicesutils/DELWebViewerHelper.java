package com.lanvebex.delviewerservicesutils;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Request payloads for the platform's web services and parsing of their answers into Maps and Lists.
 */
@SuppressWarnings("unchecked")
public class DELWebViewerHelper {
	private static final XLogger _logger = XLoggerFactory.getXLogger("DELWebViewerHelper");
	private static final String WEBSERVICESPAYLOADPATH = "DELViewerResources/json/WebServicesPayload.json";

	/**
	 * The request templates "resourceExpand" and "mfgExpand", read from the classpath.
	 */
	public static JsonObject getWebServicesPayload() throws Exception {
		try (JsonReader jsonReader = Json
				.createReader(DELWebViewerHelper.class.getClassLoader().getResourceAsStream(WEBSERVICESPAYLOADPATH))) {
			return jsonReader.readObject();
		}
	}

	/**
	 * The template plus root and depth (0: all levels); filter and paths are added when not null.
	 */
	public static JsonObject getProgressiveExpandPayload(String rootId, JsonObject template, JsonObject filter,
			List<Map<String, Object>> paths, int depth) {
		JsonObjectBuilder payload = Json.createObjectBuilder(template).add("root", rootId).add("depth", depth);
		if (null != filter) {
			payload.add("filter", filter);
		}
		if (null != paths) {
			payload.add("paths", Json.createArrayBuilder(paths));
		}
		return payload.build();
	}

	/**
	 * Expands the mfg root along the implemented paths only. On failure only the message is kept,
	 * with a prefix.
	 */
	public static String getMfgItemsData(Context context, String sessionId, String mfgId,
			List<Map<String, Object>> implementedMFGPaths) throws Exception {
		JsonObject param = getProgressiveExpandPayload(mfgId, getWebServicesPayload().getJsonObject("mfgExpand"), null,
				implementedMFGPaths, 0);
		_logger.debug("getMfgItemsData -> Session Id: " + sessionId + " payload: " + param);
		try {
			return DELWebCommonAPIs.getCVExpandV2Data(context, param.toString());
		} catch (Exception e) {
			throw new Exception("Mfg Items Progressive Expand Call: " + e.getMessage());
		}
	}

	/**
	 * Workplan id, name and scope, its operations and links, the implemented mfg paths, the mbom
	 * (empty when not asked for) and the counts OPOCC, IS and CR that the limits are compared with.
	 */
	public static Map<String, Object> parseProcessExpandResponse(String response) throws Exception {
		Map<String, Object> answer = new ObjectMapper().readValue(response, Map.class);
		Map<String, Object> processExpand = getReferencesAndInstances(answer);
		List<Map<String, Object>> implementedMFGPaths = new ArrayList<>();
		List<Map<String, Object>> instances = (List<Map<String, Object>>) answer.get("instances");
		int capableResources = 0;

		for (Map<String, Object> instance : instances) {
			for (Object path : (List<Object>) instance.getOrDefault("implements", new ArrayList<>())) {
				Map<String, Object> implementedPath = new HashMap<>();
				implementedPath.put("operation", instance.get("id"));
				implementedPath.put("path", path);
				implementedMFGPaths.add(implementedPath);
			}
			capableResources += ((List<Object>) instance.getOrDefault("resources", new ArrayList<>())).size();
		}

		Map<String, Integer> pprCounts = new HashMap<>();
		pprCounts.put("OPOCC", instances.size());
		pprCounts.put("IS", implementedMFGPaths.size());
		pprCounts.put("CR", capableResources);

		processExpand.put("workplanId", answer.get("id"));
		processExpand.put("name", answer.get("name"));
		processExpand.put("mfgScopeId", answer.get("scope"));
		processExpand.put("links", answer.get("links"));
		processExpand.put("implementedMFGPaths", implementedMFGPaths);
		processExpand.put("mbom", answer.containsKey("mbom")
				? getReferencesAndInstances((Map<String, Object>) answer.get("mbom"))
				: new HashMap<>());
		processExpand.put("pprCounts", pprCounts);
		return processExpand;
	}

	public static Map<String, Object> parseProgressiveExpandData(String response) throws Exception {
		return getReferencesAndInstances(new ObjectMapper().readValue(response, Map.class));
	}

	/**
	 * mfgId is the root that was expanded.
	 */
	public static Map<String, Object> parseMfgItemsData(String response, String mfgId) throws Exception {
		_logger.debug("parseMfgItemsData -> mfg root: " + mfgId);
		return parseProgressiveExpandData(response);
	}

	private static Map<String, Object> getReferencesAndInstances(Map<String, Object> answer) {
		Map<String, Object> expand = new HashMap<>();
		expand.put("references", answer.get("references"));
		expand.put("instances", answer.get("instances"));
		return expand;
	}
}
