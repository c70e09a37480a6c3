/*
 * Builds one Assess client and one Scan client from the same five command-line arguments and a
 * fixed DeviceDetails, then prints three listings in turn: applications, the organisation's traces
 * and the scan projects.
 */
package com.quanetro.example;

import com.quanetro.DeviceDetails;
import com.quanetro.assess.v3.AssessV3APIClient;
import com.quanetro.scan.ScanAPIClient;

/**
 * Creates both clients and prints the applications, the organisation's vulnerabilities and the
 * scan projects. Arguments: baseUrl username organisationKey apiKey serviceKey.
 */
public class Example {

  public static void main(String[] args) {
    DeviceDetails device =
        new DeviceDetails("Linux", "6.1", "example", "1.0", "17", "Example run", "cli");
    // The clients take the username first and the base URL second, so args[1] and args[0] are
    // swapped here; fewer than five arguments end in ArrayIndexOutOfBoundsException.
    AssessV3APIClient assess = new AssessV3APIClient(args[1], args[0], args[2], args[3], args[4], device);
    ScanAPIClient scan = new ScanAPIClient(args[1], args[0], args[2], args[3], args[4], device);

    System.out.println("Applications:");
    assess.getApplications().forEach(app ->
        System.out.println("  " + app.getAppId() + "  " + app.getName() + " (" + app.getLanguage() + ")"));
    System.out.println("Vulnerabilities in the organisation:");
    assess.getAllVulnerabilitiesInOrg().getTraces().forEach(trace ->
        System.out.println("  " + trace.getSeverity() + "  " + trace.getUuid() + "  " + trace.getTitle() + "  [" + trace.getStatus() + "]"));
    System.out.println("Scan projects:");
    scan.getProjects().forEach(project ->
        System.out.println("  " + project.getId() + "  " + project.getName() + "  critical=" + project.getCritical() + " high=" + project.getHigh()));
  }
}
