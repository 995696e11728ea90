/*
 * Runs a load test against a firehose by acting as a whole cluster: it builds a cluster
 * descriptor, either fake or fetched from a live management server, serves it, and then replays
 * agent reports and client queries at the configured rates. parseArgs must run first, because it
 * fills the settings fields that run and every builder method read. run installs a Spring context,
 * builds descriptorAndFragments and hostids2roles, and starts the descriptor and debug servers
 * (plus fake resource manager and job history servers in SMON mode). It then waits until the
 * firehose accepts agent messages before starting the agents, the nozzle load runners, the tsquery
 * runners and an optional memory eater. Everything is stopped once the descriptor server's thread
 * ends.
 */
package systest.fhscale;

import com.cloudera.cmf.BasicScmProxy;
import com.cloudera.cmf.DescriptorAndFragments;
import com.cloudera.cmf.LicenseData;
import com.cloudera.cmf.command.flow.MockUtil;
import com.cloudera.cmf.descriptors.AbstractDescriptorFragment;
import com.cloudera.cmf.descriptors.ClusterDescriptor;
import com.cloudera.cmf.descriptors.DefaultsDescriptorFragment;
import com.cloudera.cmf.descriptors.HostDescriptor;
import com.cloudera.cmf.descriptors.ReadOnlyHostDescriptor;
import com.cloudera.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.cloudera.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.cloudera.cmf.descriptors.RoleConfigGroupDescriptor;
import com.cloudera.cmf.descriptors.RoleDescriptor;
import com.cloudera.cmf.descriptors.ScmDescriptorFragment;
import com.cloudera.cmf.descriptors.ServiceDescriptor;
import com.cloudera.cmf.license.MockLicenseDataProvider;
import com.cloudera.cmf.model.RoleState;
import com.cloudera.cmf.model.ServiceState;
import com.cloudera.cmf.service.Enums;
import com.cloudera.cmf.service.ServiceDataProvider;
import com.cloudera.cmf.service.ServiceHandlerRegistry;
import com.cloudera.cmf.version.CdhReleases;
import com.cloudera.cmf.version.CmReleases;
import com.cloudera.cmf.version.Release;
import com.cloudera.cmon.MetricSchema;
import com.cloudera.cmon.MonitoringTypes;
import com.cloudera.cmon.firehose.FirehoseClient;
import com.cloudera.cmon.firehose.ImpalaQueryUtils;
import com.cloudera.cmon.firehose.nozzle.NozzleIPC;
import com.cloudera.cmon.kaiser.SubjectType;
import com.cloudera.csd.CsdRegistry;
import com.cloudera.csd.components.MdlRegistry;
import com.cloudera.enterprise.DebugServer;
import com.cloudera.server.cmf.descriptor.components.DescriptorFactory;
import com.cloudera.server.cmf.fake.FakeAgent;
import com.cloudera.server.cmf.fake.FakeAgentsRunner;
import com.cloudera.server.cmf.fake.FakeHMONAgent;
import com.cloudera.server.cmf.fake.FakeSMONAgent;
import com.cloudera.server.cmf.fake.RoleInfo;
import com.cloudera.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.reporting.ConsoleReporter;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.PropertyConfigurator;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceResolvable;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.StaticApplicationContext;

import systest.fhscale.agents.FakeHMONEventsServer;
import systest.fhscale.agents.FakeHMONToSMONSubjectRecordPublisher;
import systest.fhscale.agents.FakeImpalaAgent;
import systest.fhscale.agents.FakeSMONEventsServer;
import systest.fhscale.configs.ScaleTestExtraConfigs;
import systest.fhscale.nozzle.HMONNozzleRunner;
import systest.fhscale.nozzle.ImpalaNozzleRunner;
import systest.fhscale.nozzle.NozzleLoadRunner;
import systest.fhscale.nozzle.SMONNozzleRunner;
import systest.fhscale.nozzle.SubjectStatusRunner;
import systest.fhscale.nozzle.YarnNozzleRunner;
import systest.fhscale.servers.FakeDescriptorServer;
import systest.fhscale.servers.FakeJobHistoryServer;
import systest.fhscale.servers.FakeResourceManagerServer;
import systest.fhscale.tsquery.TsqueryRunner;
import systest.fhscale.tsquery.ViewManager;

/**
 * Tool for firehose scale testing
 */
public class FirehoseScaleTest {
  private static final Logger LOG =
      LoggerFactory.getLogger(FirehoseScaleTest.class);

  /**
   * Shared by parseArgs, which registers every option on it, and by usage, which prints help from
   * it, so help lists the options only after parseArgs has registered them.
   */
  private final OptionParser parser;

  /**
   * Selects which firehose is loaded: SMON mode builds SMON agents, Impala agents and fake YARN
   * servers, while HMON mode builds HMON agents with disks and NICs and a subject record
   * publisher.
   */
  public enum FirehoseTestType {
    SMON, HMON
  }

  /**
   * Maps host id to host name; both cluster builders fill it and makeAgentsRunner reads it. In the
   * fake cluster host0 maps to its own id, not to the "localhost" name in its descriptor.
   */
  private Map<String, String> hostnamesById = Maps.newHashMap();

  /**
   * Maps host id to the roles placed on that host, and every host gets an entry, even with an
   * empty list. makeAgentsRunner creates one agent per entry and divides the region count by its
   * size.
   */
  @VisibleForTesting
  public Map<String, List<RoleInfo>> hostids2roles;
  /**
   * Set by buildFakeCluster or buildRealishCluster; FakeDescriptorServer serves it and the nozzle
   * and tsquery builders read it, so it must be set before any of them runs.
   */
  @VisibleForTesting
  public DescriptorAndFragments descriptorAndFragments;

  // if this is provided, the scale test will use a real SCM descriptor instead of a fake one
  private String scmServerUrl = null;
  /**
   * Credentials sent with scmServerUrl; when their options are absent both take the value "admin".
   */
  private String scmServerUser = null;
  private String scmServerPassword = null;


  private FirehoseTestType firehoseType;
  private String firehoseHost;
  private String testAppHost;
  private int firehosePort;
  /**
   * The firehose takes agent messages on firehosePort and nozzle IPC calls (load, status and
   * tsquery) on nozzlePort, both on firehoseHost.
   */
  private int nozzlePort;
  /**
   * Ports this tool listens on itself: the descriptor server, the debug server and, in SMON mode
   * only, the fake resource manager and job history servers.
   */
  private int serverPort;
  private int debugPort;
  private int rmServerPort;
  private int jhServerPort;

  // The updatePeriod field is shared by both SMON + HMON
  private int updatePeriod;

  // SubjectRecord update period is only relevant to HMON
  private int updateSubjectRecordPeriod;

  /**
   * Passed to FakeDescriptorServer as the chance of changing the descriptor hash; 0.05 by default.
   */
  private double updateHashProbability;
  private boolean makeNozzleCalls;
  // Shared by the nozzle load runners; shut down once they are stopped.
  private ThreadPoolExecutor nozzleExecutor;
  private boolean enableTsquery;

  private boolean enableSMONClientWrites;

  /**
   * The --memory-to-eat value converted from gigabytes to bytes; zero means no MemoryEater thread
   * is started.
   */
  private long memoryToEatInBytes;

  private int numHosts;

  // The maximum number of this particular subject type that can be used (if
  // this number is larger than the number of hosts, it will be capped at the
  // number of hosts).
  private ImmutableMap<SubjectType, Integer> subjectCounts;

  private int numRegions;
  private int numDisks;
  private int numNics;

  private int numImpalaExecutingQueries;
  private int numImpalaQueriesPerSecond;
  private int impalaAgentReportingPeriod;
  private int numImpalaFrontEndHosts;
  private int impalaGetQueriesRequestPeriodInSeconds;
  /**
   * Loaded only in SMON mode and null in HMON mode, where no Impala agent is built.
   */
  private List<byte[]> sampleEncodedProfiles;

  private int yarnGetRequestsPeriodInSeconds;
  private int yarnCompletedApplications;
  private int yarnExecutingApplications;

  private int mr2CompletedJobs;

  /**
   * Thread counts per tsquery mode, the pause between requests in milliseconds, the largest
   * start-time offset in hours, and each mode's query span; the historical and summarized spans
   * are in hours and are converted to minutes in makeTsqueryRunners.
   */
  private int numCurrentTsqueryThreads;
  private int numHistoricalTsqueryThreads;
  private int numSummarizedTsqueryThreads;
  private int tsqueryPeriodMs;
  private int tsqueryMaxOffsetHours;
  private int summarizedDurationHours;
  private int currentDurationMinutes;
  private int historicalDurationHours;

  /**
   * Both are passed to SubjectStatusRunner in either mode: seconds between status requests and the
   * number of simulated users.
   */
  private int subjectStatusRequestPeriodSec;
  private int numOfConcurrentUsers;

  private static final String REAL_HOST_ID = "host0";

  private static final int DEFAULT_NUM_HOSTS = 1000;

  /**
   * Extra configs keyed by role SubjectType. In SMON mode they are filled with the fake server
   * ports, and buildFakeCluster writes them into the owning service descriptor under that type's
   * BASE group.
   */
  private final Map<SubjectType, Map<String, String>> subjectTypeConfigs=
      Maps.newHashMap();

  public FirehoseScaleTest() {
    parser = new OptionParser();
  }

  // Return true if args were parse successfully
  public boolean parseArgs(String[] args) throws Exception {
    // Every option is declared on the shared parser before parsing. Four have no default (type,
    // firehose host, firehose port, nozzle port) and are checked for presence after parsing; the
    // rest fall back to their defaultsTo values.
    ArgumentAcceptingOptionSpec<FirehoseTestType> firehoseTypeArg =
        parser.accepts("type", "firehose type")
            .withRequiredArg()
            .ofType(FirehoseTestType.class);

    // Has no default, so valueOf returns null when it is absent and run then builds a fake cluster
    // instead of fetching one.
    ArgumentAcceptingOptionSpec<String> scmServerUrlArg =
        parser.accepts("cm-server-url",
            "cm server URL - " +
                "set this if you would like to use a real SCM descriptor instead of a fake one")
        .withOptionalArg()
        .ofType(String.class);
    ArgumentAcceptingOptionSpec<String> scmServerUserArg =
        parser.accepts("cm-server-user",
            "cm server User - set this if you connect to a real cluster (see cm-server-url). The default is admin")
        .withOptionalArg()
        .ofType(String.class).defaultsTo("admin");
    ArgumentAcceptingOptionSpec<String> scmServerPasswordArg =
        parser.accepts("cm-server-password",
            "cm server Password - set this if you connect to a real cluster (see cm-server-url). The default is admin")
            .withOptionalArg()
            .ofType(String.class).defaultsTo("admin");
    ArgumentAcceptingOptionSpec<String> firehoseHostArg =
        parser.accepts("firehose-host", "firehose hostname")
            .withRequiredArg()
            .ofType(String.class);
    // The default is read from the local host name when the option is registered, which can throw;
    // the value is the address the debug server binds to.
    ArgumentAcceptingOptionSpec<String> testAppHostArg =
        parser.accepts("testapp-host", "testapp hostname")
            .withRequiredArg()
            .ofType(String.class).defaultsTo(InetAddress.getLocalHost().getHostName());
    ArgumentAcceptingOptionSpec<Integer> firehosePortArg =
        parser.accepts("firehose-port", "firehose port")
            .withRequiredArg()
            .ofType(Integer.class);
    ArgumentAcceptingOptionSpec<Integer> nozzlePortArg =
        parser.accepts("nozzle-port", "firehose nozzle port")
            .withRequiredArg()
            .ofType(Integer.class);
    ArgumentAcceptingOptionSpec<Integer> serverPortArg =
        parser.accepts("server-port", "Fake CM Server's descriptor server port")
            .withRequiredArg()
            .ofType(Integer.class)
            .defaultsTo(9980);
    ArgumentAcceptingOptionSpec<Integer> debugPortArg =
        parser.accepts("debug-port", "firehose-scale tester's debug server port")
            .withRequiredArg()
            .ofType(Integer.class)
            .defaultsTo(9990);
    ArgumentAcceptingOptionSpec<Integer> rmServerPortArg =
        parser.accepts("rm-server-port", "Fake ResourceManager port")
            .withRequiredArg().ofType(Integer.class).defaultsTo(7180);

    ArgumentAcceptingOptionSpec<Integer> jhServerPortArg =
        parser.accepts("jh-server-port", "Fake JobHistory server port")
            .withRequiredArg().ofType(Integer.class).defaultsTo(7190);
    ArgumentAcceptingOptionSpec<Integer> updatePeriodArg =
        parser.accepts("update-period", "Number of seconds between host " +
                "updates shared by all runner default 60 should be used")
            .withRequiredArg()
            .ofType(Integer.class)
            .defaultsTo(60);

    ArgumentAcceptingOptionSpec<Integer> updateSubjectRecordPeriodArg =
        parser.accepts("subject-record-update-period",
            "Number of seconds between subject record updates")
            .withRequiredArg()
            .ofType(Integer.class)
            .defaultsTo(5);

    ArgumentAcceptingOptionSpec<Double> updateHashProbabilityArg =
        parser.accepts("update-hash-probability",
            "probability used to determine whether or not to update the " +
                "SCM Descriptor hash, thereby forcing the firehose to fetch " +
                "the full descriptor again.")
            .withRequiredArg().ofType(Double.class).defaultsTo(0.05);

    // Boolean options take an explicit value, e.g. --nozzle-calls false turns off every nozzle
    // load runner.
    ArgumentAcceptingOptionSpec<Boolean> makeApiCalls =
        parser.accepts("nozzle-calls", "True/false indicating whether to make" +
                " simulated Nozzle API calls")
            .withRequiredArg().ofType(Boolean.class).defaultsTo(true);

    ArgumentAcceptingOptionSpec<Boolean> enableTsquery =
        parser.accepts("enable-tsquery", "True/false indicating whether to " +
            "enable simulated tsquery calls")
            .withRequiredArg().ofType(Boolean.class).defaultsTo(true);

    ArgumentAcceptingOptionSpec<Boolean> enableSMONClientWrites =
        parser.accepts("enable-smon-client-writes", "True/False Indicating whether to make simulated direct SMON metric writes via API." +
            "(MGMT components directly call SMON to save metrics about themselves")
            .withOptionalArg().ofType(Boolean.class).defaultsTo(false);

    ArgumentAcceptingOptionSpec<Integer> numHostsArg =
        parser.accepts("num-hosts", "number of hosts")
            .withRequiredArg()
            .ofType(Integer.class)
            .defaultsTo(DEFAULT_NUM_HOSTS);
    ArgumentAcceptingOptionSpec<Integer> numRegionsArg =
        parser.accepts("num-regions", "The number of HBase regions")
            .withRequiredArg()
            .ofType(Integer.class)
            .defaultsTo(100000);
    ArgumentAcceptingOptionSpec<Integer> numDisksArg =
        parser.accepts("num-disks", "number of disks per host (HMON)")
            .withRequiredArg()
            .ofType(Integer.class)
            .defaultsTo(12);
    ArgumentAcceptingOptionSpec<Integer> numNicsArg =
        parser.accepts("num-nics", "number of network interfaces per host (HMON)")
            .withRequiredArg()
            .ofType(Integer.class)
            .defaultsTo(5);

    ArgumentAcceptingOptionSpec<Integer> numCurrentThreadsArg =
        parser.accepts("num-current-tsquery-threads",
            "number of threads doing tsqueries over current data")
            .withRequiredArg().ofType(Integer.class).defaultsTo(1);

    ArgumentAcceptingOptionSpec<Integer> numHistoricalThreadsArg =
        parser.accepts("num-historical-tsquery-threads",
            "number of threads doing tsqueries over historical data")
            .withRequiredArg().ofType(Integer.class).defaultsTo(1);

    ArgumentAcceptingOptionSpec<Integer> numSummarizedThreadsArg =
        parser.accepts("num-summarized-tsquery-threads",
            "number of threads doing tsqueries over summarized data")
            .withRequiredArg().ofType(Integer.class).defaultsTo(1);

    ArgumentAcceptingOptionSpec<Integer> tsqueryIntervalMs =
        parser.accepts("tsquery-interval-ms",
            "The interval between each tsquery request by each thread")
            .withRequiredArg().ofType(Integer.class).defaultsTo(1);

    ArgumentAcceptingOptionSpec<Integer> maxOffsetHoursArg =
        parser.accepts("max-offset-hours",
            "The maximum offset of the start time from the current time in " +
                "hours")
           .withRequiredArg().ofType(Integer.class).defaultsTo(48);

    ArgumentAcceptingOptionSpec<Integer> currentDurationArg =
        parser.accepts("current-duration-mins",
            "The duration in minutes of tsqueries in current mode")
            .withRequiredArg().ofType(Integer.class).defaultsTo(30);

    ArgumentAcceptingOptionSpec<Integer> historicalDurationArg =
        parser.accepts("historical-duration-hours",
            "The duration in hours of tsqueries in historical mode")
            .withRequiredArg().ofType(Integer.class).defaultsTo(2);

    ArgumentAcceptingOptionSpec<Integer> summarizedDurationArg =
        parser.accepts("summarized-duration-hours",
            "The duration in hours of tsqueries in summarized mode")
            .withRequiredArg().ofType(Integer.class).defaultsTo(15);

    ArgumentAcceptingOptionSpec<Integer> impalaQueriesPerSec =
        parser.accepts("impala-qps", "Number of impala queries per second")
            .withRequiredArg().ofType(Integer.class).defaultsTo(100);

    ArgumentAcceptingOptionSpec<Integer> impalaQueriesExecuting =
        parser.accepts("impala-executing-queries",
            "Number of concurently executing impala queries")
            .withRequiredArg().ofType(Integer.class).defaultsTo(20);

    ArgumentAcceptingOptionSpec<Integer> impalaQueriesPeriod =
        parser.accepts("impala-query-interval-seconds",
            "The time to wait between sending impala getQueries requests")
            .withRequiredArg().ofType(Integer.class).defaultsTo(2);

    ArgumentAcceptingOptionSpec<Integer> impalaFrontEndHostsArg =
        parser.accepts("impala-front-end-hosts",
            "The number of impala front ends to simulate")
            .withRequiredArg().ofType(Integer.class).defaultsTo(10);

    ArgumentAcceptingOptionSpec<Integer> impalaReportingPeriodArg =
        parser.accepts("impala-reporting-period",
            "The number of seconds between impala agent updates")
            .withRequiredArg().ofType(Integer.class).defaultsTo(5);

    ArgumentAcceptingOptionSpec<String> impalaSampleProfileDirectoryArg =
        parser.accepts("impala-sample-profile-directory",
            "The directory with the sample Impala profiles")
            .withRequiredArg().ofType(String.class)
            .defaultsTo("impala-test-data");

    ArgumentAcceptingOptionSpec<Integer> yarnQueriesPeriod =
        parser.accepts("yarn-request-interval-seconds",
            "The time to wait between sending YARN getCompleted requests")
            .withRequiredArg().ofType(Integer.class).defaultsTo(2);

    ArgumentAcceptingOptionSpec<Integer> yarnExecutingArg =
        parser.accepts("yarn-executing-applications",
            "Number of concurently executing YARN applications")
            .withRequiredArg().ofType(Integer.class).defaultsTo(5);

    ArgumentAcceptingOptionSpec<Integer> yarnCompletedArg =
        parser.accepts("yarn-completed-applications",
            "Number of YARN applications completed each polling interval")
            .withRequiredArg().ofType(Integer.class).defaultsTo(5);

    ArgumentAcceptingOptionSpec<Integer> mr2CompletedArg =
        parser.accepts("mr2-completed-jobs",
            "Number of MR2 jobs completed each polling interval")
            .withRequiredArg().ofType(Integer.class).defaultsTo(1);

    // Given in whole gigabytes and converted to bytes after parsing.
    ArgumentAcceptingOptionSpec<Integer> eatMemory =
        parser.accepts("memory-to-eat", "The amount of memory to eat in a " +
            "background thread, specified in GB").withRequiredArg()
            .ofType(Integer.class).defaultsTo(0);

    ArgumentAcceptingOptionSpec<Integer> statusRequestPeriodArg =
        parser.accepts("ss-request-period-sec", "The number of seconds to " +
                "wait between subject record requests (both landing page " +
                "and status pages), in seconds")
            .withRequiredArg()
            .ofType(Integer.class).defaultsTo(10);

    ArgumentAcceptingOptionSpec<Integer> numOfConcurrentUsersArg =
        parser.accepts("status-concurrent-users-num", "The number of " +
                "concurrent users using a status page (role or service)")
            .withRequiredArg().ofType(Integer.class).defaultsTo(5);

    // Subject count arguments
    Map<SubjectType, OptionSpec<Integer>> subjectOptions = Maps.newHashMap();
    // One count option per role type, named from the type's string with underscores removed; e.g.
    // a type printing as A_B gets the option AB.
    for (SubjectType roleType : SubjectType.getRoleTypes()) {
      String optName = roleType.toString().replace("_", "");
      // Null for host-scaled types, whose count follows --num-hosts; 1 for every other role type.
      Integer subjectCountDefault = getSubjectCountDefault(roleType);
      String desc = String.format("Num %s", optName);
      if (subjectCountDefault == null) {
        // Counts that do not have defaults directly fall back to whatever the
        // value of --num-hosts is.
        desc += " (defaults to the number of hosts)";
      }
      ArgumentAcceptingOptionSpec<Integer> subjectArg =
          parser.accepts(optName, desc)
              .withRequiredArg()
              .ofType(Integer.class);
      // Without defaultsTo, valueOf returns null when the option is absent, and that null is
      // replaced by numHosts further down.
      if (subjectCountDefault == null) {
        subjectOptions.put(roleType, subjectArg);
      } else {
        subjectOptions.put(roleType, subjectArg.defaultsTo(subjectCountDefault));
      }
    }


    // -h or -? prints help, and usage then exits the JVM, so the checks after it are not reached.
    OptionSpec<?> help = parser.acceptsAll(ImmutableList.of("h", "?"), "show help");
    OptionSet options = null;
    // An unknown option, a missing argument or a value that cannot be converted (letters for an
    // integer) lands here and returns false, which makes main print usage.
    try {
      options = parser.parse(args);
    } catch (OptionException optEx) {
      LOG.error("Error parsing arguments", optEx);
      return false;
    }

    if (options.has(help)) {
      usage();
    }

    // Ensure required options
    if (!options.has(firehoseTypeArg) ||
        !options.has(firehoseHostArg) ||
        !options.has(firehosePortArg) ||
        !options.has(nozzlePortArg)) {
      return false;
    }

    // This logic is for cases when the user was providing serverURL manually or they used defaults
    scmServerUrl = options.valueOf(scmServerUrlArg);
    scmServerUser = options.valueOf(scmServerUserArg);
    scmServerPassword = options.valueOf(scmServerPasswordArg);

    firehoseType = options.valueOf(firehoseTypeArg);
    firehoseHost = options.valueOf(firehoseHostArg);
    testAppHost = options.valueOf(testAppHostArg);
    firehosePort = options.valueOf(firehosePortArg);
    nozzlePort = options.valueOf(nozzlePortArg);
    serverPort = options.valueOf(serverPortArg);
    debugPort = options.valueOf(debugPortArg);
    rmServerPort = options.valueOf(rmServerPortArg);
    jhServerPort = options.valueOf(jhServerPortArg);

    updatePeriod = options.valueOf(updatePeriodArg);
    updateSubjectRecordPeriod = options.valueOf(updateSubjectRecordPeriodArg);
    updateHashProbability = options.valueOf(updateHashProbabilityArg);
    makeNozzleCalls = options.valueOf(makeApiCalls);
    this.enableTsquery = options.valueOf(enableTsquery);
    this.enableSMONClientWrites = options.valueOf(enableSMONClientWrites);

    // ONE_GB is a long, so the product is computed in long arithmetic: 4 gives 4294967296 bytes
    // with no int overflow.
    this.memoryToEatInBytes = FileUtils.ONE_GB * options.valueOf(eatMemory);

    numCurrentTsqueryThreads = options.valueOf(numCurrentThreadsArg);
    numHistoricalTsqueryThreads = options.valueOf(numHistoricalThreadsArg);
    numSummarizedTsqueryThreads = options.valueOf(numSummarizedThreadsArg);
    tsqueryPeriodMs = options.valueOf(tsqueryIntervalMs);
    tsqueryMaxOffsetHours = options.valueOf(maxOffsetHoursArg);
    currentDurationMinutes = options.valueOf(currentDurationArg);
    historicalDurationHours = options.valueOf(historicalDurationArg);
    summarizedDurationHours = options.valueOf(summarizedDurationArg);

    numOfConcurrentUsers = options.valueOf(numOfConcurrentUsersArg);
    subjectStatusRequestPeriodSec = options.valueOf(statusRequestPeriodArg);

    numHosts = options.valueOf(numHostsArg);
    // Build subject count. Keep the smaller of the specified (or default)
    // subject count and numHosts.
    ImmutableMap.Builder<SubjectType, Integer> b = new ImmutableMap.Builder<SubjectType, Integer>();
    // Worked example with 1000 hosts: an unset host-scaled type yields null and becomes 1000, an
    // unset other type yields its default 1, and a given value of 5000 is capped to 1000. numHosts
    // must already be set here.
    for (Map.Entry<SubjectType, OptionSpec<Integer>> entry : subjectOptions.entrySet()) {
      Integer c = options.valueOf(entry.getValue());
      if (c == null) {
        c = numHosts;
      }
      b.put(entry.getKey(), Math.min(c, numHosts));
    }
    subjectCounts = b.build();

    numRegions = options.valueOf(numRegionsArg);
    numDisks = options.valueOf(numDisksArg);
    numNics = options.valueOf(numNicsArg);

    numImpalaExecutingQueries = options.valueOf(impalaQueriesExecuting);
    numImpalaQueriesPerSecond = options.valueOf(impalaQueriesPerSec);
    impalaGetQueriesRequestPeriodInSeconds = options.valueOf(impalaQueriesPeriod);

    numImpalaFrontEndHosts = options.valueOf(impalaFrontEndHostsArg);
    impalaAgentReportingPeriod = options.valueOf(impalaReportingPeriodArg);

    yarnGetRequestsPeriodInSeconds = options.valueOf(yarnQueriesPeriod);
    yarnCompletedApplications = options.valueOf(yarnCompletedArg);
    yarnExecutingApplications = options.valueOf(yarnExecutingArg);
    mr2CompletedJobs = options.valueOf(mr2CompletedArg);

    // Load the profiles in only in SMON mode
    if (FirehoseTestType.SMON == firehoseType) {
      String sampleProfileDirectory = options.valueOf(impalaSampleProfileDirectoryArg);
      // Reads sample profiles for the Impala subject type from the directory given (by default
      // "impala-test-data"); every FakeImpalaAgent receives this same list.
      ImpalaQueryUtils.EncodedProfilesInfo profilesInfo =
          ImpalaQueryUtils.extractEncodedProfilesFromLogDirectory(sampleProfileDirectory,
              MonitoringTypes.IMPALA_SUBJECT_TYPE.toString(), false);
      sampleEncodedProfiles = profilesInfo.encodedProfiles;
      LOG.info(String.format("Loaded %d profiles", sampleEncodedProfiles.size()));
    }

    // Stores the fake servers' ports as configs of the resource manager and job history role
    // types, so the fake descriptor carries the ports those servers listen on. This has to happen
    // here, before run calls buildFakeCluster, which reads subjectTypeConfigs.
    if (FirehoseTestType.SMON == firehoseType) {
      Map<String, String> configs = Maps.newHashMap();
      configs.put("resourcemanager_webserver_port",
          Integer.toString(rmServerPort));
      subjectTypeConfigs.put(MonitoringTypes.RESOURCEMANAGER_SUBJECT_TYPE, configs);
      configs = Maps.newHashMap();
      configs.put("mapreduce_jobhistory_webapp_address",
          Integer.toString(jhServerPort));
      subjectTypeConfigs.put(MonitoringTypes.JOBHISTORY_SUBJECT_TYPE, configs);
    }

    return true;
  }

  /**
   * Precondition: parseArgs returned true. Blocks for the whole test. The descriptor must be built
   * before the descriptor server and every runner that reads it, and agents start only after
   * waitForFirehose returns.
   */
  public void run() throws Exception {
    LOG.info("Initializing " + firehoseType);

    // Reports metrics to the console every minute
    ConsoleReporter rep = new ConsoleReporter(Metrics.defaultRegistry(),
        System.out,
        (MetricName name, Metric metric) -> {
          // With debug logging off the filter rejects every metric, so the minute-by-minute
          // console report prints nothing.
          if (!LOG.isDebugEnabled()) {
            return false;
          }
          // only report on the sent agent messages metric and ignore
          // everything else
          return name.getName().equals("NumberOfSentAgentMessages");
        });
    rep.start(1, TimeUnit.MINUTES);

    // The context is made global through AppContext before either cluster builder runs, so the
    // beans from setupDependencies are already in place while descriptors are built.
    StaticApplicationContext ctx = new StaticApplicationContext();
    setupDependencies(ctx);
    AppContext.setApplicationContext(ctx);

    // Use a real cluster's descriptor when --cm-server-url is given, otherwise
    // build a fake cluster.
    if (scmServerUrl != null) {
      buildRealishCluster();
    } else {
      buildFakeCluster();
    }

    // Serves descriptorAndFragments on serverPort; run later joins this server's thread, so the
    // test lasts as long as this server does.
    FakeDescriptorServer descriptorServer = new FakeDescriptorServer(descriptorAndFragments, serverPort, updateHashProbability);
    descriptorServer.start();

    // These two servers are needed by SMON.
    FakeResourceManagerServer rmServer = null;
    FakeJobHistoryServer jhServer = null;

    // The fake YARN servers report the configured numbers of executing and completed applications
    // and of completed MR2 jobs.
    if (FirehoseTestType.SMON == firehoseType) {
      rmServer = new FakeResourceManagerServer(rmServerPort,
          yarnExecutingApplications,
          yarnCompletedApplications);
      rmServer.start();
      jhServer = new FakeJobHistoryServer(jhServerPort, mr2CompletedJobs);
      jhServer.start();
    }

    // start up the debug server
    DebugServer debugServer =
        new DebugServer(testAppHost, debugPort, false, null,
            "Scale Tool Debug Server", DebugServer.TLSConfig.NONE);
    // Listens on testAppHost:debugPort without TLS.
    debugServer.start();

    // Agents are built before the wait because waitForFirehose probes the firehose by sending
    // their messages.
    FakeAgentsRunner agentsRunner = makeAgentsRunner();

    LOG.info("Waiting for the user to start the firehose");
    waitForFirehose(agentsRunner);

    LOG.info("Firehose started");
    agentsRunner.start();

    List<NozzleLoadRunner> nozzleLoadRunners;
    // A disabled feature gets an empty list, so the shutdown loops further down need no null
    // checks.
    if (makeNozzleCalls) {
      nozzleLoadRunners = makeNozzleLoadRunners();
      for (NozzleLoadRunner runner: nozzleLoadRunners) {
        runner.start();
      }
    } else {
      nozzleLoadRunners = ImmutableList.of();
    }

    List<TsqueryRunner> tsqueryRunners;
    if (enableTsquery) {
      tsqueryRunners = makeTsqueryRunners();
      for (TsqueryRunner tsqueryRunner: tsqueryRunners) {
        tsqueryRunner.start();
      }
    } else {
      tsqueryRunners = ImmutableList.of();
    }

    MemoryEater memoryEater = null;
    if (memoryToEatInBytes > 0) {
      memoryEater = new MemoryEater(memoryToEatInBytes);
      memoryEater.start();
    }

    // Blocks until the descriptor server thread ends; every step after this is shutdown.
    descriptorServer.join();

    // Runners are stopped before their shared executor is shut down; ThreadPoolExecutor.shutdown
    // still lets tasks already queued run to completion.
    for (NozzleLoadRunner runner: nozzleLoadRunners) {
      runner.stop();
    }
    if (nozzleExecutor != null) {
      nozzleExecutor.shutdown();
    }
    agentsRunner.stop();

    for (TsqueryRunner runner: tsqueryRunners) {
      runner.stop();
    }

    // terminate signals the eater thread and join waits for it to end.
    if (memoryEater != null) {
      memoryEater.terminate();
      memoryEater.join();
    }

    // These servers are only joined, not stopped, so run does not return until their threads end.
    if (rmServer != null) {
      rmServer.join();
    }
    if (jhServer != null) {
      jhServer.join();
    }
  }

  /**
   * Polls until one send attempt succeeds. A connection refusal within the first three levels of
   * the exception chain means the firehose is not listening yet, so it sleeps 30 ms and retries
   * with no time limit. Any other exception is logged and ends the wait, and run then starts the
   * agents anyway.
   */
  private void waitForFirehose(FakeAgentsRunner agentsRunner) throws Exception {
    boolean hasConnectException = true;
    while (hasConnectException) {
      try {
        agentsRunner.tryToSendMessages();
        hasConnectException = false;
        LOG.info("Sending messages to firehose was successful");
      } catch (Exception ex) {
        if (isConnectException(ex)) {
          Thread.sleep(30);
        } else {
          LOG.info("Exception happened while waiting for firehose to start", ex);
          hasConnectException = false;
        }
      }
    }
  }

  /**
   * Checks the exception, its cause and its cause's cause; an IOException wrapping a wrapper of
   * ConnectException counts, one nested a level deeper does not. A null cause fails instanceof, so
   * only the third test needs the explicit null guard.
   */
  private boolean isConnectException(Exception ex) {
    return ex instanceof ConnectException ||
        ex.getCause() instanceof ConnectException ||
        (ex.getCause() != null && ex.getCause().getCause() instanceof ConnectException );
  }

  /**
   * Registers a message source that answers every lookup with empty text, and the no-op feature
   * manager under the bean name FeatureManager.
   */
  private void setupDependencies(StaticApplicationContext ctx) {
    ctx.registerSingleton("messageSource", DummyMessageSource.class);
    GenericBeanDefinition beanDef = new GenericBeanDefinition();
    beanDef.setBeanClass(ServiceHandlerRegistry.NopFeatureManagerImpl.class);
    ctx.registerBeanDefinition("FeatureManager", beanDef);
  }

  /**
   * Builds one agent per host in hostids2roles, plus extra senders depending on mode and flags;
   * all of them share a single FirehoseClient.
   */
  private FakeAgentsRunner makeAgentsRunner() throws Exception {
    FirehoseClient client = new FirehoseClient(firehoseHost, firehosePort);
    // Regions are split by integer division: 100000 regions over 1000 hosts gives 100 each, so the
    // host at counter 2 gets region200 to region299. With 3 hosts each gets 33333 and region99999
    // goes to no host. The list is built in both modes but only SMON agents use it.
    int regionsPerHost = numRegions / hostids2roles.size();

    List<String> regionNames = Lists.newArrayList();
    for (int i = 0; i < numRegions; ++i) {
      regionNames.add("region" + i);
    }
    ImmutableList.Builder<FakeAgent> b = ImmutableList.builder();
    int counter = 0;
    // counter follows HashMap iteration order, so which hosts get which region slice, and which
    // get Impala agents, is not tied to host names.
    for (Map.Entry<String, List<RoleInfo>> hostRoles : hostids2roles.entrySet()) {
      if (firehoseType == FirehoseTestType.SMON) {
        b.add(new FakeSMONAgent(client, hostRoles.getKey(),
            hostnamesById.get(hostRoles.getKey()), hostRoles.getValue(),
            regionNames.subList(regionsPerHost*counter,
                regionsPerHost*(counter+1)), Duration.standardSeconds(updatePeriod)));
        // The first numImpalaFrontEndHosts hosts visited also get an Impala agent, and the totals
        // are split evenly among them: 20 executing queries and 100 queries per second over 10
        // front ends give 2 and 10 each, with any remainder dropped.
        if (counter < numImpalaFrontEndHosts) {
          b.add(new FakeImpalaAgent(client, hostRoles.getKey(), sampleEncodedProfiles,
              impalaAgentReportingPeriod, numImpalaExecutingQueries / numImpalaFrontEndHosts,
              numImpalaQueriesPerSecond / numImpalaFrontEndHosts));
        }
      } else if (firehoseType == FirehoseTestType.HMON) {
        b.add(new FakeHMONAgent(client, hostRoles.getKey(),
            hostnamesById.get(hostRoles.getKey()), numDisks, numNics,
            Duration.standardSeconds(updatePeriod)));
      }
      counter++;
    }
    // Direct SMON client writes add two senders that each cover all hosts (and, for the SMON one,
    // all roles), rather than one sender per host.
    if (enableSMONClientWrites) {
      b.add(new FakeHMONEventsServer(client, hostids2roles.keySet(),
          Duration.standardSeconds(updatePeriod)));
      b.add(new FakeSMONEventsServer(client, hostids2roles,
          Duration.standardSeconds(updatePeriod)));
    }
    // Only HMON mode publishes subject records, on its own period (5 seconds by default) instead
    // of updatePeriod.
    if (firehoseType == FirehoseTestType.HMON) {
      b.add(new FakeHMONToSMONSubjectRecordPublisher(client, hostids2roles.keySet(),
          Duration.standardSeconds(updateSubjectRecordPeriod)));
    }
    return new FakeAgentsRunner(b.build());
  }

  /**
   * Creates the nozzle load runners over one Avro HTTP client to firehoseHost:nozzlePort. Their
   * shared executor is kept in nozzleExecutor so that run can shut it down.
   */
  private List<NozzleLoadRunner> makeNozzleLoadRunners() throws Exception {
    HttpTransceiver t = new HttpTransceiver(new URL(String.format("http://%s:%d/", firehoseHost, nozzlePort)));
    SpecificRequestor requestor = new SpecificRequestor(NozzleIPC.class, t);
    NozzleIPC nozzleClient = SpecificRequestor.getClient(NozzleIPC.class, requestor);

    // Four fixed threads and a queue of 128 tasks. When the queue is full, DiscardPolicy silently
    // drops new tasks, so submitting never blocks or throws and the extra load is simply lost.
    ThreadPoolExecutor executor =
        new ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128),
            new ThreadPoolExecutor.DiscardPolicy());
    nozzleExecutor = executor;
    // SMON mode gets four runners (HDFS, Impala, YARN and subject status), HMON mode gets two; the
    // SMON runner needs a service keyed "HDFS" in the descriptor, which the fake cluster names
    // after its subject type.
    if (firehoseType == FirehoseTestType.SMON) {
      // Only the single HDFS service is queried for existence.
      return Lists.<NozzleLoadRunner>newArrayList(
          new SMONNozzleRunner(descriptorAndFragments.scmDescriptor.getServices().get("HDFS"),
              nozzleClient, executor),
          new ImpalaNozzleRunner(nozzleClient, executor,
              impalaGetQueriesRequestPeriodInSeconds),
          new YarnNozzleRunner(nozzleClient, executor,
              yarnGetRequestsPeriodInSeconds),
          new SubjectStatusRunner(firehoseType, descriptorAndFragments.scmDescriptor, nozzleClient, executor, subjectStatusRequestPeriodSec, numOfConcurrentUsers));
    } else if (firehoseType == FirehoseTestType.HMON) {
      return Lists.<NozzleLoadRunner>newArrayList(
          new HMONNozzleRunner(descriptorAndFragments.scmDescriptor,
              nozzleClient, executor),
          new SubjectStatusRunner(firehoseType, descriptorAndFragments.scmDescriptor, nozzleClient, executor, subjectStatusRequestPeriodSec, numOfConcurrentUsers));
    } else {
      throw new Exception("Invalid firehose type");
    }
  }

  /**
   * Uses its own Avro client and a single ViewManager built from the descriptor; the three runners
   * it creates share both.
   */
  private List<TsqueryRunner> makeTsqueryRunners() throws Exception {
    LOG.info("Initializing the tsquery runners");
    HttpTransceiver t = new HttpTransceiver(new URL(String.format("http://%s:%d/",
        firehoseHost, nozzlePort)));
    SpecificRequestor requestor = new SpecificRequestor(NozzleIPC.class, t);
    NozzleIPC nozzleClient = SpecificRequestor.getClient(NozzleIPC.class, requestor);

    ViewManager viewManager = new ViewManager(descriptorAndFragments.scmDescriptor);

    // One runner per query mode, each with its own thread count; spans are passed in minutes, so
    // current stays 30, historical 2 hours becomes 120 and summarized 15 hours becomes 900.
    List<TsqueryRunner> tsqueryRunners = Lists.newArrayList();

    // Add the threads doing tsquery over current data
    tsqueryRunners.add(new TsqueryRunner(numCurrentTsqueryThreads,
        tsqueryPeriodMs, nozzleClient, viewManager, tsqueryMaxOffsetHours,
        currentDurationMinutes, TsqueryRunner.QueryMode.CURRENT));

    // Add the threads doing tsquery over historical data
    tsqueryRunners.add(new TsqueryRunner(numHistoricalTsqueryThreads,
        tsqueryPeriodMs, nozzleClient, viewManager, tsqueryMaxOffsetHours,
        historicalDurationHours * 60, TsqueryRunner.QueryMode.HISTORICAL));

    // Add the threads doing summarized data
    tsqueryRunners.add(new TsqueryRunner(numSummarizedTsqueryThreads,
        tsqueryPeriodMs, nozzleClient, viewManager, tsqueryMaxOffsetHours,
        summarizedDurationHours * 60, TsqueryRunner.QueryMode.SUMMARIZED));

    return tsqueryRunners;
  }

  /**
   * Produces descriptorAndFragments from a connection to a management server;
   * DescriptorAndFragments.newDescriptorAndFragments has this shape.
   */
  public interface DescriptorAndFragmentsProvider {
    DescriptorAndFragments newDescriptorAndFragments(BasicScmProxy basicScmProxy);
  }

  /**
   * buildRealishCluster goes through this method, so a subclass can supply a descriptor without a
   * live server.
   */
  @VisibleForTesting
  public DescriptorAndFragmentsProvider getDescriptorAndFragmentsProvider() {
    return DescriptorAndFragments::newDescriptorAndFragments;
  }

  /**
   * Fetches a real descriptor from scmServerUrl, passing a one-minute duration and the JVM's
   * default trust, then derives hostids2roles and hostnamesById from it. Each host first gets an
   * empty role list and each role is then added under its host id, so every role's host id must be
   * one of the descriptor's hosts; otherwise get returns null and add throws.
   */
  @VisibleForTesting
  public void buildRealishCluster() throws Exception {
    descriptorAndFragments = getDescriptorAndFragmentsProvider().newDescriptorAndFragments(new BasicScmProxy(
        scmServerUrl, scmServerUser, scmServerPassword,
        Duration.standardMinutes(1), defaultTrustManager()));
    hostids2roles = Maps.newHashMapWithExpectedSize(descriptorAndFragments.scmDescriptor.getHosts().size());
    for (ReadOnlyHostDescriptor h : descriptorAndFragments.scmDescriptor.getHosts().values()) {
      hostids2roles.put(h.getHostId(), Lists.<RoleInfo>newArrayList());
      hostnamesById.put(h.getHostId(), h.getName());
    }
    for (ReadOnlyServiceDescriptor service : descriptorAndFragments.scmDescriptor.getServices().values()) {
      for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
        String hostId = role.getHostId();
        RoleInfo ri = new RoleInfo(role.getName(), role.getRoleType(), service.getName(), service.getServiceVersion(), service.getServiceType());
        hostids2roles.get(hostId).add(ri);
      }
    }
  }

  /**
   * Initialising with a null KeyStore makes the factory use the JVM's default trust store; the
   * first X509TrustManager found is returned.
   */
  private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
    TrustManagerFactory tmf =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init((KeyStore) null);
    for (TrustManager tm : tmf.getTrustManagers()) {
      if (tm instanceof X509TrustManager) {
        return (X509TrustManager) tm;
      }
    }
    throw new IllegalStateException("No X509TrustManager available");
  }

  /**
   * Builds a one-cluster descriptor in memory: numHosts hosts, one service per service subject
   * type, and for each role type a BASE config group with its capped number of roles. It then
   * wraps the defaults and SCM fragments together with their hashes.
   */
  @VisibleForTesting
  public void buildFakeCluster() throws IOException, NoSuchAlgorithmException {
    // The handler registry is populated from a mock data provider, and the CSD and MDL registries
    // are mocked to return empty lists, so the defaults fragment is generated with nothing
    // installed.
    ServiceHandlerRegistry shr = new ServiceHandlerRegistry();
    ServiceDataProvider dataProvider = MockUtil.mockSdpWith(shr);
    shr.populate(dataProvider);
    CsdRegistry csdRegistry = Mockito.mock(CsdRegistry.class);
    Mockito.when(csdRegistry.getInstalledCsds()).thenReturn(ImmutableList.of());
    MdlRegistry mdlRegistry = Mockito.mock(MdlRegistry.class);
    Mockito.when(mdlRegistry.getMonitoringDescriptors()).thenReturn(
        ImmutableList.of());
    DescriptorFactory descriptorFactory =
        new DescriptorFactory(shr, csdRegistry,
            new ServiceHandlerRegistry.NopFeatureManagerImpl());
    DefaultsDescriptorFragment defaults =
        descriptorFactory.generateDefaultsFragment();
    ScmDescriptorFragment scmDescriptorFragment = new ScmDescriptorFragment();
    // Extra configs are loaded from "test-conf" and looked up by entity name: host id, service
    // name, role config group name or role name.
    ScaleTestExtraConfigs extraConfigs = ScaleTestExtraConfigs.loadExtraConfigs("test-conf");

    // There is only a single cluster in SCM Descriptor in fake dir layout.
    long clusterId = 1;
    scmDescriptorFragment.addCluster(
        new ClusterDescriptor(clusterId, "Cluster - 1", CdhReleases.CDH7_0_0,
            false));

    // Create hosts.
    hostids2roles = Maps.newHashMapWithExpectedSize(numHosts);
    scmDescriptorFragment.addHost(
        new HostDescriptor.Builder(REAL_HOST_ID, "localhost", "127.0.0.1")
    .setHealth(Enums.ScmHealth.GOOD)
    .setRackId("0")
    .setClusterId(clusterId)
    .setNumCores(8)
    .build());
    hostids2roles.put(REAL_HOST_ID, Lists.<RoleInfo>newArrayList());
    hostnamesById.put(REAL_HOST_ID, REAL_HOST_ID);
    addExtraConfigForHost(REAL_HOST_ID, extraConfigs, scmDescriptorFragment);
    // Ids run from host1 to host(numHosts-1), so together with host0 there are exactly numHosts
    // hosts, matching the role placement below.
    for(int i = 1; i<numHosts; ++i) {
      String hostname = "host" + i;
      scmDescriptorFragment.addHost(
          new HostDescriptor.Builder(hostname, hostname, hostname)
          .setHealth(Enums.ScmHealth.GOOD)
          .setRackId("0")
          .setClusterId(clusterId)
          .build());
      hostids2roles.put(hostname, Lists.<RoleInfo>newArrayList());
      addExtraConfigForHost(hostname, extraConfigs, scmDescriptorFragment);
      hostnamesById.put(hostname, hostname);
    }

    // Create services.
    long startTime = new Instant().minus(Duration.standardDays(1)).getMillis();
    long totalRoleCount = 0;
    for (SubjectType serviceType : SubjectType.getServiceTypes()) {
      String serviceName = serviceType.toString();
      // The MGMT service takes CmReleases.MGMT and every other service CdhReleases.CDH7_0_0; the
      // role infos carry the same release.
      Release serviceVersion = serviceType.equals(MonitoringTypes.MGMT_SUBJECT_TYPE) ?
          CmReleases.MGMT : CdhReleases.CDH7_0_0;
      ServiceDescriptor srvDescriptor =
          new ServiceDescriptor.Builder(
              serviceName,
              serviceName,
              serviceType.toString(),
              serviceVersion)
      .setConfiguredStatus(ServiceState.RUNNING)
      .setClusterId(clusterId)
      .setClusterName("Cluster - 1")
      .build();
      scmDescriptorFragment.addService(srvDescriptor);
      addExtraConfigForService(serviceName, extraConfigs, scmDescriptorFragment);

      if (serviceType.equals(MonitoringTypes.YARN_SUBJECT_TYPE) ||
          serviceType.equals(MonitoringTypes.MAPREDUCE_SUBJECT_TYPE)) {
        // We add this config so that the view of the yarn and mapreduce
        // depend on the hdfs views.
        scmDescriptorFragment.addConfig("hdfs_service",
            MonitoringTypes.HDFS_SUBJECT_TYPE.toString(), serviceName);
      }

      // Create Roles and RCGs.
      for (SubjectType roleType : SubjectType.getRoleTypes()) {
        // A role type is placed only under the service whose subject type it names as its
        // associated service.
        if (roleType.getAssociatedServiceSubjectType() != serviceType) {
          continue;
        }
        String rt = roleType.getAssociatedRoleType();
        String groupName = rt + "_BASE";
        // Only add the "BASE" RoleConfigGroup.
        scmDescriptorFragment.addRoleConfigGroup(
            new RoleConfigGroupDescriptor.Builder(groupName, rt, true, serviceName, groupName).build());
        // In SMON mode this is where the resource manager and job history role types receive their
        // port configs.
        if (subjectTypeConfigs.containsKey(roleType)) {
          for (Map.Entry<String, String> config : subjectTypeConfigs.get(roleType).entrySet()) {
            srvDescriptor.addConfig(config.getKey(), config.getValue(), rt, groupName, null);
          }
        }

        // Roles are placed on hosts with incrementing numeric ids.
        int roleTypeCount = getSubjectCount(roleType, numHosts);
        for (int i = 0; i < roleTypeCount; ++i) {
          totalRoleCount++;
          // totalRoleCount runs across all role types, so names stay unique: if the first type has
          // 3 roles they are named with suffixes 1 to 3, and the next type starts at 4.
          String roleName = rt + totalRoleCount;

          // Role i of every type goes on host i, with index 0 on host0; counts are capped at
          // numHosts, so host ids stay in range and no host holds two roles of one type.
          String hostId = i == 0 ? REAL_HOST_ID : "host" + i;
          RoleDescriptor roleDescriptor =
              new RoleDescriptor.Builder(roleName, rt, hostId, serviceName, groupName)
          .setConfiguredStatus(RoleState.RUNNING)
          .setStartTimeMs(startTime)
          .build();
          scmDescriptorFragment.addRole(roleDescriptor);
          // Called once per role, so a group's extra configs are applied again for each role of
          // that type.
          addExtraConfigForRoleConfigGroup(rt, groupName, serviceName, extraConfigs, scmDescriptorFragment);
          addExtraConfigForRole(roleName, serviceName, extraConfigs, scmDescriptorFragment);
          // Records the role in hostids2roles, which makeAgentsRunner turns into per-host agents.
          hostids2roles.get(hostId).add(new RoleInfo(roleName, rt, serviceName, serviceVersion, serviceType.toString()));

        }
      }
    }
    // Only the defaults and SCM descriptor fragments go into the map, each with its hash.
    Map<AbstractDescriptorFragment.FragmentName,
        AbstractDescriptorFragment.FragmentAndHash> fragmentAndHashMap =
        Maps.newHashMap();
    fragmentAndHashMap.put(
        AbstractDescriptorFragment.FragmentName.CONFIG_DEFAULTS,
        defaults.getFragmentAndHash());
    fragmentAndHashMap.put(
        AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR,
        scmDescriptorFragment.getFragmentAndHash());
    descriptorAndFragments =
        new DescriptorAndFragments(fragmentAndHashMap);
  }

  /**
   * Scopes each config by service, role type and group name; unlike the other helpers it does not
   * log the entries.
   */
  private void addExtraConfigForRoleConfigGroup(String roleType,
      String roleConfigGroupName,
      String serviceName,
      ScaleTestExtraConfigs extraConfigs,
      ScmDescriptorFragment scmDescriptorFragment) {
    Map<String, String> roleConfigGroupConfigs = extraConfigs.getConfigsForEntity(roleConfigGroupName);
    for (Map.Entry<String, String> entry : roleConfigGroupConfigs.entrySet()) {
      scmDescriptorFragment.addConfig(entry.getKey(), entry.getValue(), serviceName, roleType, roleConfigGroupName);
    }
  }

  /**
   * Role configs are scoped by service and role name, and each one is logged.
   */
  private void addExtraConfigForRole(String roleName,
      String serviceName,
      ScaleTestExtraConfigs extraConfigs,
      ScmDescriptorFragment scmDescriptorFragment) {
    Map<String, String> roleConfigs = extraConfigs.getConfigsForEntity(roleName);
    for (Map.Entry<String, String> entry: roleConfigs.entrySet()) {
      LOG.info(String.format("Adding config for role '%s'. Config name: '%s', value: '%s'",
          roleName, entry.getKey(), entry.getValue()));
      scmDescriptorFragment.addConfig(entry.getKey(), entry.getValue(), serviceName, roleName);
    }
  }

  /**
   * Service configs are scoped by service name only, and each one is logged.
   */
  private void addExtraConfigForService(String serviceName,
      ScaleTestExtraConfigs extraConfigs,
      ScmDescriptorFragment scmDescriptorFragment) {
    Map<String, String> serviceConfigs = extraConfigs.getConfigsForEntity(serviceName);
    for (Map.Entry<String, String> entry: serviceConfigs.entrySet()) {
      LOG.info(String.format("Adding config for service '%s'. Config name: '%s', value: '%s'",
          serviceName, entry.getKey(), entry.getValue()));
      scmDescriptorFragment.addConfig(entry.getKey(), entry.getValue(), serviceName);
    }
  }

  /**
   * Host configs go through addHostConfig keyed by host id, and each one is logged.
   */
  private void addExtraConfigForHost(String hostId,
      ScaleTestExtraConfigs extraConfigs,
      ScmDescriptorFragment scmDescriptorFragment) {
    Map<String, String> hostConfigs = extraConfigs.getConfigsForEntity(hostId);
    for (Map.Entry<String, String> entry: hostConfigs.entrySet()) {
      LOG.info(String.format("Adding config for host '%s'. Config name: '%s', value: '%s'",
          hostId, entry.getKey(), entry.getValue()));
      scmDescriptorFragment.addHostConfig(entry.getKey(), entry.getValue(), hostId);
    }
  }


  /**
   * Null means the count option gets no default and follows --num-hosts, as for hosts, agents and
   * the per-host worker role types; every other role type defaults to one instance.
   */
  private Integer getSubjectCountDefault(SubjectType type) {
    if (type == MonitoringTypes.HOST_SUBJECT_TYPE ||
        type == MonitoringTypes.DATANODE_SUBJECT_TYPE ||
        type == MonitoringTypes.TASKTRACKER_SUBJECT_TYPE ||
        type == MonitoringTypes.REGIONSERVER_SUBJECT_TYPE ||
        type == MonitoringTypes.NODEMANAGER_SUBJECT_TYPE ||
        type == MonitoringTypes.IMPALAD_SUBJECT_TYPE ||
        type == MonitoringTypes.AGENT_SUBJECT_TYPE) {
      return null;
    } else {
      return 1;
    }
  }

  /**
   * Reads the count stored by parseArgs; checkNotNull fails for a type that had no count option. A
   * non-null max caps it again, so count 1000 with max 500 gives 500.
   */
  private int getSubjectCount(SubjectType type, Integer max) {
    Integer count = subjectCounts.get(type);
    Preconditions.checkNotNull(count);
    return max == null ? count : Math.min(count, max);
  }

  /**
   * Log4j is configured from test-util-conf/log4j.properties on the classpath, a mock licensed
   * state is installed and the metric schema is loaded, all before the arguments are parsed.
   */
  public static void main(String[] args) throws Exception {
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    Properties prop = new Properties();
    try (InputStream log4Config = classLoader.getResourceAsStream("test-util-conf/log4j.properties")) {
      prop.load(log4Config);
    }
    PropertyConfigurator.configure(prop);

    LicenseData.setLicenseDataProvider(new MockLicenseDataProvider(LicenseData.State.LICENSED),
                                       "firehoseScaleTest");
    initializeMetrics();
    FirehoseScaleTest scaleTest = new FirehoseScaleTest();
    // usage exits the JVM, so run is reached only when parsing succeeded.
    if (!scaleTest.parseArgs(args)) {
      scaleTest.usage();
    }
    try {
      scaleTest.run();
    } catch (Exception e) {
      LOG.error("Scale tool initialization failed", e);
      // exit non-zero on error
      System.exit(1);
    }
  }

  /**
   * Loads the metric schema from test-conf/schema.json and installs it with updateSchema.
   */
  private static void initializeMetrics() throws NoSuchAlgorithmException, IOException {
    MetricSchema schema = MetricSchema.createFromSchemaResource("test-conf/schema.json", true);
    MetricSchema.updateSchema(schema);
  }

  /**
   * Exits with status 0 both when help was asked for and when arguments were invalid; a failure
   * while printing is reported but the exit still happens.
   */
  private void usage() {
    try {
      parser.printHelpOn(System.out);
    } catch (Exception e) {
      System.out.println("Error writing usage to console: " + e.getMessage());
    }
    System.exit(0);
  }

  /**
   * Returns an empty string for every lookup and never throws NoSuchMessageException, so even
   * unknown message codes resolve.
   */
  private static class DummyMessageSource implements MessageSource {
    @Override
    public String getMessage(String code, Object[] args,
                             String defaultMessage, Locale locale) {
      return "";
    }

    @Override
    public String getMessage(String code, Object[] args, Locale locale) throws NoSuchMessageException {
      return "";
    }

    @Override
    public String getMessage(MessageSourceResolvable resolvable, Locale locale) throws NoSuchMessageException {
      return "";
    }
  }
}
