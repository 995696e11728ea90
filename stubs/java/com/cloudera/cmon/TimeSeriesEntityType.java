// Stand-in for the monitoring library's time-series entity types.
package com.cloudera.cmon;

import com.cloudera.cmon.kaiser.SubjectType;

/**
 * An entity type that time series are kept for, named as in tsqueries ("HOST", "DATANODE",
 * "DISK"...). Service and role entity types name their service type and role type.
 */
public final class TimeSeriesEntityType {
  private final String name;
  private final String serviceType;
  private final String roleType;

  private TimeSeriesEntityType(String name, String serviceType, String roleType) {
    this.name = name;
    this.serviceType = serviceType;
    this.roleType = roleType;
  }

  /**
   * The entity type of that name (case-insensitive): a service or role subject type gives its
   * service and role type, anything else an entity type of its own. Null for a null name.
   */
  public static TimeSeriesEntityType fromName(String name) {
    if (name == null) {
      return null;
    }
    String upper = name.toUpperCase();
    SubjectType service = SubjectType.fromServiceType(upper);
    if (service != null) {
      return new TimeSeriesEntityType(upper, upper, null);
    }
    for (SubjectType role : SubjectType.getRoleTypes()) {
      if (role.getAssociatedRoleType().equals(upper)) {
        return new TimeSeriesEntityType(upper,
            role.getAssociatedServiceSubjectType().toString(), upper);
      }
    }
    return new TimeSeriesEntityType(upper, null, null);
  }

  public String getAssociatedServiceType() {
    return serviceType;
  }

  public String getAssociatedRoleType() {
    return roleType;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TimeSeriesEntityType && ((TimeSeriesEntityType) o).name.equals(name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
