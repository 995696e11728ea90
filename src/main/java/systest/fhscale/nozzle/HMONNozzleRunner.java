/*
 * Generates host-monitoring load by repeatedly requesting a health report for one host picked at
 * random from the cluster descriptor. start schedules two loops through the base class for that
 * host: one for the current moment every 5 seconds and one for six hours ago every 60 seconds. The
 * base class records these as current and historical timings respectively.
 */
package systest.fhscale.nozzle;

import com.cloudera.cmf.descriptors.ReadOnlyHostDescriptor;
import com.cloudera.cmf.descriptors.ScmDescriptor;
import com.cloudera.cmf.version.CmReleases;
import com.cloudera.cmon.MonitoringTypes;
import com.cloudera.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.cloudera.cmon.firehose.nozzle.ContextType;
import com.cloudera.cmon.firehose.nozzle.NozzleIPC;
import com.cloudera.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Random;
import java.util.concurrent.ExecutorService;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMONNozzleRunner extends NozzleLoadRunner {
  static final Logger LOG = LoggerFactory.getLogger(HMONNozzleRunner.class);
  static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final ImmutableList<AvroTimeSeriesGroup> hostGroups;
  private final Random random;

  public HMONNozzleRunner(ScmDescriptor descriptor, NozzleIPC nozzleClient,
      ExecutorService executor) {
    super(nozzleClient, executor);

    // One HOST-context group per host with no attributes; start only uses the names.
    ImmutableList.Builder<AvroTimeSeriesGroup> b = ImmutableList.builder();
    for (ReadOnlyHostDescriptor host : descriptor.getHosts().values()) {
      b.add(AvroTimeSeriesGroup.newBuilder()
          .setName(host.getName())
          .setContext(ContextType.HOST)
          .setAttributes(Maps.<String, String>newHashMap())
          .build());
    }

    hostGroups = b.build();
    random = new Random();
  }

  @Override
  public void start() {
    // Needs at least one host, since Random.nextInt throws on a zero bound; each call to start
    // draws a host anew.
    AvroTimeSeriesGroup host = hostGroups.get(random.nextInt(hostGroups.size()));
    schedulePeriodicGetHealthReport(MonitoringTypes.HOST_SUBJECT_TYPE.toString(), CmReleases.MGMT,
        host.getName(), Duration.ZERO, Duration.standardSeconds(5));

    schedulePeriodicGetHealthReport(MonitoringTypes.HOST_SUBJECT_TYPE.toString(), CmReleases.MGMT,
        host.getName(), Duration.standardHours(6), Duration.standardSeconds(60));
  }
}
