/*
 * Runs an embedded Jetty server that imitates resource manager REST polling with synthetic non-MR2
 * applications. Its handler answers URLs containing info with a cluster info object reporting the
 * active HA state. Other requests get an application list whose size and state depend on the
 * states or state query parameter. makeNonMR2App builds each application fresh per request with a
 * random id. Callers construct the server, call start, and then optionally join.
 */
package systest.fhscale.servers;

import com.cloudera.cmf.cdhclient.common.yarn.ResourceManagerClusterInfoResponse;
import com.cloudera.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo;
import com.cloudera.cmon.kaiser.yarn.ResourceManagerHAState;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;

import java.io.IOException;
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

public class FakeResourceManagerServer {
  final static Logger LOG = LoggerFactory.getLogger(FakeResourceManagerServer.class);

  private final Server server;
  private final int numRunningApps;
  private final int numCompletedApps;

  public FakeResourceManagerServer(int port, int numRunningApps, int numCompletedApps)
      throws Exception {
    this.numRunningApps = numRunningApps;
    this.numCompletedApps = numCompletedApps;
    server = new Server();

    ServerConnector connector = new ServerConnector(server);
    connector.setPort(port);
    server.setConnectors(new Connector[] { connector });

    server.insertHandler(new ResourceManagerHandler());
  }

  public void start() throws Exception {
    server.start();
  }

  public void join() throws InterruptedException {
    server.join();
  }

  public class ResourceManagerHandler extends HandlerWrapper {

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest servletRequest,
        HttpServletResponse response) throws IOException, ServletException {
      try {
        Request request = (servletRequest instanceof Request) ? (Request) servletRequest
            : baseRequest;
        request.setHandled(true);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/plain");

        // getRequestURL omits the query string, so only scheme, host and path are searched for
        // info. This check runs before the apps handling, so any matching URL gets cluster info.
        if (servletRequest.getRequestURL().toString().contains("info")) {
          response.getWriter().print(getClusterInfoResponse());
          return;
        }

        response.getWriter().print(getAppsResponse(servletRequest));
      } catch (Exception e) {
        // catch and log exceptions to help debugging
        LOG.error("Error processing request", e);
      }
    }

    /**
     * Reads states first and falls back to state. A value containing RUNNING, such as
     * RUNNING,ACCEPTED, yields numRunningApps running apps. Any other value, such as
     * FINISHED,KILLED, yields numCompletedApps completed apps.
     */
    private String getAppsResponse(HttpServletRequest servletRequest)
        throws JsonProcessingException {
      String statesParam = servletRequest.getParameter("states");
      if (statesParam == null) {
        // MR 2 uses "state" - so handle both
        statesParam = servletRequest.getParameter("state");
      }
      if (statesParam == null) {
        // This is neither a running nor a complete query.
        return "";
      }

      boolean running = statesParam.contains("RUNNING");
      ResourceManagerPolledAppInfo appInfo = new ResourceManagerPolledAppInfo();
      appInfo.apps = new ResourceManagerPolledAppInfo.Applications();
      appInfo.apps.app = Lists.newArrayList();

      int totalApps = running ? numRunningApps : numCompletedApps;
      for (int i = 0; i < totalApps; i++) {
        appInfo.apps.app.add(makeNonMR2App(running));
      }

      ObjectMapper mapper = new ObjectMapper();
      return mapper.writeValueAsString(appInfo);
    }

    private String getClusterInfoResponse() throws JsonProcessingException {
      ResourceManagerClusterInfoResponse info = new ResourceManagerClusterInfoResponse();
      // ClusterInfo is a non-static inner class of the response, so it must be created through the
      // response instance it belongs to.
      info.clusterInfo = info.new ClusterInfo();
      // Reports ACTIVE whatever the request.
      info.clusterInfo.haState = ResourceManagerHAState.ACTIVE.toString();
      ObjectMapper mapper = new ObjectMapper();
      return mapper.writeValueAsString(info);
    }
  }

  /**
   * startedTime is now minus elapsedTime, so startedTime plus 2000 gives roughly the current time.
   * Completed apps get state COMPLETED and finishedTime now, while running ones get a null
   * finishedTime. All other fields are fixed except id, which is a new random UUID on each call.
   */
  private ResourceManagerPolledAppInfo.Application makeNonMR2App(boolean running) {
    ResourceManagerPolledAppInfo.Application app = new ResourceManagerPolledAppInfo.Application();
    app.amContainerLogs = "container_logs";
    app.amHostHttpAddress = "localhost";
    app.applicationType = "YARN";
    app.clusterId = 1L;
    app.elapsedTime = 2000L;
    app.finalStatus = "";
    app.id = "application_" + UUID.randomUUID().toString();
    app.name = "Distributed Shell";
    app.progress = 4.0;
    app.queue = "root.default";
    app.startedTime = Instant.now().getMillis() - app.elapsedTime;
    if (running) {
      app.state = "RUNNING";
      app.finishedTime = null;
    } else {
      app.state = "COMPLETED";
      app.finishedTime = Instant.now().getMillis();
    }
    app.trackingUI = "trackingUI";
    app.trackingUrl = "localhost";
    app.user = "root";
    app.diagnostics = "killed by user";

    return app;
  }
}
