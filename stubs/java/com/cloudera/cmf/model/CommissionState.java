// Stand-in for the product's commission state of a host or role.
package com.cloudera.cmf.model;

public enum CommissionState {
  COMMISSIONED, DECOMMISSIONING, DECOMMISSIONED, OFFLINING, OFFLINED, UNKNOWN
}
