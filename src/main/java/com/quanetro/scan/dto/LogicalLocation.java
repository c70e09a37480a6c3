package com.quanetro.scan.dto;

import static com.quanetro.Util.jsonNullToNA;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A logical location associated with the result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter
@NoArgsConstructor class LogicalLocation implements Serializable {

	/**
	 * The human-readable name of the logical location.
	 */
	private String name;

	/**
	 * The machine-readable name for the logical location, such as a mangled function
	 * name provided by a C++ compiler that encodes calling convention, return type
	 * and other details along with the function name.
	 */
	private String fullyQualifiedName;

	/**
	 * There is no has() check here, unlike the sibling classes. Gson's get returns null for a
	 * missing member, so jsonNullToNA receives null.
	 */
	public LogicalLocation(JsonObject e) {
		this.name = jsonNullToNA(e.get("name"));
		this.fullyQualifiedName = jsonNullToNA(e.get("fullyQualifiedName"));
	}

}
