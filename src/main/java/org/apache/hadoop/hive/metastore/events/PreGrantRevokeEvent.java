/*
 * Carries the privileges named in a grant or revoke request to pre-event listeners, with a flag
 * telling which of the two operations it is.
 */
package org.apache.hadoop.hive.metastore.events;

import java.util.List;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.hive.metastore.IHMSHandler;
import org.apache.hadoop.hive.metastore.api.HiveObjectPrivilege;

/**
 * PreGrantRevokeEvent (when a privilege is granted or revoked).
 */
@InterfaceAudience.Public
@InterfaceStability.Evolving
public class PreGrantRevokeEvent extends PreEventContext {

  private List<HiveObjectPrivilege> objectPrivileges;
  private boolean isGrant;

  /**
   * The event type is always GRANT_REVOKE; isGrant true marks a grant and false a revoke, and the
   * list is stored as passed, not copied.
   */
  public PreGrantRevokeEvent(IHMSHandler handler, List<HiveObjectPrivilege> objectPrivileges, boolean isGrant) {
    super(PreEventType.GRANT_REVOKE, handler);

    this.objectPrivileges = objectPrivileges;
    this.isGrant = isGrant;
  }

  public List<HiveObjectPrivilege> getObjectPrivileges() {
    return objectPrivileges;
  }

  public boolean isGrant() {
    return isGrant;
  }
}
