package com.quanetro.scan.dto;

import static com.quanetro.Util.jsonNullToNA;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The portion of the artifact contents within the specified region.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter
@NoArgsConstructor class Snippet implements Serializable {

	/**
	 * The portion of the artifact contents within the specified region.
	 */
	private String text;

	/**
	 * An alternate rendered representation of the snippet (e.g., a version of the
	 * snippet that includes syntax highlighting escape sequences).
	 */
	private Message rendered;

	/**
	 * text and rendered are independent and stay null when absent. rendered is parsed as a
	 * Message, so only its text member is read.
	 */
	public Snippet(JsonObject e) {
		if (e.has("text")) {
			this.text = jsonNullToNA(e.get("text"));
		}
		if (e.has("rendered") && !e.get("rendered").isJsonNull()) {
			this.rendered = new Message(e.get("rendered").getAsJsonObject());
		}
	}
}
