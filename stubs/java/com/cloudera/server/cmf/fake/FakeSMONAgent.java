// Stand-in for the product's fake service-monitoring agent.
package com.cloudera.server.cmf.fake;

import com.cloudera.cmf.VersionData;
import com.cloudera.cmon.MetricSchema;
import com.cloudera.cmon.MonitoringTypes;
import com.cloudera.cmon.firehose.FirehoseClient;
import com.cloudera.cmon.firehose.event.AgentMessages;
import com.cloudera.cmon.firehose.event.AgentMsg;
import com.cloudera.cmon.firehose.event.NamedMetricValues;
import com.cloudera.cmon.firehose.event.RoleMetrics;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Duration;

/**
 * One agent message a period for its host, with metrics for each of the host's roles (by the
 * role type's schema metrics) and for each of its HBase regions (HREGION metrics). The regions
 * go with the host's first REGIONSERVER role, or with a role entry named after the host when it
 * has none.
 */
public class FakeSMONAgent extends FakeAgent {
  private static final String REGIONSERVER =
      MonitoringTypes.REGIONSERVER_SUBJECT_TYPE.toString();

  private final String hostId;
  private final String hostname;
  private final List<RoleInfo> roles;
  private final List<String> regionNames;
  private final Duration period;

  public FakeSMONAgent(FirehoseClient client, String hostId, String hostname,
      List<RoleInfo> roles, List<String> regionNames, Duration period) {
    super(client);
    this.hostId = hostId;
    this.hostname = hostname;
    this.roles = ImmutableList.copyOf(roles);
    this.regionNames = ImmutableList.copyOf(regionNames);
    this.period = period;
  }

  @Override
  protected AgentMessages generateAgentMessages() {
    MetricSchema schema = MetricSchema.getCurrentSchema();
    List<NamedMetricValues> regions = Lists.newArrayListWithCapacity(regionNames.size());
    List<MetricSchema.MetricInfo> regionMetrics = schema.getMetricsForEntityType("HREGION");
    for (String region : regionNames) {
      regions.add(new NamedMetricValues(region, generateMetricValues(regionMetrics)));
    }
    List<RoleMetrics> roleMetrics = Lists.newArrayList();
    for (RoleInfo role : roles) {
      boolean takesRegions = !regions.isEmpty() && role.roleType.equals(REGIONSERVER);
      roleMetrics.add(new RoleMetrics(role.roleName,
          generateMetricValues(schema.getMetricsForEntityType(role.roleType)),
          takesRegions ? regions : ImmutableList.of()));
      if (takesRegions) {
        regions = ImmutableList.of();
      }
    }
    if (!regions.isEmpty()) {
      roleMetrics.add(RoleMetrics.newBuilder().setRoleName(hostname).setRegions(regions).build());
    }
    AgentMsg msg = AgentMsg.newBuilder()
        .setHostname(hostname)
        .setHostId(hostId)
        .setTsSecs(System.currentTimeMillis() / 1000)
        .setVersion(VersionData.getVersion())
        .setRoleMetrics(roleMetrics)
        .build();
    return new AgentMessages(Lists.newArrayList(msg));
  }

  @Override
  public long getPeriodInSeconds() {
    return period.getStandardSeconds();
  }
}
