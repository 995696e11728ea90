/*
 * Runs an embedded Jetty server that imitates the descriptor endpoints a monitoring client polls.
 * It serves per-fragment content, a map of fragment names to hashes, the current metric schema and
 * a few fixed JSON documents. A single DescriptorHandler holds the current fragment map as mutable
 * state. Each served fragments.json or descriptor request may, with the configured probability,
 * replace that map with one carrying fresh hashes but unchanged fragment text, so clients see
 * apparent config changes. Callers construct the server, call start, and then usually join to
 * block until it stops.
 */
package systest.fhscale.servers;

import com.cloudera.cmf.DescriptorAndFragments;
import com.cloudera.cmf.descriptors.AbstractDescriptorFragment.FragmentAndHash;
import com.cloudera.cmf.descriptors.AbstractDescriptorFragment.FragmentName;
import com.cloudera.cmf.descriptors.DescriptorMessages;
import com.cloudera.cmon.MetricSchema;
import com.cloudera.enterprise.HashUtil;
import com.cloudera.enterprise.JsonUtil2;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.mortbay.log.Log;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeDescriptorServer {
  final static Logger LOG = LoggerFactory.getLogger(FakeDescriptorServer.class);
  private final Server server;
  /**
   * Chance that a served request regenerates the hashes, compared against a uniform float in [0,
   * 1). A value of 0 never changes them, 1 or more changes them after every counted request, and
   * 0.25 changes them on about one request in four.
   */
  private final double updateHashProbability;

  public FakeDescriptorServer(DescriptorAndFragments descriptorAndFragments, int port, double updateHashProbability)
       throws Exception {
    // Make jetty be silent
    Log.setLog(null);

    server = new Server();
    ServerConnector connector = new ServerConnector(server);
    connector.setPort(port);
    server.setConnectors(new Connector[] { connector });

    // The handler constructor builds the first hash set here, but the handler reads
    // updateHashProbability only while serving requests. Assigning that field on the next line is
    // therefore still in time, as long as start has not been called.
    server.insertHandler(new DescriptorHandler(descriptorAndFragments));
    this.updateHashProbability = updateHashProbability;
  }

  public void start() throws Exception {
    // Binds the port and begins serving; this must be called before join.
    server.start();
  }

  public void join() throws InterruptedException {
    // Blocks the calling thread until the Jetty server stops.
    server.join();
  }

  /**
   * Serves descriptor fragments and, with some probability, changes their hashes after each request.
   */
  public class DescriptorHandler extends HandlerWrapper {
    /* This is the fragmentName to fragment+fragmentHash mapping that this handler would return
     * when a request is made for a descriptor fragment and fragments.json. It varies randomly after
     * those requests are served.
     */
    private Map<FragmentName, FragmentAndHash> fragments;

    private final ObjectMapper mapper = new ObjectMapper();

    /* Generate a random seed */
    private final Random rand = new Random();

    public DescriptorHandler(DescriptorAndFragments descriptorAndFragments) throws Exception {
      mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);

      /*
       * Initially, the fragments are the ones from the 'descriptor.json', with new hashes.
       * This changes randomly when 'fragments.json' or a descriptor is fetched.
       */
      this.fragments = generateNewFragmentAndHash(descriptorAndFragments.fragments);
    }

    /**
     * Every request is marked handled and given status 200 before dispatch, so non-GET methods and
     * unmatched paths get an empty 200 response instead of reaching another handler. Dispatch
     * checks path-info substrings in order, so a path containing both metricSchema.json and
     * fragments.json is treated as a metric schema request; anything else goes to writeDescriptor.
     */
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest servletRequest,
        HttpServletResponse response) throws IOException {
      // Uses the servlet request when it is already Jetty's Request, otherwise the base request,
      // since the Jetty-specific calls below need that type.
      Request request = (servletRequest instanceof Request) ? (Request) servletRequest : baseRequest;
      request.setHandled(true);
      response.setStatus(HttpServletResponse.SC_OK);

      if ("GET".equalsIgnoreCase(request.getMethod())) {
        if (request.getPathInfo().contains("metricSchema.json")) {
          writeMetricSchema(request, response);
        } else if (request.getPathInfo().contains("fragments.json")) {
          writeHashes(response);
        } else {
          writeDescriptor(request, response);
        }
      }
    }

    /**
     * Responds with a JSON object mapping each fragment name to its current hash; a fragment named
     * X regenerated with hash code H appears as "X": "X_H". The hashes are written before the
     * possible regeneration, so the response reflects the map as it was when the request arrived.
     */
    private void writeHashes(HttpServletResponse response) throws IOException {
      Preconditions.checkNotNull(response);
      response.setContentType("text/plain");
      Map<String, String> result = Maps.newHashMap();
      for (FragmentAndHash fragment : fragments.values()) {
        result.put(fragment.getFragmentName(), fragment.getFragmentHash());
      }
      response.getWriter().print(JsonUtil2.valueAsString(result));

      updateDescriptorHashProbabilistic();
    }

    /**
     * With a fragmentName parameter, returns that fragment as JSON unless the client's
     * fragmentHash equals the current hash, in which case only the matched message is sent.
     * Without that parameter, the request URI selects one of three fixed JSON bodies, and any
     * other URI gets an empty body. Every branch ends with a possible hash regeneration.
     */
    private void writeDescriptor(Request request, HttpServletResponse response) throws IOException {
      Preconditions.checkNotNull(request);
      Preconditions.checkNotNull(response);

      response.setContentType("text/plain");
      String reqFragmentName = request.getParameter("fragmentName");
      FragmentName fragmentName = null;
      if (reqFragmentName != null) {
        fragmentName = FragmentName.fromString(reqFragmentName);
      }
      String hashParameter = request.getParameter("fragmentHash");

      // The looked-up entry is expected to exist, because generateNewFragmentAndHash fills one
      // entry for every FragmentName value.
      String fragmentHash = (fragmentName != null) ? fragments.get(fragmentName).getFragmentHash() : null;

      // A missing hashParameter never equals the stored hash, so a client that sends no hash gets
      // the full fragment.
      if (fragmentName == null || fragmentHash == null || !fragmentHash.equals(hashParameter)) {
        if (fragmentName != null) {
          response.getWriter().print(JsonUtil2.valueAsString(fragments.get(fragmentName)));
        } else {
          // The first two file names are tested with endsWith and config.json with contains. Text
          // after the first two names prevents a match, while config.json matches anywhere in the
          // URI.
          final String url = request.getHttpURI().toString();

          if (url.endsWith("nonBuiltInMonitoringTypes.json")) {
            response.getWriter().print("{\"subjectTypes\": [],\n" +
                "\"timeSeriesAttributes\": [],\n" +
                "\"timeSeriesEntityTypes\": []\n" +
                "}");
          } else if (url.endsWith("healthCsdInfo.json")) {
            response.getWriter().print("{\"initialized\":true,\n" +
                "\"services\": []\n" +
                "}");
          } else if (url.contains("config.json")) {
            // Fixed document describing one cluster with id 1 and empty features and host
            // sections.
            String resp = "{\n" +
                "  \"clusters\": {\n" +
                "    \"1\": {\n" +
                "      \"displayName\": \"Cluster 1\",\n" +
                "      \"id\": 1,\n" +
                "      \"inMaintenanceMode\": false,\n" +
                "      \"name\": \"Cluster 1\",\n" +
                "      \"version\": \"CDH 7.0.0\"\n" +
                "    }\n" +
                "  },\n" +
                "  \"features\": [\n" +
                "    \n" +
                "  ],\n" +
                "  \"hosts\": {\n" +
                "  },\n" +
                "  \"hostsConfig\": {\n" +
                "  },\n" +
                "  \"hostsConfigDefaults\": {}\n" +
                "}";
            response.getWriter().print(resp);
          }
        }
      } else {
        response.getWriter().print(DescriptorMessages.DESCRIPTOR_HASHES_MATCHED.getMsg());
      }

      if (LOG.isTraceEnabled()) {
        LOG.trace("Serving descriptor, matched=" + hashParameter);
      }
      updateDescriptorHashProbabilistic();
    }

    /**
     * Sends the matched message when the metricsHash parameter equals MetricSchema's current hash,
     * otherwise the full schema together with its hash. It does not call
     * updateDescriptorHashProbabilistic, so metric schema polling leaves fragment hashes
     * unchanged.
     */
    private void writeMetricSchema(Request request, HttpServletResponse response) throws IOException {
      Preconditions.checkNotNull(request);
      Preconditions.checkNotNull(response);

      String hash = request.getParameter("metricsHash");
      if (hash != null && hash.equals(MetricSchema.getCurrentMetricsHash())) {
        response.setContentType("text/plain");
        response.getWriter().write(DescriptorMessages.DESCRIPTOR_HASHES_MATCHED.getMsg());
      } else {
        response.setContentType("text/json");
        response.getWriter().write(MetricSchema.getCurrentMetricsAndHash());
      }
    }

    /**
     * Returns a copy of the given fragments, each with a new random hash.
     */
    private Map<FragmentName, FragmentAndHash> generateNewFragmentAndHash(Map<FragmentName, FragmentAndHash> previous) {
      // Generate a random hash code - just based on a random seed
      final String hashCode;
      try {
        // One hash code per regeneration, derived from a random long, is shared by every fragment;
        // the fragments' hashes differ only by their name prefix.
        hashCode = HashUtil.calculateHashAsURLSafeString(Long.toString(rand.nextLong()));
      } catch (Exception e) {
        // most unlikely to happen
        throw new RuntimeException(e);
      }

      // Builds a fresh map instead of editing previous in place. The loop looks up every
      // FragmentName value in previous, so previous must hold an entry for each of them.
      Map<FragmentName, FragmentAndHash> newFragments = Maps.newHashMap();

      // Iterate over every fragmentName=fragmentHash in 'descriptor.json'
      for (FragmentName fragmentName : FragmentName.values()) {
        // Generate new hash and update. Use the same fragment - it portrays a server not changing config
        String fragmentValue = previous.get(fragmentName).getFragment();
        // Produces values such as name_H, where H is the shared hash code, so one regeneration
        // changes every fragment's hash while keeping them distinct per name.
        String newFragmentHash = String.format("%s_%s", fragmentName.fragmentName, hashCode);
        FragmentAndHash newFragmentAndHash = new FragmentAndHash(fragmentName.fragmentName, newFragmentHash, fragmentValue);
        newFragments.put(fragmentName, newFragmentAndHash);
      }
      return newFragments;
    }

    private void updateDescriptorHashProbabilistic() {
      // nextFloat is uniform in [0, 1). With updateHashProbability 0.1, a draw of 0.05 regenerates
      // the map and a draw of 0.5 leaves it as is.
      if (rand.nextFloat() < updateHashProbability) {
        // After every served request, with a certain probability, change the descriptor Hash
        fragments = generateNewFragmentAndHash(fragments);

        if (LOG.isDebugEnabled()) {
          LOG.debug("Updating descriptor hashes");
        }
      }
    }
  }
}
