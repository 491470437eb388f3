/*
 * Carries the outcome of granting or revoking a role for a principal to metastore listeners: the
 * constructor records the operation type, role, principal name and principal type alongside the
 * success flag and handler passed to the parent, and the getters return them unchanged.
 */
package org.apache.hadoop.hive.metastore.events;

import org.apache.hadoop.hive.metastore.IHMSHandler;
import org.apache.hadoop.hive.metastore.api.GrantRevokeType;
import org.apache.hadoop.hive.metastore.api.PrincipalType;

public class RoleGrantRevokeEvent extends ListenerEvent {

    private final GrantRevokeType grantRevokeType;
    private final String roleName;
    private final String principalName;
    private final PrincipalType principalType;

    /**
     * The status flag and handler go to the parent event; the four role fields are final, so they
     * are fixed at construction and cannot be reassigned.
     */
    public RoleGrantRevokeEvent(GrantRevokeType grantRevokeType, String roleName,
                                String principalName, PrincipalType principalType,
                                boolean status, IHMSHandler handler) {
        super(status, handler);
        this.grantRevokeType = grantRevokeType;
        this.roleName = roleName;
        this.principalName = principalName;
        this.principalType = principalType;
    }

    public GrantRevokeType getGrantRevokeType() {
        return grantRevokeType;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public PrincipalType getPrincipalType() {
        return principalType;
    }
}
