// Stand-in for the product's ResourceManager cluster info REST reply: {"clusterInfo":{"haState":...}}.
package com.cloudera.cmf.cdhclient.common.yarn;

public class ResourceManagerClusterInfoResponse {
  public ClusterInfo clusterInfo;

  public class ClusterInfo {
    public String haState;
  }
}
