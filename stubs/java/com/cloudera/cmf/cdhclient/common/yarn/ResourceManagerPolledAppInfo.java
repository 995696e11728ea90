// Stand-in for the product's ResourceManager applications REST reply: {"apps":{"app":[...]}}.
package com.cloudera.cmf.cdhclient.common.yarn;

import java.util.List;

public class ResourceManagerPolledAppInfo {
  public Applications apps;

  public static class Applications {
    public List<Application> app;
  }

  public static class Application {
    public String id;
    public String user;
    public String name;
    public String queue;
    public String state;
    public String finalStatus;
    public Double progress;
    public String trackingUI;
    public String trackingUrl;
    public String diagnostics;
    public Long clusterId;
    public String applicationType;
    public Long startedTime;
    /** Null while the application runs. */
    public Long finishedTime;
    public Long elapsedTime;
    public String amContainerLogs;
    public String amHostHttpAddress;
  }
}
