package com.beldelia.common.srjson;

/**
 * The root object of a JSON text, e.g. {"tables":[{"n":"sr_users"}]}.
 */
public class SRJson extends SRJsonNode {

	public SRJson() {
		super("root");
	}
}
