// Stand-in for the product's host entry of the descriptor.
package com.cloudera.cmf.descriptors;

import com.cloudera.cmf.service.Enums;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE)
public class HostDescriptor implements ReadOnlyHostDescriptor {
  private String hostId;
  private String name;
  private String ipAddress;
  private Enums.ScmHealth health;
  private String rackId;
  private Long clusterId;
  private Integer numCores;
  final Map<String, String> configs = Maps.newTreeMap();

  private HostDescriptor() {
  }

  public static class Builder {
    private final HostDescriptor host = new HostDescriptor();

    public Builder(String hostId, String name, String ipAddress) {
      host.hostId = Preconditions.checkNotNull(hostId);
      host.name = Preconditions.checkNotNull(name);
      host.ipAddress = ipAddress;
    }

    public Builder setHealth(Enums.ScmHealth health) {
      host.health = health;
      return this;
    }

    public Builder setRackId(String rackId) {
      host.rackId = rackId;
      return this;
    }

    public Builder setClusterId(long clusterId) {
      host.clusterId = clusterId;
      return this;
    }

    public Builder setNumCores(int numCores) {
      host.numCores = numCores;
      return this;
    }

    public HostDescriptor build() {
      return host;
    }
  }

  @Override
  public String getHostId() {
    return hostId;
  }

  @Override
  public String getName() {
    return name;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  @Override
  public Map<String, String> getConfigs() {
    return Collections.unmodifiableMap(configs);
  }
}
