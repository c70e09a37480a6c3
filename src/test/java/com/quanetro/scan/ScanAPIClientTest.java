/*
 * Checks each Scan client call against one StandInServer shared by the whole class, started before
 * the first test and stopped after the last. Sharing works because every scan route is a GET that
 * reads the store without changing it. Expected ids and values are those in stubs/data.json.
 */
package com.quanetro.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quanetro.CustomException;
import com.quanetro.StandIn;
import com.quanetro.scan.dto.Project;
import com.quanetro.scan.dto.Scan;
import com.quanetro.stub.StandInServer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScanAPIClientTest {

  private static StandInServer standIn;
  private static ScanAPIClient client;

  @BeforeAll
  static void start() throws Exception {
    standIn = StandInServer.start(0, StandIn.store());
    client = StandIn.scan("http://127.0.0.1:" + standIn.port());
  }

  @AfterAll
  static void stop() {
    standIn.stop();
  }

  private static List<String> ids(List<Project> projects) {
    return projects.stream().map(Project::getId).collect(Collectors.toList());
  }

  @Test
  void getProjectsLeavesArchivedOut() {
    List<Project> projects = client.getProjects();
    // p-legacy, the archived project, is absent from the list.
    assertEquals(List.of("p-shop", "p-billing"), ids(projects));
    assertEquals(2, projects.get(0).getCompletedScans());
    assertEquals(List.of("JAVA"), projects.get(0).getVulnerableLanguages());
  }

  @Test
  void getProjectById() {
    // Asking by id still returns an archived project.
    Project project = client.getProjectById("p-legacy");
    assertEquals("legacy-sources", project.getName());
    assertTrue(project.isArchived());
  }

  @Test
  void getScans() {
    List<Scan> scans = client.getScans("p-shop");
    assertEquals(List.of("s-shop-1", "s-shop-2"), scans.stream().map(Scan::getId).collect(Collectors.toList()));
    assertEquals(95, scans.get(0).getTotalTime());
  }

  @Test
  void getScanById() {
    Scan scan = client.getScanById("p-billing", "s-billing-1");
    assertEquals("FAILED", scan.getStatus());
    assertEquals("Archive could not be read", scan.getErrorMessage());
    assertEquals(0, client.getScanById("p-billing", "s-billing-2").getTotalTime());
    // s-billing-1 belongs to p-billing; StandInServer answers 404 when a scan's projectId differs
    // from the project in the path, and the client raises CustomException.
    assertThrows(CustomException.class, () -> client.getScanById("p-shop", "s-billing-1"));
  }

  @Test
  void getProjectByFilter() {
    // Filter values match ignoring case, and only p-billing is in python.
    assertEquals(List.of("p-billing"), ids(client.getProjectByFilter(Map.of("language", "python"))));
  }

  @Test
  void getVulnerabilityByProjectIdWithFilter() {
    var result = client.getVulnerabilityByProjectIdWithFilter("p-shop", Map.of("severity", "CRITICAL"));
    // An empty message means no cap was reached.
    assertEquals("", result.getMessage());
    assertEquals(1, result.getVulnerabilities().size());
    var vulnerability = result.getVulnerabilities().get(0);
    assertEquals("java-sql-injection", vulnerability.getRuleId());
    var location = vulnerability.getLocations().get(0);
    // The result nests a physical location with file uri and start line, a logical location, and
    // code flows made of thread flows.
    assertEquals("src/main/java/com/shop/OrderDao.java", location.getPhysicalLocation().getArtifactLocation().getUri());
    assertEquals(42, location.getPhysicalLocation().getRegion().getStartLine());
    assertEquals("com.shop.OrderDao.find", location.getLogicalLocations().get(0).getFullyQualifiedName());
    assertEquals(1, vulnerability.getCodeFlows().get(0).getThreadFlows().get(0).getLocations().size());
  }

  @Test
  void getVulnerabilityByVulId() {
    // A single result is fetched by project and result id; StandInServer also checks that it
    // belongs to that project.
    var vulnerability = client.getVulnerabilityByVulId("p-shop", "r-shop-2");
    assertEquals("java-weak-hash", vulnerability.getRuleId());
    assertEquals("MD5 is a weak hash.", vulnerability.getMessage().getText());
  }
}
