/*
 * Builds one WriteMetricsRequest per call, with one metric record for each host in the set. Each
 * record is keyed by a HostRecord whose id is the host name and is filled from the inherited
 * generateMetricValues over eventMetrics. The reported period is the update frequency in whole
 * seconds.
 */
package systest.fhscale.agents;

import com.cloudera.cmon.firehose.FirehoseClient;
import com.cloudera.cmon.firehose.event.HostRecord;
import com.cloudera.cmon.firehose.event.MetricWriteRecord;
import com.cloudera.cmon.firehose.event.WriteMetricsRequest;
import com.cloudera.server.cmf.fake.FakeAgent;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Fake agents that send host level SMON metrics to FH (WriteMetricRequest).
 */
public class FakeHMONEventsServer extends FakeAgent {

  // The hosts that we send metrics for.
  final private Set<String> hosts;
  // How often we send host updates
  private final Duration updateFrequency;

  public FakeHMONEventsServer(FirehoseClient client, Set<String> hosts,
      Duration hostUpdateFrequency) {
    super(client);
    // The set is kept by reference, so hosts added to it later appear in the next request.
    this.hosts = hosts;
    this.updateFrequency = hostUpdateFrequency;
  }

  @Override
  protected WriteMetricsRequest generateWriteMetricsRequest() {
    List<MetricWriteRecord> records =
        Lists.newArrayListWithCapacity(hosts.size());
    // Each record reads Instant.now() separately, so timestamps within one request can differ
    // slightly.
    for (String host : hosts) {
      records.add(MetricWriteRecord
          .newBuilder()
          .setEntityRecord(HostRecord.newBuilder().setHostId(host).build())
          .setMetricValues(generateMetricValues(eventMetrics))
          .setTimestampMs(Instant.now().getMillis()).build());
    }

    return WriteMetricsRequest.newBuilder().setWriteRecords(records).build();
  }

  @Override
  public long getPeriodInSeconds() {
    // getStandardSeconds truncates, so a frequency of 1500 ms reports a period of 1.
    return updateFrequency.getStandardSeconds();
  }
}
