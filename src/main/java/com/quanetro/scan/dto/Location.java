package com.quanetro.scan.dto;

import static com.quanetro.Util.jsonNullToNA;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A location visited by an analysis tool while simulating or monitoring the execution of a
 * program.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter
@NoArgsConstructor class Location implements Serializable {

	/**
	 * An enumerated value which identifies how important it is that this location be
	 * reviewed during triage of analysis results.
	 */
	private String importance;

	/**
	 * The code location.
	 */
	private InnerLocation location;

	/**
	 * Both members are optional and stay null when absent. A present location must be a JSON
	 * object, or getAsJsonObject throws.
	 */
	public Location(JsonObject e) {
		if (e.has("importance")) {
			this.importance = jsonNullToNA(e.get("importance"));
		}
		if (e.has("location")) {
			this.location = new InnerLocation(e.get("location").getAsJsonObject());
		}
	}
}
