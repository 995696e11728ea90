// Stand-in for the monitoring library's id of a subject's status record.
package com.cloudera.cmon.kaiser;

import com.cloudera.cmon.MonitoringTypes;
import com.google.common.base.Preconditions;

/**
 * Names one subject (a host, service, role or cluster) as "<subject type>:<name>", for example
 * "HOST:host1" or "CLUSTER:1".
 */
public final class SubjectRecordId {
  private final SubjectType subjectType;
  private final String name;

  private SubjectRecordId(SubjectType subjectType, String name) {
    this.subjectType = Preconditions.checkNotNull(subjectType, "No subject type for %s", name);
    this.name = Preconditions.checkNotNull(name);
  }

  public static SubjectRecordId createForSubjectType(String name, SubjectType subjectType) {
    return new SubjectRecordId(subjectType, name);
  }

  public static SubjectRecordId createForCluster(String clusterId) {
    return new SubjectRecordId(MonitoringTypes.CLUSTER_SUBJECT_TYPE, clusterId);
  }

  @Override
  public String toString() {
    return subjectType + ":" + name;
  }
}
