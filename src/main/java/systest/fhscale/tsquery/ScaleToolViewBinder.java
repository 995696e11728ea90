package systest.fhscale.tsquery;

import com.cloudera.cmf.descriptors.ReadOnlyClusterDescriptor;
import com.cloudera.cmf.descriptors.ReadOnlyHostDescriptor;
import com.cloudera.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.cloudera.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.cloudera.cmf.descriptors.ScmDescriptor;
import com.cloudera.cmon.TimeSeriesEntityType;
import com.cloudera.cmon.components.ViewFactoryTest;
import com.cloudera.server.web.cmf.charts.Plot;
import com.cloudera.server.web.cmf.view.View;
import com.cloudera.server.web.cmf.view.ViewBinder;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Takes the unbound view info (layout and tsqueries) and binds it to real values of the various entities
 * in the cluster.
 * 
 * For example, view has a query with host:$HOSTNAME in it. Given a host, map $HOSTNAME to the name of that
 * host.
 */
public class ScaleToolViewBinder {
  /**
   * One Random is shared by every binder and by every runner thread calling in; java.util.Random
   * is thread-safe, so no extra locking is needed here.
   */
  private final static Random random = new Random();
  private Map<String, List<ReadOnlyServiceDescriptor>> typeToServices;
  private Map<String, List<ReadOnlyRoleDescriptor>> typeToRoles;
  private List<ReadOnlyHostDescriptor> hosts;
  private List<ReadOnlyClusterDescriptor> clusters;

  private ViewBinder viewBinder = new ViewBinder();

  /**
   * Initialize the view binder with information about the various real entities in the cluster.
   */
  public ScaleToolViewBinder(ScmDescriptor descriptor) {
    typeToServices = Maps.newHashMap();
    typeToRoles = Maps.newHashMap();
    for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
      for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
        List<ReadOnlyRoleDescriptor> roles = typeToRoles.get(role.getRoleType());
        if (roles == null) {
          roles = Lists.newArrayList();
          typeToRoles.put(role.getRoleType(), roles);
        }
        roles.add(role);
      }
      List<ReadOnlyServiceDescriptor> services =
          typeToServices.get(service.getServiceType());
      if (services == null) {
        services = Lists.newArrayList();
        typeToServices.put(service.getServiceType(), services);
      }
      services.add(service);
    }
    hosts = Lists.newArrayList();
    for (ReadOnlyHostDescriptor host : descriptor.getHosts().values()) {
      hosts.add(host);
    }
    clusters = Lists.newArrayList();
    for (ReadOnlyClusterDescriptor cluster : descriptor.getClusters().values()) {
      clusters.add(cluster);
    }
  }

  /**
   * Randomly selects an entity of the requested type, its service/role and other information.
   * Then it binds it to the view and returns a bound view.
   */
  public BoundView getRandomlyBoundView(TimeSeriesEntityType entityType, View view) {
    // A null entityType means the view has no base type. The type is then taken from the first
    // plot whose entity type resolves. If no plot resolves, type stays null and no service or role
    // is bound.
    TimeSeriesEntityType type = entityType;
    if (type == null) {
      // Assume the same entity for all plots.
      for (Plot plot : view.getPlots()) {
        TimeSeriesEntityType plotType = ViewFactoryTest.getEntityTypeForPlotForTest(plot, view);
        if (plotType != null) {
          type = plotType;
          break;
        }
      }
    }

    // With a null type, both picks are null, so bindQuery adds no service or role placeholders.
    ReadOnlyServiceDescriptor randomService = getRandomService(type);
    ReadOnlyRoleDescriptor randomRole = getRandomRole(type);
    // clusters and hosts must be non-empty, because nextInt(0) throws IllegalArgumentException.
    ReadOnlyClusterDescriptor randomCluster = clusters.get(random.nextInt(clusters.size()));
    ReadOnlyHostDescriptor randomHost = hosts.get(random.nextInt(hosts.size()));

    List<String> boundQueries = Lists.newArrayList();
    // Produces one bound query per plot, in plot order.
    for (Plot plot : view.getPlots()) {
      boundQueries.add(bindQuery(plot.getTsquery(), randomService, randomRole, randomHost,
          randomCluster));
    }

    // The name becomes a histogram name prefix in TsqueryRunner. For example, "a:b" becomes "a-b",
    // and a null name becomes "unnamed".
    String viewName = view.getName() != null ? view.getName().replace(":", "-") : "unnamed";
    return new BoundView(viewName, boundQueries);
  }

  private ReadOnlyServiceDescriptor getRandomService(TimeSeriesEntityType type) {
    if (type == null) {
      return null;
    }
    ReadOnlyServiceDescriptor randomService = null;
    List<ReadOnlyServiceDescriptor> services =
        typeToServices.get(type.getAssociatedServiceType());
    // A type with no matching service in the cluster yields null rather than an error.
    if (services != null && services.size() > 0) {
      randomService = services.get(random.nextInt(services.size()));
    }
    return randomService;
  }

  private ReadOnlyRoleDescriptor getRandomRole(TimeSeriesEntityType type) {
    if (type == null) {
      return null;
    }
    ReadOnlyRoleDescriptor randomRole = null;
    List<ReadOnlyRoleDescriptor> roles = typeToRoles.get(type.getAssociatedRoleType());
    if (roles != null && roles.size() > 0) {
      randomRole = roles.get(random.nextInt(roles.size()));
    }
    return randomRole;
  }

  /**
   * Container class for the bound view information.
   */
  public static class BoundView {
    /**
     * queries holds one bound tsquery per plot of the view.
     */
    final String name;
    final List<String> queries;

    public BoundView(String name, List<String> queries) {
      this.name = name;
      this.queries = queries;
    }
  }

  /**
   * Given an unbound query and the bindings, binds the query and returns a query string.
   */
  private String bindQuery(String unboundQuery, ReadOnlyServiceDescriptor service,
      ReadOnlyRoleDescriptor role, ReadOnlyHostDescriptor host, ReadOnlyClusterDescriptor cluster) {
    // Only non-null entities contribute placeholders. For example, service "hdfs1" gives
    // $SERVICE_NAME_PATTERN "hdfs1.*". $QUEUENAME is always "root", whatever entities were picked.
    Map<String, String> context = Maps.newHashMap();
    if (host != null) {
      context.put("$HOSTID", host.getHostId());
      context.put("$HOSTNAME", host.getName());
    }
    if (service != null) {
      context.put("$SERVICENAME", service.getName());
      context.put("$SERVICE_NAME_PATTERN", service.getName() + ".*");
    }
    if (role != null) {
      context.put("$ROLENAME", role.getName());
    }
    if (cluster != null) {
      // The cluster id is bound as a decimal string.
      context.put("$CLUSTERID", Long.toString(cluster.getId()));
    }
    context.put("$QUEUENAME", "root");
    return viewBinder.bind(unboundQuery, context);
  }
}
