/*
 * Builds the session principal and its authentication context after a SAML 2 login.
 * getAuthenticationContext resolves the login result's context name against the local SP
 * configuration, yielding the context that createSAML2Principal puts on the principal. If a
 * principal already exists, it is carried over with only the new session index and context.
 * Otherwise a fresh principal is assembled from the login result's user, IdP, name ID, session and
 * proxy data, plus the assertion attributes converted by convertAttributes.
 */
package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.cfg.interfaces.read.SAML2CfgAuthenticationContext;
import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.cfg.interfaces.read.SAML2TrustedIdP;
import com.sap.security.saml2.commons.Attribute;
import com.sap.security.saml2.commons.AuthnContext;
import com.sap.security.saml2.commons.SAML2Principal;
import com.sap.security.saml2.lib.attributes.AttributeValuePair;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.tc.logging.Location;

import java.util.HashSet;
import java.util.Set;

class Utils {
  private static final Location LOCATION = Location.getLocation(Utils.class);

  /**
   * Compose SAML2Principal based on LoginResult, old SAML2Principal (if exists)
   * and ServiceProvider name
   *
   * @return newly created SAML2Principal
   */
  public static SAML2Principal createSAML2Principal( SAML2Principal saml2Principal,
                                                     AuthnContext newContext,
                                                     LoginResult loginResult,
                                                     String spName ) {
    SAML2Principal newPrincipal = null;
    if( saml2Principal != null ) {
      // Everything else comes from the existing principal, so the current assertion's attributes
      // and name ID are not applied on this path.
      newPrincipal = new SAML2Principal(saml2Principal, loginResult.getSessionIndex(), newContext);
    } else {
      // Attribute conversion runs only when there is no earlier principal to reuse.
      Set<Attribute> attributes = convertAttributes(loginResult.getAssertionAttributes());
      newPrincipal = new SAML2Principal(
          loginResult.getLocalUser(),
          loginResult.getIdpName(),
          spName,
          loginResult.getPrincipalNameId(),
          loginResult.getPrincipalNameIdFormat(),
          loginResult.getNameIdSPProvidedId(),		
          loginResult.getSubjectNameIdSPNameQualifier(),
          loginResult.getSubjectNameIdNameQualifier(),
          loginResult.getSessionIndex(),
          newContext,
          loginResult.getIdpProxyContext(),
          false,
          attributes
          );
    }
    if( LOCATION.beDebug() )
      LOCATION.debugT("SAML2Principal successfully created: {0}", new Object[] {newPrincipal});
    return newPrincipal;
  }
  
  /**
   * convert attributes from LoginResult to attributes to be set on SAML2Principal
   * @return converted attributes
   */
  private static Set<Attribute> convertAttributes(AttributeValues assertionAttributes) {
    Attribute attr;
    Set<Attribute> attributes = new HashSet<Attribute>();
    // Each key is looked up again, and a key mapped to null is skipped, so the resulting set can
    // be smaller than the key set or empty.
    for (String attributeName : assertionAttributes.keySet()) {
      AttributeValuePair assertionAttribute = assertionAttributes.get(attributeName);
      if (assertionAttribute != null) {
        // The same converted name and string values are used for every attribute, with null always
        // passed as the first argument.
        attr = new Attribute(
            null,
            assertionAttribute.getName(), 
            assertionAttribute.getValuesAsStrings());
        attributes.add(attr);
      }
    }
    return attributes;
  }

  /**
   * Get authn context for the authn context name of the login result from the SP configuration;
   * an unknown name yields a custom authn context with that name as name and alias
   *
   * @return AuthnContext according to authentication context name
   */
  public static AuthnContext getAuthenticationContext( 
      SAML2LocalSP localSP, SAML2TrustedIdP trustedIdP, LoginResult loginResult ) {
    AuthnContext authnContext = null;
    String authnContextName = loginResult.getAuthenticationContext();
    // A null result means the received context name is not configured for this SP, and the
    // fallback below applies.
    SAML2CfgAuthenticationContext ac = localSP.getAuthenticationContextByName(authnContextName);

    if(ac == null) {
      if( LOCATION.beDebug() )
        LOCATION.debugT(
            "Service Provider has received SAML2Assertion from Identity Provider [{0}] that contains authentication context [{1}] which could not be found in the configuration.",
            new Object[] { trustedIdP.getName(), authnContextName });
      // The argument positions match the configured branch, so for a received name "X" this yields
      // name "X", alias "X", the interactive, HTTPS and HTTP flags all false and the custom flag
      // true.
      authnContext = new AuthnContext(authnContextName, authnContextName, false, false, false, true);
    } else
      authnContext = new AuthnContext(
          ac.getName(),
          ac.getAlias(),
          ac.isInteractive(),
          ac.isHTTPS(),
          ac.isHTTP(),
          ac.isCustom());  
    return authnContext;
  }

}
