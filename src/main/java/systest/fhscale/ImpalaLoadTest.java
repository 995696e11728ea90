/*
 * Parses command-line options into instance fields in the constructor. On start, it loads a metric
 * schema and a set of encoded Impala query profiles from a directory, then hands them to one
 * FakeImpalaAgent that writes through a FirehoseClient aimed at the chosen SMON host and port. A
 * FakeAgentsRunner drives that agent. The call order is construct, start, stop, and stop relies on
 * the runner that only a successful start creates. main runs this sequence for a fixed ten
 * minutes.
 */
package systest.fhscale;

import com.cloudera.cmon.MetricSchema;
import com.cloudera.cmon.MonitoringTypes;
import com.cloudera.cmon.firehose.FirehoseClient;
import com.cloudera.cmon.firehose.ImpalaQueryUtils;
import com.cloudera.server.cmf.fake.FakeAgentsRunner;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import joptsimple.ArgumentAcceptingOptionSpec;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

import systest.fhscale.agents.FakeImpalaAgent;

/**
 * Sends Impala query load to an instance of firehose.
 */
public class ImpalaLoadTest {

  private static final String DEFAULT_SMON_HOST = "localhost";
  private static final int DEFAULT_SMON_PORT = 9997;
  private static final String DEFAULT_FAKE_AGENT_HOST =
      "impala-load-tester.example";
  private static final String DEFAULT_PROFILES_DIR = "impala-test-data";
  private static final String DEFAULT_SERVICE_NAME = "IMPALA-1";
  /**
   * The value is in seconds, and FakeImpalaAgent multiplies it by the queries-per-second option:
   * with the defaults 1 and 1, each update carries one completed query.
   */
  private static final Integer DEFAULT_QUERY_UPDATE_PERIOD = 1; // 1 second.
  private static final Integer DEFAULT_EXECUTING_QUERY_COUNT = 1;
  private static final Integer DEFAULT_QUERY_PER_SECOND = 1;

  private String smonHost;
  private Integer smonPort;
  private String impaladHost;
  private String profilesDir;
  private String impalaServiceName;
  private Integer updatePeriodSeconds;
  private Integer executingQueryCount;
  private Integer qps;
  /**
   * Final and set once by the constructor; false means help was printed and start returns at once
   * without sending anything.
   */
  private final boolean optsParsed;
  /**
   * Stays null until start gets past the option check, so stop relies on a prior start that
   * returned true.
   */
  private FakeAgentsRunner runner;

  public ImpalaLoadTest(String args[]) {
    optsParsed = parseOptions(args);
  }

  /**
   * Returns false only when -h is given; otherwise every field gets the parsed value or its
   * default and the method returns true.
   */
  private boolean parseOptions(String args[]) {
    OptionParser parser = new OptionParser();
    ArgumentAcceptingOptionSpec<String> smonHostSpec =
        parser.accepts("smon-host")
        .withRequiredArg()
        .describedAs("SMON host to send queries to")
        .defaultsTo(DEFAULT_SMON_HOST);
    // ofType(Integer.class) makes joptsimple convert the argument, so non-numeric text fails
    // inside parse rather than later.
    ArgumentAcceptingOptionSpec<Integer> smonPortSpec =
        parser.accepts("smon-port")
        .withRequiredArg()
        .describedAs("Port on the SMON host to connect to")
        .ofType(Integer.class)
        .defaultsTo(DEFAULT_SMON_PORT);
    ArgumentAcceptingOptionSpec<String> impaladHostSpec =
        parser.accepts("fake-impalad-host")
        .withRequiredArg()
        .describedAs("Host name of the Impala daemon to fake")
        .defaultsTo(DEFAULT_FAKE_AGENT_HOST);
    ArgumentAcceptingOptionSpec<String> profilesDirSpec =
        parser.accepts("profiles-dir")
        .withRequiredArg()
        .describedAs("Directory to load Impala query profiles from")
        .defaultsTo(DEFAULT_PROFILES_DIR);
    ArgumentAcceptingOptionSpec<String> impalaServiceSpec =
        parser.accepts("impala-service")
        .withRequiredArg()
        .describedAs("Service name to use")
        .defaultsTo(DEFAULT_SERVICE_NAME);
    ArgumentAcceptingOptionSpec<Integer> updatePeriodSpec =
        parser.accepts("update-period")
        .withRequiredArg()
        .describedAs("Query update period in seconds")
        .ofType(Integer.class)
        .defaultsTo(DEFAULT_QUERY_UPDATE_PERIOD);
    ArgumentAcceptingOptionSpec<Integer> executingQueriesSpec =
        parser.accepts("executing-queries")
        .withRequiredArg()
        .describedAs("Average number of executing queries")
        .ofType(Integer.class)
        .defaultsTo(DEFAULT_EXECUTING_QUERY_COUNT);
    ArgumentAcceptingOptionSpec<Integer> qpsSpec =
        parser.accepts("query-per-second")
        .withRequiredArg()
        .describedAs("Queries to simulate per second")
        .ofType(Integer.class)
        .defaultsTo(DEFAULT_QUERY_PER_SECOND);

    OptionSpec<?> helpSpec = parser.accepts("h", "Print usage information");

    // joptsimple's parse throws an OptionException on unknown or malformed options, which escapes
    // from the constructor.
    OptionSet opts = parser.parse(args);
    if (opts.has(helpSpec)) {
      try {
        parser.printHelpOn(System.err);
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Fields stay unset on this path, which is why start checks optsParsed before reading them.
      return false;
    }

    smonHost = opts.valueOf(smonHostSpec);
    smonPort = opts.valueOf(smonPortSpec);
    impaladHost = opts.valueOf(impaladHostSpec);
    profilesDir = opts.valueOf(profilesDirSpec);
    impalaServiceName = opts.valueOf(impalaServiceSpec);
    updatePeriodSeconds = opts.valueOf(updatePeriodSpec);
    executingQueryCount = opts.valueOf(executingQueriesSpec);
    qps = opts.valueOf(qpsSpec);

    return true;
  }

  public boolean start() throws Exception {
    if (!optsParsed) {
      return false;
    }

    // The schema is read from a classpath resource and passed to the static updateSchema before
    // any profile is extracted or sent.
    MetricSchema schema =
        MetricSchema.createFromSchemaResource("test-conf/schema.json", true);
    MetricSchema.updateSchema(schema);
    ImpalaQueryUtils.EncodedProfilesInfo profilesInfo =
        ImpalaQueryUtils.extractEncodedProfilesFromLogDirectory(profilesDir,
          MonitoringTypes.IMPALA_SUBJECT_TYPE.toString(), false);
    // Only the encoded profile bytes are kept; FakeImpalaAgent picks from this list at random for
    // every query it fakes.
    List<byte[]> profiles = profilesInfo.encodedProfiles;

    FirehoseClient fhc = new FirehoseClient(smonHost, smonPort);
    FakeImpalaAgent agent =
        new FakeImpalaAgent(fhc, impaladHost, profiles, updatePeriodSeconds,
            executingQueryCount, qps);
    agent.setServiceName(impalaServiceName);
    // The runner receives a one-element immutable list, so this test drives exactly one fake
    // impalad.
    runner = new FakeAgentsRunner(ImmutableList.of(agent));
    runner.start();

    return true;
  }

  public void stop() {
    // stop is called on the runner before shutdown.
    runner.stop();
    runner.shutdown();
  }

  public static void main(String args[]) throws Exception {
    ImpalaLoadTest test = new ImpalaLoadTest(args);
    boolean testRunning = test.start();
    if (!testRunning) {
      return;
    }

    try {
      // 10 * 60 * 1000 = 600000 ms, so the load runs for ten minutes.
      Thread.sleep(10 * 60 * 1000);
    } catch (InterruptedException e) {
      // An interrupt only ends the wait early; the stack trace is printed and the test still stops
      // the runner.
      e.printStackTrace();
    }

    test.stop();
  }
}
