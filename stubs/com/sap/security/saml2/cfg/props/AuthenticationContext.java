/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: an authentication context
 * of the local provider.
 */
package com.sap.security.saml2.cfg.props;

import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;

import java.util.List;

class AuthenticationContext implements SAML2CfgAuthenticationContext {
    private final String name;
    private final String alias;
    private final List<String> flags;

    AuthenticationContext(String name, String alias, List<String> flags) {
        this.name = name;
        this.alias = alias;
        this.flags = flags;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isInteractive() {
        return flags.contains("interactive");
    }

    public boolean isHTTPS() {
        return flags.contains("https");
    }

    public boolean isHTTP() {
        return flags.contains("http");
    }

    public boolean isCustom() {
        return flags.contains("custom");
    }
}
