/*
 * Stand-in for a SAML 2.0 library that can't be had: the attributes of an assertion by name.
 */
package com.sap.security.saml2.lib.attributes;

import java.util.LinkedHashMap;

public class AttributeValues extends LinkedHashMap<String, AttributeValuePair> {
}
