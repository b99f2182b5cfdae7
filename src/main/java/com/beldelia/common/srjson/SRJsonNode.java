/*
 * Wraps a Jackson node so JSON can be built by chained calls. The add methods need an object node
 * and addToArray needs an array node, or the cast fails with ClassCastException.
 */
package com.beldelia.common.srjson;

import com.beldelia.common.utils.Jackson;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A JSON object, or an array made by addArray. The name labels the node; it is not written.
 */
public class SRJsonNode {

	public String name;
	protected JsonNode node;

	public SRJsonNode(String name) {
		this(name, Jackson.mapper.createObjectNode());
	}

	protected SRJsonNode(String name, JsonNode node) {
		this.name = name;
		this.node = node;
	}

	public SRJsonNode add(String key, String value) {
		((ObjectNode) node).put(key, value);
		return this;
	}

	public SRJsonNode add(String key, long value) {
		((ObjectNode) node).put(key, value);
		return this;
	}

	public SRJsonNode add(String key, boolean value) {
		((ObjectNode) node).put(key, value);
		return this;
	}

	/**
	 * Returns a wrapper of the new array, not this, so later calls on the result go into the
	 * array.
	 */
	public SRJsonNode addArray(String name) {
		return new SRJsonNode(name, ((ObjectNode) node).putArray(name));
	}

	/**
	 * Returns this, the array, so several items can be chained.
	 */
	public SRJsonNode addToArray(SRJsonNode item) {
		((ArrayNode) node).add(item.node);
		return this;
	}

	@Override
	public String toString() {
		return node.toString();
	}
}
