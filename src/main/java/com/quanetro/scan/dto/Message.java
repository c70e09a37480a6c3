package com.quanetro.scan.dto;

import static com.quanetro.Util.jsonNullToNA;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Encapsulates a message intended to be read by the end user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter
@NoArgsConstructor class Message implements Serializable {

	/**
	 * A plain text message string or format string.
	 */
	private String text;

	/**
	 * An absent text member leaves text null. Only a present one, including JSON null, goes to
	 * jsonNullToNA.
	 */
	public Message(JsonObject e) {
		if (e.has("text")) {
			this.text = jsonNullToNA(e.get("text"));
		}
	}
}
