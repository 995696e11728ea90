// Stand-in for the product's service entry of the descriptor: the service with its role config groups and roles.
package com.cloudera.cmf.descriptors;

import com.cloudera.cmf.model.ServiceState;
import com.cloudera.cmf.version.Release;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE)
public class ServiceDescriptor implements ReadOnlyServiceDescriptor {
  private String name;
  private String displayName;
  private String serviceType;
  private Release serviceVersion;
  private ServiceState configuredStatus;
  private Long clusterId;
  private String clusterName;
  private final Map<String, String> configs = Maps.newTreeMap();
  private final Map<String, RoleConfigGroupDescriptor> roleConfigGroups =
      Maps.newLinkedHashMap();
  private final Map<String, RoleDescriptor> roles = Maps.newLinkedHashMap();

  private ServiceDescriptor() {
  }

  public static class Builder {
    private final ServiceDescriptor service = new ServiceDescriptor();

    public Builder(String name, String displayName, String serviceType, Release serviceVersion) {
      service.name = Preconditions.checkNotNull(name);
      service.displayName = displayName;
      service.serviceType = Preconditions.checkNotNull(serviceType);
      service.serviceVersion = serviceVersion;
    }

    public Builder setConfiguredStatus(ServiceState state) {
      service.configuredStatus = state;
      return this;
    }

    public Builder setClusterId(long clusterId) {
      service.clusterId = clusterId;
      return this;
    }

    public Builder setClusterName(String clusterName) {
      service.clusterName = clusterName;
      return this;
    }

    public ServiceDescriptor build() {
      return service;
    }
  }

  /**
   * Sets a config on the named role if roleName is given, else on the named role config group if
   * rcgName is given, else on the service. A given roleType must match that role or group.
   */
  public void addConfig(String name, String value, String roleType, String rcgName,
      String roleName) {
    Map<String, String> target;
    if (roleName != null) {
      RoleDescriptor role = roles.get(roleName);
      Preconditions.checkArgument(role != null, "No role %s in %s", roleName, this.name);
      Preconditions.checkArgument(roleType == null || roleType.equals(role.getRoleType()));
      target = role.configs;
    } else if (rcgName != null) {
      RoleConfigGroupDescriptor rcg = roleConfigGroups.get(rcgName);
      Preconditions.checkArgument(rcg != null, "No role config group %s in %s", rcgName,
          this.name);
      Preconditions.checkArgument(roleType == null || roleType.equals(rcg.getRoleType()));
      target = rcg.configs;
    } else {
      target = configs;
    }
    target.put(Preconditions.checkNotNull(name), value);
  }

  void addRoleConfigGroup(RoleConfigGroupDescriptor rcg) {
    roleConfigGroups.put(rcg.getName(), rcg);
  }

  void addRole(RoleDescriptor role) {
    roles.put(role.getName(), role);
  }

  @Override
  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }

  @Override
  public String getServiceType() {
    return serviceType;
  }

  @Override
  public Release getServiceVersion() {
    return serviceVersion;
  }

  public Long getClusterId() {
    return clusterId;
  }

  @Override
  public Map<String, RoleDescriptor> getRoles() {
    return Collections.unmodifiableMap(roles);
  }

  public Map<String, RoleConfigGroupDescriptor> getRoleConfigGroups() {
    return Collections.unmodifiableMap(roleConfigGroups);
  }

  @Override
  public Map<String, String> getConfigs() {
    return Collections.unmodifiableMap(configs);
  }
}
