/*
 * Tests the fake agents by calling their message-generating methods directly and decoding what
 * they return. Each agent is built with a mocked FirehoseClient. installSchema runs once for the
 * class. It installs the metric schema from test-conf/schema.json, loads encoded Impala profiles
 * from impala-test-data, and collects the names of the EVENTS metrics. The ids helper decodes
 * query profiles and the entities helper names record entities, so the tests can compare query
 * ids, query states and entity lists.
 */
package systest.fhscale.agents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;

import com.cloudera.cmf.version.CdhReleases;
import com.cloudera.cmon.MetricSchema;
import com.cloudera.cmon.firehose.FirehoseClient;
import com.cloudera.cmon.firehose.ImpalaQueryUtils;
import com.cloudera.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.cloudera.cmon.firehose.event.AgentMsg;
import com.cloudera.cmon.firehose.event.HostRecord;
import com.cloudera.cmon.firehose.event.ImpalaQueryUpdate;
import com.cloudera.cmon.firehose.event.MetricWriteRecord;
import com.cloudera.cmon.firehose.event.RoleRecord;
import com.cloudera.cmon.firehose.event.ServiceRecord;
import com.cloudera.cmon.firehose.event.WriteMetricsRequest;
import com.cloudera.cmon.firehose.event.WriteStatusRecordsRequest;
import com.cloudera.cmon.firehose.nozzle.AvroHostStatus;
import com.cloudera.ipe.rules.ImpalaRuntimeProfile;
import com.cloudera.server.cmf.fake.RoleInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.avro.io.DecoderFactory;
import org.apache.avro.specific.SpecificDatumReader;
import org.joda.time.Duration;
import org.junit.BeforeClass;
import org.junit.Test;

public class FakeAgentsTest {
  private static List<byte[]> profiles;
  private static Set<String> eventMetrics;
  /**
   * JUnit makes a new instance for each test method, so each test gets its own mock.
   */
  private final FirehoseClient client = mock(FirehoseClient.class);

  @BeforeClass
  public static void installSchema() throws Exception {
    MetricSchema.updateSchema(MetricSchema.createFromSchemaResource("test-conf/schema.json", true));
    profiles = ImpalaQueryUtils.extractEncodedProfilesFromLogDirectory(
        "impala-test-data", "IMPALA", false).encodedProfiles;
    // These are the metric names that every record from an events server is expected to carry.
    eventMetrics = MetricSchema.getCurrentSchema().getMetricsForEntityType("EVENTS").stream()
        .map(MetricSchema.MetricInfo::getName).collect(Collectors.toSet());
  }

  /** The query ids of the sent profiles, each checked to be in that state. */
  private static List<String> ids(List<AgentAvroImpalaRuntimeProfile> sent, String state)
      throws Exception {
    List<String> ids = new ArrayList<>();
    for (AgentAvroImpalaRuntimeProfile p : sent) {
      // Copies through a duplicate so the shared buffer's position is left unchanged and the
      // profile can be read again.
      byte[] bytes = new byte[p.getCompressedRuntimeProfile().remaining()];
      p.getCompressedRuntimeProfile().duplicate().get(bytes);
      // The profile is given the compressed bytes as Base64 text.
      ImpalaRuntimeProfile profile =
          new ImpalaRuntimeProfile(Base64.getEncoder().encode(bytes), "IMPALA", "h");
      assertEquals(state, profile.getValue("Query State"));
      ids.add(profile.getQueryId());
    }
    return ids;
  }

  @Test
  public void impalaAgentSendsRateTimesPeriodCompletedAndMovesExecutingToCompleted()
      throws Exception {
    // 3 queries per second every 2 seconds, 8 executing on average.
    FakeImpalaAgent agent = new FakeImpalaAgent(client, "impalad1", profiles, 2, 8, 3);
    agent.setServiceName("IMPALA-1");

    AgentMsg msg = agent.generateAgentMessages().getAgentMsgs().get(0);
    assertEquals("impalad1", msg.getHostId());
    ImpalaQueryUpdate first = msg.getImpalaQueryUpdates().get(0);
    assertEquals("IMPALA-1", first.getServiceName());
    List<String> completed1 = ids(first.getCompletedQueryProfiles(), "FINISHED");
    List<String> executing1 = ids(first.getExecutingQueryProfiles(), "RUNNING");
    // Two seconds at three queries a second gives 6 distinct completed ids. The 8 executing ids
    // are also distinct.
    assertEquals(6, ImmutableSet.copyOf(completed1).size());
    assertEquals(8, ImmutableSet.copyOf(executing1).size());

    ImpalaQueryUpdate second =
        agent.generateAgentMessages().getAgentMsgs().get(0).getImpalaQueryUpdates().get(0);
    List<String> completed2 = ids(second.getCompletedQueryProfiles(), "FINISHED");
    List<String> executing2 = ids(second.getExecutingQueryProfiles(), "RUNNING");
    // The 6 completed are taken from the 8 executing; the other 2 stay executing, 6 new join.
    assertEquals(6, completed2.size());
    // Every query completed in the second update was executing in the first.
    assertTrue(executing1.containsAll(completed2));
    assertEquals(8, ImmutableSet.copyOf(executing2).size());
    Set<String> stillExecuting = Sets.difference(ImmutableSet.copyOf(executing1),
        ImmutableSet.copyOf(completed2));
    assertEquals(2, stillExecuting.size());
    assertTrue(executing2.containsAll(stillExecuting));
    // No query id is both completed and executing within the same update.
    assertTrue(Sets.intersection(ImmutableSet.copyOf(completed2),
        ImmutableSet.copyOf(executing2)).isEmpty());
  }

  @Test
  public void subjectRecordPublisherSendsHostStatusesOfOneToAllHosts() throws Exception {
    // copyOf keeps this order in the ImmutableSet, and the prefix check below relies on it.
    List<String> hosts = ImmutableList.of("h1", "h2", "h3", "h4");
    FakeHMONToSMONSubjectRecordPublisher publisher = new FakeHMONToSMONSubjectRecordPublisher(
        client, ImmutableSet.copyOf(hosts), Duration.standardSeconds(1));
    SpecificDatumReader<AvroHostStatus> reader = new SpecificDatumReader<>(AvroHostStatus.class);
    Set<Integer> sizes = Sets.newHashSet();
    // The final assertion needs every record count from 1 to 4 to appear across these 100 rounds.
    for (int i = 0; i < 100; i++) {
      WriteStatusRecordsRequest request = publisher.generateWriteStatusRecordsRequest();
      // Every request carries subject record schema version 9.
      assertEquals(9L, (long) request.getSubjectRecordSchemaVersion());
      Map<String, ByteBuffer> records = request.getRecords();
      sizes.add(records.size());
      // The first N hosts of the set.
      assertEquals(hosts.subList(0, records.size()).stream().map(h -> "HOST:" + h)
          .collect(Collectors.toSet()), records.keySet());
      for (ByteBuffer value : records.values()) {
        byte[] bytes = new byte[value.remaining()];
        value.duplicate().get(bytes);
        // Each value is Avro binary for an AvroHostStatus, and each status must hold at least one
        // health result.
        AvroHostStatus status =
            reader.read(null, DecoderFactory.get().binaryDecoder(bytes, null));
        assertFalse(status.getHealthResults().getResults().isEmpty());
      }
    }
    assertEquals(ImmutableSet.of(1, 2, 3, 4), sizes);
  }

  /** The records' entities, each checked to carry the EVENTS metrics. */
  private static List<String> entities(WriteMetricsRequest request) {
    // Stops the key-set comparison below from passing trivially when the schema has no EVENTS
    // metrics.
    assertFalse(eventMetrics.isEmpty());
    List<String> entities = new ArrayList<>();
    for (MetricWriteRecord r : request.getWriteRecords()) {
      assertEquals(eventMetrics, r.getMetricValues().keySet());
      Object e = r.getEntityRecord();
      // Labels each record by its entity type. Anything that is not a role or service record is
      // cast to HostRecord.
      entities.add(e instanceof RoleRecord ? "role " + ((RoleRecord) e).getRoleName()
          : e instanceof ServiceRecord ? "service " + ((ServiceRecord) e).getServiceName()
          : "host " + ((HostRecord) e).getHostId());
    }
    return entities;
  }

  @Test
  public void eventsServersWriteOneRecordPerRoleServiceAndHost() {
    // Two hosts, three roles and two services, so SMON should write 3 plus 2, which is 5 records.
    Map<String, List<RoleInfo>> host2roles = ImmutableMap.of(
        "h1", ImmutableList.of(role("DATANODE1", "HDFS"), role("REGIONSERVER2", "HBASE")),
        "h2", ImmutableList.of(role("DATANODE3", "HDFS")));
    List<String> smon = entities(new FakeSMONEventsServer(client, host2roles,
        Duration.standardSeconds(1)).generateWriteMetricsRequest());
    assertEquals(5, smon.size());
    // Role records come first and service records after them. Order within each part is not fixed,
    // so each part is compared as a set.
    assertEquals(ImmutableSet.of("role DATANODE1", "role REGIONSERVER2", "role DATANODE3"),
        ImmutableSet.copyOf(smon.subList(0, 3)));
    assertEquals(ImmutableSet.of("service HDFS", "service HBASE"),
        ImmutableSet.copyOf(smon.subList(3, 5)));

    List<String> hmon = entities(new FakeHMONEventsServer(client, ImmutableSet.of("h1", "h2"),
        Duration.standardSeconds(1)).generateWriteMetricsRequest());
    // HMON writes one record per host, in the order of the host set given.
    assertEquals(ImmutableList.of("host h1", "host h2"), hmon);
  }

  private static RoleInfo role(String name, String service) {
    // The role type is the name with its digits removed, so DATANODE1 becomes DATANODE. The
    // service name fills both service arguments.
    return new RoleInfo(name, name.replaceAll("\\d", ""), service, CdhReleases.CDH7_0_0, service);
  }
}
