/*
 * Drives periodic load against a nozzle's work-item API and records how it responds. The
 * constructor registers per-work-type histograms and counters, and start then schedules two
 * periodic tasks at the same interval. The first task fetches completed work with a request the
 * subclass builds. It may then ask the subclass for details of one random returned Impala query,
 * and it runs the subclass's tsquery over the last 12 hours. The second task fetches executing
 * work. Successful calls record their latency, while error responses and thrown Exceptions
 * increment the matching counter and are logged instead of propagating out of the task.
 */
package systest.fhscale.nozzle;

import com.cloudera.cmf.model.Work;
import com.cloudera.cmon.firehose.nozzle.GetWorkRequest;
import com.cloudera.cmon.firehose.nozzle.GetWorkResponse;
import com.cloudera.cmon.firehose.nozzle.NozzleIPC;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.google.common.base.Preconditions;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.util.Random;
import java.util.concurrent.ExecutorService;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A nozzle runner that pulls work items and metrics out of a nozzle at regular intervals.
 */
public abstract class WorkItemsNozzleRunner extends NozzleLoadRunner {
  private static final Logger LOG = LoggerFactory.getLogger(WorkItemsNozzleRunner.class);

  /**
   * Period, in seconds, that start hands to both scheduled tasks.
   */
  private final int delayBetweenRequestsInSeconds;
  protected final NozzleIPC nozzleClient;

  /**
   * Not updated in this class; they are protected so makeDetailsRequest implementations can record
   * details-request timings (split by found and not found) and failures.
   */
  protected final Histogram getDetailsResponseFoundTimeHistogram;
  protected final Histogram getDetailsResponseNotFoundTimeHistogram;
  protected final Counter numGetDetailsErrors;

  private final Histogram completedQueryResponseTimeHistogram;
  private final Histogram completedTsqueryResponseTimeHistogram;
  private final Counter numGetCompletedQueriesErrors;

  private final Histogram executingQueryResponseTimeHistogram;

  private final Counter numGetExecutingQueriesErrors;
  private final Counter numTsqueryErrors;

  /**
   * Used only to choose which returned Impala query gets a details request.
   */
  private final Random random = new Random();

  /**
   * The constructor sets up the parameters for the scheduler.
   *
   * @param nozzleClient The client
   * @param delayBetweenRequestsInSeconds
   *        The number of seconds between the periodic requests
   */
  public WorkItemsNozzleRunner(NozzleIPC nozzleClient,
                               ExecutorService executor,
                               int delayBetweenRequestsInSeconds,
                               Work.WorkType workType) {
    super(nozzleClient, executor);
    Preconditions.checkNotNull(nozzleClient);
    Preconditions.checkNotNull(executor);
    Preconditions.checkNotNull(workType);
    this.nozzleClient = nozzleClient;
    this.delayBetweenRequestsInSeconds =
        delayBetweenRequestsInSeconds;

    // Metric names are the work type's string form plus a suffix, and getClass() registers them
    // under the concrete subclass, so each runner type gets its own set of metrics.
    this.completedQueryResponseTimeHistogram =
        Metrics.newHistogram(getClass(), workType + "-get-completed-queries-duration", true);
    this.completedTsqueryResponseTimeHistogram =
        Metrics.newHistogram(getClass(), workType + "-tsquery-duration");
    this.numGetCompletedQueriesErrors =
        Metrics.newCounter(getClass(), workType + "-get-completed-queries-errors");
    this.executingQueryResponseTimeHistogram =
        Metrics.newHistogram(getClass(), workType + "-get-executing-queries-duration", true);

    this.getDetailsResponseFoundTimeHistogram =
        Metrics.newHistogram(getClass(), workType + "-get-details-found-duration", true);
    this.getDetailsResponseNotFoundTimeHistogram =
        Metrics.newHistogram(getClass(), workType + "-get-details-not-found-duration", true);

    this.numGetExecutingQueriesErrors =
        Metrics.newCounter(getClass(), workType + "-get-executing-queries-errors");

    this.numGetDetailsErrors =
        Metrics.newCounter(getClass(), workType + "-get-profile-errors");
    this.numTsqueryErrors = Metrics.newCounter(getClass(), workType + "-tsquery-errors");
  }

  @Override
  public void start() {
    // Generate API queries
    LOG.warn("Starting work items runner, delayBetweenQueries " +
             delayBetweenRequestsInSeconds);
    // Both tasks share one period here, but each scheduling method takes its own period argument,
    // so either task can also be scheduled alone with a different period.
    scheduleCompletedQueriesTask(delayBetweenRequestsInSeconds);
    scheduleExecutingQueriesTask(delayBetweenRequestsInSeconds);
  }

  /**
   * Create and schedule the runnable for the completed queries
   */
  public void scheduleCompletedQueriesTask(int delayBetweenRequestsInSeconds) {
    schedulePeriodicTask(new Runnable() {
      @Override
      public void run() {
        // Stays null, and no details request is made, unless the response lists at least one
        // Impala query.
        String queryId = null;
        try {
          Instant start = new Instant();
          GetWorkRequest randomRequest = createRandomRequestObject();
          GetWorkResponse response = nozzleClient.getCompletedWork(randomRequest);

          // Latency is recorded only for responses without errors; a response carrying errors
          // counts as a failure, and only its first error is logged.
          if (response.getErrors().size() == 0) {
            // A null end instant makes the Joda duration run from start to now, so the measured
            // time also includes building the request.
            Duration responseTime = new Duration(start, null);
            completedQueryResponseTimeHistogram.update(responseTime.getMillis());
          } else {
            numGetCompletedQueriesErrors.inc();
            LOG.error("Errors in query response: " + response.getErrors().get(0));
          }
          // The list is checked for null before size; with 5 queries, nextInt(5) picks an index
          // from 0 to 4 uniformly.
          if (response.getImpalaQueries() != null) {
            if (response.getImpalaQueries().size() > 0) {
              queryId = response.getImpalaQueries().get(
                  random.nextInt(response.getImpalaQueries().size())).getQueryId();
            }
          }

          // If the details request throws, the catch below counts it as a completed-queries error,
          // not a details error.
          if (queryId != null) {
            makeDetailsRequest(queryId);
          }
        } catch (Exception e) {
          numGetCompletedQueriesErrors.inc();
          LOG.error("Error getting completed queries", e);
        }

        // A separate try lets the tsquery still run when the completed-work part fails, and it
        // keeps tsquery failures on their own counter.
        try {
          Instant start = Instant.now();
          TimeSeriesQueryResponse tsResponse = nozzleClient.queryTimeSeries(createWorkTsqueryRequest());
          if (tsResponse.getErrors().isEmpty()) {
            completedTsqueryResponseTimeHistogram.update(new Duration(start, null).getMillis());
          } else {
            numTsqueryErrors.inc();
            LOG.error("Errors in work tsquery response: " + tsResponse.getErrors().get(0).getMessage());
          }
        } catch (Exception e) {
          numTsqueryErrors.inc();
          LOG.error("Error running tsquery", e);
        }
      }
    }, delayBetweenRequestsInSeconds);
  }

  /**
   * Create and schedule the runnable for the executing queries
   */
  public void scheduleExecutingQueriesTask(int delayBetweenQueriesInSeconds) {
    schedulePeriodicTask(new Runnable() {
      @Override
      public void run() {
        try {
          Instant start = new Instant();
          GetWorkRequest randomRequest = createRandomRequestObject();

          GetWorkResponse response = nozzleClient.getExecutingWork(randomRequest);

          if (response.getErrors().size() == 0) {
            Duration responseTime = new Duration(start, null);
            executingQueryResponseTimeHistogram.update(responseTime.getMillis());
          } else {
            numGetExecutingQueriesErrors.inc();
            LOG.error("Errors in query response: " + response.getErrors().get(0));
          }
        } catch (Exception e) {
          numGetExecutingQueriesErrors.inc();
          LOG.error("Error getting executing queries", e);
        }
      }
    }, delayBetweenQueriesInSeconds);
  }

  /**
   * Covers the 12 hours up to now as an admin user; the two Instants are created separately, so
   * the window can be a millisecond or so short of 12 hours.
   */
  private TimeSeriesQueryRequest createWorkTsqueryRequest() {
    TimeSeriesQueryRequest singleRequest =
        new TimeSeriesQueryRequest();
    singleRequest.setDefaultEndTime(new Instant().getMillis());
    singleRequest.setDefaultStartTime(new Instant().minus(Duration.standardHours(12)).getMillis());
    singleRequest.setUser("user");
    singleRequest.setIsAdmin(true);
    singleRequest.setQuery(getWorkTsquery());
    return singleRequest;
  }

  /**
   * These are the semantics of the getWork* API of the Nozzle.
   *
   * @return A random getWork* request
   */
  public abstract GetWorkRequest createRandomRequestObject();

  /**
   * @return The tsquery run against the work items
   */
  public abstract String getWorkTsquery();

  /**
   * Called with the query id of one randomly chosen completed Impala query; anything it throws is
   * caught by the completed-queries task.
   */
  public abstract void makeDetailsRequest(String uniqueId);
}
