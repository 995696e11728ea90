/*
 * Base for runners that put periodic request load on a nozzle client and time the responses.
 * Subclasses call the schedule helpers from start; each helper wraps a request in a Runnable and
 * hands it to schedulePeriodicTask. There a shared Timer fires at a fixed period and only submits
 * the work to the executor, so the calls themselves run on executor threads. Each call's latency
 * goes into a current or historical histogram depending on how far back it queries, with one hour
 * as the cut-off, and stop cancels the timer.
 */
package systest.fhscale.nozzle;

import com.cloudera.cmf.version.Release;
import com.cloudera.cmon.firehose.nozzle.AvroHealthReportRequest;
import com.cloudera.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.cloudera.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.cloudera.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.cloudera.cmon.firehose.nozzle.NozzleIPC;
import com.cloudera.enterprise.MathUtil;
import com.cloudera.enterprise.ThrottlingLogger;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;

import org.apache.avro.AvroRemoteException;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import systest.fhscale.tsquery.TsqueryRunner;

public abstract class NozzleLoadRunner {
  static final Logger LOG = LoggerFactory.getLogger(NozzleLoadRunner.class);
  static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  // we consider any health / ts2 requests within this amount of time of current, to be 'current'
  // requests
  protected static final int HISTORICAL_THRESHOLD_HOURS = 1;

  protected final NozzleIPC nozzleClient;
  protected final ExecutorService executor;
  protected final Timer timer;
  protected final Random rand;

  /**
   * Yammer's default registry returns the existing histogram for a name already registered, so all
   * runner instances feed the same four histograms.
   */
  private final Histogram historicalHealthReport =
      Metrics.newHistogram(TsqueryRunner.class, "historical-health-report");
  private final Histogram currentHealthReport =
          Metrics.newHistogram(TsqueryRunner.class, "current-health-report");

  private final Histogram historicalGetTs2 =
      Metrics.newHistogram(TsqueryRunner.class, "historical-get-ts2");
  private final Histogram currentGetTs2 =
          Metrics.newHistogram(TsqueryRunner.class, "current-get-ts2");

  public NozzleLoadRunner(NozzleIPC nozzleClient, ExecutorService executor) {
    this.nozzleClient = nozzleClient;
    this.executor = executor;
    this.timer = new Timer();
    this.rand = new Random();
  }

  public abstract void start();
  /**
   * Cancelling the timer stops new submissions; calls already handed to the executor still run,
   * and the executor is not shut down here.
   */
  public void stop() {
    timer.cancel();
  }

  protected void schedulePeriodicGetHealthReport(final String subjectType,
      final Release subjectVersion, final String contextKey, final Duration timeOffset,
      final Duration period) {
    schedulePeriodicTask(new Runnable() {
      @Override
      public void run() {
        try {
          AvroHealthReportRequest request = new AvroHealthReportRequest();
          request.setLocale("en");
          // With offset zero the report is for the current moment; with six hours it is for six
          // hours back. The context key doubles as the config key.
          request.setTimestampMillis(new Instant().minus(timeOffset).getMillis());
          request.setCurrentMode(false);
          request.setContextKey(contextKey);
          request.setConfigKey(contextKey);
          request.setSubjectType(subjectType);
          request.setSubjectVersion(subjectVersion.toString());

          Instant start = new Instant();
          nozzleClient.getAvroHealthReport(request);
          long durationMs = new Duration(start, null).getMillis();
          // Only strictly longer than one hour counts as historical: zero offset goes to current,
          // six hours to historical, exactly one hour to current.
          if (timeOffset.isLongerThan(Duration.standardHours(HISTORICAL_THRESHOLD_HOURS))) {
            historicalHealthReport.update(durationMs);
          } else {
            currentHealthReport.update(durationMs);
          }
          if (LOG.isDebugEnabled()) {
            LOG.debug("Made nozzle call getAvroHealthReport");
          }
        } catch (AvroRemoteException e) {
          THROTTLED_LOG.error("Error sending getHealthReport", e);
        }
      }
    }, period.getMillis() / 1000);
  }

  protected void schedulePeriodicGetTimeSeries2(
      final List<AvroTimeSeriesGroup> groups,
      final List<Integer> metrics,
      final Duration timeOffset,
      final Duration period) {
    schedulePeriodicTask(new Runnable() {
      @Override
      public void run() {
        // the query time is computed here and passed to the helper
        getTimeSeries2Helper(groups, metrics, new Instant().minus(
            timeOffset).getMillis());
        if (LOG.isDebugEnabled()) {
          LOG.debug("Made nozzle call getTimeSeries2Helper");
        }
      }
    }, period.getMillis() / 1000);
  }

  protected void schedulePeriodicTask(final Runnable task, long periodSeconds) {
    // The period arrives in whole seconds from millis divided by 1000, so 1500 ms becomes 1 s. The
    // first delay is the random value taken modulo the period in milliseconds, which spreads loops
    // that start together: 37 s gives 37000 ms and a first run within one period.
    long randomDelay = MathUtil.safeAbs(rand.nextLong()) % (periodSeconds * 1000);
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        // The timer thread only submits, so a slow nozzle call does not hold up other tasks on the
        // same timer.
        executor.submit(task);
      }
    }, randomDelay, periodSeconds * 1000);
  }

  protected AvroTimeSeries2Response getTimeSeries2Helper(List<AvroTimeSeriesGroup> groups,
      List<Integer> metrics,
      long time) {
    try {
      Instant now = new Instant();
      // 2 minutes of data.
      long startTimeMillis = time - 2 * 60 * 1000;
      // The offset is measured from the window start, not from time: a call with time now gives
      // about two minutes, counted as current, while time 59 minutes back gives about 61 minutes,
      // counted as historical.
      Duration queryOffset = new Duration(new Instant(startTimeMillis), now);
      AvroTimeSeries2Response response = nozzleClient.getTimeSeries2(
          AvroTimeSeries2Request.newBuilder()
              .setTimeSeriesGroups(groups)
              .setMetricIds(metrics)
              .setStartTimeMillis(startTimeMillis)
              .setEndTimeMillis(time)
              .setDebug(false)
              .build());
      long durationMs = new Duration(now, null).getMillis();

      if (queryOffset.isLongerThan(Duration.standardHours(HISTORICAL_THRESHOLD_HOURS))) {
        historicalGetTs2.update(durationMs);
      } else {
        currentGetTs2.update(durationMs);
      }
      return response;
    } catch (AvroRemoteException e) {
      THROTTLED_LOG.error("Error sending getTimeSeries2", e);
      return null;
    }
  }
}
