// Stand-in for the monitoring library's registry of subject types and their entity types.
package com.cloudera.cmon;

import com.cloudera.cmon.kaiser.SubjectType;

/**
 * The subject types the tool knows. Each service type has at least one role type.
 */
public final class MonitoringTypes {
  public static final SubjectType HOST_SUBJECT_TYPE = SubjectType.other("HOST");
  public static final SubjectType AGENT_SUBJECT_TYPE = SubjectType.other("AGENT");
  public static final SubjectType CLUSTER_SUBJECT_TYPE = SubjectType.other("CLUSTER");

  public static final SubjectType MGMT_SUBJECT_TYPE = SubjectType.service("MGMT");
  public static final SubjectType SERVICEMONITOR_SUBJECT_TYPE =
      SubjectType.role(MGMT_SUBJECT_TYPE, "SERVICEMONITOR");
  public static final SubjectType HOSTMONITOR_SUBJECT_TYPE =
      SubjectType.role(MGMT_SUBJECT_TYPE, "HOSTMONITOR");

  public static final SubjectType HDFS_SUBJECT_TYPE = SubjectType.service("HDFS");
  public static final SubjectType NAMENODE_SUBJECT_TYPE =
      SubjectType.role(HDFS_SUBJECT_TYPE, "NAMENODE");
  public static final SubjectType DATANODE_SUBJECT_TYPE =
      SubjectType.role(HDFS_SUBJECT_TYPE, "DATANODE");

  public static final SubjectType MAPREDUCE_SUBJECT_TYPE = SubjectType.service("MAPREDUCE");
  public static final SubjectType JOBTRACKER_SUBJECT_TYPE =
      SubjectType.role(MAPREDUCE_SUBJECT_TYPE, "JOBTRACKER");
  public static final SubjectType TASKTRACKER_SUBJECT_TYPE =
      SubjectType.role(MAPREDUCE_SUBJECT_TYPE, "TASKTRACKER");

  public static final SubjectType YARN_SUBJECT_TYPE = SubjectType.service("YARN");
  public static final SubjectType RESOURCEMANAGER_SUBJECT_TYPE =
      SubjectType.role(YARN_SUBJECT_TYPE, "RESOURCEMANAGER");
  public static final SubjectType NODEMANAGER_SUBJECT_TYPE =
      SubjectType.role(YARN_SUBJECT_TYPE, "NODEMANAGER");
  public static final SubjectType JOBHISTORY_SUBJECT_TYPE =
      SubjectType.role(YARN_SUBJECT_TYPE, "JOBHISTORY");

  public static final SubjectType HBASE_SUBJECT_TYPE = SubjectType.service("HBASE");
  public static final SubjectType MASTER_SUBJECT_TYPE =
      SubjectType.role(HBASE_SUBJECT_TYPE, "MASTER");
  public static final SubjectType REGIONSERVER_SUBJECT_TYPE =
      SubjectType.role(HBASE_SUBJECT_TYPE, "REGIONSERVER");

  public static final SubjectType IMPALA_SUBJECT_TYPE = SubjectType.service("IMPALA");
  public static final SubjectType IMPALAD_SUBJECT_TYPE =
      SubjectType.role(IMPALA_SUBJECT_TYPE, "IMPALAD");

  private MonitoringTypes() {
  }

  /** The time-series entity type of a subject type (the entity type of the same name). */
  public static TimeSeriesEntityType entityTypeFromSubjectType(SubjectType subjectType) {
    return TimeSeriesEntityType.fromName(subjectType.toString());
  }
}
