package com.beldelia.common.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Null-safe reads of JSON text. Keys are taken as written, so "m.p" is one key, not a path.
 */
public class Jackson {

	public static final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Returns null for text that is not JSON.
	 */
	public static JsonNode create(String text) {
		try {
			return mapper.readTree(text);
		} catch (Exception e) {
			return null;
		}
	}

	public static String read(JsonNode node, String key) {
		JsonNode value = node.get(key);
		return value == null || value.isNull() ? "" : value.asText();
	}

	public static int readInt(JsonNode node, String key) {
		JsonNode value = node.get(key);
		return value == null ? 0 : value.asInt();
	}

	public static long readLong(JsonNode node, String key) {
		JsonNode value = node.get(key);
		return value == null ? 0 : value.asLong();
	}
}
