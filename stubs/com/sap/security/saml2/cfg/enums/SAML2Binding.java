/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: the SAML bindings, by the names the
 * configuration file gives them.
 */
package com.sap.security.saml2.cfg.enums;

public enum SAML2Binding {
    HTTP_REDIRECT_BINDING("HTTP-Redirect"),
    HTTP_POST_BINDING("HTTP-POST"),
    HTTP_ARTIFACT_BINDING("HTTP-Artifact"),
    SOAP_BINDING("SOAP");

    private final String name;

    SAML2Binding(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static SAML2Binding forName(String name) {
        for (SAML2Binding binding : values()) {
            if (binding.name.equals(name)) {
                return binding;
            }
        }
        return null;
    }
}
