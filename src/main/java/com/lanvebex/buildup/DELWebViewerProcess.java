/*
 * Thin wrapper around the process expansion call. getProcessData prefixes any failure with
 * "Process Expand Call: ", and parseProcessData turns the raw response into the map that the
 * build-up code reads.
 */
package com.lanvebex.buildup;

import com.lanvebex.delviewerservicesutils.DELWebCommonAPIs;
import com.lanvebex.delviewerservicesutils.DELWebViewerHelper;

import jakarta.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class DELWebViewerProcess {
	
	/**
	 * The call and its result are passed straight through; only the exception message is
	 * rewritten, and the original stack trace is not kept as a cause.
	 */
	public static String getProcessData(Context context, String mfgProcessId, String mfgId, JsonObject filter, Boolean addMBOM, String sessionId) throws Exception {
		
		String response = null;
		
		try {
			response = DELWebCommonAPIs.getProcessExpandData(context, mfgProcessId, mfgId, filter, addMBOM, sessionId);
		} catch (Exception e) {
			throw new Exception("Process Expand Call: " + e.getMessage());
		}

		return response;
	}
	
	public static Map<String, Object> parseProcessData(String processData) throws Exception {
		Map<String, Object> mfgProcessExpand = new HashMap<>();
		
		// A null response yields an empty map rather than an exception.
		if(null != processData) {
			mfgProcessExpand = DELWebViewerHelper.parseProcessExpandResponse(processData);
		}
		
		return mfgProcessExpand;
	}

}
