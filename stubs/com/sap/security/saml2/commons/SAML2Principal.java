/*
 * Stand-in for a SAML 2.0 services library that can't be had: the principal of a SAML2 login.
 */
package com.sap.security.saml2.commons;

import java.security.Principal;
import java.util.Set;

public class SAML2Principal implements Principal {
    private final String localUser;
    private final String idpName;
    private final String spName;
    private final String nameId;
    private final String nameIdFormat;
    private final String spProvidedId;
    private final String spNameQualifier;
    private final String nameQualifier;
    private final String sessionIndex;
    private final AuthnContext authnContext;
    private final String idpProxyContext;
    private final boolean authenticatedByLocalIdP;
    private final Set<Attribute> attributes;

    public SAML2Principal(String localUser, String idpName, String spName, String nameId, String nameIdFormat,
                          String spProvidedId, String spNameQualifier, String nameQualifier, String sessionIndex,
                          AuthnContext authnContext, String idpProxyContext, boolean authenticatedByLocalIdP,
                          Set<Attribute> attributes) {
        this.localUser = localUser;
        this.idpName = idpName;
        this.spName = spName;
        this.nameId = nameId;
        this.nameIdFormat = nameIdFormat;
        this.spProvidedId = spProvidedId;
        this.spNameQualifier = spNameQualifier;
        this.nameQualifier = nameQualifier;
        this.sessionIndex = sessionIndex;
        this.authnContext = authnContext;
        this.idpProxyContext = idpProxyContext;
        this.authenticatedByLocalIdP = authenticatedByLocalIdP;
        this.attributes = attributes;
    }

    /** A copy of an earlier principal with a new session index and authentication context. */
    public SAML2Principal(SAML2Principal earlier, String sessionIndex, AuthnContext authnContext) {
        this(earlier.localUser, earlier.idpName, earlier.spName, earlier.nameId, earlier.nameIdFormat,
                earlier.spProvidedId, earlier.spNameQualifier, earlier.nameQualifier, sessionIndex, authnContext,
                earlier.idpProxyContext, earlier.authenticatedByLocalIdP, earlier.attributes);
    }

    public String getName() {
        return localUser;
    }

    public String getIdPName() {
        return idpName;
    }

    /** True when the local IdP of the named local provider authenticated this principal. */
    public boolean isLocalProvider(String localProviderName) {
        return authenticatedByLocalIdP && spName != null && spName.equals(localProviderName);
    }

    @Override
    public String toString() {
        return "SAML2Principal[user=" + localUser + ", idp=" + idpName + ", sp=" + spName + ", nameId=" + nameId
                + ", format=" + nameIdFormat + ", spProvidedId=" + spProvidedId + ", spNameQualifier="
                + spNameQualifier + ", nameQualifier=" + nameQualifier + ", sessionIndex=" + sessionIndex
                + ", authnContext=" + authnContext + ", idpProxyContext=" + idpProxyContext + ", localIdP="
                + authenticatedByLocalIdP + ", attributes=" + attributes + "]";
    }
}
