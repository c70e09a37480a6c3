/*
 * Builds a project record from a Gson JsonObject in one constructor pass: scalar fields go through
 * jsonNullToNA, the counts and archived flag are then parsed from that string, and the two string
 * lists are filled only from arrays that are present, non-null and non-empty. The no-argument
 * constructor leaves both lists empty and every other field at its default.
 */
package com.quanetro.scan.dto;

import static com.quanetro.Util.jsonNullToNA;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * This class represents a Project object and its getters.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter
@NoArgsConstructor @ToString class Project implements Serializable {

	private String id;
	private String organizationId;
	private String name;
	private boolean archived;
	private String language;
	private int critical;
	private int high;
	private int medium;
	private int low;
	private int note;
	private String lastScanTime;
	private int completedScans;
	private String lastScanId;
	private String createdBy;
	private List<String> vulnerableLanguages = new ArrayList<>();
	/**
	 * Transient, so Java serialization drops it; it holds the String from jsonNullToNA despite its
	 * Object type.
	 */
	private transient Object parentId;
	private String branch;
	private List<String> tags = new ArrayList<>();

	/**
	 * Populates the class attributes from the given JsonObject.
	 *
	 * @param e The JsonObject to read from.
	 */

	public Project(JsonObject e) {
		this.id = jsonNullToNA(e.get("id"));
		this.organizationId = jsonNullToNA(e.get("organizationId"));
		this.name = jsonNullToNA(e.get("name"));
		// Boolean.parseBoolean gives true only for "true" in any letter case and false for any
		// other string, so this line never throws.
		this.archived = Boolean.parseBoolean(jsonNullToNA(e.get("archived")));
		this.language = jsonNullToNA(e.get("language"));
		// Integer.parseInt throws NumberFormatException for a decimal such as "3.0" or a
		// non-numeric string, which aborts the whole constructor.
		this.critical = Integer.parseInt(jsonNullToNA(e.get("critical")));
		this.high = Integer.parseInt(jsonNullToNA(e.get("high")));
		this.medium = Integer.parseInt(jsonNullToNA(e.get("medium")));
		this.low = Integer.parseInt(jsonNullToNA(e.get("low")));
		this.note = Integer.parseInt(jsonNullToNA(e.get("note")));
		this.lastScanTime = jsonNullToNA(e.get("lastScanTime"));
		this.completedScans = Integer.parseInt(jsonNullToNA(e.get("completedScans")));
		this.lastScanId = jsonNullToNA(e.get("lastScanId"));
		this.createdBy = jsonNullToNA(e.get("createdBy"));
		if (e.has("vulnerableLanguages")) {
			// A JSON null or empty array leaves the list empty; each element must be a JSON
			// primitive for getAsString.
			if (e.get("vulnerableLanguages").isJsonNull() || e.get("vulnerableLanguages").getAsJsonArray().isEmpty()) {
				// ignore
			} else {
				e.getAsJsonArray("vulnerableLanguages").forEach(x -> {
					this.vulnerableLanguages.add(x.getAsString());
				});
			}
		}
		this.parentId = jsonNullToNA(e.get("parentId"));
		this.branch = jsonNullToNA(e.get("branch"));
		if (e.has("tags")) {
			if (e.get("tags").isJsonNull() || e.get("tags").getAsJsonArray().isEmpty()) {
				// ignore
			} else {
				e.getAsJsonArray("tags").forEach(x -> {
					this.tags.add(x.getAsString());
				});
			}
		}
	}
}
