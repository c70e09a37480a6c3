package com.quanetro.scan.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A set of threadFlows which together describe a pattern of code execution relevant to
 * detecting a result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter
@NoArgsConstructor class CodeFlow {

	/**
	 * A message relevant to the code flow.
	 */
	private Message message;

	/**
	 * One or more ThreadFlow objects which together describe a pattern of code
	 * execution relevant to detecting a result
	 */
	private List<ThreadFlow> threadFlows = new ArrayList<>();

	public CodeFlow(JsonObject e) {
		if (e.has("message")) {
			// A JSON-null message throws here, because getAsJsonObject rejects JsonNull.
			this.message = new Message(e.get("message").getAsJsonObject());
		}
		// A missing, JSON-null or empty threadFlows array leaves the list empty, never null.
		// isJsonNull must be tested first because getAsJsonArray throws on JsonNull.
		if (e.has("threadFlows")
				&& !(e.get("threadFlows").isJsonNull() || e.get("threadFlows").getAsJsonArray().isEmpty())) {
			JsonArray arr = e.get("threadFlows").getAsJsonArray();
			for (JsonElement el : arr) {
				ThreadFlow th = new ThreadFlow(el.getAsJsonObject());
				this.threadFlows.add(th);
			}
		}
	}
}
