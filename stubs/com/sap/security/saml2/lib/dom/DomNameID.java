/*
 * Stand-in for a SAML 2.0 library that can't be had: a NameID or Issuer element.
 */
package com.sap.security.saml2.lib.dom;

import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;

import org.w3c.dom.Element;

class DomNameID implements SAML2NameID {
    private final Element element;

    DomNameID(Element element) {
        this.element = element;
    }

    public String getName() {
        return DomToken.text(element);
    }

    public String getFormat() {
        return DomToken.attr(element, "Format");
    }

    public String getNameQualifier() {
        return DomToken.attr(element, "NameQualifier");
    }

    public String getSPNameQualifier() {
        return DomToken.attr(element, "SPNameQualifier");
    }

    public String getSPProvidedID() {
        return DomToken.attr(element, "SPProvidedID");
    }

    @Override
    public String toString() {
        return getName() + (getFormat() == null ? "" : " (" + getFormat() + ")");
    }
}
