// Stand-in for the product's fake-agent role description.
package com.cloudera.server.cmf.fake;

import com.cloudera.cmf.version.Release;

/** A role placed on a fake agent's host. */
public class RoleInfo {
  public final String roleName;
  public final String roleType;
  public final String serviceName;
  public final Release serviceVersion;
  public final String serviceType;

  public RoleInfo(String roleName, String roleType, String serviceName, Release serviceVersion,
      String serviceType) {
    this.roleName = roleName;
    this.roleType = roleType;
    this.serviceName = serviceName;
    this.serviceVersion = serviceVersion;
    this.serviceType = serviceType;
  }
}
