/*
 * Sends random host status records as subject records in a WriteStatusRecordsRequest. Each call
 * draws a count from 1 to the number of hosts and walks the host set in its iteration order. For
 * that many hosts, it encodes a randomly filled HostStatus keyed by the host's subject record id
 * string. Every request carries schema version 9 and the current time. The reported period is the
 * update frequency in whole seconds.
 */
package systest.fhscale.agents;

import com.cloudera.cmf.VersionData;
import com.cloudera.cmf.model.CommissionState;
import com.cloudera.cmf.protocol.firehose.status.HostStatus;
import com.cloudera.cmf.service.Enums;
import com.cloudera.cmon.MonitoringTypes;
import com.cloudera.cmon.firehose.FirehoseClient;
import com.cloudera.cmon.firehose.event.WriteStatusRecordsRequest;
import com.cloudera.cmon.firehose.nozzle.AvroHealthResults;
import com.cloudera.cmon.firehose.nozzle.AvroHostStatus;
import com.cloudera.cmon.firehose.nozzle.AvroMaintenanceModeStatus;
import com.cloudera.cmon.firehose.nozzle.AvroStatusHealthTestResult;
import com.cloudera.cmon.kaiser.HealthTestDescriptor;
import com.cloudera.cmon.kaiser.HealthTestResult;
import com.cloudera.cmon.kaiser.SubjectRecordId;
import com.cloudera.cmon.kaiser.host.HostTestDescriptors;
import com.cloudera.server.cmf.fake.FakeAgent;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class FakeHMONToSMONSubjectRecordPublisher extends FakeAgent {

  private static final long SUBJECT_REC_SCHEMA_VER = 9;
  /**
   * One static Random is shared by every instance and every call.
   */
  private static final Random random = new Random();

  // The hosts that we send metrics for
  final private Set<String> hosts;
  // How often we send host updates
  final private Duration updateFrequency;

  public FakeHMONToSMONSubjectRecordPublisher(FirehoseClient client,
      Set<String> hosts, Duration hostUpdateFrequency) {
    super(client);
    // Only nulls are rejected; an empty host set passes here but makes nextInt(0) throw
    // IllegalArgumentException on the first request.
    Preconditions.checkNotNull(hosts);
    Preconditions.checkNotNull(hostUpdateFrequency);
    this.hosts = hosts;
    this.updateFrequency = hostUpdateFrequency;
  }

  @Override
  public long getPeriodInSeconds() {
    return updateFrequency.getStandardSeconds();
  }

  @Override
  protected WriteStatusRecordsRequest generateWriteStatusRecordsRequest() {
    Map<String, ByteBuffer> subjectRecords = Maps.newHashMap();
    // nextInt(n) returns 0 to n-1, so with 3 hosts the count is 1, 2 or 3 and never 0.
    int numOfHostsToGenerateStatusFor = 1 + random.nextInt(hosts.size());
    for (String host : hosts) {
      SubjectRecordId subjectId = SubjectRecordId.createForSubjectType(host,
          MonitoringTypes.HOST_SUBJECT_TYPE);
      HostStatus status = getHostStatus(host);
      subjectRecords.put(subjectId.toString(),
          ByteBuffer.wrap(status.encode()));
      // The decrement happens before the test: with a count of 2, the first host leaves 1 and the
      // second leaves 0 and breaks, giving exactly 2 records, always the leading hosts in
      // iteration order.
      if (--numOfHostsToGenerateStatusFor <= 0)
        break;
    }
    return WriteStatusRecordsRequest.newBuilder()
        .setRecords(subjectRecords)
        .setSubjectRecordSchemaVersion(SUBJECT_REC_SCHEMA_VER)
        .setTimestampMillis(Instant.now().getMillis())
        .build();
  }

  /**
   * Generates a random host status. Does not generate active alerts or entity
   * events.
   */
  @VisibleForTesting
  HostStatus getHostStatus(String host) {
    // One result is made per host test descriptor, keyed by its unique name; only the summary is
    // set, as a random ordinal index.
    Map<String, AvroStatusHealthTestResult> healthResults = Maps.newHashMap();
    for (HealthTestDescriptor descriptor : HostTestDescriptors
        .getAllDescriptors()) {
      AvroStatusHealthTestResult healthResult =
          AvroStatusHealthTestResult.newBuilder()
              .setSummary(
                  random.nextInt(HealthTestResult.Summary.values().length))
              .build();
      healthResults.put(descriptor.getUniqueName(), healthResult);
    }
    AvroHealthResults avroHealthResults =
        AvroHealthResults.newBuilder().setResults(healthResults).build();
    // The agent version is the real one from VersionData, while every flag and enum index is
    // random.
    AvroHostStatus avroHostStatus =
        AvroHostStatus.newBuilder()
            .setAgentUpToDate(random.nextBoolean())
            .setAgentVersion(VersionData.getVersion())
            .setCommissionState(
                random.nextInt(CommissionState.values().length))
            .setHostHealthSummary(
                random.nextInt(HealthTestResult.Summary.values().length))
            .setScmHealth(random.nextInt(Enums.ScmHealth.values().length))
            .setHealthResults(avroHealthResults)
            .setMaintenanceModeStatus(
                AvroMaintenanceModeStatus.newBuilder()
                    .setInActualMaintenanceMode(random.nextBoolean())
                    .setInEffectiveMaintenanceMode(random.nextBoolean())
                    .build())
            .build();
    return new HostStatus(avroHostStatus);
  }
}
