/*
 * Builds a work-plan JSON for an external build-up application, runs that application as a child
 * process over per-run temp files, and returns what it writes to its output file.
 * getBuildUpContent gets the input either locally through getInitBuildupData, or from
 * DELWebViewerHelperV2 with the same limits. The local path expands the process, checks the OPOCC
 * count against the limit, expands the manufactured items and an optional resource, and shapes
 * them in prepareInitBuildUpPayload. Limits are the defaults merged with the
 * BUILDUP_COMPUTATION_LIMIT environment variable. getExecutablePath finds the binary, and the file
 * helpers write, read and delete the temp files, which a finally block removes once they exist.
 */
package com.lanvebex.buildup;

import com.lanvebex.delviewerservicesutils.DELWebViewerHelper;
import com.lanvebex.delviewerservicesutils.DELWebViewerHelperV2;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@SuppressWarnings("unchecked")
public class DELWebViewerBuildUp {
	private static final XLogger _logger = XLoggerFactory.getXLogger("DELWebViewerBuildUp");
	/**
	 * Relative to the web application root; getRealPath turns both of these into absolute paths,
	 * and they become the third and fourth arguments of the child process.
	 */
	private static final String INITBUILDUPPARAMSPATH = "WEB-INF" + File.separator + "classes" + File.separator
			+ "DELViewerResources" + File.separator + "json" + File.separator + "InitBuildUpParams.json";
	private static final String SELECTIONPARAMSPATH = "WEB-INF" + File.separator + "classes" + File.separator
			+ "DELViewerResources" + File.separator + "json" + File.separator + "SelectionParams.json";
	/**
	 * Default limits keyed by count name, where null means no default. Only OPOCC is compared in
	 * getInitBuildupData. getBuildUpComputationLimit works on a copy, so this map keeps its
	 * defaults.
	 */
	private static final Map<String, Integer> BUILDUPCOMPUTATIONLIMIT = new HashMap<>();
	static {
		BUILDUPCOMPUTATIONLIMIT.put("OPOCC", 500);
		BUILDUPCOMPUTATIONLIMIT.put("IS", null);
		BUILDUPCOMPUTATIONLIMIT.put("CR", null);
	}

	/**
	 * Treats the value as epoch milliseconds and keeps only the UTC time of day, with milliseconds
	 * unpadded. For example, 3,723,004 gives "01:02:03:4".
	 */
	private static String getDateformat(long milliSeconds) throws Exception {
		long millis = (milliSeconds % 1000);
		long second = (milliSeconds / 1000) % 60;
		long minute = (milliSeconds / (1000 * 60)) % 60;
		long hour = (milliSeconds / (1000 * 60 * 60)) % 24;

		return String.format("%02d:%02d:%02d:%d", hour, minute, second, millis);
	}

	private static String formatSize(long v) {
		if (v < 1024)
			return v + " B";
		// z is the index of the highest set bit divided by 10, which picks the unit. For 1536 the
		// highest bit is 10, so z is 1, the unit is 'K', and 1536/1024 prints "1.5 KB".
		int z = (63 - Long.numberOfLeadingZeros(v)) / 10;
		return String.format("%.1f %sB", (double) v / (1L << (z * 10)), " KMGTPE".charAt(z));
	}

	/**
	 * freeMemory is the free space inside the heap the JVM has allocated so far, not the headroom
	 * up to its maximum.
	 */
	public static void printHeapSize(String msg) {
		_logger.debug(msg + " heap free size: " + formatSize(Runtime.getRuntime().freeMemory()));
	}

	private static Map<String, Integer> getBuildUpComputationLimit() throws Exception {
		Map<String, Integer> actualLimit = new HashMap<>(BUILDUPCOMPUTATIONLIMIT);
		String limit = System.getenv("BUILDUP_COMPUTATION_LIMIT");

		if (null != limit && !limit.isEmpty()) {
			// The expected format is name:value pairs separated by "|", as in "OPOCC:800|IS:10".
			// Each pair overrides or adds one key. A pair without a colon throws
			// ArrayIndexOutOfBoundsException, and a non-numeric value throws
			// NumberFormatException.
			String[] pipeSplit = limit.split("\\|");

			for (String singleValue : pipeSplit) {
				String[] colonSplit = singleValue.split(":");
				actualLimit.put(colonSplit[0], Integer.parseInt(colonSplit[1]));
			}

		}

		return actualLimit;
	}

	public static Map<String, Object> prepareInitBuildUpPayload(Map<String, Object> processExpand,
			Map<String, Object> mfgExpand, Map<String, Object> resourceExpand) throws Exception {
		Map<String, Object> workplanPayload = new HashMap<>();

		try {
			Map<String, Object> initBuildUpData = new HashMap<>();
			Map<String, Object> workplan = new HashMap<>();
			Map<String, Object> operations = new HashMap<>();
			Map<String, Object> manufactureditems = new HashMap<>();
			Map<String, Object> resources = new HashMap<>();

			// Both the process and the manufactured-item expansions must be non-empty, otherwise
			// the empty map is returned. A null for either throws inside the try and comes out
			// wrapped by the catch below.
			if (!processExpand.isEmpty() && !mfgExpand.isEmpty()) {
				operations.put("references", processExpand.get("references"));
				operations.put("instances", processExpand.get("instances"));

				manufactureditems.put("references", mfgExpand.get("references"));
				manufactureditems.put("instances", mfgExpand.get("instances"));

				if (resourceExpand != null && !resourceExpand.isEmpty()) {
					resources.put("references", resourceExpand.get("references"));
					resources.put("instances", resourceExpand.get("instances"));
				} else {
					// resource is not sent so passing placeholder empty resources
					resources.put("references", new ArrayList<>());
					resources.put("instances", new ArrayList<>());
				}

				// Work-plan header fields come from the parsed process expansion under the keys
				// workplanId, name, mfgScopeId and links.
				workplan.put("pid", processExpand.get("workplanId"));
				workplan.put("name", processExpand.get("name"));
				workplan.put("scopedItem", processExpand.get("mfgScopeId"));
				workplan.put("manufactureditems", manufactureditems);
				workplan.put("operations", operations);
				workplan.put("resources", resources);
				workplan.put("links", processExpand.get("links"));

				initBuildUpData.put("version", "1.0");
				initBuildUpData.put("workplan", workplan);

				workplanPayload = initBuildUpData;
			}
		} catch (Exception e) {
			throw new Exception(e);
		}

		return workplanPayload;
	}

	/**
	 * Takes the request JSON, expands process, manufactured items and optional resource in that
	 * order, and returns a map with processId, mfgId and the shaped payload under initBuildUp.
	 */
	private static Map<String, Object> getInitBuildupData(Context context, String sessionId, String data)
			throws Exception {
		long startTime = System.currentTimeMillis();
		_logger.debug("getInitBuildupData -> Session Id: " + sessionId + " Before InitBuildup computation: "
				+ getDateformat(startTime));
		printHeapSize("getInitBuildupData -> Session Id: " + sessionId + " Before InitBuildup computation");

		Map<String, Object> initBuildUpPayload = new HashMap<>();

		try {
			// Start building the payload
			JsonReader jsonReader = Json.createReader(new StringReader(data));
			JsonObject localPayload = jsonReader.readObject();
			jsonReader.close();

			Map<String, Object> processParsedData = new HashMap<>();
			Map<String, Object> mfgParsedData = new HashMap<>();
			Map<String, Object> resourceParsedData = new HashMap<>();

			// Get input process/mfg from input payload
			final String processId = localPayload.containsKey("dsprcs:MfgProcess")
					&& localPayload.getJsonObject("dsprcs:MfgProcess").containsKey("id")
							? localPayload.getJsonObject("dsprcs:MfgProcess").getString("id")
							: null;
			final String mfgId = localPayload.containsKey("dsprcs:Mfg")
					&& localPayload.getJsonObject("dsprcs:Mfg").containsKey("id")
							? localPayload.getJsonObject("dsprcs:Mfg").getString("id")
							: null;
			final String resourceId = localPayload.containsKey("dsprcs:Resource")
					&& localPayload.getJsonObject("dsprcs:Resource").containsKey("id")
							? localPayload.getJsonObject("dsprcs:Resource").getString("id")
							: null;

			// The same optional filter, or null, goes to both the process and the resource
			// expansions.
			JsonObject filter = localPayload.containsKey("filter") ? localPayload.getJsonObject("filter") : null;

			// Process and manufactured-item ids are required. The resource id is optional.
			if (null == processId || null == mfgId || processId.isEmpty() || mfgId.isEmpty()) {
				throw new Exception("Invalid Input");
			}
			String processExpandData = DELWebViewerProcess.getProcessData(context, processId, mfgId, filter, false,
					null);

			processParsedData = DELWebViewerProcess.parseProcessData(processExpandData);

			_logger.debug("getInitBuildupData -> Session Id: " + sessionId + " Process expand response : "
					+ processExpandData);

			// Check limits exceed
			Map<String, Integer> processExpandCount = (Map<String, Integer>) processParsedData.get("pprCounts");
			Map<String, Integer> actualLimit = getBuildUpComputationLimit();
			if (processExpandCount.get("OPOCC").intValue() > actualLimit.get("OPOCC").intValue()) {
				ObjectMapper objectMapper = new ObjectMapper();
				String errorMsg = "BuildUp Computation Limit exceeded. Limit: "
						+ objectMapper.writeValueAsString(BUILDUPCOMPUTATIONLIMIT) + " ACTUAL LIMIT: "
						+ objectMapper.writeValueAsString(actualLimit);
				_logger.debug(errorMsg);
				throw new Exception(errorMsg);
			}

			// The manufactured-item expansion is scoped to the implementedMFGPaths list produced
			// by the process parse.
			String mfgExpandData = DELWebViewerHelper.getMfgItemsData(context, sessionId, mfgId,
					(List<Map<String, Object>>) processParsedData.get("implementedMFGPaths"));
			mfgParsedData = DELWebViewerHelper.parseMfgItemsData(mfgExpandData, mfgId);

			// Check if Resource is present and fetch data using progressive expand v2 call
			if (null != resourceId && !resourceId.isEmpty()) {
				String resourceExpandData = DELWebViewerResource.getResourceData(context, resourceId, filter);
				resourceParsedData = DELWebViewerResource.parseResourceData(resourceExpandData);
			}

			Map<String, Object> initBuildUp = prepareInitBuildUpPayload(processParsedData, mfgParsedData,
					resourceParsedData);
			initBuildUpPayload.put("processId", processId);
			initBuildUpPayload.put("mfgId", mfgId);
			initBuildUpPayload.put("initBuildUp", initBuildUp);
		} catch (Exception e) {
			// Wrapping turns the cause into the message, so "Invalid Input" surfaces as
			// "java.lang.Exception: Invalid Input".
			throw new Exception(e);
		}

		_logger.debug("getInitBuildupData -> Session Id: " + sessionId + " After InitBuildup computation: "
				+ getDateformat(System.currentTimeMillis()));
		printHeapSize("getInitBuildupData -> Session Id: " + sessionId + " After InitBuildup computation");

		return initBuildUpPayload;
	}

	/**
	 * FileWriter overwrites any existing file and uses the platform default charset. A failure
	 * while flushing or closing in the finally block throws from there, replacing any earlier
	 * exception.
	 */
	private static void writeToFile(String filePath, String payload) throws Exception {
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(filePath);
			fileWriter.write(payload);
			_logger.debug("Successfully Copied JSON Object to File " + filePath);
		} catch (IOException e) {
			_logger.debug(e.getMessage());
			throw new Exception(e);
		} finally {
			try {
				if (fileWriter != null) {
					fileWriter.flush();
					fileWriter.close();
				}
			} catch (IOException e) {
				_logger.debug(e.getMessage());
				throw new Exception(e);
			}

		}
	}

	/**
	 * An existing file is not an error; both outcomes only log. Only an IOException, for example
	 * from a missing parent directory, is rethrown.
	 */
	public static void createFile(String filePath) throws Exception {
		try {
			File file = new File(filePath);
			if (file.createNewFile()) {
				_logger.debug("File created: " + file.getName());
			} else {
				_logger.debug("File already exists: " + file.getName());
			}

		} catch (IOException e) {
			_logger.debug("No such file exists: " + e.getMessage());
			throw new Exception(e);
		}

	}

	/**
	 * A missing file is not an error for deleteIfExists. A non-empty directory, or any other I/O
	 * failure, is logged and rethrown wrapped.
	 */
	public static void deleteFile(String filePath) throws Exception {
		try {
			Files.deleteIfExists(Paths.get(filePath));
		} catch (NoSuchFileException e) {
			_logger.debug("No such file exists: " + filePath);
			throw new Exception(e);
		} catch (DirectoryNotEmptyException e) {
			_logger.debug("Directory is not empty: " + filePath);
			throw new Exception(e);
		} catch (IOException e) {
			_logger.debug("Invalid permissions: " + filePath);
			throw new Exception(e);
		}

		_logger.debug("Deletion successful: " + filePath);
	}

	public static String readFileAsString(String filePath) throws Exception {
		// Bytes are decoded with the platform default charset.
		return new String(Files.readAllBytes(Paths.get(filePath)));
	}

	/**
	 * Looks under the MATRIXINSTALL environment directory. Returns null when the folder is not a
	 * directory or holds no matching subfolder, and throws only when the folder exists but cannot
	 * be read.
	 */
	public static String getExecutablePath() throws Exception {
		File buildUpFolder = new File(System.getenv("MATRIXINSTALL") + File.separator + "Apps" + File.separator
				+ "DELMIAManufacturingModelingFoundation");
		String executablePath = null;
		if (buildUpFolder.isDirectory()) {
			if (buildUpFolder.canRead()) {
				// Check if it is valid version based on DS naming convention
				for (File file : buildUpFolder.listFiles()) {
					// The first subfolder named V6R, four digits and "x" wins. listFiles gives no
					// fixed order, so with several matches the choice is not predictable.
					if (file.isDirectory() && Pattern.matches("^V6R[0-9]{4}x$", file.getName())) {
						executablePath = file.getAbsoluteFile().toString() + File.separator + "linux_a64"
								+ File.separator + "code" + File.separator + "bin";
						break;
					}
				}
			} else {
				String permissionDeniedMsg = "Permission Denied" + buildUpFolder.getAbsoluteFile();
				_logger.debug(permissionDeniedMsg);
				throw new Exception(permissionDeniedMsg);
			}
		}
		return executablePath;
	}

	/**
	 * Writes the init payload to temp files keyed by session id and a run id, runs the external
	 * build-up app on them and returns the app's output file content. Version "V1" uses the local
	 * expansion; any other value, including null, uses the V2 helper with the same limits.
	 */
	public static String getBuildUpContent(Context context, HttpSession session, ServletContext servletContext,
			String payload, String version) throws Exception {
		ProcessBuilder processBuilder = null;
		String sessionId = session.getId();
		// A run id keeps the temp files of two runs from the same session apart.
		String runId = sessionId + "-" + UUID.randomUUID();
		String tmp = System.getProperty("java.io.tmpdir");
		String inputPayloadFile = tmp + File.separator + "InputPayload" + runId + ".json";
		String outputPayloadFile = tmp + File.separator + "BuildUpOutput" + runId + ".json";
		String errorFile = tmp + File.separator + "Error" + runId + ".json";

		// Resolved before the try, so a failure here throws before any temp file exists and before
		// the cleanup block is set up.
		String executablePath = getExecutablePath();
		long startTime = System.currentTimeMillis();
		Process process = null;

		_logger.debug("getBuildUpContent -> Session Id: " + sessionId + " invoked with payload: " + payload);
		_logger.debug(
				"getBuildUpContent -> Session Id: " + sessionId + " Before BuildUp computation: " + getDateformat(startTime));
		printHeapSize("getBuildUpContent -> Session Id: " + sessionId + " Before BuildUp computation");

		try {
			Map<String, Object> initBuildupData = new HashMap<>();

			if (null != version && version.equals("V1")) {
				initBuildupData = getInitBuildupData(context, sessionId, payload);
			} else {
				initBuildupData = DELWebViewerHelperV2.getInitBuildupDataV2(context, sessionId, payload, true,
						getBuildUpComputationLimit());
			}

			// Only the initBuildUp part goes to the application; processId and mfgId are dropped.
			String strPayload = new ObjectMapper().writeValueAsString(initBuildupData.get("initBuildUp"));
			_logger.debug("getBuildUpContent -> Session Id: " + sessionId + " Init Buildup payload: " + strPayload);

			// Write Buildup Payload to a json file
			writeToFile(inputPayloadFile, strPayload);
			// The output and error files are created empty up front, so reading them afterwards
			// cannot fail just because the application wrote nothing.
			createFile(outputPayloadFile);
			createFile(errorFile);

			List<String> command = new ArrayList<>();
			// The argument order is input payload, init parameters, selection parameters, output
			// file, error file.
			command.add(executablePath + File.separator + "DELPXPBuildUpComponentApp");
			command.add(inputPayloadFile);
			command.add(servletContext.getRealPath(INITBUILDUPPARAMSPATH));
			command.add(servletContext.getRealPath(SELECTIONPARAMSPATH));
			command.add(outputPayloadFile);
			command.add(errorFile);

			processBuilder = new ProcessBuilder(command);
			// LD_LIBRARY_PATH points at the bin directory so the application can load libraries
			// that sit beside it.
			processBuilder.environment().put("LD_LIBRARY_PATH", executablePath);

			int errorCodeDuringExecution = 0;
			// Start the process
			try {
				// inheritIO sends the child's standard streams to the server's own. waitFor blocks
				// this request thread until the child exits.
				process = processBuilder.inheritIO().start();
				errorCodeDuringExecution = process.waitFor();
				// On a non-zero exit, the error file's content becomes the exception message. It
				// is wrapped twice on the way out, the outer catch adding its "due to" prefix.
				if (errorCodeDuringExecution != 0) {
					_logger.debug("getBuildUpContent -> Session Id: " + sessionId + " Failed with exit code: "
							+ errorCodeDuringExecution);
					String errorContent = readFileAsString(errorFile);
					throw new IOException(errorContent);
				}
				process.destroy();

			} catch (IOException e) {
				throw new Exception(e);
			}

			// The output is read before the finally block deletes the file; the returned string is
			// already built when that runs.
			return readFileAsString(outputPayloadFile);
		} catch (java.lang.OutOfMemoryError e) {
			printHeapSize("getBuildUpContent -> Session Id: " + sessionId + " Out of Memory");
			_logger.debug("getBuildUpContent -> Session Id: " + sessionId + " Out of Memory: " + e.getMessage());
			_logger.catching(e);
			throw new Exception("Out Of Memory Error due to " + e.getMessage());
		} catch (Exception e) {
			_logger.debug(
					"getBuildUpContent -> Session Id: " + sessionId + " Error Occurred: " + getDateformat(System.currentTimeMillis()));
			_logger.catching(e);
			throw new Exception("Error occurred while getting buildup content due to " + e.getMessage());
		} finally {
			_logger.debug(
					"getBuildUpContent -> Session Id: " + sessionId + " After Buildup computation: " + getDateformat(System.currentTimeMillis()));
			printHeapSize("getBuildUpContent -> Session Id: " + sessionId + " After Buildup computation");

			// Runs on success and on failure alike. A delete that throws here replaces any
			// exception already in flight.
			deleteFile(inputPayloadFile);
			deleteFile(outputPayloadFile);
			deleteFile(errorFile);
		}
	

	}

	
	/**
	 * Same run as getBuildUpContent, but the caller's payload is written to the input file as is,
	 * with no expansion or limit check. Its log lines reuse the getBuildUpContent label, so the
	 * two runs cannot be told apart in the logs.
	 */
	public static String getBuildUpContentTest(Context context, HttpSession session, ServletContext servletContext,
			String payload) throws Exception {
		ProcessBuilder processBuilder = null;
		String sessionId = session.getId();
		String runId = sessionId + "-" + UUID.randomUUID();
		String tmp = System.getProperty("java.io.tmpdir");
		String inputPayloadFile = tmp + File.separator + "InputPayload" + runId + ".json";
		String outputPayloadFile = tmp + File.separator + "BuildUpOutput" + runId + ".json";
		String errorFile = tmp + File.separator + "Error" + runId + ".json";

		String executablePath = getExecutablePath();
		long startTime = System.currentTimeMillis();
		Process process = null;

		_logger.debug("getBuildUpContent -> Session Id: " + sessionId + " invoked with payload: " + payload);
		_logger.debug(
				"getBuildUpContent -> Session Id: " + sessionId + " Before BuildUp computation: " + getDateformat(startTime));
		printHeapSize("getBuildUpContent -> Session Id: " + sessionId + " Before BuildUp computation");

		try {
			
			_logger.debug("getBuildUpContent -> Session Id: " + sessionId + " Init Buildup payload: " + payload);

			// Write Buildup Payload to a json file
			writeToFile(inputPayloadFile, payload);
			createFile(outputPayloadFile);
			createFile(errorFile);


			List<String> command = new ArrayList<>();
			command.add(executablePath + File.separator + "DELPXPBuildUpComponentApp");
			command.add(inputPayloadFile);
			command.add(servletContext.getRealPath(INITBUILDUPPARAMSPATH));
			command.add(servletContext.getRealPath(SELECTIONPARAMSPATH));
			command.add(outputPayloadFile);
			command.add(errorFile);

			processBuilder = new ProcessBuilder(command);
			processBuilder.environment().put("LD_LIBRARY_PATH", executablePath);

			int errorCodeDuringExecution = 0;
			// Start the process
			try {
				process = processBuilder.inheritIO().start();
				errorCodeDuringExecution = process.waitFor();
				if (errorCodeDuringExecution != 0) {
					_logger.debug("getBuildUpContent -> Session Id: " + sessionId + " Failed with exit code: "
							+ errorCodeDuringExecution);
					String errorContent = readFileAsString(errorFile);
					_logger.debug("getBuildUpContent -> Session Id: " + sessionId + " Buildup Failed due to: "
							+ errorContent);
					// This throws a plain Exception rather than an IOException, so it skips the
					// inner catch and is wrapped once, by the outer catch.
					throw new Exception(errorContent);
				}
				process.destroy();

			} catch (IOException e) {
				throw new Exception(e);
			}

			return readFileAsString(outputPayloadFile);
		} catch (java.lang.OutOfMemoryError e) {
			printHeapSize("getBuildUpContent -> Session Id: " + sessionId + " Out of Memory");
			_logger.debug("getBuildUpContent -> Session Id: " + sessionId + " Out of Memory: " + e.getMessage());
			_logger.catching(e);
			throw new Exception("Out Of Memory Error due to " + e.getMessage());
		} catch (Exception e) {
			_logger.debug(
					"getBuildUpContent -> Session Id: " + sessionId + " Error Occurred: " + getDateformat(System.currentTimeMillis()));
			_logger.catching(e);
			throw new Exception("Error occurred while getting buildup content due to " + e.getMessage());
		} finally {
			_logger.debug(
					"getBuildUpContent -> Session Id: " + sessionId + " After Buildup computation: " + getDateformat(System.currentTimeMillis()));
			printHeapSize("getBuildUpContent -> Session Id: " + sessionId + " After Buildup computation");

			deleteFile(inputPayloadFile);
			deleteFile(outputPayloadFile);
			deleteFile(errorFile);
		}
	

	}


}
