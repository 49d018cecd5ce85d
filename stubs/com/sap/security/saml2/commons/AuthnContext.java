/*
 * Stand-in for a SAML 2.0 services library that can't be had: an authentication context of a login.
 */
package com.sap.security.saml2.commons;

public class AuthnContext {
    private final String name;
    private final String alias;
    private final boolean interactive;
    private final boolean https;
    private final boolean http;
    private final boolean custom;

    public AuthnContext(String name, String alias, boolean interactive, boolean https, boolean http, boolean custom) {
        this.name = name;
        this.alias = alias;
        this.interactive = interactive;
        this.https = https;
        this.http = http;
        this.custom = custom;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    @Override
    public String toString() {
        return name + " (alias " + alias + (interactive ? ", interactive" : "") + (https ? ", HTTPS" : "")
                + (http ? ", HTTP" : "") + (custom ? ", custom" : "") + ")";
    }
}
