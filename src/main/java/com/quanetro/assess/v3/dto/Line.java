/*
 * Builds a line of text from a Gson object. Each element of a non-empty fragments array becomes a
 * Fragment, in array order. The text value is passed through jsonNullToNA only when its key
 * exists, so it stays null otherwise.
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
import lombok.Setter;

@Getter
@Setter
public class Line implements Serializable {

    private List<Fragment> fragments = new ArrayList<>();

    private String text;

    public Line(JsonObject jObject) {

        // An absent key, a JSON null or an empty array leaves the list empty; a value that is not
        // an array makes getAsJsonArray throw.
        if (jObject.has("fragments") && !jObject.get("fragments").isJsonNull() && !jObject.get("fragments").getAsJsonArray().isEmpty() ) {
            JsonArray jArray = jObject.get("fragments").getAsJsonArray();
            for (JsonElement fragmentElement : jArray) {
                Fragment fragment = new Fragment(fragmentElement.getAsJsonObject());
                this.fragments.add(fragment);
            }
        }

        if(jObject.has("text")){
            this.text = jsonNullToNA(jObject.get("text"));
        }

    }


}
