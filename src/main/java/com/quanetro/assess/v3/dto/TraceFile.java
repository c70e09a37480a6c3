package com.quanetro.assess.v3.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * The traces of one application grouped by the file or class their location chapters name; the
 * ones without such a chapter are kept as unmapped.
 */
@Getter
public class TraceFile implements Serializable {

    private int count;

    @Setter
    private List<String> tagsInOrganization = new ArrayList<>();

    private Map<String, List<VulnerabilityDetails>> fileVulnerabilities = new HashMap<>();

    private List<VulnerabilityDetails> unMappedTraces = new ArrayList<>();

    public void incrementCount() {
        this.count++;
    }

    public void addFileVulnerabilities(String fileName, VulnerabilityDetails vulnerabilityDetails) {
        this.fileVulnerabilities.computeIfAbsent(fileName, key -> new ArrayList<>()).add(vulnerabilityDetails);
    }

    public void addUnMappedTraces(VulnerabilityDetails vulnerabilityDetails) {
        this.unMappedTraces.add(vulnerabilityDetails);
    }
}
