/*
 * Pairs a session value with its MetadataField, setting each one only when its key is present.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonObject;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MetadataSession implements Serializable {

    private String value;

    private MetadataField metadataField;

    public MetadataSession(JsonObject jObject) {
        if(jObject.has("value")){
            this.value = jsonNullToNA(jObject.get("value"));
        }

        // When present, the value must be a JSON object; a JSON null or any other type makes
        // getAsJsonObject throw.
        if(jObject.has("metadataField")) {
            this.metadataField = new MetadataField(jObject.get("metadataField")
                    .getAsJsonObject()
            );
        }



    }
}
