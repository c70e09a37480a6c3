package com.quanetro;

import com.google.gson.JsonArray;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Data class containing the final, cumulative JSON object that needs to be sent to the consumer */
@AllArgsConstructor
@Getter
public class BulkData {
  /** custom message for scenarios which need it */
  private String message;

  /** cumulative JSON object that are fetched through pagination */
  private JsonArray jsonArray;
}
