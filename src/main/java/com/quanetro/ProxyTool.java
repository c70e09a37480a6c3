package com.quanetro;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Reads the JVM's proxy properties (http.proxyHost, http.proxyPort, http.proxyUser and
 * http.proxyPassword) at each call, so a change is taken up by the next request.
 */
public class ProxyTool {

  private ProxyTool() {}

  public static ProxySettings getProxySettings() {
    return new ProxySettings(
        System.getProperty("http.proxyHost"),
        NumberUtils.toInt(System.getProperty("http.proxyPort"), 0),
        System.getProperty("http.proxyUser"),
        System.getProperty("http.proxyPassword"));
  }

  @Getter
  @AllArgsConstructor
  public static class ProxySettings {
    private String host;
    private int port;
    private String username;
    private String password;

    /** A proxy is used only when a host is set and the port is above 0. */
    public boolean isConfigured() {
      return StringUtils.isNotBlank(host) && port > 0;
    }
  }
}
