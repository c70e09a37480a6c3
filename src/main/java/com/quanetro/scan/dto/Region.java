package com.quanetro.scan.dto;

import static com.quanetro.Util.jsonNullToNA;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A region within an artifact where a result was detected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter
@NoArgsConstructor class Region implements Serializable {

	/**
	 * The line number of the first character in the region.
	 */
	private int startLine;

	/**
	 * The portion of the artifact contents within the specified region.
	 */
	private Snippet snippet;

	public Region(JsonObject e) {
		if (e.has("startLine")) {
			// startLine stays 0 when absent. A present value whose text is not an integer throws
			// NumberFormatException.
			this.startLine = Integer.parseInt(jsonNullToNA(e.get("startLine")));
		}
		if (e.has("snippet")) {
			this.snippet = new Snippet(e.get("snippet").getAsJsonObject());
		}
	}
}
