/*
 * Tests the nozzle load runners against a Mockito NozzleIPC. The runners share a two-thread
 * executor. buildCluster builds one three-host fake cluster descriptor for the whole class. start
 * records each runner so stopRunners can stop it and shut the executor down after every test.
 * Yammer metrics sit in the global default registry across tests, so each test reads a count
 * before starting a runner and checks the change. The runners work on other threads, so checks
 * poll with awaitCount or Mockito timeouts. The soon helper picks a Random seed that makes a
 * runner's first scheduled runs fall within 300 ms.
 */
package systest.fhscale.nozzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.cloudera.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.cloudera.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.cloudera.cmf.descriptors.ScmDescriptor;
import com.cloudera.cmf.version.CdhReleases;
import com.cloudera.cmf.version.CmReleases;
import com.cloudera.cmon.firehose.nozzle.AvroHealthReportRequest;
import com.cloudera.cmon.firehose.nozzle.AvroImpalaQuery;
import com.cloudera.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.cloudera.cmon.firehose.nozzle.GetWorkResponse;
import com.cloudera.cmon.firehose.nozzle.NozzleIPC;
import com.cloudera.cmon.firehose.nozzle.Subject;
import com.cloudera.cmon.firehose.nozzle.SubjectStatusRequest;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.cloudera.enterprise.MathUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.verification.VerificationMode;

import systest.fhscale.FirehoseScaleTest;
import systest.fhscale.FirehoseScaleTest.FirehoseTestType;
import systest.fhscale.tsquery.TsqueryRunner;

public class NozzleRunnersTest {
  /**
   * One hour in milliseconds.
   */
  private static final long HOUR = 3600_000;
  private static ScmDescriptor descriptor;
  private final NozzleIPC nozzle = mock(NozzleIPC.class);
  private final ThreadPoolExecutor executor =
      new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
  private final List<NozzleLoadRunner> runners = new ArrayList<>();

  @BeforeClass
  public static void buildCluster() throws Exception {
    FirehoseScaleTest scaleTest = new FirehoseScaleTest();
    scaleTest.parseArgs(new String[] {"--type", "HMON", "--firehose-host", "localhost",
        "--firehose-port", "1", "--nozzle-port", "1", "--num-hosts", "3"});
    scaleTest.buildFakeCluster();
    descriptor = scaleTest.descriptorAndFragments.scmDescriptor;
  }

  @After
  public void stopRunners() throws Exception {
    // Runners stop before the executor shuts down. The test fails if the pool has not terminated
    // within two seconds.
    runners.forEach(NozzleLoadRunner::stop);
    executor.shutdownNow();
    assertTrue(executor.awaitTermination(2, TimeUnit.SECONDS));
  }

  private void start(NozzleLoadRunner runner) {
    runners.add(runner);
    runner.start();
  }

  /** Seeds the runner so that the first runs of its schedules, periods in order, come soon. */
  private static <T extends NozzleLoadRunner> T soon(T runner, long... periodsMs) {
    // Tries seeds from 0 upward. Each period takes one nextLong in the order given, and a seed is
    // kept when safeAbs of every draw modulo its period is under 300. For periods 2000 and 37000,
    // both draws must land under 300 ms.
    for (long seed = 0; seed < 10_000_000; seed++) {
      Random r = new Random(seed);
      boolean soon = true;
      for (long period : periodsMs) {
        soon &= MathUtil.safeAbs(r.nextLong()) % period < 300;
      }
      if (soon) {
        // The seed is applied before the runner is started, so its first draws come from this
        // seed.
        runner.rand.setSeed(seed);
        return runner;
      }
    }
    // Gives up after ten million seeds.
    throw new AssertionError("no seed found");
  }

  private static VerificationMode within() {
    // Polls for up to three seconds and passes as soon as one matching call has happened.
    return timeout(3000).atLeastOnce();
  }

  private static long count(Class<?> owner, String name) {
    Metric m = Metrics.defaultRegistry().allMetrics().get(new MetricName(owner, name));
    // A metric that is not registered yet counts as 0, so a baseline read before any runner exists
    // works. Any metric that is not a Counter is read as a Histogram.
    return m == null ? 0 : m instanceof Counter ? ((Counter) m).count() : ((Histogram) m).count();
  }

  private static void awaitCount(Class<?> owner, String name, long atLeast) throws Exception {
    // Checks up to 60 times at 50 ms intervals, about three seconds, before the final assertion.
    for (int i = 0; i < 60 && count(owner, name) < atLeast; i++) {
      Thread.sleep(50);
    }
    assertTrue(name, count(owner, name) >= atLeast);
  }

  private static GetWorkResponse work(List<String> errors, String... ids) {
    List<AvroImpalaQuery> queries = new ArrayList<>();
    for (String id : ids) {
      queries.add(new AvroImpalaQuery(id, "IMPALA"));
    }
    // With no ids the query list is null rather than empty.
    return new GetWorkResponse(errors, ids.length == 0 ? null : queries);
  }

  private void answerWork(GetWorkResponse completed) throws Exception {
    // Completed work returns the given response, executing work returns nothing, and time series
    // queries return an empty response.
    when(nozzle.getCompletedWork(any())).thenReturn(completed);
    when(nozzle.getExecutingWork(any())).thenReturn(work(ImmutableList.of()));
    when(nozzle.queryTimeSeries(any())).thenReturn(TimeSeriesQueryResponse.newBuilder().build());
  }

  @Test
  public void impalaRunnerGetsDetailsOfAListedQueryAndTimesFoundAndNotFound() throws Exception {
    Class<?> c = ImpalaNozzleRunner.class;
    // Baselines are read before start because the registry keeps counts from earlier tests.
    long found = count(c, "IMPALA_QUERY-get-details-found-duration");
    long notFound = count(c, "IMPALA_QUERY-get-details-not-found-duration");
    answerWork(work(ImmutableList.of(), "q1", "q2"));
    // Consecutive answers: the first details call returns one profile and is counted as found.
    // Every later call returns none and is counted as not found.
    when(nozzle.getImpalaQueryProfiles(any())).thenReturn(
        GetImpalaQueryProfilesResponse.newBuilder()
            .setProfiles(ImmutableList.of(ByteBuffer.wrap(new byte[] {1}))).build(),
        GetImpalaQueryProfilesResponse.newBuilder().build());
    start(new ImpalaNozzleRunner(nozzle, executor, 1));

    // At least two detail calls must happen, each asking for a single id taken from the listing.
    verify(nozzle, timeout(3000).atLeast(2)).getImpalaQueryProfiles(argThat(r -> r.getQueryIds()
        .size() == 1 && ImmutableSet.of("q1", "q2").contains(r.getQueryIds().get(0))));
    // Completed-work polls ask for the IMPALA service only and leave YARN unset.
    verify(nozzle, atLeast(2)).getCompletedWork(argThat(r ->
        r.getImpalaServices().equals(ImmutableList.of("IMPALA")) && r.getYarnServices() == null));
    verify(nozzle, within()).queryTimeSeries(
        argThat(r -> r.getQuery().equals("select rows_produced from IMPALA_QUERIES")));
    verify(nozzle, within()).getExecutingWork(
        argThat(r -> r.getImpalaServices().equals(ImmutableList.of("IMPALA"))));
    awaitCount(c, "IMPALA_QUERY-get-details-found-duration", found + 1);
    awaitCount(c, "IMPALA_QUERY-get-details-not-found-duration", notFound + 1);
    // Only the first details reply held a profile, so exactly one found timing is added.
    assertEquals(found + 1, count(c, "IMPALA_QUERY-get-details-found-duration"));
  }

  @Test
  public void workResponseWithErrorsIsCountedAndNotTimed() throws Exception {
    Class<?> c = ImpalaNozzleRunner.class;
    long errors = count(c, "IMPALA_QUERY-get-completed-queries-errors");
    long timed = count(c, "IMPALA_QUERY-get-completed-queries-duration");
    // A response that carries an error and no queries.
    answerWork(work(ImmutableList.of("broken")));
    start(new ImpalaNozzleRunner(nozzle, executor, 1));

    // The tsquery still runs after the failed poll.
    verify(nozzle, within()).queryTimeSeries(any());
    awaitCount(c, "IMPALA_QUERY-get-completed-queries-errors", errors + 1);
    // The duration count is unchanged, so a poll that returns errors is not timed.
    assertEquals(timed, count(c, "IMPALA_QUERY-get-completed-queries-duration"));
  }

  @Test
  public void yarnRunnerPollsApplicationsWithoutDetails() throws Exception {
    Class<?> c = YarnNozzleRunner.class;
    long errors = count(c, "YARN_APPLICATION-get-completed-queries-errors");
    long timed = count(c, "YARN_APPLICATION-get-completed-queries-duration");
    answerWork(work(ImmutableList.of()));
    start(new YarnNozzleRunner(nozzle, executor, 1));

    verify(nozzle, within()).queryTimeSeries(
        argThat(r -> r.getQuery().equals("select application_duration from YARN_APPLICATIONS")));
    verify(nozzle, atLeastOnce()).getCompletedWork(argThat(r -> r.getImpalaServices() == null
        && r.getYarnServices().equals(ImmutableList.of("YARN"))));
    awaitCount(c, "YARN_APPLICATION-get-completed-queries-duration", timed + 1);
    // With no errors in the response, only the duration count grows.
    assertEquals(errors, count(c, "YARN_APPLICATION-get-completed-queries-errors"));
  }

  private static Set<String> ids(SubjectStatusRequest request) {
    return request.getSubjects().stream().map(Subject::getId).collect(Collectors.toSet());
  }

  @Test
  public void subjectStatusRunnersAskForTheLandingPageNowAndSubjectsInThePast() throws Exception {
    // The expected SMON subjects: each service as type:name, each role as roleType:name, plus
    // CLUSTER:1.
    Set<String> smon = new HashSet<>();
    for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
      smon.add(service.getServiceType() + ":" + service.getName());
      for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
        smon.add(role.getRoleType() + ":" + role.getName());
      }
    }
    smon.add("CLUSTER:1");
    // The expected HMON subjects: one HOST entry per host in the three-host descriptor.
    Set<String> hmon = ImmutableSet.of("HOST:host0", "HOST:host1", "HOST:host2");
    start(new SubjectStatusRunner(FirehoseTestType.SMON, descriptor, nozzle, executor, 1, 1));
    start(new SubjectStatusRunner(FirehoseTestType.HMON, descriptor, nozzle, executor, 1, 1));

    verify(nozzle, within()).getSubjectStatus(argThat(r -> ids(r).equals(smon)));
    verify(nozzle, within()).getSubjectStatus(argThat(r -> ids(r).equals(hmon)));
    ArgumentCaptor<SubjectStatusRequest> sent = ArgumentCaptor.forClass(SubjectStatusRequest.class);
    // Captures at least four status requests across the two runners.
    verify(nozzle, timeout(3000).atLeast(4)).getSubjectStatus(sent.capture());
    long now = System.currentTimeMillis();
    for (SubjectStatusRequest r : sent.getAllValues()) {
      // A request naming a mode's whole subject set is the landing page and must be stamped within
      // five seconds of now.
      if (ids(r).equals(smon) || ids(r).equals(hmon)) {
        assertTrue(now - r.getWhen() < 5000);
      } else {
        // && binds before ||, so this passes with any subset of the SMON subjects, or with exactly
        // one HMON host.
        assertTrue(smon.containsAll(ids(r)) || hmon.containsAll(ids(r)) && ids(r).size() == 1);
        // Past requests must be at least an hour old and less than 25 hours plus five seconds old.
        assertTrue(now - r.getWhen() >= HOUR && now - r.getWhen() < 25 * HOUR + 5000);
      }
    }
  }

  @Test
  public void healthRunnersAskForTheirSubjectNowAndSixHoursBack() throws Exception {
    long current = count(TsqueryRunner.class, "current-health-report");
    long historical = count(TsqueryRunner.class, "historical-health-report");
    // Seeded so that the first runs of the 2 s and 37 s schedules for SMON, and the 5 s and 60 s
    // schedules for HMON, come within 300 ms.
    start(soon(new SMONNozzleRunner(descriptor.getServices().get("HDFS"), nozzle, executor),
        2000, 37000));
    start(soon(new HMONNozzleRunner(descriptor, nozzle, executor), 5000, 60000));

    ArgumentCaptor<AvroHealthReportRequest> sent =
        ArgumentCaptor.forClass(AvroHealthReportRequest.class);
    // At least four reports: a current and a historical one from each runner.
    verify(nozzle, timeout(3000).atLeast(4)).getAvroHealthReport(sent.capture());
    long now = System.currentTimeMillis();
    Map<String, Set<Long>> hoursBack = new HashMap<>();
    Set<String> keys = new HashSet<>();
    for (AvroHealthReportRequest r : sent.getAllValues()) {
      hoursBack.computeIfAbsent(r.getSubjectType(), t -> new HashSet<>())
          .add((now - r.getTimestampMillis() + 5000) / HOUR);
      // Both reports for one subject share a key, so the set ends with one entry per runner.
      keys.add(r.getSubjectType() + " " + r.getContextKey() + " " + r.getConfigKey() + " "
          + r.getSubjectVersion());
    }
    assertEquals(ImmutableMap.of("HDFS", ImmutableSet.of(0L, 6L), "HOST", ImmutableSet.of(0L, 6L)),
        hoursBack);
    // The HDFS service report uses HDFS as type, context and config key, with version CDH7_0_0.
    assertTrue(keys.toString(), keys.remove("HDFS HDFS HDFS " + CdhReleases.CDH7_0_0));
    // One host, picked from the descriptor, for both of its reports.
    String host = Iterables.getOnlyElement(keys).split(" ")[1];
    assertTrue(ImmutableSet.of("localhost", "host1", "host2").contains(host));
    // The host report uses the host id as both context and config key, with version MGMT.
    assertEquals("HOST " + host + " " + host + " " + CmReleases.MGMT, keys.iterator().next());
    // Each runner sends one current and one historical report, so each counter grows by at least
    // 2.
    awaitCount(TsqueryRunner.class, "current-health-report", current + 2);
    awaitCount(TsqueryRunner.class, "historical-health-report", historical + 2);
  }
}
