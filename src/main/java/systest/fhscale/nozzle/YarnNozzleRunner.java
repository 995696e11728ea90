/*
 * Supplies the YARN-application requests for the work-items load runner. Each getWork request asks
 * for up to 1000 YARN applications from the last 12 hours along with an application_duration
 * histogram, the tsquery selects application_duration, and details lookups are refused.
 */
package systest.fhscale.nozzle;

import com.cloudera.cmf.model.Work;
import com.cloudera.cmon.MonitoringTypes;
import com.cloudera.cmon.firehose.CmonAvroUtil;
import com.cloudera.cmon.firehose.nozzle.GetWorkRequest;
import com.cloudera.cmon.firehose.nozzle.NozzleIPC;
import com.google.common.collect.ImmutableList;

import java.util.concurrent.ExecutorService;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class YarnNozzleRunner extends WorkItemsNozzleRunner {

  public YarnNozzleRunner(NozzleIPC nozzleClient, ExecutorService executor, int delayBetweenRequestsInSeconds) {
    super(nozzleClient, executor, delayBetweenRequestsInSeconds, Work.WorkType.YARN_APPLICATION);
  }

  @Override
  public GetWorkRequest createRandomRequestObject() {
    GetWorkRequest request = new GetWorkRequest();
    request.setEndTimeMillis(new Instant().getMillis());
    request.setStartTimeMillis(new Instant().minus(Duration.standardHours(12)).getMillis());
    request.setFilter("");
    request.setLimit(1000);
    request.setLocale("en");
    request.setYarnServices(ImmutableList.of(MonitoringTypes.YARN_SUBJECT_TYPE.toString()));
    // Requests a histogram of the same application_duration metric that getWorkTsquery selects.
    request.setHistogramsRequest(CmonAvroUtil.buildHistogramRequest(ImmutableList.of("application_duration")));
    request.setOffset(0);
    return request;

  }

  @Override public String getWorkTsquery() {
    return "select application_duration from YARN_APPLICATIONS";
  }

  /**
   * If the completed-work task ever passes an id here, this exception is caught there and counted
   * as a completed-queries error.
   */
  @Override
  public void makeDetailsRequest(String uniqueId) {
    throw new UnsupportedOperationException();
  }
}
