// Stand-in for the product's fake host-monitoring agent.
package com.cloudera.server.cmf.fake;

import com.cloudera.cmf.VersionData;
import com.cloudera.cmon.MetricSchema;
import com.cloudera.cmon.firehose.FirehoseClient;
import com.cloudera.cmon.firehose.event.AgentMessages;
import com.cloudera.cmon.firehose.event.AgentMsg;
import com.cloudera.cmon.firehose.event.HostUpdate;
import com.cloudera.cmon.firehose.event.NamedMetricValues;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Duration;

/**
 * One agent message a period whose host update carries the host's metrics and those of each of
 * its disks (sd0, sd1, ...) and network interfaces (eth0, eth1, ...).
 */
public class FakeHMONAgent extends FakeAgent {
  private final String hostId;
  private final String hostname;
  private final int numDisks;
  private final int numNics;
  private final Duration period;

  public FakeHMONAgent(FirehoseClient client, String hostId, String hostname, int numDisks,
      int numNics, Duration period) {
    super(client);
    this.hostId = hostId;
    this.hostname = hostname;
    this.numDisks = numDisks;
    this.numNics = numNics;
    this.period = period;
  }

  @Override
  protected AgentMessages generateAgentMessages() {
    MetricSchema schema = MetricSchema.getCurrentSchema();
    HostUpdate update = HostUpdate.newBuilder()
        .setValues(generateMetricValues(schema.getMetricsForEntityType("HOST")))
        .setDisks(devices("sd", numDisks, schema.getMetricsForEntityType("DISK")))
        .setNics(devices("eth", numNics, schema.getMetricsForEntityType("NETWORK_INTERFACE")))
        .build();
    AgentMsg msg = AgentMsg.newBuilder()
        .setHostname(hostname)
        .setHostId(hostId)
        .setTsSecs(System.currentTimeMillis() / 1000)
        .setVersion(VersionData.getVersion())
        .setHostUpdate(update)
        .build();
    return new AgentMessages(Lists.newArrayList(msg));
  }

  private List<NamedMetricValues> devices(String prefix, int count,
      List<MetricSchema.MetricInfo> metrics) {
    List<NamedMetricValues> devices = Lists.newArrayListWithCapacity(count);
    for (int i = 0; i < count; i++) {
      devices.add(new NamedMetricValues(prefix + i, generateMetricValues(metrics)));
    }
    return devices;
  }

  @Override
  public long getPeriodInSeconds() {
    return period.getStandardSeconds();
  }
}
