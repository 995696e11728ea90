// Stand-in for the monitoring library's predefined dashboard views.
package com.cloudera.cmon.components;

import com.cloudera.cmon.MonitoringTypes;
import com.cloudera.cmon.kaiser.SubjectType;
import com.cloudera.server.web.cmf.charts.Plot;
import com.cloudera.server.web.cmf.view.View;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

/**
 * The dashboard views of the classpath file views/scale-views.json: a JSON list of views, each
 * with a name, an optional subject type (a service, role or other subject type name such as
 * "HDFS", "DATANODE" or "HOST"), an optional version (default 7), a listing and its plots (title
 * and tsquery). The listing says where the view shows: EXHAUSTIVE (the full views of its subject
 * type and version), STATUS_PAGE (the one status page view of its subject type and version) or
 * ALL_ONLY (only among all views; such views need no subject type). Every view is in
 * getAllViews().
 */
public class PredefinedViews {
  public static final String VIEWS_RESOURCE = "views/scale-views.json";
  public static final long DEFAULT_VERSION = 7;

  /** Where a view is listed besides getAllViews(). */
  public enum Listing {
    EXHAUSTIVE,
    STATUS_PAGE,
    ALL_ONLY
  }

  /** One view as the file gives it. */
  public static class ViewEntry {
    @JsonProperty public String name;
    @JsonProperty public String subjectType;
    @JsonProperty public long version = DEFAULT_VERSION;
    @JsonProperty public Listing listing = Listing.ALL_ONLY;
    @JsonProperty public List<Plot> plots = ImmutableList.of();
  }

  private final ImmutableMap<SubjectType, ImmutableMap<Long, ImmutableList<View>>> exhaustiveViews;
  private final ImmutableMap<SubjectType, ImmutableMap<Long, View>> statusPageViews;
  private final ImmutableList<View> allViews;

  /** Loads the views file. The entity manager factory and plots are not consulted. */
  public PredefinedViews(EntityManagerFactory emf, PredefinedPlots plots) throws IOException {
    List<ViewEntry> entries;
    try (InputStream in = PredefinedViews.class.getClassLoader()
        .getResourceAsStream(VIEWS_RESOURCE)) {
      if (in == null) {
        throw new FileNotFoundException("No classpath resource " + VIEWS_RESOURCE);
      }
      entries = new ObjectMapper().readValue(in, new TypeReference<List<ViewEntry>>() { });
    }

    Map<SubjectType, Map<Long, List<View>>> exhaustive = Maps.newLinkedHashMap();
    Map<SubjectType, Map<Long, View>> statusPage = Maps.newLinkedHashMap();
    ImmutableList.Builder<View> all = ImmutableList.builder();
    for (ViewEntry entry : entries) {
      View view = new View(entry.name, entry.plots);
      all.add(view);
      if (entry.listing == Listing.ALL_ONLY) {
        continue;
      }
      SubjectType type = subjectTypeOf(entry.subjectType);
      if (entry.listing == Listing.EXHAUSTIVE) {
        exhaustive.computeIfAbsent(type, t -> Maps.newTreeMap())
            .computeIfAbsent(entry.version, v -> Lists.newArrayList()).add(view);
      } else {
        View old = statusPage.computeIfAbsent(type, t -> Maps.newTreeMap())
            .put(entry.version, view);
        Preconditions.checkArgument(old == null, "Two status page views for %s version %s",
            type, entry.version);
      }
    }

    ImmutableMap.Builder<SubjectType, ImmutableMap<Long, ImmutableList<View>>> exhaustiveBuilder =
        ImmutableMap.builder();
    for (Map.Entry<SubjectType, Map<Long, List<View>>> e : exhaustive.entrySet()) {
      exhaustiveBuilder.put(e.getKey(),
          ImmutableMap.copyOf(Maps.transformValues(e.getValue(), ImmutableList::copyOf)));
    }
    exhaustiveViews = exhaustiveBuilder.build();
    ImmutableMap.Builder<SubjectType, ImmutableMap<Long, View>> statusBuilder =
        ImmutableMap.builder();
    for (Map.Entry<SubjectType, Map<Long, View>> e : statusPage.entrySet()) {
      statusBuilder.put(e.getKey(), ImmutableMap.copyOf(e.getValue()));
    }
    statusPageViews = statusBuilder.build();
    allViews = all.build();
  }

  /** The subject type of that name: a service type, a role type, or HOST, AGENT or CLUSTER. */
  private static SubjectType subjectTypeOf(String name) {
    Preconditions.checkArgument(name != null, "A listed view needs a subject type");
    SubjectType service = SubjectType.fromServiceType(name);
    if (service != null) {
      return service;
    }
    for (SubjectType role : SubjectType.getRoleTypes()) {
      if (role.getAssociatedRoleType().equals(name)) {
        return role;
      }
    }
    for (SubjectType other : ImmutableList.of(MonitoringTypes.HOST_SUBJECT_TYPE,
        MonitoringTypes.AGENT_SUBJECT_TYPE, MonitoringTypes.CLUSTER_SUBJECT_TYPE)) {
      if (other.toString().equals(name)) {
        return other;
      }
    }
    throw new IllegalArgumentException("Unknown subject type " + name);
  }

  /** The full views of each subject type, by version. */
  public ImmutableMap<SubjectType, ImmutableMap<Long, ImmutableList<View>>> getExhaustiveViews() {
    return exhaustiveViews;
  }

  /** The status page view of each subject type, by version. */
  public ImmutableMap<SubjectType, ImmutableMap<Long, View>> getStatusPageViews() {
    return statusPageViews;
  }

  /** Every view of the file, in file order. */
  public ImmutableList<View> getAllViews() {
    return allViews;
  }
}
