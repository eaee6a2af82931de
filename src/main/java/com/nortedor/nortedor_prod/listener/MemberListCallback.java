/*
 * One-method callback asking the implementer to load its member list again.
 */
package com.nortedor.nortedor_prod.listener;

public interface MemberListCallback {
    void reload();
}
