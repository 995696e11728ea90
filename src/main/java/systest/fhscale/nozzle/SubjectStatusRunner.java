package systest.fhscale.nozzle;

import com.cloudera.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.cloudera.cmf.descriptors.ReadOnlyHostDescriptor;
import com.cloudera.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.cloudera.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.cloudera.cmf.descriptors.ScmDescriptor;
import com.cloudera.cmon.MonitoringTypes;
import com.cloudera.cmon.firehose.nozzle.NozzleIPC;
import com.cloudera.cmon.firehose.nozzle.Subject;
import com.cloudera.cmon.firehose.nozzle.SubjectStatusRequest;
import com.cloudera.cmon.kaiser.SubjectRecordId;
import com.cloudera.cmon.kaiser.SubjectType;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.python.google.common.base.Preconditions;
import org.python.google.common.collect.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systest.fhscale.FirehoseScaleTest.FirehoseTestType;

/**
 * Load runner that polls subject status for either host monitoring (HMON) or service monitoring
 * (SMON). Each poll asks for a random subject at a random time 1 to 25 hours back. A separate task
 * asks for a whole-cluster "landing page" at the current time.
 */
public class SubjectStatusRunner extends NozzleLoadRunner {
  private static final Logger LOG = LoggerFactory.getLogger(SubjectStatusRunner.class);

  /** timer for tracking time to get landing page histogram */
  private final static Histogram landingPageRequestDurationMsHistogram =
      Metrics.newHistogram(SubjectStatusRunner.class,
          "landingPageRequestDurationMsHistogram", true);

  /** timer for tracking time to get subject records */
  private final static Histogram perSubjectRecordFetchDurationMsHistogram =
      Metrics.newHistogram(SubjectStatusRunner.class,
          "perSubjectRecordFetchDurationMs", true);

  /** total time taken to retrieve subject records */
  private final static Histogram subjectRecordFetchTotalDurationMsHistogram =
      Metrics.newHistogram(SubjectStatusRunner.class,
          "subjectRecordFetchTotalDurationMs", true);

  /** number of subject records per request */
  private final static Histogram subjectRecordsPerRequestCountHistogram =
      Metrics.newHistogram(SubjectStatusRunner.class,
          "subjectRecordsPerRequestCount", true);

  /** timer for tracking time to get subject records in historical mode*/
  private final static Histogram historicPerSubjectRecordFetchDurationMsHistogram =
      Metrics.newHistogram(SubjectStatusRunner.class,
          "historicPerSubjectRecordFetchDurationMs", true);

  /** total time taken to retrieve subject records in historical mode*/
  private final static Histogram historicSubjectRecordFetchTotalDurationMsHistogram =
      Metrics.newHistogram(SubjectStatusRunner.class,
          "historicSubjectRecordFetchTotalDurationMs", true);

  /** number of subject records per request in historical mode*/
  private final static Histogram historicSubjectRecordsPerRequestCountHistogram =
      Metrics.newHistogram(SubjectStatusRunner.class,
          "historicSubjectRecordsPerRequestCount", true);

  /** type of firehose we are testing */
  private final FirehoseTestType firehoseType;

  private final ScmDescriptor descriptor;

  /** How often a request to get a record will be issued */
  private final int subjectStatusRequestPeriodSec;

  /** How many concurrent requests we want to make */
  private final int numOfConcurrentUsers;

  public SubjectStatusRunner(FirehoseTestType firehoseType,
      ScmDescriptor descriptor,
      NozzleIPC nozzleClient,
      ThreadPoolExecutor executor,
      int subjectStatusRequestPeriodSec, int numOfConcurrentUsers) {
    super(nozzleClient, executor);

    Preconditions.checkNotNull(firehoseType);
    Preconditions.checkNotNull(descriptor);
    // Only HMON and SMON are accepted. start() and buildLandingPageSubjectRecordRequest() branch
    // on exactly these two values.
    Preconditions.checkArgument(FirehoseTestType.HMON == firehoseType ||
        FirehoseTestType.SMON == firehoseType);

    this.firehoseType = firehoseType;
    this.descriptor = descriptor;
    this.subjectStatusRequestPeriodSec = subjectStatusRequestPeriodSec;
    this.numOfConcurrentUsers = numOfConcurrentUsers;
  }

  @Override
  public void start() {
    // schedule landing page request first
    scheduleLandingPageRequest();

    if (FirehoseTestType.HMON == firehoseType) {
      createHmonSubjectStatusPeriodicRequests();
    } else {
      // The constructor accepts only HMON or SMON, so reaching this branch means SMON.
      Preconditions.checkState(FirehoseTestType.SMON == firehoseType);
      createSmonSubjectStatusPeriodicRequests();
    }

  }

  /**
   * Creates requests for Service SM monitor fetches of Subject Status to be sent off
   * at the scheduled period.
   */
  private void createSmonSubjectStatusPeriodicRequests() {
    // The services are copied into a list once, when the tasks are created, so services added to
    // the descriptor later are never picked.
    final List<ReadOnlyServiceDescriptor> services =
        Lists.newArrayList(descriptor
        .getServices()
        .values());

    // since we are picking at random, we got to have some services to pick from...
    Preconditions.checkState(services.size() > 0);

    // Each simulated user gets its own periodic task, so the request rate grows linearly with
    // numOfConcurrentUsers.
    for (int ii = 0; ii < numOfConcurrentUsers; ++ii) {

      schedulePeriodicTask(new Runnable() {
        @Override
        public void run() {
          List<Subject> subjects = Lists.newArrayList();

          // Service status brings the service plus all its roles in one request. Role status
          // brings a single role.
          boolean isServiceStatus = rand.nextBoolean();

          // 50/50, pick service status vs role status
          if (isServiceStatus) {
            // randomly pick a service
            int serviceIndex = rand.nextInt(services.size());
            ReadOnlyServiceDescriptor service = services.get(serviceIndex);

            // add service to records we are going to retrieve
            subjects.add(Subject.newBuilder().setId(getSubjectRecordId(service).toString()).build());

            // bring all roles of selected service
            for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
              // These role subjects are built from this service's roles, so they are looked up
              // under the same service type.
              subjects.add(Subject.newBuilder().setId(getSubjectRecordId(role, service).toString()).build());
            }

          } else {
            // randomly pick a service
            int serviceIndex = rand.nextInt(services.size());
            ReadOnlyServiceDescriptor service = services.get(serviceIndex);

            // randomly pick a role from service
            int roleIndex = rand.nextInt(service.getRoles().size());
            ReadOnlyRoleDescriptor role =
                Lists.newArrayList(service.getRoles().values()).get(roleIndex);

            // add role to records we are going to retrieve
            subjects.add(Subject.newBuilder().setId(getSubjectRecordId(role, service).toString()).build());

          }

          fetchRecords(subjects);

        }
      }, subjectStatusRequestPeriodSec);
    }
  }

  /**
   * Creates requests for Hosts HM monitor fetches of subject status.
   */
  private void createHmonSubjectStatusPeriodicRequests() {

    // The hosts are copied into a list once; hosts added to the descriptor later are never picked.
    final List<ReadOnlyHostDescriptor> allHosts = Lists.newArrayList(
        descriptor
        .getHosts()
        .values());

    // since we are picking at random, we got to have some hosts to pick from...
    Preconditions.checkState(allHosts.size() > 0);

    for (int ii = 0; ii < numOfConcurrentUsers; ++ii) {

      schedulePeriodicTask(new Runnable() {
        @Override
        public void run() {
          List<Subject> subjects = Lists.newArrayList();

          // randomly pick a host
          int hostIndex = rand.nextInt(allHosts.size());

          // add host to records we are going to retrieve
          subjects.add(Subject.newBuilder().setId(getSubjectRecordId(allHosts.get(hostIndex)).toString()).build());

          // try not to be too creative and get more than 1 record
          fetchRecords(subjects);
        }
      }, subjectStatusRequestPeriodSec);
    }
  }

  /**
   * Sends one status request for the given subjects at a random past time and records how long it
   * took. The subject list must be non-empty. This keeps the per-subject division below from
   * dividing by zero.
   */
  private void fetchRecords(List<Subject> subjects) {
    Preconditions.checkNotNull(subjects);
    Preconditions.checkArgument(!subjects.isEmpty());

    // The time is picked once and used both for the request and for choosing which set of
    // histograms to update.
    Instant when = pickAHistoricTime();

    SubjectStatusRequest request = SubjectStatusRequest.newBuilder()
        .setSubjects(subjects)
        .setWhen(when.getMillis())
        /** cloudera manager defaults */
        .setValidityWindowMs(null)
        .build();

    // Only successful calls are timed. A failed call is logged and leaves every histogram
    // unchanged.
    try {
      Instant start = Instant.now();

      nozzleClient.getSubjectStatus(request);

      // Joda treats a null end instant as "now", so this is the time elapsed since start.
      Duration duration = new Duration(start, null);

      // if we are still looking for record front in the recent past, update current fetching timers
      if (isInCurrentMode(when)) {
        // This is integer division. For example, 250 ms over 4 subjects records 62.
        perSubjectRecordFetchDurationMsHistogram.update(duration.getMillis()/subjects.size());
        subjectRecordFetchTotalDurationMsHistogram.update(duration.getMillis());
        subjectRecordsPerRequestCountHistogram.update(subjects.size());
      } else {
        // we are now dealing with historical lookups, maybe not in cache, for sure not as current
        historicPerSubjectRecordFetchDurationMsHistogram.update(duration.getMillis()/subjects.size());
        historicSubjectRecordFetchTotalDurationMsHistogram.update(duration.getMillis());
        historicSubjectRecordsPerRequestCountHistogram.update(subjects.size());
      }

    } catch (Throwable ex) {
      // the stats are best effort...
      LOG.warn("Could not fetch subject records: ", ex);
    }
  }

  /**
   * Counts as current only when the time is less than 1 ms before now.
   */
  protected boolean isInCurrentMode(Instant when) {
    return !when.isBefore(Instant.now().minus(1)); // 1ms before to avoid current
  }

  /**
   * Uses the same period as the subject polls, but runs as a single task no matter how many users
   * are configured.
   */
  private void scheduleLandingPageRequest() {
    schedulePeriodicTask(new Runnable() {
      @Override
      public void run() {
        SubjectStatusRequest request = buildLandingPageSubjectRecordRequest();

        try {
          Instant start = Instant.now();

          nozzleClient.getSubjectStatus(request);

          landingPageRequestDurationMsHistogram
              .update(new Duration(start, null).getMillis());
        } catch (Throwable ex) {
          // we do our best...
          LOG.warn("Failed to retrieve subject status: ", ex);
        }
      }
    }, subjectStatusRequestPeriodSec);
  }

  /**
   * Returns a time between 60 and 1499 minutes before now. nextInt(1440) gives 0 to 1439 minutes,
   * and one hour is then added.
   */
  private Instant pickAHistoricTime() {
    // pick 1 - 25 hours in past
    Duration timeInPastMinutes = Duration.standardMinutes(rand
    .nextInt((int) Duration.standardDays(1).getStandardMinutes()));
    timeInPastMinutes = timeInPastMinutes.plus(Duration.standardHours(1));

    return Instant.now().minus(timeInPastMinutes);
  }

  private boolean isHMON() {
    return FirehoseTestType.HMON == firehoseType;
  }

  private boolean isSMON() {
    return FirehoseTestType.SMON == firehoseType;
  }

  /**
   * Requests every host (HMON), or every service, role and cluster (SMON), at the current time. An
   * empty descriptor gives a request with no subjects.
   */
  private SubjectStatusRequest buildLandingPageSubjectRecordRequest() {
    List<Subject> subjects = Lists.newArrayList();

    if (isHMON()) {
      for (ReadOnlyHostDescriptor host : descriptor.getHosts().values()) {
        subjects.add(Subject.newBuilder().setId(getSubjectRecordId(host).toString()).build());
      }
    } else if (isSMON()) {
      for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
        subjects.add(Subject.newBuilder().setId(getSubjectRecordId(service).toString()).build());

        for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
          subjects.add(Subject.newBuilder().setId(getSubjectRecordId(role, service).toString()).build());
        }
      }

      for (ReadOnlyClusterDescriptor cluster : descriptor.getClusters().values()) {
        subjects.add(Subject.newBuilder().setId(getSubjectRecordId(cluster).toString()).build());
      }
    } else {
      // Unreachable while the constructor limits the type to HMON or SMON. If reached, it fails
      // with IllegalStateException.
      Preconditions.checkState(false);
    }

    return SubjectStatusRequest.newBuilder()
        .setSubjects(subjects)
        .setWhen(Instant.now().getMillis())
        /** cloudera manager defaults */
        .setValidityWindowMs(null)
        .build();
  }

  private SubjectRecordId getSubjectRecordId(ReadOnlyClusterDescriptor cluster) {
    Preconditions.checkNotNull(cluster);

    return SubjectRecordId.createForCluster(cluster.getId().toString());
  }

  /**
   * The subject type comes from the pair of service type and role type, so the owning service must
   * be passed in with the role.
   */
  private SubjectRecordId getSubjectRecordId(ReadOnlyRoleDescriptor role,
      ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(service);

    return SubjectRecordId.
        createForSubjectType(role.getName(),
            SubjectType.fromRoleType(service.getServiceType(),
                role.getRoleType()));
  }

  private SubjectRecordId getSubjectRecordId(ReadOnlyServiceDescriptor service) {
    Preconditions.checkNotNull(service);

    return SubjectRecordId.
        createForSubjectType(service.getName(),
            SubjectType.fromServiceType(service.getServiceType()));
  }

  /**
   * Hosts are keyed by host id rather than by name.
   */
  private SubjectRecordId getSubjectRecordId(ReadOnlyHostDescriptor host) {
    Preconditions.checkNotNull(host);

    return SubjectRecordId.createForSubjectType(host.getHostId(),
        MonitoringTypes.HOST_SUBJECT_TYPE);
  }

}
