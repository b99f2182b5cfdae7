package com.beldelia.common.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

public class Utils {

	/**
	 * Returns false when the sleep was interrupted.
	 */
	public static boolean sleep(long ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	/**
	 * Blank or non-numeric text gives 0.
	 */
	public static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static long toLong(String value) {
		try {
			return Long.parseLong(value.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * One line for logs: the exception class, its message and where it was thrown.
	 */
	public static String exception(Exception e) {
		StackTraceElement[] trace = e.getStackTrace();
		return e.getClass().getName() + ": " + e.getMessage() + (trace.length > 0 ? " at " + trace[0] : "");
	}

	public static String stackTraceToString(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	public static String date() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * A span in days, hours and minutes, e.g. 4,320,000 ms gives "1h 12m".
	 */
	public static String timePast(long ms) {
		long minutes = ms / 60000;
		long hours = minutes / 60;
		long days = hours / 24;
		return (days > 0 ? days + "d " : "") + (hours > 0 ? hours % 24 + "h " : "") + minutes % 60 + "m";
	}

	/**
	 * Posts the body and returns the response body as the message. A failed call or an HTTP error
	 * status is an error result.
	 */
	public static CallResult post(String url, String body) {
		try {
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
					.header("Content-Type", "text/xml; charset=utf-8")
					.POST(HttpRequest.BodyPublishers.ofString(body)).build();
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() >= 400) return CallResult.error("HTTP " + response.statusCode() + " " + response.body());
			return CallResult.success(response.body());
		} catch (Exception e) {
			return CallResult.error("Post failed " + url + ": " + exception(e), e);
		}
	}
}
