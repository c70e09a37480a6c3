/*
 * Reads one trace event from a Gson object: id, type and description as text, and the codeView and
 * dataView lists, each filled by its own readLines call from the lines array of that view, in
 * array order.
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
public class Event implements Serializable {

    private String id;

    private String type;

    private String description;

    private List<Line> codeView = new ArrayList<>();

    private List<Line> dataView = new ArrayList<>();

    public Event(JsonObject jObject) {
        this.id = jsonNullToNA(jObject.get("id"));
        this.type = jsonNullToNA(jObject.get("type"));
        this.description = jsonNullToNA(jObject.get("description"));
        readLines(jObject, "codeView", this.codeView);
        readLines(jObject, "dataView", this.dataView);
    }

    /** Reads the "lines" array of the named object; an absent or null one leaves the list empty. */
    private static void readLines(JsonObject jObject, String key, List<Line> target) {
        // A view that is a primitive or array counts as absent, but a lines member that is JSON
        // null or not an array makes getAsJsonArray throw, and an element that is not an object
        // makes getAsJsonObject throw.
        if (jObject.has(key) && jObject.get(key).isJsonObject()
                && jObject.getAsJsonObject(key).has("lines")) {
            for (JsonElement lineElement : jObject.getAsJsonObject(key).getAsJsonArray("lines")) {
                target.add(new Line(lineElement.getAsJsonObject()));
            }
        }
    }
}
