/*
 * Holds the plugin, IDE and OS values that make up the User-Agent string RequestBuilderUtil sends.
 */
package com.quanetro;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class DeviceDetails {
  private String osName;
  private String osVersion;
  private String pluginName;
  private String pluginVersion;
  private String ideVersion;
  private String description;
  private String platform;

  /**
   * Define the format for User Agent, ex.
   * pluginName/pluginVersion(platform=platform;version=ideVersion;os=osName;version=osVersion)
   */
  public String getDeviceDetails() {
    // Fields are joined as they stand, so a null shows up as "null". Example: p, 1.0, x, 2, Linux,
    // 6 gives p/1.0(platform=x;version=2;os=Linux;version=6).
    return this.pluginName
        + "/"
        + this.pluginVersion
        + "("
        + "platform="
        + this.platform
        + ";"
        + "version="
        + this.ideVersion
        + ";"
        + "os="
        + this.osName
        + ";"
        + "version="
        + this.osVersion
        + ")";
  }
}
