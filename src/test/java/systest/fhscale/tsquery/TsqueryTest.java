/*
 * Drives view binding and the query runner against a three-host fake cluster, built once for the
 * class, with the nozzle client mocked. ViewManager and ScaleToolViewBinder are checked for
 * replacing every $ placeholder with entities from that cluster. TsqueryRunner is started on the
 * mock, its captured requests are checked for their time windows, and the Yammer histograms it
 * records are read from the global default registry. That registry outlives each test, so the
 * runner tests compare against a count taken at their start.
 */
package systest.fhscale.tsquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.cloudera.cmf.descriptors.ReadOnlyHostDescriptor;
import com.cloudera.cmf.descriptors.ScmDescriptor;
import com.cloudera.cmon.TimeSeriesEntityType;
import com.cloudera.cmon.components.PredefinedPlots;
import com.cloudera.cmon.components.PredefinedViews;
import com.cloudera.cmon.firehose.nozzle.AvroTimeSeries;
import com.cloudera.cmon.firehose.nozzle.NozzleIPC;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesError;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.cloudera.server.web.cmf.charts.Plot;
import com.cloudera.server.web.cmf.view.View;
import com.google.common.collect.ImmutableList;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.MetricName;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

import systest.fhscale.FirehoseScaleTest;

public class TsqueryTest {
  /**
   * Shared by all tests; buildCluster fills it once and the tests only read it afterwards.
   */
  private static ScmDescriptor descriptor;
  /**
   * JUnit makes a new instance per test method, so each test gets a fresh mock.
   */
  private final NozzleIPC nozzle = mock(NozzleIPC.class);
  private TsqueryRunner runner;

  @BeforeClass
  public static void buildCluster() throws Exception {
    FirehoseScaleTest scaleTest = new FirehoseScaleTest();
    // Three hosts sets the size of the fake cluster whose descriptor every test uses.
    scaleTest.parseArgs(new String[] {"--type", "HMON", "--firehose-host", "localhost",
        "--firehose-port", "1", "--nozzle-port", "1", "--num-hosts", "3"});
    scaleTest.buildFakeCluster();
    descriptor = scaleTest.descriptorAndFragments.scmDescriptor;
  }

  @After
  public void stopRunner() {
    // Null when the test created no runner.
    if (runner != null) {
      runner.stop();
    }
  }

  @Test
  public void viewManagerBindsEveryView() throws Exception {
    Map<String, Integer> plotsByView = new HashMap<>();
    // Expected map: each predefined view's name, with colons turned into hyphens, mapped to its
    // plot count.
    for (View view : new PredefinedViews(null, new PredefinedPlots()).getAllViews()) {
      plotsByView.put(view.getName().replace(':', '-'), view.getPlots().size());
    }
    ViewManager manager = new ViewManager(descriptor);
    Map<String, Integer> seen = new HashMap<>();
    // The 500 random picks are expected to hit every view. The map equality below fails if any
    // view is missed, if a name is unexpected, or if a bound view's query count differs from its
    // plot count.
    for (int i = 0; i < 500; i++) {
      ScaleToolViewBinder.BoundView view = manager.getRandomView();
      seen.put(view.name, view.queries.size());
      for (String query : view.queries) {
        // A leftover $ means a placeholder was not bound.
        assertFalse(query, query.contains("$"));
      }
    }
    assertEquals(plotsByView, seen);
  }

  @Test
  public void binderBindsPickedEntitiesAndTakesTheTypeFromPlotsWhenTheViewHasNone() {
    ScaleToolViewBinder binder = new ScaleToolViewBinder(descriptor);
    // Placeholders in this order: host id, host name, service name, service name pattern, cluster
    // id. Split on |, the bound query gives parts 0 to 4.
    String entities = "$HOSTID|$HOSTNAME|$SERVICENAME|$SERVICE_NAME_PATTERN|$CLUSTERID";
    View typed = new View("hdfs:x", ImmutableList.of(new Plot("a", entities)));
    View untyped = new View("dn", ImmutableList.of(new Plot("a", "$HOSTNAME"),
        new Plot("b", entities + "|$ROLENAME|category=DATANODE")));
    // Binding is random, so the checks run twenty times.
    for (int i = 0; i < 20; i++) {
      ScaleToolViewBinder.BoundView bound =
          binder.getRandomlyBoundView(TimeSeriesEntityType.fromName("HDFS"), typed);
      assertEquals("hdfs-x", bound.name);
      String[] parts = bound.queries.get(0).split("\\|");
      // The host name must belong to the same host as the id that was picked.
      ReadOnlyHostDescriptor host = descriptor.getHosts().get(parts[0]);
      assertEquals(host.getName(), parts[1]);
      // For HDFS the expected values are service HDFS, pattern HDFS.* and cluster id 1.
      assertEquals(ImmutableList.of("HDFS", "HDFS.*", "1"),
          ImmutableList.copyOf(parts).subList(2, 5));

      // With a null type the binder takes the type from the plots.
      bound = binder.getRandomlyBoundView(null, untyped);
      parts = bound.queries.get(1).split("\\|");
      // The service comes from the DATANODE category; both plots get the same host.
      assertEquals(parts[1], bound.queries.get(0));
      assertEquals("HDFS", parts[2]);
      // parts[5] is the bound $ROLENAME, which must be a DATANODE role of the HDFS service.
      assertEquals("DATANODE",
          descriptor.getServices().get("HDFS").getRoles().get(parts[5]).getRoleType());
    }
  }

  /**
   * Builds a reply with one query response holding one single response: the given errors plus one
   * time series named s.
   */
  private static TimeSeriesMultiQueryResponse response(TimeSeriesError... errors) {
    return TimeSeriesMultiQueryResponse.newBuilder().setResponses(ImmutableList.of(
        TimeSeriesQueryResponse.newBuilder().setResponses(ImmutableList.of(
            TimeSeriesSingleQueryResponse.newBuilder().setErrors(ImmutableList.copyOf(errors))
                .setTimeSeries(ImmutableList.of(new AvroTimeSeries("s"))).build())).build()))
        .build();
  }

  /** The count of the view and plot histograms of all views in that mode. */
  private static long timed(String mode) {
    long count = 0;
    for (String type : ImmutableList.of("-view", "-plot")) {
      Histogram h = (Histogram) Metrics.defaultRegistry().allMetrics()
          .get(new MetricName(TsqueryRunner.class, "All-" + mode + type));
      // A histogram that is not yet registered counts as zero.
      count += h == null ? 0 : h.count();
    }
    return count;
  }

  @Test
  public void runnerSendsBoundQueriesOverTheLastMinutesAndTimesThem() throws Exception {
    // Baseline count, because the registry keeps counts from earlier tests.
    long timed = timed("current");
    when(nozzle.queryMultiTimeSeries(any())).thenReturn(response());
    // The test expects 30 to be the query window in minutes; below it checks that each request
    // spans 30 × 60,000 = 1,800,000 ms.
    runner = new TsqueryRunner(1, 50, nozzle, new ViewManager(descriptor), 24, 30,
        TsqueryRunner.QueryMode.CURRENT);
    runner.start();

    ArgumentCaptor<TimeSeriesMultiQueryRequest> sent =
        ArgumentCaptor.forClass(TimeSeriesMultiQueryRequest.class);
    // Waits up to 3 s for at least five calls and captures every request sent.
    verify(nozzle, timeout(3000).atLeast(5)).queryMultiTimeSeries(sent.capture());
    runner.stop();
    long now = System.currentTimeMillis();
    for (TimeSeriesMultiQueryRequest request : sent.getAllValues()) {
      assertFalse(request.getRequests().isEmpty());
      for (TimeSeriesQueryRequest single : request.getRequests()) {
        assertFalse(single.getQuery(), single.getQuery().contains("$"));
        assertEquals(30 * 60_000L, single.getDefaultEndTime() - single.getDefaultStartTime());
        // In CURRENT mode the window must end within 5 s before now.
        assertTrue(now - single.getDefaultEndTime() < 5000);
      }
    }
    // Timing may be recorded after the mock returns, so this polls for up to 40 × 50 ms = 2 s
    // until five more histogram counts appear.
    for (int i = 0; i < 40 && timed("current") < timed + 5; i++) {
      Thread.sleep(50);
    }
    assertTrue(timed("current") >= timed + 5);
  }

  @Test
  public void responseWithErrorsIsNotTimedAndHistoricalWindowsFallInTheOffset()
      throws Exception {
    long timed = timed("historical");
    when(nozzle.queryMultiTimeSeries(any()))
        .thenReturn(response(new TimeSeriesError("PARSE", "bad query")));
    // Each request is expected to span 90 minutes, which is 5,400,000 ms.
    runner = new TsqueryRunner(1, 50, nozzle, new ViewManager(descriptor), 24, 90,
        TsqueryRunner.QueryMode.HISTORICAL);
    runner.start();

    ArgumentCaptor<TimeSeriesMultiQueryRequest> sent =
        ArgumentCaptor.forClass(TimeSeriesMultiQueryRequest.class);
    verify(nozzle, timeout(3000).atLeast(5)).queryMultiTimeSeries(sent.capture());
    long now = System.currentTimeMillis();
    for (TimeSeriesMultiQueryRequest request : sent.getAllValues()) {
      for (TimeSeriesQueryRequest single : request.getRequests()) {
        assertEquals(90 * 60_000L, single.getDefaultEndTime() - single.getDefaultStartTime());
        assertTrue(single.getDefaultStartTime() <= now);
        // Each window must start no later than now and less than 23 hours (82,800,000 ms) before
        // it.
        assertTrue(now - single.getDefaultStartTime() < 23 * 3600_000L);
      }
    }
    // Gives any late timing time to land; the counts must stay at the baseline because every reply
    // had errors. The runner is still running here and is stopped after the test.
    Thread.sleep(100);
    assertEquals(timed, timed("historical"));
  }
}
