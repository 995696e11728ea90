// Stand-in for the product's debug web server.
package com.cloudera.enterprise;

import com.google.common.base.Preconditions;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Metered;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.Sampling;
import com.yammer.metrics.core.Summarizable;
import com.yammer.metrics.stats.Snapshot;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * An HTTP server on host:port whose every page lists, as plain text, the metrics of the yammer
 * default registry: one line per metric with its counts, rates and percentiles.
 */
public class DebugServer {
  /** How the server is reached; only plain HTTP is offered. */
  public enum TLSConfig {
    NONE
  }

  private final Server server;
  private final String name;
  private final Map<String, String> extraInfo;

  /**
   * @param daemonThreads whether the server's threads are daemon threads
   * @param extraInfo optional lines ("key: value") shown above the metrics; may be null
   * @param name the page's title
   */
  public DebugServer(String host, int port, boolean daemonThreads, Map<String, String> extraInfo,
      String name, TLSConfig tlsConfig) {
    Preconditions.checkArgument(tlsConfig == TLSConfig.NONE, "Only plain HTTP is supported");
    this.name = name;
    this.extraInfo = extraInfo;
    QueuedThreadPool threads = new QueuedThreadPool();
    threads.setDaemon(daemonThreads);
    threads.setName("debug-server");
    server = new Server(threads);
    ServerConnector connector = new ServerConnector(server);
    connector.setHost(host);
    connector.setPort(port);
    server.addConnector(connector);
    server.setHandler(new AbstractHandler() {
      @Override
      public void handle(String target, Request baseRequest, HttpServletRequest request,
          HttpServletResponse response) throws IOException {
        response.setContentType("text/plain; charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        writePage(response.getWriter());
        baseRequest.setHandled(true);
      }
    });
  }

  public void start() throws Exception {
    server.start();
  }

  public void stop() throws Exception {
    server.stop();
  }

  private void writePage(PrintWriter out) {
    out.println(name);
    if (extraInfo != null) {
      for (Map.Entry<String, String> e : extraInfo.entrySet()) {
        out.println(e.getKey() + ": " + e.getValue());
      }
    }
    out.println();
    Map<MetricName, Metric> metrics = new TreeMap<>(Metrics.defaultRegistry().allMetrics());
    for (Map.Entry<MetricName, Metric> e : metrics.entrySet()) {
      out.println(e.getKey().getGroup() + "." + e.getKey().getType() + "." + e.getKey().getName()
          + describe(e.getValue()));
    }
    out.flush();
  }

  private static String describe(Metric metric) {
    StringBuilder b = new StringBuilder();
    if (metric instanceof Gauge) {
      b.append(" value=").append(((Gauge<?>) metric).value());
    }
    if (metric instanceof Counter) {
      b.append(" count=").append(((Counter) metric).count());
    }
    if (metric instanceof Histogram) {
      b.append(" count=").append(((Histogram) metric).count());
    }
    if (metric instanceof Metered) {
      Metered m = (Metered) metric;
      b.append(String.format(" count=%d mean_rate=%.3f 1m_rate=%.3f 5m_rate=%.3f 15m_rate=%.3f",
          m.count(), m.meanRate(), m.oneMinuteRate(), m.fiveMinuteRate(), m.fifteenMinuteRate()));
    }
    if (metric instanceof Summarizable) {
      Summarizable s = (Summarizable) metric;
      b.append(String.format(" min=%.3f max=%.3f mean=%.3f stddev=%.3f",
          s.min(), s.max(), s.mean(), s.stdDev()));
    }
    if (metric instanceof Sampling) {
      Snapshot s = ((Sampling) metric).getSnapshot();
      b.append(String.format(" median=%.3f p75=%.3f p95=%.3f p99=%.3f p999=%.3f",
          s.getMedian(), s.get75thPercentile(), s.get95thPercentile(), s.get99thPercentile(),
          s.get999thPercentile()));
    }
    return b.toString();
  }
}
