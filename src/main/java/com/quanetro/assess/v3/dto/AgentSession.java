/*
 * Holds one agent session read from a Gson object: its id through jsonNullToNA and one
 * MetadataSession per element of metadataSessions; the no-argument constructor leaves the id null
 * and the list empty.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class AgentSession implements Serializable {

    private String agentSessionId;

    private List<MetadataSession> metadataSessions = new ArrayList<>();

    public AgentSession(JsonObject jObject) {
        this.agentSessionId = jsonNullToNA(jObject.get("agentSessionId"));
        // Absent or JSON-null metadataSessions leaves the list empty; each element must be an
        // object, or getAsJsonObject throws.
        if (jObject.has("metadataSessions") && !jObject.get("metadataSessions").isJsonNull()) {
            for (JsonElement sessionElement : jObject.getAsJsonArray("metadataSessions")) {
                this.metadataSessions.add(new MetadataSession(sessionElement.getAsJsonObject()));
            }
        }
    }
}
