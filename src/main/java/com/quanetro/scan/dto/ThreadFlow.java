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
 * Describes a sequence of code locations that specify a path through a single
 * thread of execution such as an operating system or fiber.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter
@NoArgsConstructor class ThreadFlow implements Serializable {

	/**
	 * The locations visited in this thread flow.
	 */
	private List<Location> locations = new ArrayList<>();

	public ThreadFlow(JsonObject e) {
		// Locations are added in array order. A missing, JSON-null or empty array leaves the list
		// empty. isJsonNull is checked first because getAsJsonArray throws on JsonNull.
		if (e.has("locations") && !(e.get("locations").isJsonNull() || e.get("locations").getAsJsonArray().isEmpty())) {
			JsonArray arr = e.get("locations").getAsJsonArray();
			for (JsonElement el : arr) {
				Location l = new Location(el.getAsJsonObject());
				this.locations.add(l);
			}
		}
	}
}
