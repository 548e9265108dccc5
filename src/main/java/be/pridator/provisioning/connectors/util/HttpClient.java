/*
 * Sends one HTTP request per call over HttpURLConnection to a base URL built from the endpoint,
 * with a basic Authorization value computed once in the constructor when that type is chosen. The
 * shorter request overloads funnel into the five-argument one, which always asks for JSON and
 * writes a UTF-8 JSON body when one is given. It wraps the status code and response text in a
 * Response, or returns null on an IOException.
 */
package be.pridator.provisioning.connectors.util;

import be.personify.util.http.HttpAuthenticationType;
import be.personify.util.http.HttpMethod;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends JSON requests to one endpoint (host:port) over http, or https when ssl is set.
 */
public class HttpClient {

	private static final Logger logger = LogManager.getLogger(HttpClient.class);

	private String baseUrl;
	private String authorization = null;

	public HttpClient(String endpoint, boolean ssl, HttpAuthenticationType authenticationType, String user, String password) {
		// Each uri is appended as is, so it must start with its own slash.
		this.baseUrl = (ssl ? "https://" : "http://") + endpoint;
		if (authenticationType == HttpAuthenticationType.BASIC) {
			this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		}
	}

	public Response request(String uri, HttpMethod method) {
		// Timeouts of 0 mean the connection waits without limit.
		return request(uri, method, null, 0, 0);
	}

	public Response request(String uri, HttpMethod method, int connectTimeout, int readTimeout) {
		return request(uri, method, null, connectTimeout, readTimeout);
	}

	/**
	 * Returns null when the request can not be made at all; an error code comes back as a response
	 * with the error body.
	 */
	public Response request(String uri, HttpMethod method, String body, int connectTimeout, int readTimeout) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + uri).openConnection();
			connection.setRequestMethod(method.name());
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			connection.setRequestProperty("Accept", "application/json");
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = connection.getResponseCode();
			// From 400 up the body comes on the error stream, which can be null; the body is then
			// null too.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			String responseBody = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			connection.disconnect();
			return new Response(code, responseBody);
		} catch (IOException e) {
			// The trailing exception is logged as the cause, not put into a placeholder; a
			// malformed URL or a method name HttpURLConnection rejects also ends here.
			logger.error("can not {} {}{}", method, baseUrl, uri, e);
			return null;
		}
	}

	public static class Response {

		private int code;
		private String body;

		public Response(int code, String body) {
			this.code = code;
			this.body = body;
		}

		public int getCode() {
			return code;
		}

		public String getBody() {
			return body;
		}

		/**
		 * Only 2xx counts: 204 is a success, while 301 and 404 are not.
		 */
		public boolean isSucces() {
			return code >= 200 && code < 300;
		}

	}

}
