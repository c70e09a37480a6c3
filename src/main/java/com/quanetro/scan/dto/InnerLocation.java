package com.quanetro.scan.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * An object that describes a relevant location within a threadFlow.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter
@NoArgsConstructor class InnerLocation implements Serializable {

	/**
	 * An object that specifies a location within a physical artifact.
	 */
	private PhysicalLocation physicalLocation;

	/**
	 * An array of logicalLocation objects, one for each of the logical location(s)
	 * that represent the length of the call stack. For a call stack with a
	 * “program counter” at its leaf frame, the first element of this array contains
	 * the logical location of the program counter at its leaf frame, the second
	 * element of the array contains the logical location of the frame’s caller, and
	 * so forth.
	 */
	private List<LogicalLocation> logicalLocations = new ArrayList<>();

	/**
	 * A message relevant to the location.
	 */
	private Message message;

	/**
	 * Every member is optional. Absent members leave physicalLocation and message null and
	 * logicalLocations empty.
	 */
	public InnerLocation(JsonObject e) {
		if (e.has("physicalLocation")) {
			// Unlike the array below, a JSON-null physicalLocation is not skipped and throws in
			// getAsJsonObject.
			this.physicalLocation = new PhysicalLocation(e.get("physicalLocation").getAsJsonObject());
		}
		// isJsonNull is tested before getAsJsonArray, which throws on JsonNull. Array order is
		// kept, so element 0 stays the leaf frame.
		if (e.has("logicalLocations") && !(e.get("logicalLocations").isJsonNull()
				|| e.get("logicalLocations").getAsJsonArray().isEmpty())) {
			JsonArray arr = e.get("logicalLocations").getAsJsonArray();
			for (JsonElement el : arr) {
				LogicalLocation ll = new LogicalLocation(el.getAsJsonObject());
				this.logicalLocations.add(ll);
			}
		}
		if (e.has("message")) {
			this.message = new Message(e.get("message").getAsJsonObject());
		}
	}
}
