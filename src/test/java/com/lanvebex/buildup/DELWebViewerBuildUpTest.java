/*
 * Calls DELWebViewerBuildUp directly rather than through the servlet, with proxies for the session
 * and the servlet context. A PlatformWebServicesStub is started once, on the port taken from
 * WEB_SERVICES_URL. The tests check the workplan each version builds and the limit, input and
 * unknown-id errors. They also check that the test path echoes its payload and leaves no temp
 * files, and that parallel runs in one session each get their own output.
 */
package com.lanvebex.buildup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import matrix.db.Context;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import platformstub.PlatformWebServicesStub;

/**
 * Runs the build-up against the platform stand-in on the port of WEB_SERVICES_URL (surefire sets
 * it, with the limits OPOCC:3|IS:3|CR:3) and the stand-in app below MATRIXINSTALL.
 */
@SuppressWarnings("unchecked")
class DELWebViewerBuildUpTest {
	private static final String SESSIONID = "unit-test";
	/**
	 * Every method of this session returns SESSIONID, so getId and any other call give
	 * "unit-test". The temp file names checked below rely on this.
	 */
	private static final HttpSession SESSION = (HttpSession) Proxy.newProxyInstance(
			HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class }, (proxy, method, args) -> SESSIONID);
	// Maps WEB-INF/classes to target/classes, as jetty:run does.
	private static final ServletContext SERVLETCONTEXT = (ServletContext) Proxy.newProxyInstance(
			ServletContext.class.getClassLoader(), new Class<?>[] { ServletContext.class },
			(proxy, method, args) -> ((String) args[0]).replace("WEB-INF" + File.separator, "target" + File.separator));

	@BeforeAll
	static void startPlatform() throws Exception {
		// The port is parsed from WEB_SERVICES_URL so the stub listens where DELWebCommonAPIs.post
		// sends its requests. The model path is relative to the working directory.
		PlatformWebServicesStub.main(new String[] { "stubs/model.json",
				String.valueOf(java.net.URI.create(System.getenv("WEB_SERVICES_URL")).getPort()) });
	}

	/**
	 * Process id as given, mfg BIKE and resource CELL, so each build-up also expands a resource.
	 */
	private static String input(String processId) {
		return "{\"dsprcs:MfgProcess\": {\"id\": \"" + processId
				+ "\"}, \"dsprcs:Mfg\": {\"id\": \"BIKE\"}, \"dsprcs:Resource\": {\"id\": \"CELL\"}}";
	}

	/**
	 * Returns only the workplan object of the JSON answer; any build-up failure propagates to the
	 * caller.
	 */
	private static Map<String, Object> buildUp(String input, String version) throws Exception {
		String output = DELWebViewerBuildUp.getBuildUpContent(new Context(), SESSION, SERVLETCONTEXT, input, version);
		return (Map<String, Object>) new ObjectMapper().readValue(output, Map.class).get("workplan");
	}

	private static String buildUpError(String input, String version) {
		return assertThrows(Exception.class, () -> buildUp(input, version)).getMessage();
	}

	/**
	 * Ids of workplan[section].instances in their order, so the list comparisons below also check
	 * order.
	 */
	private static List<Object> instanceIds(Map<String, Object> workplan, String section) {
		return ((List<Map<String, Object>>) ((Map<String, Object>) workplan.get(section)).get("instances")).stream()
				.map(instance -> instance.get("id")).toList();
	}

	private static void assertWorkplan(Map<String, Object> workplan, List<Object> mfgItems) {
		assertEquals("WP1", workplan.get("pid"));
		assertEquals("Assemble bike", workplan.get("name"));
		assertEquals("BIKE", workplan.get("scopedItem"));
		assertEquals(List.of("op1", "op2", "op3"), instanceIds(workplan, "operations"));
		assertEquals(2, ((List<Object>) workplan.get("links")).size());
		assertEquals(mfgItems, instanceIds(workplan, "manufactureditems"));
		assertEquals(List.of("r1", "r2"), instanceIds(workplan, "resources"));
	}

	@Test
	void buildUpOfGivenPayloadRunsTheAppAndCleansUp() throws Exception {
		String payload = "{\"version\": \"1.0\", \"workplan\": {}}";
		// A payload with a workplan comes back unchanged, while {} must fail with the app's
		// message.
		assertEquals(payload, DELWebViewerBuildUp.getBuildUpContentTest(new Context(), SESSION, SERVLETCONTEXT, payload));
		Exception error = assertThrows(Exception.class,
				() -> DELWebViewerBuildUp.getBuildUpContentTest(new Context(), SESSION, SERVLETCONTEXT, "{}"));
		assertTrue(error.getMessage().contains("No workplan in input"), error.getMessage());
		// After both the success and the failure, no InputPayload, BuildUpOutput or Error file for
		// this session may remain in the temp directory.
		for (String prefix : List.of("InputPayload", "BuildUpOutput", "Error")) {
			assertEquals(0, new File(System.getProperty("java.io.tmpdir"))
					.list((dir, name) -> name.startsWith(prefix + SESSIONID)).length, prefix);
		}
	}

	@Test
	void buildUpRunsOfOneSessionAtTheSameTimeKeepTheirOwnFiles() throws Exception {
		List<Callable<String>> runs = new ArrayList<>();
		List<String> expected = new ArrayList<>();
		// Eight rounds queue sixteen runs. Each round adds a test-path run whose payload differs
		// by n, and a build-up run alternating between V1 (even i) and the default version (odd
		// i).
		for (int i = 0; i < 8; i++) {
			String payload = "{\"version\": \"1.0\", \"workplan\": {\"n\": " + i + "}}";
			runs.add(() -> DELWebViewerBuildUp.getBuildUpContentTest(new Context(), SESSION, SERVLETCONTEXT, payload));
			expected.add(payload);
			String version = i % 2 == 0 ? "V1" : null;
			runs.add(() -> (String) buildUp(input("WP1"), version).get("pid"));
			expected.add("WP1");
		}
		// One thread per run lets all sixteen be in flight at once in the same session. invokeAll
		// keeps submission order, so each result must match its own expected entry.
		ExecutorService pool = Executors.newFixedThreadPool(runs.size());
		try {
			List<String> results = new ArrayList<>();
			for (var run : pool.invokeAll(runs)) {
				results.add(run.get());
			}
			assertEquals(expected, results);
		} finally {
			pool.shutdown();
		}
	}

	@Test
	void buildUpV1KeepsOnlyImplementedMfgItems() throws Exception {
		// mi4 is absent here but present in the default version's result below.
		assertWorkplan(buildUp(input("WP1"), "V1"), List.of("mi1", "mi2", "mi3", "mi5"));
	}

	@Test
	void buildUpV1Rules() {
		// The V1 limit message must hold "Limit: " and both an OPOCC of 500 and the configured
		// OPOCC of 3, asserted without fixing where they appear.
		String limitError = buildUpError(input("WP2"), "V1");
		assertTrue(limitError.contains("BuildUp Computation Limit exceeded. Limit: ")
				&& limitError.contains("\"OPOCC\":500") && limitError.contains("\"OPOCC\":3"), limitError);
		// Input without an mfg id fails as Invalid Input. An unknown process id carries the stub's
		// 404 text behind the Process Expand Call prefix.
		assertTrue(buildUpError("{\"dsprcs:MfgProcess\": {\"id\": \"WP1\"}}", "V1").contains("Invalid Input"));
		String unknownError = buildUpError(input("NOPE"), "V1");
		assertTrue(unknownError.contains("Process Expand Call: ") && unknownError.contains("Unknown process id: NOPE"),
				unknownError);
	}

	@Test
	void buildUpDefaultVersionCarriesTheWholeMfgTree() throws Exception {
		assertWorkplan(buildUp(input("WP1"), null), List.of("mi1", "mi2", "mi3", "mi4", "mi5"));
	}

	@Test
	void buildUpDefaultVersionComparesEveryLimit() throws Exception {
		// The same input passes V1 but fails the default version on IS: 4.
		assertEquals("WP3", buildUp(input("WP3"), "V1").get("pid"));
		String limitError = buildUpError(input("WP3"), null);
		assertTrue(limitError.contains("BuildUp Computation Limit exceeded. IS: 4"), limitError);
	}
}
