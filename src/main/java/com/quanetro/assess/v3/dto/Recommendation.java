/*
 * Reads a recommendation's text, formattedText and a map of formatting variables from a Gson
 * object. Text and formattedText are always read through jsonNullToNA. The map keeps its empty
 * default unless the formattedTextVariables key is present.
 */
package com.quanetro.assess.v3.dto;

import static com.quanetro.Util.jsonNullToNA;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class Recommendation implements Serializable {
	private static final long serialVersionUID = 1L;

	private String text;
	
	private Map<String, String> formattedTextVariables = new HashMap<>();
	
	private String formattedText;

    public Recommendation(JsonObject jObject) {

        this.text = jsonNullToNA(jObject.get("text"));

        if(jObject.has("formattedTextVariables")){
            if(jObject.get("formattedTextVariables").equals("{}")){

            }else {
                this.formattedTextVariables = parseFormattedTextVariables(jObject.getAsJsonObject("formattedTextVariables"));
            }

        }
        this.formattedText = jsonNullToNA(jObject.get("formattedText"));

    }
	
	/**
	 * Copies each member into a new map as a string, so {"count": 3} yields count mapped to "3". A
	 * null argument yields an empty map, and a member that is a nested object or JSON null makes
	 * getAsString throw.
	 */
	private Map<String, String> parseFormattedTextVariables(JsonObject jsonFormattedTextVariables) {
		Map<String, String> formattedTextVariablesMap = new HashMap<>();
		if(jsonFormattedTextVariables != null) {
			for (Map.Entry<String, JsonElement> entry : jsonFormattedTextVariables.entrySet()) {
				String key = entry.getKey();
				JsonElement value = entry.getValue();
				formattedTextVariablesMap.put(key, value.getAsString());
			}
		}
		return formattedTextVariablesMap;
	}
}
