/*
 * Flattens the host-to-roles map once at construction into a single role list. Each call then
 * emits one metric record per role, keyed by role name, followed by one record per distinct
 * service name among those roles. The reported period is the update frequency in whole seconds.
 */
package systest.fhscale.agents;

import com.cloudera.cmon.firehose.FirehoseClient;
import com.cloudera.cmon.firehose.event.MetricWriteRecord;
import com.cloudera.cmon.firehose.event.RoleRecord;
import com.cloudera.cmon.firehose.event.ServiceRecord;
import com.cloudera.cmon.firehose.event.WriteMetricsRequest;
import com.cloudera.server.cmf.fake.FakeAgent;
import com.cloudera.server.cmf.fake.RoleInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Fake agent that sends service/role SMON events to firehose
 */
public class FakeSMONEventsServer extends FakeAgent {

  private final List<RoleInfo> roles;
  // How often we send role updates.
  private final Duration updateFrequency;

  public FakeSMONEventsServer(FirehoseClient client,
      Map<String, List<RoleInfo>> host2roles, Duration updateFrequency) {
    super(client);
    this.updateFrequency = updateFrequency;
    // The roles are copied into a new list, so later changes to the map or its lists do not change
    // what is sent.
    this.roles = Lists.newArrayList();
    for (List<RoleInfo> hostRoles : host2roles.values()) {
      roles.addAll(hostRoles);
    }
  }

  @Override
  protected WriteMetricsRequest generateWriteMetricsRequest() {
    // The capacity covers only the role records; the service records appended afterwards grow the
    // list.
    List<MetricWriteRecord> records =
        Lists.newArrayListWithCapacity(roles.size());
    // The set removes duplicate service names: roles in services A, A and B give three role
    // records and two service records.
    Set<String> serviceNames = Sets.newHashSet();

    for (RoleInfo role : roles) {
      records.add(MetricWriteRecord
          .newBuilder()
          .setEntityRecord(RoleRecord.newBuilder().setRoleName(role.roleName).build())
          .setMetricValues(generateMetricValues(eventMetrics))
          .setTimestampMs(Instant.now().getMillis()).build());
      serviceNames.add(role.serviceName);
    }

    // Service records come after all role records, in the hash set's unspecified order.
    for (String serviceName : serviceNames) {
      records.add(MetricWriteRecord
          .newBuilder()
          .setEntityRecord(ServiceRecord.newBuilder().setServiceName(serviceName).build())
          .setMetricValues(generateMetricValues(eventMetrics))
          .setTimestampMs(Instant.now().getMillis()).build());
    }

    return WriteMetricsRequest.newBuilder().setWriteRecords(records).build();
  }

  @Override
  public long getPeriodInSeconds() {
    // getStandardSeconds truncates, so a sub-second frequency reports a period of 0.
    return updateFrequency.getStandardSeconds();
  }
}
