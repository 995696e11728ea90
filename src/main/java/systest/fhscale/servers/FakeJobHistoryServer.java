/*
 * Runs an embedded Jetty server whose single handler answers job history polls with synthetic
 * data. Requests carrying a finishedTimeBegin parameter get a list of numCompletedMR2Jobs freshly
 * built finished jobs. URLs mentioning /conf or /counters get the text of two JSON files read once
 * at construction, and everything else gets one job's details. Every generated job gets a new
 * random id, so repeated polls return different jobs. Callers construct the server, call start,
 * and then optionally join.
 */
package systest.fhscale.servers;

import com.cloudera.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo;
import com.cloudera.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.Job;
import com.cloudera.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobDetails;
import com.cloudera.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobDetailsOuter;
import com.cloudera.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.Jobs;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fake Job History Server that serves generated completed MR2 jobs, job details, and sample
 * configuration and counters data.
 */
public class FakeJobHistoryServer {
  private static final Logger LOG =
    LoggerFactory.getLogger(FakeJobHistoryServer.class);
  private final int numCompletedMR2Jobs;
  private final Server server;
  private final ObjectMapper mapper;
  private final String sampleCounters;
  private final String sampleConf;

  public FakeJobHistoryServer(int port, int numCompletedMR2Jobs) throws Exception {
    this.numCompletedMR2Jobs = numCompletedMR2Jobs;
    server = new Server();
    mapper = new ObjectMapper();

    ServerConnector connector = new ServerConnector(server);
    connector.setPort(port);
    server.setConnectors(new Connector[] { connector });

    server.insertHandler(new JobHistoryHandler());

    // Paths are relative to the process working directory, and each file is read whole with the
    // platform default charset. A missing file makes the constructor throw before start can be
    // called.
    File file = new File("yarn-test-data/job_counters.json");
    sampleCounters = Files.toString(file, Charset.defaultCharset());
    file = new File("yarn-test-data/job_conf.json");
    sampleConf = Files.toString(file, Charset.defaultCharset());
  }

  public void start() throws Exception {
    server.start();
  }

  public void join() throws InterruptedException {
    server.join();
  }

  /**
   * Dispatch checks the query parameter first, so a list request is recognised even if its URL
   * also contains /conf or /counters.
   */
  private class JobHistoryHandler extends HandlerWrapper {
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest servletRequest,
        HttpServletResponse response) throws IOException, ServletException {
      // Status 200 is set before the body is built, so a failure while building it is only logged,
      // and the client sees 200 with whatever body was written.
      try {
        Request request = (servletRequest instanceof Request) ? (Request) servletRequest : baseRequest;
        request.setHandled(true);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/plain");

        // getRequestURL excludes the query string, so the /conf and /counters checks look only at
        // scheme, host and path.
        String url = servletRequest.getRequestURL().toString();

        String responseStr;
        if (servletRequest.getParameter("finishedTimeBegin") != null) {
          responseStr = getListResponse();
        } else if (url.contains("/conf")) {
          responseStr = getConfigurationResponse();
        } else if (url.contains("/counters")) {
          responseStr = getCounterResponse();
        } else {
          // assume details
          responseStr = getDetailsResponse();
        }
        response.getWriter().print(responseStr);
      } catch (Exception e) {
        // catch and log exceptions to help debugging
        LOG.error("Error processing request", e);
      }
    }

    /**
     * Builds numCompletedMR2Jobs new jobs on every call; zero gives an empty job list. JobDetails
     * objects go into the List of Job, which compiles because JobDetails is assignable to Job.
     */
    private final String getListResponse() throws JsonProcessingException {
      List<Job> jobs = Lists.newArrayList();
      for (int i = 0; i < numCompletedMR2Jobs; i++) {
        jobs.add(buildFakeJob());
      }
      Jobs jobsObj = new Jobs();
      jobsObj.job = jobs;
      JobHistoryServerPolledJobInfo jobInfo = new JobHistoryServerPolledJobInfo();
      jobInfo.jobs = jobsObj;
      return mapper.writeValueAsString(jobInfo);
    }

    /**
     * startTime and finishTime come from two separate now() calls, so finishTime equals startTime
     * or is slightly later. The other figures are fixed: for example, all 100 maps and all 50
     * reduces are completed.
     */
    private JobDetails buildFakeJob() {
      JobDetails job = new JobDetails();
      job.startTime = Instant.now().getMillis();
      job.finishTime = Instant.now().getMillis();
      job.id = "job_" + UUID.randomUUID().toString();
      job.name = "testName";
      job.queue = "root.default";
      job.user = "root";
      job.state = "FINISHED";

      job.mapsTotal = 100;
      job.mapsCompleted = 100;

      job.reducesTotal = 50;
      job.reducesCompleted = 50;

      job.avgMapTime = 1L;
      job.avgReduceTime = 2L;
      job.avgShuffleTime = 3L;
      job.avgMergeTime = 4L;

      job.failedReduceAttempts = 5;
      job.killedReduceAttempts = 6;
      job.successfulReduceAttempts = 500;
      job.failedMapAttempts = 7;
      job.killedMapAttempts = 20;
      job.successfulMapAttempts = 1000;
      return job;
    }

    private final String getConfigurationResponse() {
      return sampleConf;
    }

    private final String getCounterResponse() {
      return sampleCounters;
    }

    /**
     * Wraps one freshly built job in the outer object, so the job id returned here differs from
     * every id in earlier list responses.
     */
    private final String getDetailsResponse() throws JsonProcessingException {
      JobDetails details = buildFakeJob();
      JobDetailsOuter outer = new JobDetailsOuter();
      outer.job = details;
      return mapper.writeValueAsString(outer);
    }
  }
}
