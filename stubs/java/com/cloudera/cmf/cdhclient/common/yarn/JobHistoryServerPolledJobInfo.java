// Stand-in for the product's JobHistory server REST replies: {"jobs":{"job":[...]}} and {"job":{...}}.
package com.cloudera.cmf.cdhclient.common.yarn;

import java.util.List;

public class JobHistoryServerPolledJobInfo {
  public Jobs jobs;

  public static class Jobs {
    public List<Job> job;
  }

  /** A job as the job list gives it. */
  public static class Job {
    public Long startTime;
    public Long finishTime;
    public String id;
    public String name;
    public String queue;
    public String user;
    public String state;
    public Integer mapsTotal;
    public Integer mapsCompleted;
    public Integer reducesTotal;
    public Integer reducesCompleted;
  }

  /** A job as the job details reply gives it. */
  public static class JobDetails extends Job {
    public Long avgMapTime;
    public Long avgReduceTime;
    public Long avgShuffleTime;
    public Long avgMergeTime;
    public Integer failedReduceAttempts;
    public Integer killedReduceAttempts;
    public Integer successfulReduceAttempts;
    public Integer failedMapAttempts;
    public Integer killedMapAttempts;
    public Integer successfulMapAttempts;
  }

  /** The job details reply. */
  public static class JobDetailsOuter {
    public JobDetails job;
  }
}
