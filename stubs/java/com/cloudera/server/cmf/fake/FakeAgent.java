// Stand-in for the product's fake agent: a simulated sender of agent messages to the firehose.
package com.cloudera.server.cmf.fake;

import com.cloudera.cmon.MetricSchema;
import com.cloudera.cmon.firehose.FirehoseClient;
import com.cloudera.cmon.firehose.event.AgentMessages;
import com.cloudera.cmon.firehose.event.WriteMetricsRequest;
import com.cloudera.cmon.firehose.event.WriteStatusRecordsRequest;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each round, a fake agent sends what its generators give through its client: agent messages,
 * metric writes and status records, each skipped when its generator returns null.
 */
public abstract class FakeAgent {
  private static final Counter SENT_AGENT_MESSAGES =
      Metrics.newCounter(FakeAgent.class, "NumberOfSentAgentMessages");

  protected final Logger LOG = LoggerFactory.getLogger(getClass());
  /** The schema's metrics for the events servers' writes (entity type EVENTS). */
  protected final List<MetricSchema.MetricInfo> eventMetrics;
  private final FirehoseClient client;

  protected FakeAgent(FirehoseClient client) {
    this.client = Preconditions.checkNotNull(client);
    this.eventMetrics = MetricSchema.getCurrentSchema().getMetricsForEntityType("EVENTS");
  }

  /** A random value for each metric, by metric name. */
  protected Map<String, Double> generateMetricValues(List<MetricSchema.MetricInfo> metrics) {
    Map<String, Double> values = Maps.newHashMapWithExpectedSize(metrics.size());
    for (MetricSchema.MetricInfo metric : metrics) {
      values.put(metric.getName(), ThreadLocalRandom.current().nextDouble() * 1000);
    }
    return values;
  }

  protected AgentMessages generateAgentMessages() {
    return null;
  }

  protected WriteMetricsRequest generateWriteMetricsRequest() {
    return null;
  }

  protected WriteStatusRecordsRequest generateWriteStatusRecordsRequest() {
    return null;
  }

  /** Seconds between two rounds. */
  public abstract long getPeriodInSeconds();

  /** Sends one round; a failed send ends the round with its exception. */
  public void sendMessages() throws IOException {
    AgentMessages messages = generateAgentMessages();
    if (messages != null) {
      client.sendAgentMessages(messages);
      if (messages.getAgentMsgs() != null) {
        SENT_AGENT_MESSAGES.inc(messages.getAgentMsgs().size());
      }
    }
    WriteMetricsRequest metrics = generateWriteMetricsRequest();
    if (metrics != null) {
      client.writeMetrics(metrics);
    }
    WriteStatusRecordsRequest records = generateWriteStatusRecordsRequest();
    if (records != null) {
      client.writeStatusRecords(records);
    }
  }
}
