// Stand-in for the product's role entry of the descriptor.
package com.cloudera.cmf.descriptors;

import com.cloudera.cmf.model.RoleState;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Map;

@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE)
public class RoleDescriptor implements ReadOnlyRoleDescriptor {
  private String name;
  private String roleType;
  private String hostId;
  private String serviceName;
  private String roleConfigGroupName;
  private RoleState configuredStatus;
  private Long startTimeMs;
  final Map<String, String> configs = Maps.newTreeMap();

  private RoleDescriptor() {
  }

  public static class Builder {
    private final RoleDescriptor role = new RoleDescriptor();

    public Builder(String name, String roleType, String hostId, String serviceName,
        String roleConfigGroupName) {
      role.name = Preconditions.checkNotNull(name);
      role.roleType = Preconditions.checkNotNull(roleType);
      role.hostId = Preconditions.checkNotNull(hostId);
      role.serviceName = Preconditions.checkNotNull(serviceName);
      role.roleConfigGroupName = roleConfigGroupName;
    }

    public Builder setConfiguredStatus(RoleState state) {
      role.configuredStatus = state;
      return this;
    }

    public Builder setStartTimeMs(long startTimeMs) {
      role.startTimeMs = startTimeMs;
      return this;
    }

    public RoleDescriptor build() {
      return role;
    }
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getRoleType() {
    return roleType;
  }

  @Override
  public String getHostId() {
    return hostId;
  }

  @Override
  public String getServiceName() {
    return serviceName;
  }

  public String getRoleConfigGroupName() {
    return roleConfigGroupName;
  }

  @Override
  public Map<String, String> getConfigs() {
    return Collections.unmodifiableMap(configs);
  }
}
