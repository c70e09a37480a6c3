/*
 * Pairs a message string with a list of Vulnerability objects, both set only through the
 * constructor.
 */
package com.quanetro.scan.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

public @AllArgsConstructor @Getter class ProjectVulnerabilities {

	private String message;
	private List<Vulnerability> vulnerabilities;
}
