/*
 * Tests FirehoseScaleTest's option parsing and the cluster it builds from those options. The parse
 * helper supplies the mandatory options and asserts that parseArgs accepts them. The fake helper
 * then also calls buildFakeCluster. The roles helper flattens hostids2roles into "name type
 * service" strings, so role placement on the fake cluster and on a realish cluster can be compared
 * directly. The tests cover role numbering and placement, count capping, SMON-only behaviour,
 * extra configs read from a test-conf directory, and reading the same cluster back from a
 * FakeDescriptorServer.
 */
package systest.fhscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cloudera.cmf.descriptors.RoleConfigGroupDescriptor;
import com.cloudera.cmf.descriptors.RoleDescriptor;
import com.cloudera.cmf.descriptors.ScmDescriptor;
import com.cloudera.cmf.descriptors.ServiceDescriptor;
import com.cloudera.server.cmf.fake.RoleInfo;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import systest.fhscale.configs.ScaleTestExtraConfigs;
import systest.fhscale.servers.FakeDescriptorServer;

public class FirehoseScaleTestTest {
  /**
   * Each flag sits right before its value, so clearing elements i and i+1 removes one whole
   * option.
   */
  private static final List<String> REQUIRED = List.of(
      "--type", "HMON", "--firehose-host", "localhost", "--firehose-port", "1",
      "--nozzle-port", "2");

  private static FirehoseScaleTest parse(String type, String... extra) throws Exception {
    List<String> args = Lists.newArrayList("--type", type, "--firehose-host", "localhost",
        "--firehose-port", "1", "--nozzle-port", "2", "--testapp-host", "localhost");
    args.addAll(Arrays.asList(extra));
    FirehoseScaleTest t = new FirehoseScaleTest();
    // parseArgs must return true here, so a test using this helper fails at once if its options
    // are rejected.
    assertTrue(t.parseArgs(args.toArray(new String[0])));
    return t;
  }

  private static FirehoseScaleTest fake(String type, String... extra) throws Exception {
    FirehoseScaleTest t = parse(type, extra);
    t.buildFakeCluster();
    return t;
  }

  /** Host id to "roleName roleType serviceName" of each role the agents get. */
  private static Map<String, Set<String>> roles(FirehoseScaleTest t) {
    // Sorted containers make assertion failures list hosts and roles in order. Map and set
    // equality ignores order either way.
    Map<String, Set<String>> roles = new TreeMap<>();
    t.hostids2roles.forEach((host, infos) -> {
      Set<String> set = new TreeSet<>();
      for (RoleInfo ri : infos) {
        set.add(ri.roleName + " " + ri.roleType + " " + ri.serviceName);
      }
      roles.put(host, set);
    });
    return roles;
  }

  /**
   * Counts roles of one type over every host. Two roles of the same type on one host count as two.
   */
  private static long count(FirehoseScaleTest t, String roleType) {
    return t.hostids2roles.values().stream().flatMap(List::stream)
        .filter(ri -> ri.roleType.equals(roleType)).count();
  }

  @Test
  public void parseFailsWithoutARequiredOptionOrOnAnUnknownOne() throws Exception {
    // Steps by two so each pass drops exactly one option. The assertion message is the flag that
    // was dropped.
    for (int i = 0; i < REQUIRED.size(); i += 2) {
      List<String> args = Lists.newArrayList(REQUIRED);
      args.subList(i, i + 2).clear();
      assertFalse(REQUIRED.get(i),
          new FirehoseScaleTest().parseArgs(args.toArray(new String[0])));
    }
    List<String> args = Lists.newArrayList(REQUIRED);
    // With every required option present, an unknown flag alone must still make parsing fail.
    args.add("--no-such-option");
    assertFalse(new FirehoseScaleTest().parseArgs(args.toArray(new String[0])));
  }

  @Test
  public void fakeClusterNumbersRolesByRunningCountAndPutsRoleIOnHostI() throws Exception {
    FirehoseScaleTest t = fake("HMON", "--num-hosts", "3");
    ScmDescriptor d = t.descriptorAndFragments.scmDescriptor;
    // Three hosts give the ids host0 to host2. The descriptor must hold the same host ids as
    // hostids2roles.
    assertEquals(Set.of("host0", "host1", "host2"), t.hostids2roles.keySet());
    assertEquals(t.hostids2roles.keySet(), d.getHosts().keySet());
    Map<String, Set<String>> roles = roles(t);
    assertEquals(12, roles.get("host0").size());
    // The numeric suffix is a running count over all roles created, not a count per type.
    // DATANODE4 on host0 and DATANODE6 on host2 fit datanodes being placed in turn on host0, host1
    // and host2.
    assertTrue(roles.get("host0").containsAll(Set.of(
        "SERVICEMONITOR1 SERVICEMONITOR MGMT", "NAMENODE3 NAMENODE HDFS",
        "DATANODE4 DATANODE HDFS", "JOBHISTORY15 JOBHISTORY YARN")));
    // host2 holds exactly these five per-host roles and none of the single-instance ones.
    assertEquals(Set.of("DATANODE6 DATANODE HDFS", "TASKTRACKER10 TASKTRACKER MAPREDUCE",
        "NODEMANAGER14 NODEMANAGER YARN", "REGIONSERVER19 REGIONSERVER HBASE",
        "IMPALAD22 IMPALAD IMPALA"), roles.get("host2"));
    // Every role in the descriptor must appear under its own host id with the same name, type and
    // service.
    for (ServiceDescriptor s : d.getServices().values()) {
      for (RoleDescriptor r : s.getRoles().values()) {
        assertTrue(r.getName(), roles.get(r.getHostId()).contains(
            r.getName() + " " + r.getRoleType() + " " + s.getName()));
      }
    }
    // The YARN service refers to the HDFS service by name.
    assertEquals("HDFS", d.getServices().get("YARN").getConfigs().get("hdfs_service"));
  }

  @Test
  public void subjectCountsAreCappedAtNumHostsAndUnsetScalingCountsFollowIt() throws Exception {
    // With two hosts, NAMENODE 5 is cut to 2, DATANODE 1 stays 1, and unset TASKTRACKER follows
    // the host count to 2. JOBTRACKER stays at 1.
    FirehoseScaleTest t = fake("HMON", "--num-hosts", "2", "--NAMENODE", "5", "--DATANODE", "1");
    assertEquals(2, count(t, "NAMENODE"));
    assertEquals(1, count(t, "DATANODE"));
    assertEquals(2, count(t, "TASKTRACKER"));
    assertEquals(1, count(t, "JOBTRACKER"));
  }

  @Test
  public void onlySmonLoadsTheImpalaProfiles() throws Exception {
    // SMON loads profiles at parse time, so this passes only if the default profile directory is
    // readable.
    parse("SMON");
    // HMON accepts a directory that does not exist, because it never reads the profiles.
    parse("HMON", "--impala-sample-profile-directory", "no-such-dir");
    try {
      parse("SMON", "--impala-sample-profile-directory", "no-such-dir");
      fail();
    } catch (FileNotFoundException expected) {
    }
  }

  @Test
  public void yarnServerPortsGoOnTheBaseGroupsInSmonModeOnly() throws Exception {
    // The same port options are given to both modes, so any difference in the groups comes from
    // the mode alone.
    String[] ports = {"--num-hosts", "1", "--rm-server-port", "1234", "--jh-server-port", "5678"};
    Map<String, RoleConfigGroupDescriptor> smon = fake("SMON", ports)
        .descriptorAndFragments.scmDescriptor.getServices().get("YARN").getRoleConfigGroups();
    // In SMON each base group gets exactly its one port config and nothing else.
    assertEquals(Map.of("resourcemanager_webserver_port", "1234"),
        smon.get("RESOURCEMANAGER_BASE").getConfigs());
    assertEquals(Map.of("mapreduce_jobhistory_webapp_address", "5678"),
        smon.get("JOBHISTORY_BASE").getConfigs());
    Map<String, RoleConfigGroupDescriptor> hmon = fake("HMON", ports)
        .descriptorAndFragments.scmDescriptor.getServices().get("YARN").getRoleConfigGroups();
    // In HMON the same options leave both base groups with no configs.
    assertTrue(hmon.get("RESOURCEMANAGER_BASE").getConfigs().isEmpty());
    assertTrue(hmon.get("JOBHISTORY_BASE").getConfigs().isEmpty());
  }

  @Test
  public void extraConfigsLandOnHostsServicesGroupsAndRoles() throws Exception {
    // The file is written under test-conf in the working directory, where the fake cluster build
    // reads it. The test fails if the file already exists, so an existing file is never
    // overwritten or deleted.
    File dir = new File("test-conf");
    File file = new File(dir, ScaleTestExtraConfigs.EXTRA_CONFIG_FILE_NAME);
    assertFalse(file.getAbsolutePath(), file.exists());
    // Records whether this test created the directory, so that cleanup removes only what the test
    // made.
    boolean madeDir = dir.mkdir();
    try {
      // The top-level keys are host ids, a service name, a role config group name and a role name.
      // Each one maps to that entity's own configs.
      Files.writeString(file.toPath(), "{\"configs\": {\"host0\": {\"h\": \"0\"},"
          + " \"host1\": {\"h\": \"1\"},"
          + " \"HDFS\": {\"s\": \"2\"}, \"DATANODE_BASE\": {\"g\": \"3\"},"
          + " \"NAMENODE3\": {\"r\": \"4\"}}}");
      ScmDescriptor d = fake("HMON", "--num-hosts", "2").descriptorAndFragments.scmDescriptor;
      assertEquals(Map.of("h", "1"), d.getHosts().get("host1").getConfigs());
      assertEquals(Map.of("h", "0"), d.getHosts().get("host0").getConfigs());
      ServiceDescriptor hdfs = d.getServices().get("HDFS");
      assertEquals(Map.of("s", "2"), hdfs.getConfigs());
      assertEquals(Map.of("g", "3"), hdfs.getRoleConfigGroups().get("DATANODE_BASE").getConfigs());
      assertEquals(Map.of("r", "4"), hdfs.getRoles().get("NAMENODE3").getConfigs());
      // DATANODE4 stays empty, which shows that configs keyed by a role name apply to that role
      // alone.
      assertTrue(hdfs.getRoles().get("DATANODE4").getConfigs().isEmpty());
    } finally {
      file.delete();
      if (madeDir) {
        dir.delete();
      }
    }
  }

  @Test(timeout = 10000)
  public void realishClusterReadsTheSameHostsAndRolesFromADescriptorServer() throws Exception {
    FirehoseScaleTest fake = fake("HMON", "--num-hosts", "2");
    int port;
    // Opens and closes a socket on port 0 to learn a port number that was free.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    FakeDescriptorServer server = new FakeDescriptorServer(fake.descriptorAndFragments, port, 0);
    server.start();
    try {
      // The realish build reads its cluster from the descriptor server through --cm-server-url
      // instead of generating one.
      FirehoseScaleTest realish = parse("HMON", "--cm-server-url", "http://localhost:" + port);
      realish.buildRealishCluster();
      // Both builds must give every host the same roles.
      assertEquals(roles(fake), roles(realish));
    } finally {
      // Reads the private field named server by reflection, to stop the Jetty Server held in it.
      Field f = FakeDescriptorServer.class.getDeclaredField("server");
      f.setAccessible(true);
      ((Server) f.get(server)).stop();
    }
  }
}
