/*
 * Generates timed query load against a nozzle client: start() schedules numThreads fixed-delay
 * tasks, and each run takes a randomly bound view from the ViewManager and sends its queries
 * either one request per query or as a single multi-query request. Every round-trip time goes into
 * a histogram keyed by the number of streams returned. Times from error-free responses also go
 * into view or plot histograms keyed by query mode and view name. All tasks share the static
 * Random and the concurrent histogram maps, and stop() cancels the tasks that start() scheduled.
 */
package systest.fhscale.tsquery;

import com.cloudera.cmon.firehose.nozzle.NozzleIPC;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesError;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.cloudera.enterprise.SupportedLocale;
import com.cloudera.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.avro.AvroRemoteException;
import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obtains tsquery definitions from the ViewManager and executes them
 * on a pool of scheduled threads as a nozzle client.
 */
public class TsqueryRunner {
  private static final Logger LOG = LoggerFactory.getLogger(TsqueryRunner.class);
  /**
   * Wraps LOG with a 30-minute Duration and is used only for the empty-result message.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * Static, so all runner instances and pool threads draw from one java.util.Random, which is safe
   * for concurrent use.
   */
  private static final Random random = new Random();

  private final ScheduledExecutorService executor;
  private final List<ScheduledFuture<?>> futures;
  protected final NozzleIPC nozzleClient;
  private final int numThreads;
  private final int delayBetweenQueriesMs;
  private final ViewManager viewManager;
  /**
   * Keyed by the total stream count of a response, so requests returning 3 streams and 40 streams
   * are timed in separate histograms.
   */
  private final ConcurrentMap<Integer, Histogram> numStreamHistogram;
  /**
   * The constructor fills one inner map for every QueryMode, so histogramMap.get(queryMode) in
   * updateHistograms never returns null.
   */
  private final ConcurrentMap<QueryMode, ConcurrentMap<String, Histogram>> viewHistograms;
  private final ConcurrentMap<QueryMode, ConcurrentMap<String, Histogram>> plotHistograms;
  private final int tsqueryMaxOffsetHours;
  private final int durationMinutes;
  private final QueryMode queryMode;

  public TsqueryRunner(int numThreads, int delayBetweenQueriesMs, NozzleIPC nozzleClient,
      ViewManager viewManager, int tsqueryMaxOffsetHours, int durationMinutes, QueryMode queryMode) {
    this.numThreads = numThreads;
    this.delayBetweenQueriesMs = delayBetweenQueriesMs;
    this.nozzleClient = nozzleClient;
    futures = Lists.newArrayListWithCapacity(numThreads);
    this.viewManager = viewManager;
    this.tsqueryMaxOffsetHours = tsqueryMaxOffsetHours;
    this.durationMinutes = durationMinutes;
    this.queryMode = queryMode;
    executor = Executors.newScheduledThreadPool(numThreads);
    viewHistograms = Maps.newConcurrentMap();
    plotHistograms = Maps.newConcurrentMap();
    for (QueryMode mode : QueryMode.values()) {
      viewHistograms.put(mode, Maps.<String, Histogram>newConcurrentMap());
      plotHistograms.put(mode, Maps.<String, Histogram>newConcurrentMap());
    }
    numStreamHistogram = Maps.newConcurrentMap();
  }

  /**
   * The time window used for queries. The current mode always queries "now" and going back
   * 'durationMinutes' minutes. The historical and summarized modes use durationMinutes as the
   * time window size, but query a random window within tsqueryMaxOffsetHours of now.
   */
  public enum QueryMode {
    CURRENT,
    HISTORICAL,
    SUMMARIZED
  }

  private enum QueryType {
    VIEW,
    PLOT
  }

  /**
   * Initializes and starts the tsquery scheduled executor.
   */
  public void start() {
    LOG.debug("Initializing tsquery runner with num threads: " + numThreads
        + ", delayBetweenQueries: " + delayBetweenQueriesMs + ", maxOffsetHours: "
        + tsqueryMaxOffsetHours + ", queryMode: " + queryMode);

    // Generate random initial delays for tsquery tasks.
    for (int i = 0; i < numThreads; i++) {
      // nextInt needs a positive bound, so delayBetweenQueriesMs must be at least 1; with 1000
      // each task starts after 0 to 999 ms, which staggers the threads.
      long initialDelay = random.nextInt(delayBetweenQueriesMs);
      // With a fixed delay, the next run of a task starts delayBetweenQueriesMs after the previous
      // one finishes, so a slow query lengthens that task's period instead of overlapping with
      // itself.
      futures.add(executor.scheduleWithFixedDelay(
          new Runnable() {
            @Override
            public void run() {
              try {
                LOG.debug("Running tsquery runner");
                ScaleToolViewBinder.BoundView view = viewManager.getRandomView();
                // 0 sends each query alone and records it as PLOT; 1 sends the whole view in one
                // request and records it as VIEW.
                int doAllQueriesAtOnce = random.nextInt(2); // view or individual queries.
                if (doAllQueriesAtOnce == 0) {
                  for (String tsquery : view.queries) {
                    long duration = sendTsquery(view.name, ImmutableList.of(tsquery));
                    // -1 marks a response that carried errors, so its time stays out of the plot
                    // histograms.
                    if (duration != -1) {
                      updateHistograms(QueryType.PLOT, duration, view.name);
                    }
                  }
                } else {
                  long duration = sendTsquery(view.name, view.queries);
                  if (duration != -1) {
                    updateHistograms(QueryType.VIEW, duration, view.name);
                  }
                }
              } catch (Exception e) {
                // Catching here keeps the task scheduled, because an exception escaping run()
                // would stop all later executions of this task.
                LOG.error("Error running tsquery runner", e);
              }
            }
          }, initialDelay, delayBetweenQueriesMs, TimeUnit.MILLISECONDS));
      LOG.debug("Starting tsquery with initial delay=" + initialDelay + "ms");
    }
  }

  /**
   * For HISTORICAL mode, a PLOT query and view "cpu", this updates "cpu-historical-plot" and also
   * the aggregate "All-historical-plot".
   */
  private void updateHistograms(QueryType queryType, long durationMs, String name) {
    ConcurrentMap<QueryMode, ConcurrentMap<String, Histogram>> histogramMap =
            queryType.equals(QueryType.VIEW) ? viewHistograms : plotHistograms;
    ConcurrentMap<String, Histogram> histograms = histogramMap.get(queryMode);
    String querySuffix =
        queryMode.toString().toLowerCase() + "-" + queryType.toString().toLowerCase();
    Histogram histogram = getHistogram(histograms, name + "-" + querySuffix);
    histogram.update(durationMs);

    // Also compute overall stats.
    Histogram allHistogram = getHistogram(histograms, "All-" + querySuffix);
    allHistogram.update(durationMs);
  }

  /**
   * Check, then putIfAbsent: if two threads create the same name at once, the loser adopts the
   * stored histogram, so every update lands on the instance kept in the map.
   */
  private Histogram getHistogram(ConcurrentMap<String, Histogram> map, String name) {
    Histogram hist = map.get(name);
    if (null == hist) {
      hist = Metrics.newHistogram(TsqueryRunner.class, name, true);
      Histogram oldHist = map.putIfAbsent(name, hist);
      if (null != oldHist) {
        hist = oldHist;
      }
    }
    return hist;
  }

  /**
   * Totals over every response level of one request: the errors from both bulk and single
   * responses, and the summed count of returned time series.
   */
  private static class ResponseStats {
    List<TimeSeriesError> errors = Lists.newArrayList();
    int numStreams = 0;
  }

  private long sendTsquery(String viewName, List<String> tsqueries)
      throws AvroRemoteException {
    TimeSeriesMultiQueryRequest request = generateRequest(tsqueries);
    Instant start = new Instant();
    TimeSeriesMultiQueryResponse response =
        nozzleClient.queryMultiTimeSeries(request);

    // Joda treats a null end instant as now, so this measures only the remote call, not request
    // building or response parsing.
    long duration = new Duration(start, null).getMillis();
    ResponseStats responseData = getDataFromResponse(response);
    // Empty results skip the stream histogram but still go through the error check below.
    if (0 == responseData.numStreams) {
      THROTTLED_LOG.info("Empty results for query: " + StringUtils.join(tsqueries, ';'));
    } else {
      Histogram streamHistogram = numStreamHistogram.get(responseData.numStreams);
      if (null == streamHistogram) {
        streamHistogram =
            Metrics.newHistogram(TsqueryRunner.class,
                "num-streams-" + responseData.numStreams, true);
        Histogram oldHist = numStreamHistogram.putIfAbsent(responseData.numStreams, streamHistogram);
        if (null != oldHist) {
          streamHistogram = oldHist;
        }
      }
      streamHistogram.update(duration);
    }

    // Any error makes the whole request count as failed, even if some streams came back; only the
    // first error is logged, but its text lists all the queries.
    if (!responseData.errors.isEmpty()) {
      TimeSeriesError firstError = responseData.errors.get(0);
      String errorMessage = firstError.getMessage();
      LOG.error("First error in tsquery: " + viewName + " " + firstError.getType() + " " +
          (errorMessage != null ? errorMessage : "null")
          + " for queries: " + StringUtils.join(tsqueries, ';'));
      // Indicate failure.
      duration = -1;
    }
    return duration;
  }

  private TimeSeriesMultiQueryRequest generateRequest(List<String> tsqueries) {
    Instant now = new Instant();
    TimeSeriesMultiQueryRequest ret = new TimeSeriesMultiQueryRequest();
    ret.setLocale(SupportedLocale.ENGLISH.toString());
    ret.setRequests(Lists.newArrayList());
    for (String tsquery : tsqueries) {
      TimeSeriesQueryRequest singleRequest = new TimeSeriesQueryRequest();
      Instant start = null;
      Instant end = null;
      // now is read once per request, so in this mode every query in a multi-query request shares
      // the same window ending at now.
      if (queryMode.equals(QueryMode.CURRENT)) {
        start = now.minus(Duration.standardMinutes(durationMinutes));
        end = now;
      } else if (queryMode.equals(QueryMode.HISTORICAL)) {
        // The hour offset lies in [0, maxOffset - durationMinutes/60); with 24 hours and 60
        // minutes, nextInt(23) picks 0 to 22 hours back, and the window ends 60 minutes after its
        // start. The bound must stay positive or nextInt throws, and each query draws its own
        // offset.
        int randomHours = random.nextInt(tsqueryMaxOffsetHours - (durationMinutes / 60));
        start = now.minus(Duration.standardHours(randomHours));
        end = start.plus(Duration.standardMinutes(durationMinutes));
      } else {
        int randomHours = random.nextInt(tsqueryMaxOffsetHours - (durationMinutes / 60));
        start = now.minus(Duration.standardHours(randomHours));
        end = start.plus(Duration.standardMinutes(durationMinutes));
      }
      // Every query is sent as the admin user "user".
      singleRequest.setUser("user");
      singleRequest.setIsAdmin(true);
      singleRequest.setDefaultStartTime(start.getMillis());
      singleRequest.setDefaultEndTime(end.getMillis());
      singleRequest.setQuery(tsquery);
      ret.getRequests().add(singleRequest);
    }
    return ret;
  }

  private ResponseStats getDataFromResponse(TimeSeriesMultiQueryResponse response) {
    ResponseStats ret = new ResponseStats();
    for (TimeSeriesQueryResponse bulkQueryResponse : response.getResponses()) {
      ret.errors.addAll(bulkQueryResponse.getErrors());

      for (TimeSeriesSingleQueryResponse singleResponse : bulkQueryResponse.getResponses()) {
        ret.numStreams += singleResponse.getTimeSeries().size();

        ret.errors.addAll(singleResponse.getErrors());
      }
    }
    return ret;
  }

  /**
   * Stops the tsquery generation (note: does not wait for active queries to complete). Cancels
   * the scheduled future tasks and shuts the executor down.
   */
  public void stop() {
    for (ScheduledFuture<?> future : futures) {
      // cancel(false) does not interrupt a running query, and shutdown() returns at once, so
      // in-flight requests may still complete and record histograms after stop returns.
      future.cancel(false);
    }
    executor.shutdown();
  }
}
