/*
 * Callback handing a GroupMember to either the edit-member or update-role action.
 */
package com.nortedor.nortedor_prod.listener;

import com.nortedor.nortedor_prod.model.GroupMember;

public interface MemberRoleCallback {
    void showEditMember(GroupMember member);

    void showUpdateRole(GroupMember member);
}
