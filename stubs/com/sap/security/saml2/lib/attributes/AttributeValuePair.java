/*
 * Stand-in for a SAML 2.0 library that can't be had: one attribute of an assertion with its values.
 */
package com.sap.security.saml2.lib.attributes;

import java.util.List;

public class AttributeValuePair {
    private final String name;
    private final List<String> values;

    public AttributeValuePair(String name, List<String> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public String[] getValuesAsStrings() {
        return values.toArray(new String[0]);
    }
}
