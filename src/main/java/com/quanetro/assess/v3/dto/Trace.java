/*
 * Reads one trace from a Gson object: uuid, title, rule_name into ruleName, severity and status as
 * text, then one Link per element of links, in order.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

@Getter
public class Trace implements Serializable {

    private String uuid;

    private String title;

    private String ruleName;

    private String severity;

    private String status;

    private List<Link> links = new ArrayList<>();

    public Trace(JsonObject jObject) {
        this.uuid = jsonNullToNA(jObject.get("uuid"));
        this.title = jsonNullToNA(jObject.get("title"));
        this.ruleName = jsonNullToNA(jObject.get("rule_name"));
        this.severity = jsonNullToNA(jObject.get("severity"));
        this.status = jsonNullToNA(jObject.get("status"));
        // Absent or JSON-null links leave the list empty; a links member that is not an array
        // makes getAsJsonArray throw, and each element must be an object.
        if (jObject.has("links") && !jObject.get("links").isJsonNull()) {
            for (JsonElement linkElement : jObject.getAsJsonArray("links")) {
                this.links.add(new Link(linkElement.getAsJsonObject()));
            }
        }
    }
}
