/*
 * Category node in a tree: ids link it to its parent, count is a plain number field, children
 * starts as an empty list, and toString prints the ids, name and count.
 */
package com.meldatra.manager.font.model;

import java.util.ArrayList;

public class FontCategory {
    /* category id */
    public int categoryId;
    public int parentId;
    public String name;
    public int count;
    public ArrayList<FontCategory> children = new ArrayList<FontCategory>();

    @Override
    public String toString() {
        return "(cid:" + categoryId + " pid:" + parentId + " name:" + name + " count:" + count + ")";
    }
}
