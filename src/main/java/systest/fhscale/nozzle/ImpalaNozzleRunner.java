/*
 * Drives Impala query load through the work-items base runner, supplying the work type, the
 * tsquery used to find work, the list request and the per-query profile lookup. makeDetailsRequest
 * times each profile fetch by query id and sorts the timing into found or not-found histograms, or
 * counts a failure instead. Those histograms, the error counter and nozzleClient are inherited
 * from the base classes.
 */
package systest.fhscale.nozzle;

import com.cloudera.cmf.model.Work;
import com.cloudera.cmon.MonitoringTypes;
import com.cloudera.cmon.firehose.CmonAvroUtil;
import com.cloudera.cmon.firehose.nozzle.GetImpalaQueryProfilesRequest;
import com.cloudera.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.cloudera.cmon.firehose.nozzle.GetWorkRequest;
import com.cloudera.cmon.firehose.nozzle.NozzleIPC;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.ExecutorService;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImpalaNozzleRunner extends WorkItemsNozzleRunner {

  public ImpalaNozzleRunner(NozzleIPC nozzleClient, ExecutorService executor,
      int delayBetweenQueriesInSeconds) {
    super(nozzleClient, executor, delayBetweenQueriesInSeconds, Work.WorkType.IMPALA_QUERY);
  }

  private static final Logger LOG = LoggerFactory.getLogger(ImpalaNozzleRunner.class);

  @Override
  public String getWorkTsquery() {
    return "select rows_produced from IMPALA_QUERIES";
  }

  @Override
  public GetWorkRequest createRandomRequestObject() {
    GetWorkRequest request = new GetWorkRequest();

    // The end is read first and the start from a later clock read, so the window is twelve hours
    // plus the small gap between the two reads. The remaining fields are fixed: first 1000 results
    // from offset 0, English locale, and a rows_produced histogram.
    request.setEndTimeMillis(new Instant().getMillis());
    request.setStartTimeMillis(
        new Instant().minus(Duration.standardHours(12)).getMillis());
    request.setFilter(""); // no text filter
    request.setLimit(1000);
    request.setLocale("en");
    request.setImpalaServices(
        ImmutableList.of(MonitoringTypes.IMPALA_SUBJECT_TYPE.toString()));
    request.setHistogramsRequest(CmonAvroUtil.buildHistogramRequest(
        ImmutableList.of("rows_produced")));
    request.setOffset(0);
    return request;
  }

  @Override
  public void makeDetailsRequest(String uniqueId) {
    Instant getProfileStart = Instant.now();
    GetImpalaQueryProfilesRequest request =
        GetImpalaQueryProfilesRequest.newBuilder()
            .setQueryIds(ImmutableList.of(uniqueId))
            .setUser("user")
            .setIsAdmin(true)
            .build();
    try {
      GetImpalaQueryProfilesResponse profileResponse =
          nozzleClient.getImpalaQueryProfiles(request);
      // An empty profile list still counts as a completed call and is timed in the not-found
      // histogram; a Joda Duration with a null end measures up to now.
      if (profileResponse.getProfiles().size() > 0) {
        getDetailsResponseFoundTimeHistogram.update(
            new Duration(getProfileStart, null).getMillis());
      } else {
        getDetailsResponseNotFoundTimeHistogram.update(
            new Duration(getProfileStart, null).getMillis());
      }
    } catch (Exception e) {
      numGetDetailsErrors.inc();
      LOG.error("Errors in get details", e);
    }
  }
}
