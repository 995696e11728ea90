// Stand-in for the monitoring library's Avro helpers.
package com.cloudera.cmon.firehose;

import com.cloudera.cmon.firehose.nozzle.AvroHistogramsRequest;
import com.google.common.collect.Lists;

import java.util.List;

public final class CmonAvroUtil {
  private CmonAvroUtil() {
  }

  /** The histograms request of a work request, asking for histograms of those metrics. */
  public static AvroHistogramsRequest buildHistogramRequest(List<String> metricNames) {
    return AvroHistogramsRequest.newBuilder()
        .setMetrics(Lists.newArrayList(metricNames))
        .build();
  }
}
