// Stand-in for the product's cluster descriptor: the clusters, hosts and services the server manages.
package com.cloudera.cmf.descriptors;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

/** Its JSON form is the SCM_DESCRIPTOR fragment. */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE)
public class ScmDescriptor {
  final Map<Long, ClusterDescriptor> clusters = Maps.newLinkedHashMap();
  final Map<String, HostDescriptor> hosts = Maps.newLinkedHashMap();
  final Map<String, ServiceDescriptor> services = Maps.newLinkedHashMap();

  /** Clusters by id. */
  public Map<Long, ClusterDescriptor> getClusters() {
    return Collections.unmodifiableMap(clusters);
  }

  /** Hosts by host id. */
  public Map<String, HostDescriptor> getHosts() {
    return Collections.unmodifiableMap(hosts);
  }

  /** Services by name. */
  public Map<String, ServiceDescriptor> getServices() {
    return Collections.unmodifiableMap(services);
  }
}
