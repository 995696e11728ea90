// Stand-in for the monitoring library's metric schema: the metrics agents report and their ids.
package com.cloudera.cmon;

import com.cloudera.enterprise.HashUtil;
import com.cloudera.enterprise.JsonUtil2;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;

/**
 * The metrics of a schema file: each with a name, a numeric id and the entity types it applies
 * to. One schema is current at a time; agents take their metrics from it.
 */
public class MetricSchema {
  private static volatile MetricSchema current;

  /** One metric of the schema. */
  public static class MetricInfo {
    @JsonProperty public String name;
    @JsonProperty public int id;
    @JsonProperty public List<String> entityTypes = ImmutableList.of();

    public String getName() {
      return name;
    }

    public int getId() {
      return id;
    }
  }

  /** The file's form. */
  public static class SchemaFile {
    @JsonProperty public List<MetricInfo> metrics = ImmutableList.of();
  }

  private final List<MetricInfo> metrics;
  private final String json;
  private final String hash;

  private MetricSchema(List<MetricInfo> metrics, String json, String hash) {
    this.metrics = metrics;
    this.json = json;
    this.hash = hash;
  }

  /**
   * Reads the schema from a classpath resource. With validate, duplicate metric names or ids
   * are refused.
   */
  public static MetricSchema createFromSchemaResource(String resource, boolean validate)
      throws IOException, NoSuchAlgorithmException {
    URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
    Preconditions.checkArgument(url != null, "No schema resource %s", resource);
    String json = Resources.toString(url, StandardCharsets.UTF_8);
    SchemaFile file = JsonUtil2.valueFromString(SchemaFile.class, json);
    if (validate) {
      Set<String> names = Sets.newHashSet();
      Set<Integer> ids = Sets.newHashSet();
      for (MetricInfo m : file.metrics) {
        Preconditions.checkArgument(names.add(m.name), "Duplicate metric name %s", m.name);
        Preconditions.checkArgument(ids.add(m.id), "Duplicate metric id %s", m.id);
      }
    }
    return new MetricSchema(ImmutableList.copyOf(file.metrics), json,
        HashUtil.calculateHashAsURLSafeString(json));
  }

  /** Makes the schema current. */
  public static void updateSchema(MetricSchema schema) {
    current = Preconditions.checkNotNull(schema);
  }

  public static MetricSchema getCurrentSchema() {
    Preconditions.checkState(current != null, "No metric schema installed");
    return current;
  }

  public static String getCurrentMetricsHash() {
    return getCurrentSchema().hash;
  }

  /** The current schema's metrics and hash as JSON: {"metricsHash": ..., "metrics": [...]}. */
  public static String getCurrentMetricsAndHash() {
    MetricSchema schema = getCurrentSchema();
    return JsonUtil2.valueAsString(ImmutableMap.of(
        "metricsHash", schema.hash, "metrics", schema.metrics));
  }

  /** The metrics that apply to the entity type of that name. */
  public List<MetricInfo> getMetricsForEntityType(String entityType) {
    ImmutableList.Builder<MetricInfo> b = ImmutableList.builder();
    for (MetricInfo m : metrics) {
      if (m.entityTypes.contains(entityType)) {
        b.add(m);
      }
    }
    return b.build();
  }
}
