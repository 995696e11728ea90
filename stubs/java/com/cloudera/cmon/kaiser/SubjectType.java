// Stand-in for the monitoring library's subject types: the services and role types the tool uses.
package com.cloudera.cmon.kaiser;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * A monitored subject type: a service type (no associated role type) or a role type of one
 * service type. Instances are singletons, so they compare with ==.
 */
public final class SubjectType {
  private static final List<SubjectType> SERVICE_TYPES = Lists.newArrayList();
  private static final List<SubjectType> ROLE_TYPES = Lists.newArrayList();

  static {
    // The types are declared in MonitoringTypes; loading it here fills the lists above whichever
    // class is used first.
    try {
      Class.forName("com.cloudera.cmon.MonitoringTypes");
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private final String name;
  private final SubjectType serviceSubjectType;
  private final String roleType;

  private SubjectType(String name, SubjectType serviceSubjectType, String roleType) {
    this.name = name;
    this.serviceSubjectType = serviceSubjectType;
    this.roleType = roleType;
  }

  /** A subject type that is neither a service nor a role, such as a host. */
  public static SubjectType other(String name) {
    return new SubjectType(name, null, null);
  }

  public static SubjectType service(String serviceType) {
    SubjectType t = new SubjectType(serviceType, null, null);
    SERVICE_TYPES.add(t);
    return t;
  }

  public static SubjectType role(SubjectType service, String roleType) {
    Preconditions.checkArgument(SERVICE_TYPES.contains(service));
    SubjectType t = new SubjectType(roleType, service, roleType);
    ROLE_TYPES.add(t);
    return t;
  }

  public static List<SubjectType> getServiceTypes() {
    return ImmutableList.copyOf(SERVICE_TYPES);
  }

  public static List<SubjectType> getRoleTypes() {
    return ImmutableList.copyOf(ROLE_TYPES);
  }

  /** The service subject type of that name, or null. */
  public static SubjectType fromServiceType(String serviceType) {
    for (SubjectType t : SERVICE_TYPES) {
      if (t.name.equals(serviceType)) {
        return t;
      }
    }
    return null;
  }

  /** The role subject type of that role type within that service type, or null. */
  public static SubjectType fromRoleType(String serviceType, String roleType) {
    for (SubjectType t : ROLE_TYPES) {
      if (t.roleType.equals(roleType) && t.serviceSubjectType.name.equals(serviceType)) {
        return t;
      }
    }
    return null;
  }

  /** For a role type, its service's subject type; for a service type, itself. */
  public SubjectType getAssociatedServiceSubjectType() {
    return serviceSubjectType != null ? serviceSubjectType :
        (SERVICE_TYPES.contains(this) ? this : null);
  }

  /** The role type string, or null when this is not a role type. */
  public String getAssociatedRoleType() {
    return roleType;
  }

  /** The name of the config that holds this subject type's health triggers. */
  public String getTriggerConfigName() {
    return name.toLowerCase() + (roleType != null ? "_role" : "_service") + "_triggers";
  }

  @Override
  public String toString() {
    return name;
  }
}
