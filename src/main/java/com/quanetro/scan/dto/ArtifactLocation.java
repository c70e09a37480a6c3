package com.quanetro.scan.dto;

import static com.quanetro.Util.jsonNullToNA;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * An artifact location within the repository.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter
@NoArgsConstructor class ArtifactLocation implements Serializable {

	/**
	 * A string containing a valid relative or absolute URI.
	 */
	private String uri;

	/**
	 * Optional. The value of the base URI that this property refers to. The value
	 * of this property MUST be a key in the originalUriBaseIds dictionary of the
	 * run in which the result containing this location was detected.
	 */
	private String uriBaseId;

	/**
	 * Only members that are present are read, so an absent uri or uriBaseId stays null. A present
	 * one, even JSON null, is passed to jsonNullToNA.
	 */
	public ArtifactLocation(JsonObject e) {
		if (e.has("uri")) {
			this.uri = jsonNullToNA(e.get("uri"));
		}
		if (e.has("uriBaseId")) {
			this.uriBaseId = jsonNullToNA(e.get("uriBaseId"));
		}
	}
}
