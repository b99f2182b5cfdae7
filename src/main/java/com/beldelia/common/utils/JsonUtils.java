/*
 * Builds the API's JSON error answer from a message.
 */
package com.beldelia.common.utils;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class JsonUtils {

	/**
	 * The API's error answer: {"error":true,"message":"..."}.
	 */
	public static String error(String message) {
		ObjectNode node = Jackson.mapper.createObjectNode();
		node.put("error", true);
		node.put("message", message);
		return node.toString();
	}
}
