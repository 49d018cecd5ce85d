/*
 * Stand-in for a logging library that can't be had: a log category, named by its path.
 */
package com.sap.tc.logging;

public class Category {
    public static final Category SYS_SECURITY = new Category("/System/Security");

    final String name;

    private Category(String name) {
        this.name = name;
    }

    public static Category getCategory(Category parent, String name) {
        return new Category(parent.name + "/" + name);
    }
}
