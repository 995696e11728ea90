// Stand-in for the firehose, the monitoring server under test: its agent and nozzle APIs, in memory.
package stubs;

import com.cloudera.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.cloudera.cmon.firehose.event.AgentEventsIPC;
import com.cloudera.cmon.firehose.event.AgentMessages;
import com.cloudera.cmon.firehose.event.AgentMsg;
import com.cloudera.cmon.firehose.event.HostRecord;
import com.cloudera.cmon.firehose.event.ImpalaQueryUpdate;
import com.cloudera.cmon.firehose.event.MetricWriteRecord;
import com.cloudera.cmon.firehose.event.RoleMetrics;
import com.cloudera.cmon.firehose.event.RoleRecord;
import com.cloudera.cmon.firehose.event.ServiceRecord;
import com.cloudera.cmon.firehose.event.WriteMetricsRequest;
import com.cloudera.cmon.firehose.event.WriteStatusRecordsRequest;
import com.cloudera.cmon.firehose.nozzle.AvroHealthReport;
import com.cloudera.cmon.firehose.nozzle.AvroHealthReportRequest;
import com.cloudera.cmon.firehose.nozzle.AvroImpalaQuery;
import com.cloudera.cmon.firehose.nozzle.AvroTimeSeries2Request;
import com.cloudera.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.cloudera.cmon.firehose.nozzle.GetImpalaQueryProfilesRequest;
import com.cloudera.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.cloudera.cmon.firehose.nozzle.GetWorkRequest;
import com.cloudera.cmon.firehose.nozzle.GetWorkResponse;
import com.cloudera.cmon.firehose.nozzle.NozzleIPC;
import com.cloudera.cmon.firehose.nozzle.Subject;
import com.cloudera.cmon.firehose.nozzle.SubjectStatusRequest;
import com.cloudera.cmon.firehose.nozzle.SubjectStatusResponse;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesMultiQueryRequest;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesMultiQueryResponse;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.cloudera.cmon.firehose.nozzle.TimeSeriesSingleQueryResponse;
import com.cloudera.ipe.rules.ImpalaRuntimeProfile;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.avro.ipc.Responder;
import org.apache.avro.ipc.ResponderServlet;
import org.apache.avro.ipc.specific.SpecificResponder;
import org.apache.log4j.PropertyConfigurator;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves AgentEventsIPC on the firehose port and NozzleIPC on the nozzle port, over Avro HTTP on
 * 127.0.0.1. It keeps the latest message of each host, the latest metric writes of each entity,
 * the latest status record of each subject and the last MAX_QUERIES Impala queries, logs one line
 * per call, and answers nozzle calls from what it holds. Usage: FirehoseStandIn FIREHOSE_PORT
 * NOZZLE_PORT.
 */
public class FirehoseStandIn {
  private static final Logger LOG = LoggerFactory.getLogger(FirehoseStandIn.class);
  private static final int MAX_QUERIES = 10000;

  /** An Impala query as last reported. */
  private static class Query {
    final String serviceName;
    final ByteBuffer profile;
    final boolean executing;

    Query(String serviceName, ByteBuffer profile, boolean executing) {
      this.serviceName = serviceName;
      this.profile = profile;
      this.executing = executing;
    }
  }

  private final Map<String, AgentMsg> hostMessages = Maps.newConcurrentMap();
  private final Map<String, Map<String, Double>> metricWrites = Maps.newConcurrentMap();
  private final Map<String, ByteBuffer> statusRecords = Maps.newConcurrentMap();
  /** By query id, oldest first; guarded by itself. */
  private final Map<String, Query> queries = new LinkedHashMap<String, Query>() {
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Query> eldest) {
      return size() > MAX_QUERIES;
    }
  };

  private void putQueries(ImpalaQueryUpdate update, List<AgentAvroImpalaRuntimeProfile> profiles,
      String hostname, boolean executing) {
    for (AgentAvroImpalaRuntimeProfile p : profiles) {
      ByteBuffer profile = p.getCompressedRuntimeProfile();
      byte[] bytes = new byte[profile.remaining()];
      profile.duplicate().get(bytes);
      String queryId;
      try {
        // A profile's encoded form (as in profile log files) is its compressed form in base64.
        queryId = new ImpalaRuntimeProfile(Base64.getEncoder().encode(bytes),
            update.getServiceName(), hostname).getQueryId();
      } catch (IOException e) {
        LOG.warn("Skipping an Impala profile from {} that does not decode: {}", hostname, e);
        continue;
      }
      synchronized (queries) {
        queries.remove(queryId);
        queries.put(queryId, new Query(update.getServiceName(), profile, executing));
      }
    }
  }

  private class AgentEvents implements AgentEventsIPC {
    @Override
    public boolean sendAgentMessages(AgentMessages messages) {
      List<String> hosts = Lists.newArrayList();
      int roles = 0, regions = 0, disks = 0, nics = 0, executing = 0, completed = 0;
      for (AgentMsg msg : messages.getAgentMsgs() == null
          ? ImmutableList.<AgentMsg>of() : messages.getAgentMsgs()) {
        hosts.add(msg.getHostId());
        for (RoleMetrics role : msg.getRoleMetrics()) {
          roles++;
          regions += role.getRegions().size();
        }
        if (msg.getHostUpdate() != null) {
          disks += msg.getHostUpdate().getDisks().size();
          nics += msg.getHostUpdate().getNics().size();
        }
        for (ImpalaQueryUpdate update : msg.getImpalaQueryUpdates()) {
          putQueries(update, update.getExecutingQueryProfiles(), msg.getHostname(), true);
          putQueries(update, update.getCompletedQueryProfiles(), msg.getHostname(), false);
          executing += update.getExecutingQueryProfiles().size();
          completed += update.getCompletedQueryProfiles().size();
        }
        if (msg.getImpalaQueryUpdates().isEmpty()) {
          hostMessages.put(msg.getHostId(), msg);
        }
      }
      LOG.info("sendAgentMessages: hosts={} roles={} regions={} disks={} nics={} "
          + "impalaExecuting={} impalaCompleted={}",
          hosts, roles, regions, disks, nics, executing, completed);
      return true;
    }

    @Override
    public boolean writeMetrics(WriteMetricsRequest request) {
      int hosts = 0, roles = 0, services = 0;
      for (MetricWriteRecord record : request.getWriteRecords()) {
        Object entity = record.getEntityRecord();
        String key;
        if (entity instanceof HostRecord) {
          hosts++;
          key = "host:" + ((HostRecord) entity).getHostId();
        } else if (entity instanceof RoleRecord) {
          roles++;
          key = "role:" + ((RoleRecord) entity).getRoleName();
        } else {
          services++;
          key = "service:" + ((ServiceRecord) entity).getServiceName();
        }
        metricWrites.put(key, record.getMetricValues());
      }
      LOG.info("writeMetrics: records={} (hosts={} roles={} services={})",
          request.getWriteRecords().size(), hosts, roles, services);
      return true;
    }

    @Override
    public boolean writeStatusRecords(WriteStatusRecordsRequest request) {
      statusRecords.putAll(request.getRecords());
      LOG.info("writeStatusRecords: records={} schemaVersion={} subjectsHeld={}",
          request.getRecords().size(), request.getSubjectRecordSchemaVersion(),
          statusRecords.size());
      return true;
    }
  }

  private class Nozzle implements NozzleIPC {
    @Override
    public AvroHealthReport getAvroHealthReport(AvroHealthReportRequest request) {
      LOG.info("getAvroHealthReport: subjectType={} contextKey={}",
          request.getSubjectType(), request.getContextKey());
      // The report carries only the requested context key and no health data, unlike the
      // monitoring server this imitates, which reports the subject's health.
      return AvroHealthReport.newBuilder().setContextKey(request.getContextKey()).build();
    }

    @Override
    public AvroTimeSeries2Response getTimeSeries2(AvroTimeSeries2Request request) {
      LOG.info("getTimeSeries2: groups={} metrics={}",
          request.getTimeSeriesGroups().size(), request.getMetricIds().size());
      // Every request gets an empty response, whatever groups or metrics it names, unlike the
      // monitoring server this imitates, which answers from the time series it has stored.
      return AvroTimeSeries2Response.newBuilder().build();
    }

    @Override
    public GetWorkResponse getCompletedWork(GetWorkRequest request) {
      return getWork("getCompletedWork", request, false);
    }

    @Override
    public GetWorkResponse getExecutingWork(GetWorkRequest request) {
      return getWork("getExecutingWork", request, true);
    }

    /** The held Impala queries in that state of the asked services, offset and limit applied. */
    private GetWorkResponse getWork(String call, GetWorkRequest request, boolean executing) {
      List<AvroImpalaQuery> found = null;
      if (request.getImpalaServices() != null) {
        int skip = request.getOffset() == null ? 0 : request.getOffset();
        int limit = request.getLimit() == null ? Integer.MAX_VALUE : request.getLimit();
        found = Lists.newArrayList();
        synchronized (queries) {
          for (Map.Entry<String, Query> e : queries.entrySet()) {
            Query q = e.getValue();
            if (q.executing == executing && request.getImpalaServices().contains(q.serviceName)
                && skip-- <= 0 && found.size() < limit) {
              found.add(new AvroImpalaQuery(e.getKey(), q.serviceName));
            }
          }
        }
      }
      LOG.info("{}: impalaServices={} yarnServices={} -> {} queries", call,
          request.getImpalaServices(), request.getYarnServices(),
          found == null ? 0 : found.size());
      return GetWorkResponse.newBuilder().setImpalaQueries(found).build();
    }

    @Override
    public GetImpalaQueryProfilesResponse getImpalaQueryProfiles(
        GetImpalaQueryProfilesRequest request) {
      List<ByteBuffer> profiles = Lists.newArrayList();
      synchronized (queries) {
        for (String id : request.getQueryIds()) {
          Query q = queries.get(id);
          if (q != null) {
            profiles.add(q.profile.duplicate());
          }
        }
      }
      LOG.info("getImpalaQueryProfiles: ids={} -> {} profiles",
          request.getQueryIds().size(), profiles.size());
      return GetImpalaQueryProfilesResponse.newBuilder().setProfiles(profiles).build();
    }

    @Override
    public SubjectStatusResponse getSubjectStatus(SubjectStatusRequest request) {
      Map<String, ByteBuffer> records = Maps.newHashMap();
      for (Subject subject : request.getSubjects()) {
        ByteBuffer record = statusRecords.get(subject.getId());
        if (record != null) {
          records.put(subject.getId(), record.duplicate());
        }
      }
      LOG.info("getSubjectStatus: subjects={} -> {} records",
          request.getSubjects().size(), records.size());
      return SubjectStatusResponse.newBuilder().setRecords(records).build();
    }

    @Override
    public TimeSeriesQueryResponse queryTimeSeries(TimeSeriesQueryRequest request) {
      LOG.info("queryTimeSeries: {}", request.getQuery());
      // Any tsquery, whatever it asks, gets the same empty answer here, where the monitoring
      // server this imitates evaluates it against its stored data.
      return emptyResponse();
    }

    @Override
    public TimeSeriesMultiQueryResponse queryMultiTimeSeries(TimeSeriesMultiQueryRequest request) {
      List<TimeSeriesQueryResponse> responses = Lists.newArrayList();
      if (request.getRequests() != null) {
        for (TimeSeriesQueryRequest ignored : request.getRequests()) {
          responses.add(emptyResponse());
        }
      }
      LOG.info("queryMultiTimeSeries: queries={}", responses.size());
      return TimeSeriesMultiQueryResponse.newBuilder().setResponses(responses).build();
    }

    /** The answer to one query: no streams and no errors. */
    private TimeSeriesQueryResponse emptyResponse() {
      return TimeSeriesQueryResponse.newBuilder()
          .setResponses(Lists.newArrayList(TimeSeriesSingleQueryResponse.newBuilder().build()))
          .build();
    }
  }

  /** Starts a server on 127.0.0.1:port that hands each request to the responder. */
  public static Server serve(int port, Responder responder) throws Exception {
    Server server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    ResponderServlet servlet = new ResponderServlet(responder);
    server.setHandler(new AbstractHandler() {
      @Override
      public void handle(String target, Request baseRequest, HttpServletRequest request,
          HttpServletResponse response) throws IOException, ServletException {
        servlet.service(request, response);
        baseRequest.setHandled(true);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    PropertyConfigurator.configure(
        FirehoseStandIn.class.getClassLoader().getResource("test-util-conf/log4j.properties"));
    Preconditions.checkArgument(args.length == 2, "Usage: FirehoseStandIn FIREHOSE_PORT NOZZLE_PORT");
    FirehoseStandIn standIn = new FirehoseStandIn();
    Server agents = serve(Integer.parseInt(args[0]),
        new SpecificResponder(AgentEventsIPC.class, standIn.new AgentEvents()));
    Server nozzle = serve(Integer.parseInt(args[1]),
        new SpecificResponder(NozzleIPC.class, standIn.new Nozzle()));
    LOG.info("Firehose stand-in serving agents on 127.0.0.1:{} and the nozzle on 127.0.0.1:{}",
        args[0], args[1]);
    agents.join();
    nozzle.join();
  }
}
