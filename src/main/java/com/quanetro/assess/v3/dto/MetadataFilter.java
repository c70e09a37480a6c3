/*
 * Reads a metadata filter from a Gson object, copying id, fieldType, label and agentLabel only
 * when their keys exist. Each element of a non-empty values array becomes a Value, kept in array
 * order. Lombok generates getters but no setters, so the fields are fixed after construction apart
 * from the list that getValues returns.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
public class MetadataFilter implements Serializable {

    private String id;

    private String fieldType;

    private String label;

    /**
     * Transient, so Java serialization skips it and a deserialized filter holds null here rather
     * than a list.
     */
    private transient List<Value> values = new ArrayList<>();

    private String agentLabel;

    public MetadataFilter(JsonObject jObject) {
        if(jObject.has("id")){
            this.id = jsonNullToNA(jObject.get("id"));
        }
        if(jObject.has("fieldType")){
            this.fieldType = jsonNullToNA(jObject.get("fieldType"));
        }
        if(jObject.has("label")){
            this.label = jsonNullToNA(jObject.get("label"));
        }

        // An absent key, a JSON null or an empty array leaves the list empty; each element must be
        // an object or getAsJsonObject throws.
        if ( jObject.has("values") && !jObject.get("values").isJsonNull() && !jObject.get("values").getAsJsonArray().isEmpty() ) {
            JsonArray jArray = jObject.get("values").getAsJsonArray();


            for ( JsonElement valueElement : jArray ) {
                Value value = new Value(valueElement.getAsJsonObject());
                this.values.add(value);
            }
        }

        if(jObject.has("agentLabel")){
            this.agentLabel = jsonNullToNA(jObject.get("agentLabel"));
        }

    }
}
