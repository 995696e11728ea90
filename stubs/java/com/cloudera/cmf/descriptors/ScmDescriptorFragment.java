// Stand-in for the product's descriptor fragment builder: adds entities and configs to an ScmDescriptor.
package com.cloudera.cmf.descriptors;

import com.google.common.base.Preconditions;

public class ScmDescriptorFragment extends AbstractDescriptorFragment {
  private final ScmDescriptor descriptor = new ScmDescriptor();

  public ScmDescriptor getDescriptor() {
    return descriptor;
  }

  public void addCluster(ClusterDescriptor cluster) {
    descriptor.clusters.put(cluster.getId(), cluster);
  }

  public void addHost(HostDescriptor host) {
    descriptor.hosts.put(host.getHostId(), host);
  }

  public void addService(ServiceDescriptor service) {
    descriptor.services.put(service.getName(), service);
  }

  /** Adds the group to the service it names, which must have been added. */
  public void addRoleConfigGroup(RoleConfigGroupDescriptor rcg) {
    service(rcg.getServiceName()).addRoleConfigGroup(rcg);
  }

  /** Adds the role to the roles of the service it names; that service and host must exist. */
  public void addRole(RoleDescriptor role) {
    Preconditions.checkArgument(descriptor.hosts.containsKey(role.getHostId()),
        "No host %s for role %s", role.getHostId(), role.getName());
    service(role.getServiceName()).addRole(role);
  }

  /** A service config. */
  public void addConfig(String name, String value, String serviceName) {
    service(serviceName).addConfig(name, value, null, null, null);
  }

  /** A config of one role of the service. */
  public void addConfig(String name, String value, String serviceName, String roleName) {
    service(serviceName).addConfig(name, value, null, null, roleName);
  }

  /** A config of a role config group (of that role type) of the service. */
  public void addConfig(String name, String value, String serviceName, String roleType,
      String rcgName) {
    service(serviceName).addConfig(name, value, roleType, rcgName, null);
  }

  public void addHostConfig(String name, String value, String hostId) {
    HostDescriptor host = descriptor.hosts.get(hostId);
    Preconditions.checkArgument(host != null, "No host %s", hostId);
    host.configs.put(Preconditions.checkNotNull(name), value);
  }

  private ServiceDescriptor service(String serviceName) {
    ServiceDescriptor service = descriptor.services.get(serviceName);
    Preconditions.checkArgument(service != null, "No service %s", serviceName);
    return service;
  }

  @Override
  public FragmentName getFragmentName() {
    return FragmentName.SCM_DESCRIPTOR;
  }

  @Override
  protected Object getContent() {
    return descriptor;
  }
}
