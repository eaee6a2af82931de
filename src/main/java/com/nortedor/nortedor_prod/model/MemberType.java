/*
 * Holds one type string, null until set.
 */
package com.nortedor.nortedor_prod.model;

public class MemberType {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
