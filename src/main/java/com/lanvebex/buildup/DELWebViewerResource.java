/*
 * Fetches resource data through a progressive expand v2 call and parses it into a map. The request
 * body is built from the "resourceExpand" template of the web-services payload together with the
 * resource id and optional filter.
 */
package com.lanvebex.buildup;

import com.lanvebex.delviewerservicesutils.DELWebCommonAPIs;
import com.lanvebex.delviewerservicesutils.DELWebViewerHelper;

import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class DELWebViewerResource {

	public static String getResourceData(Context context, String resourceId, JsonObject filter) throws Exception {
		
		String response = null;
		// The payload is built outside the try, so failures while building it propagate without
		// the "Resource Progressive Expand Call: " prefix.
		String paramString = DELWebViewerHelper.getProgressiveExpandPayload(resourceId, DELWebViewerHelper
				.getWebServicesPayload().getJsonObject("resourceExpand"), filter,null,1).toString();
		
		try {
			response = DELWebCommonAPIs.getCVExpandV2Data(context, paramString);
		} catch (Exception e) {
			throw new Exception("Resource Progressive Expand Call: " + e.getMessage());
		}

		return response;
	}
	
	
	
	public static Map<String, Object> parseResourceData(String resourceData) throws Exception {
		Map<String, Object> mfgResources = new HashMap<>();
		
		// A null response yields an empty map, which prepareInitBuildUpPayload treats like an
		// absent resource and replaces with empty lists.
		if(null != resourceData) {
			mfgResources = DELWebViewerHelper.parseProgressiveExpandData(resourceData);
		}
		
		return mfgResources;
	}

}
