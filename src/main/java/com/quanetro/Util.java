/*
 * Helper for turning JSON elements into display strings.
 */
package com.quanetro;

import com.google.gson.JsonElement;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class Util {

  private Util() {
    // Throwing here blocks creating an instance, even through reflection.
    throw new IllegalAccessError("Utility class");
  }
  /**
   * Returns "" for a missing element, JSON null, or the text UNKNOWN_VALUE or NA_VALUE in any
   * letter case. A JSON object makes getAsString throw.
   */
  public static String jsonNullToNA(JsonElement jsonElement) {

    if ((jsonElement == null)
            || (jsonElement.isJsonNull())
            || jsonElement.getAsString().equalsIgnoreCase("UNKNOWN_VALUE")
            || jsonElement.getAsString().equalsIgnoreCase("NA_VALUE")) {
      return "";
    }
    return jsonElement.getAsString();
  }
}
