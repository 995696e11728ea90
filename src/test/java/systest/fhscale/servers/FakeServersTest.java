/*
 * Starts each fake HTTP server on a free local port and checks its replies with plain GET
 * requests, parsing JSON bodies with Jackson. freePort stores the chosen port in a field, so get
 * and json always address the server started last. Each started server goes into a list, and an
 * after-test hook stops it through reflection on its Jetty field. The descriptor tests pin down
 * how fragment and metric schema hashes decide between a full reply and the hashes-matched
 * message.
 */
package systest.fhscale.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cloudera.cmf.DescriptorAndFragments;
import com.cloudera.cmf.descriptors.AbstractDescriptorFragment.FragmentAndHash;
import com.cloudera.cmf.descriptors.AbstractDescriptorFragment.FragmentName;
import com.cloudera.cmf.descriptors.DescriptorMessages;
import com.cloudera.cmon.MetricSchema;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Test;

public class FakeServersTest {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /**
   * Body the tests expect when the hash a client sends is current; whole bodies are compared
   * against it.
   */
  private static final String MATCHED = DescriptorMessages.DESCRIPTOR_HASHES_MATCHED.getMsg();
  /**
   * Smallest SCM descriptor JSON used here, with no hosts; the tests expect the server to return
   * this text unchanged as the fragment.
   */
  private static final String SCM = "{\"hosts\":{}}";

  private final List<Object> servers = new ArrayList<>();
  /**
   * Set by freePort and read by get, so it holds the port of the server started last.
   */
  private int port;

  @After
  public void stopServers() throws Exception {
    // Only servers whose start returned are added to the list, so a failed start leaves nothing
    // here to stop.
    for (Object s : servers) {
      // Reads each fake's private Jetty field named server; a fake without that field fails with
      // NoSuchFieldException.
      Field f = s.getClass().getDeclaredField("server");
      f.setAccessible(true);
      ((Server) f.get(s)).stop();
    }
  }

  private int freePort() throws Exception {
    // Port 0 makes the OS pick a free port; the socket closes on return so the fake can bind that
    // same port.
    try (ServerSocket s = new ServerSocket(0)) {
      return port = s.getLocalPort();
    }
  }

  private String get(String pathAndQuery) throws Exception {
    HttpURLConnection c =
        (HttpURLConnection) new URL("http://localhost:" + port + pathAndQuery).openConnection();
    c.setConnectTimeout(3000);
    c.setReadTimeout(3000);
    // The path is the assertion message, so a non-200 reply shows which request failed.
    assertEquals(pathAndQuery, 200, c.getResponseCode());
    try (InputStream in = c.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private JsonNode json(String pathAndQuery) throws Exception {
    return MAPPER.readTree(get(pathAndQuery));
  }

  private void startDescriptorServer(double updateHashProbability) throws Exception {
    // Both fragments carry the hash old, which the tests expect the server to treat as stale. The
    // constructor parses the SCM fragment, so that fragment must be valid descriptor JSON.
    DescriptorAndFragments df = new DescriptorAndFragments(Map.of(
        FragmentName.SCM_DESCRIPTOR, new FragmentAndHash("scmDescriptor", "old", SCM),
        FragmentName.CONFIG_DEFAULTS, new FragmentAndHash("configDefaults", "old", "{}")));
    // freePort runs before the constructor and sets port for the requests that follow.
    FakeDescriptorServer s = new FakeDescriptorServer(df, freePort(), updateHashProbability);
    s.start();
    servers.add(s);
  }

  @Test
  public void descriptorServerSendsAFragmentOnlyWhenItsHashIsStale() throws Exception {
    startDescriptorServer(0);
    // At probability 0 the test relies on the listed hash staying current for the next two
    // requests.
    JsonNode hashes = json("/fragments.json");
    Set<String> names = new TreeSet<>();
    hashes.fieldNames().forEachRemaining(names::add);
    assertEquals(Set.of("configDefaults", "scmDescriptor"), names);
    String hash = hashes.get("scmDescriptor").asText();
    // A current hash gets only the hashes-matched text, not JSON.
    assertEquals(MATCHED, get("/descriptor?fragmentName=scmDescriptor&fragmentHash=" + hash));
    // A stale hash gets the fragment JSON together with the server's current hash.
    JsonNode full = json("/descriptor?fragmentName=scmDescriptor&fragmentHash=old");
    assertEquals(hash, full.get("fragmentHash").asText());
    assertEquals(SCM, full.get("fragment").asText());
  }

  @Test
  public void descriptorHashesChangeAfterARequestAtProbabilityOne() throws Exception {
    startDescriptorServer(1);
    String hash = json("/fragments.json").get("scmDescriptor").asText();
    // With probability 1 a request changes the hash, so even a hash that was current a moment ago
    // gets the full fragment back under a new hash.
    JsonNode full = json("/descriptor?fragmentName=scmDescriptor&fragmentHash=" + hash);
    assertNotEquals(hash, full.get("fragmentHash").asText());
    assertEquals(SCM, full.get("fragment").asText());
  }

  @Test
  public void descriptorServerSendsTheMetricSchemaUnlessItsHashMatches() throws Exception {
    // Loads the test schema into MetricSchema's static current schema before the server starts;
    // the expected body below is read from that same state.
    MetricSchema.updateSchema(MetricSchema.createFromSchemaResource("test-conf/schema.json", true));
    startDescriptorServer(0);
    JsonNode schema = MAPPER.readTree(MetricSchema.getCurrentMetricsAndHash());
    assertEquals(schema, json("/metricSchema.json"));
    // No hash and a stale hash both get the full schema JSON; only the current hash gets the
    // matched text.
    assertEquals(schema, json("/metricSchema.json?metricsHash=stale"));
    assertEquals(MATCHED,
        get("/metricSchema.json?metricsHash=" + MetricSchema.getCurrentMetricsHash()));
  }

  @Test
  public void descriptorServerAnswersCannedUrlsWithoutAFragmentName() throws Exception {
    startDescriptorServer(0);
    assertEquals(0, json("/nonBuiltInMonitoringTypes.json").get("subjectTypes").size());
    assertTrue(json("/healthCsdInfo.json").get("initialized").asBoolean());
    // The path /clusters/1 selects the second entry of the clusters array.
    assertEquals("Cluster 1", json("/config.json").at("/clusters/1/name").asText());
    // An unknown path still answers 200, but with an empty body.
    assertEquals("", get("/other.json"));
  }

  @Test
  public void resourceManagerServesInfoAndRunningOrCompletedApps() throws Exception {
    // The test expects these counts to give 2 running and 3 finished applications.
    FakeResourceManagerServer s = new FakeResourceManagerServer(freePort(), 2, 3);
    s.start();
    servers.add(s);
    assertEquals("ACTIVE", json("/ws/v1/cluster/info").at("/clusterInfo/haState").asText());
    // Running apps are filtered with the states parameter and finished ones with state; a request
    // with neither gets an empty body.
    JsonNode running = json("/ws/v1/cluster/apps?states=RUNNING").at("/apps/app");
    assertEquals(2, running.size());
    for (JsonNode app : running) {
      assertEquals("RUNNING", app.get("state").asText());
      // Running apps have a JSON null finishedTime, while finished ones have a number.
      assertTrue(app.get("finishedTime").isNull());
    }
    JsonNode finished = json("/ws/v1/cluster/apps?state=FINISHED").at("/apps/app");
    assertEquals(3, finished.size());
    for (JsonNode app : finished) {
      assertTrue(app.get("finishedTime").isNumber());
    }
    assertEquals("", get("/ws/v1/cluster/apps"));
  }

  @Test
  public void jobHistoryServesJobsConfCountersAndDetails() throws Exception {
    FakeJobHistoryServer s = new FakeJobHistoryServer(freePort(), 2);
    s.start();
    servers.add(s);
    String jobs = "/ws/v1/history/mapreduce/jobs";
    assertEquals(2, json(jobs + "?finishedTimeBegin=0").at("/jobs/job").size());
    // Conf and counters must match the files under yarn-test-data byte for byte; those files are
    // read relative to the working directory.
    assertEquals(Files.readString(Path.of("yarn-test-data/job_conf.json")),
        get(jobs + "/job_1/conf"));
    assertEquals(Files.readString(Path.of("yarn-test-data/job_counters.json")),
        get(jobs + "/job_1/counters"));
    assertTrue(json(jobs + "/job_1").at("/job/id").asText().startsWith("job_"));
  }
}
