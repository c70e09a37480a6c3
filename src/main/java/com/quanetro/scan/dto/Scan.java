package com.quanetro.scan.dto;

import static com.quanetro.Util.jsonNullToNA;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A scan and its properties, read from the scan JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public @Getter
@NoArgsConstructor class Scan implements Serializable {

	/**
	 * Number of critical vulnerabilities detected in the scan.
	 */
	private int critical;
	/**
	 * Number of high vulnerabilities detected in the scan.
	 */
	private int high;
	/**
	 * Number of medium vulnerabilities detected in the scan.
	 */
	private int medium;
	/**
	 * Number of low vulnerabilities detected in the scan.
	 */
	private int low;
	/**
	 * Number of note vulnerabilities detected in the scan.
	 */
	private int note;
	/**
	 * Unique identifier for the scan.
	 */
	private String id;
	/**
	 * The organization (tenant) id associated with the scan.
	 */
	private String organizationId;
	/**
	 * The project to which the scan is associated
	 */
	private String projectId;
	/**
	 * The code archive that was uploaded prior to starting the scan.
	 */
	private String codeArtifactId;
	/**
	 * The status of the scan.
	 */
	private String status;
	/**
	 * The time the scan was created.
	 */
	private String createdTime;
	/**
	 * The time the scan started execution.
	 */
	private String startedTime;
	/**
	 * The time the scan completed execution.
	 */
	private String completedTime;
	/**
	 * Total time for the scan to complete.
	 */
	private int totalTime;
	/**
	 * Primary programming language associated to the project source code.
	 */
	private String language;
	/**
	 * A label to be associated with the scan.
	 */
	private String label;
	/**
	 * If the scan failed, will contain the description of the error.
	 */
	private String errorMessage;
	/**
	 * The user or service account that started the scan.
	 */
	private String createdBy;

	/**
	 * Populates the class attributes from the given JsonObject.
	 *
	 * @param e The JsonObject to read from.
	 */

	public Scan(JsonObject e) {
		// Each severity count is guarded by has(), so a missing count stays 0. A present count
		// that is not integer text still throws NumberFormatException.
		if (e.has("critical")) {
			this.critical = Integer.parseInt(jsonNullToNA(e.get("critical")));
		}
		if (e.has("high")) {
			this.high = Integer.parseInt(jsonNullToNA(e.get("high")));
		}
		if (e.has("medium")) {
			this.medium = Integer.parseInt(jsonNullToNA(e.get("medium")));
		}
		if (e.has("low")) {
			this.low = Integer.parseInt(jsonNullToNA(e.get("low")));
		}
		if (e.has("note")) {
			this.note = Integer.parseInt(jsonNullToNA(e.get("note")));
		}
		// The string fields are read unconditionally. Gson's get returns null for a missing
		// member, and that null is handed to jsonNullToNA.
		this.id = jsonNullToNA(e.get("id"));
		this.organizationId = jsonNullToNA(e.get("organizationId"));
		this.projectId = jsonNullToNA(e.get("projectId"));
		this.codeArtifactId = jsonNullToNA(e.get("codeArtifactId"));
		this.status = jsonNullToNA(e.get("status"));
		this.createdTime = jsonNullToNA(e.get("createdTime"));
		this.startedTime = jsonNullToNA(e.get("startedTime"));
		this.completedTime = jsonNullToNA(e.get("completedTime"));
		// totalTime is absent or null until the scan completes, and then stays 0. A decimal such
		// as "12.5" throws.
		String total = jsonNullToNA(e.get("totalTime"));
		if (!total.isEmpty()) {
			this.totalTime = Integer.parseInt(total);
		}
		this.language = jsonNullToNA(e.get("language"));
		this.label = jsonNullToNA(e.get("label"));
		this.errorMessage = jsonNullToNA(e.get("errorMessage"));
		this.createdBy = jsonNullToNA(e.get("createdBy"));
	}
}
