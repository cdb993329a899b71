/*
 * Team member record whose identity is its im_id alone. equals and hashCode both use only that id,
 * so two records with the same id, or with both ids null, are equal and collapse into one in sets.
 */
package com.obtania.maoyt.model;

/**
 * 团队成员信息；以 im_id 区分。
 */
public class UserInfo {

    private String im_id;

    public String getIm_id() {
        return im_id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserInfo)) {
            return false;
        }
        String other = ((UserInfo) o).im_id;
        return im_id == null ? other == null : im_id.equals(other);
    }

    @Override
    public int hashCode() {
        return im_id == null ? 0 : im_id.hashCode();
    }
}
