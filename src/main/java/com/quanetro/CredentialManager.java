package com.quanetro;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CredentialManager {

  /** user name */
  private String username;

  /**
   * service key is the authentication key used to communicate with Contrast Security's RestFull API
   */
  private String serviceKey;

  /** AssessEndpoints ApiKey */
  private String apiKey;

  /** Contrast Security organization key */
  private String organisationKey;

  /** AssessEndpoints URL */
  private String baseUrl;

  /** AssessEndpoints Port */
  private String port;

  /**
   * Leaves port null; only its setter assigns it. RequestBuilderUtil adds auth headers only when
   * username, apiKey and serviceKey are all non-blank.
   */
  public CredentialManager(
      String username,
      String baseUrl,
      String organisationKey,
      String apiKey,
      String serviceKey) {
    super();
    this.username = username;
    this.baseUrl = baseUrl;
    this.organisationKey = organisationKey;
    this.apiKey = apiKey;
    this.serviceKey = serviceKey;
  }
}
