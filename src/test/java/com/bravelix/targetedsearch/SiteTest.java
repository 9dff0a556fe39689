package com.bravelix.targetedsearch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravelix.targetedsearch.model.FilterGroup;
import com.bravelix.targetedsearch.model.Folksonomy;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.Host;

/**
 * Starts the stand-in host with the seed for each test class and talks to it over HTTP, as a
 * user named by os_username.
 */
public abstract class SiteTest {

	protected static final String ACTIONS = "/plugins/targeted-search/";
	protected static Host host;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	@BeforeAll
	static void startHost() throws Exception {
		host = new Host(null, 0);
		FilterGroup.resetCaches();
		Folksonomy.resetCache();
	}

	@AfterAll
	static void stopHost() throws Exception {
		host.stop();
	}

	protected static String query(String user, String... parameters) {
		StringBuilder query = new StringBuilder("os_username=" + user);
		for (int i = 0; i + 1 < parameters.length; i += 2) {
			query.append('&').append(URLEncoder.encode(parameters[i], StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(parameters[i + 1], StandardCharsets.UTF_8));
		}
		return query.toString();
	}

	/**
	 * GET of a path, with the user and name/value pairs as its query.
	 */
	protected static HttpResponse<String> get(String user, String path, String... parameters) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(host.url() + path + "?" + query(user, parameters))).GET());
	}

	/**
	 * POST of a form: the user and name/value pairs as its body.
	 */
	protected static HttpResponse<String> post(String user, String path, String... parameters) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(host.url() + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(query(user, parameters))));
	}

	/**
	 * A multipart POST with the fields and the files (name to content) under the field "file".
	 */
	protected static HttpResponse<String> upload(String user, String path, Map<String, String> fields,
			Map<String, String> files) throws Exception {
		String boundary = "----standin" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		StringBuilder part = new StringBuilder();
		fields.forEach((name, value) -> part.append("--").append(boundary)
				.append("\r\nContent-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n").append(value).append("\r\n"));
		files.forEach((name, content) -> part.append("--").append(boundary)
				.append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(name)
				.append("\"\r\nContent-Type: text/plain\r\n\r\n").append(content).append("\r\n"));
		part.append("--").append(boundary).append("--\r\n");
		body.writeBytes(part.toString().getBytes(StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(URI.create(host.url() + path + "?os_username=" + user))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
	}

	/** The first group of each match of the pattern in the html, in order. */
	protected static List<String> all(String pattern, String html) {
		List<String> found = new ArrayList<String>();
		Matcher matcher = Pattern.compile(pattern).matcher(html);
		while (matcher.find()) {
			found.add(matcher.group(1));
		}
		return found;
	}

	/** The titles of the results in autoload-search's html, in order. */
	protected static List<String> titles(String html) {
		return all("<div class=\"search-result\"><a href=\"[^\"]*\">([^<]*)</a>", html);
	}

	/** The CQL that compose-cql answers for the search form's fields (the form always sends its query field). */
	protected static String compose(String... form) throws Exception {
		List<String> fields = new ArrayList<String>(List.of(form));
		if (!fields.contains("queryString")) {
			fields.addAll(List.of("queryString", ""));
		}
		HttpResponse<String> response = post("user", ACTIONS + "compose-cql.action", fields.toArray(new String[0]));
		JSONObject json = new JSONObject(response.body());
		assertTrue(json.getBoolean("success"), response.body());
		return json.getString("cql");
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
