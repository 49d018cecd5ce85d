/*
 * Stand-in for a SAML 2.0 services library that can't be had: an attribute of a principal.
 */
package com.sap.security.saml2.commons;

import java.util.Arrays;

public class Attribute {
    private final String nameFormat;
    private final String name;
    private final String[] values;

    public Attribute(String nameFormat, String name, String[] values) {
        this.nameFormat = nameFormat;
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public String[] getValues() {
        return values;
    }

    @Override
    public String toString() {
        return name + (nameFormat == null ? "" : " (" + nameFormat + ")") + "=" + Arrays.toString(values);
    }
}
