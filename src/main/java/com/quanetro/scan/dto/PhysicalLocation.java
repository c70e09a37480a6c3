package com.quanetro.scan.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Specifies a location within a physical artifact.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter
@NoArgsConstructor class PhysicalLocation implements Serializable {

	/**
	 * The location of the artifact.
	 */
	private ArtifactLocation artifactLocation;

	/**
	 * Specifies a portion of the artifact.
	 */
	private Region region;

	/**
	 * Specifies a portion of the artifact that encloses the region. Allows a viewer
	 * to display additional context around the region.
	 */
	private Region contextRegion;

	/**
	 * Each part is optional and stays null when absent. region and contextRegion are read
	 * independently, so either may be set alone, and any present one must be a JSON object.
	 */
	public PhysicalLocation(JsonObject e) {
		if (e.has("artifactLocation")) {
			this.artifactLocation = new ArtifactLocation(e.get("artifactLocation").getAsJsonObject());
		}
		if (e.has("region")) {
			this.region = new Region(e.get("region").getAsJsonObject());
		}
		if (e.has("contextRegion")) {
			this.contextRegion = new Region(e.get("contextRegion").getAsJsonObject());
		}
	}
}
