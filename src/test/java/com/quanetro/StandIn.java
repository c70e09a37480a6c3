/*
 * Gives tests the username, organisation key, API key, service key and DeviceDetails their clients
 * send, a fresh parse of stubs/data.json on each store() call, and clients built on a base URL.
 * StandInServer compares these against the store's credentials and organization_uuid, so the
 * constants and the file must agree.
 */
package com.quanetro;

import com.quanetro.assess.v3.AssessV3APIClient;
import com.quanetro.scan.ScanAPIClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test helper: the stand-in's store and credentials (stubs/data.json) and clients that use them. */
public final class StandIn {
  public static final String USER = "standin.user";
  public static final String ORG = "org-7f3a";
  public static final String API_KEY = "STANDIN-API-KEY";
  public static final String SERVICE_KEY = "STANDIN-SERVICE-KEY";
  public static final DeviceDetails DEVICE =
      new DeviceDetails("Linux", "6.1", "tests", "1.0", "17", "unit tests", "junit");

  private StandIn() {}

  public static JsonObject store() {
    try {
      // The relative path resolves against the working directory, so tests must run where stubs/
      // lies; parsing anew on each call keeps one server's changes out of the next store.
      return JsonParser.parseString(Files.readString(Path.of("stubs/data.json"))).getAsJsonObject();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static AssessV3APIClient assess(String baseUrl) {
    // Argument order: username, base URL, organisation key, API key, service key.
    return new AssessV3APIClient(USER, baseUrl, ORG, API_KEY, SERVICE_KEY, DEVICE);
  }

  public static ScanAPIClient scan(String baseUrl) {
    return new ScanAPIClient(USER, baseUrl, ORG, API_KEY, SERVICE_KEY, DEVICE);
  }
}
