/*
 * Puts health report load on one service taken from its descriptor. start schedules a current
 * report every 2 seconds and a report for six hours ago every 37 seconds, both built by the base
 * class from the service type, version and name.
 */
package systest.fhscale.nozzle;

import com.cloudera.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.cloudera.cmon.firehose.nozzle.NozzleIPC;
import com.cloudera.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SMONNozzleRunner extends NozzleLoadRunner {
  static final Logger LOG = LoggerFactory.getLogger(SMONNozzleRunner.class);
  static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final ReadOnlyServiceDescriptor serviceDescriptor;

  public SMONNozzleRunner(ReadOnlyServiceDescriptor serviceDescriptor,
      NozzleIPC nozzleClient, ExecutorService executor) {
    super(nozzleClient, executor);
    // A null descriptor fails at construction rather than later, when start reads it.
    Preconditions.checkNotNull(serviceDescriptor);
    this.serviceDescriptor = serviceDescriptor;
  }

  @Override
  public void start() {
    schedulePeriodicGetHealthReport(serviceDescriptor.getServiceType(),
        serviceDescriptor.getServiceVersion(),
        serviceDescriptor.getName(),
        Duration.ZERO, Duration.standardSeconds(2));

    schedulePeriodicGetHealthReport(serviceDescriptor.getServiceType(),
        serviceDescriptor.getServiceVersion(),
        serviceDescriptor.getName(),
        Duration.standardHours(6), Duration.standardSeconds(37));
  }
}
