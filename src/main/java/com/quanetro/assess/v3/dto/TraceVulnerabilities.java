package com.quanetro.assess.v3.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Plain holder of one trace fetch: the BulkData message and the parsed traces.
 */
@AllArgsConstructor
@Getter
public class TraceVulnerabilities {

    private String message;

    private List<Trace> traces;
}
