/*
 * Reads the whole POST body as UTF-8 text and passes it, with a new Context, the session and the
 * servlet context, to DELWebViewerBuildUp, whose answer is written back as JSON. Only the exact
 * servlet path /buildup/test selects getBuildUpContentTest; every other mapped path goes to
 * getBuildUpContent.
 */
package com.lanvebex.buildup;

import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import matrix.db.Context;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * POST /buildup expands the input and runs the build-up app on it (query parameter version: V1, or
 * absent for the default); POST /buildup/test runs the app on the body as given.
 */
@WebServlet({ "/buildup", "/buildup/test" })
public class DELWebViewerBuildUpServlet extends HttpServlet {
	private static final XLogger _logger = XLoggerFactory.getXLogger("DELWebViewerBuildUpServlet");

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String payload = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		String output;
		try {
			if ("/buildup/test".equals(request.getServletPath())) {
				output = DELWebViewerBuildUp.getBuildUpContentTest(new Context(), request.getSession(),
						getServletContext(), payload);
			} else {
				output = DELWebViewerBuildUp.getBuildUpContent(new Context(), request.getSession(),
						getServletContext(), payload, request.getParameter("version"));
			}
		} catch (Exception e) {
			// An exception from either call ends the request with status 500 and its message as
			// plain text. String.valueOf writes the text null when the message is null, because
			// write would throw on a null string.
			_logger.debug("doPost -> " + e.getMessage());
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.setContentType("text/plain;charset=UTF-8");
			response.getWriter().write(String.valueOf(e.getMessage()));
			return;
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(output);
	}
}
