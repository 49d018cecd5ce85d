package com.sap.security.saml2.sp.sso;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

class ServiceProviderUtil {

  /**
   * Prefix that is prepended to the hex alias of a client context.
   */
  private static final String CLIENT_CONTEXT_ALIAS_PREFIX = "S-";

  /**
   * Delimiter between the elements of clientContextAlias, i.e. between serviceProviderName, idpName and sessionIndex
   */
  private static final String CLIENT_CONTEXT_ALIAS_DELIMITER = "@";

  private static final Location LOCATION = Location.getLocation(ServiceProviderUtil.class);

  static final String ACS_URL = "/saml2/sp/acs" ;
  
  /**
   * If port is default, getPort() returns -1, so the port number must be aligned with getDefaultPort() 
   **/
  static int getPortFromUrl(java.net.URL url) {
    int port = url.getPort();
    if ( port == -1 )
      port = url.getDefaultPort();
    return port;
  }
  
  /**
   * The Recipient URL of an assertion must have the host and port of the request URL and
   * match either the request URL path or the ACS endpoint URL of the SP.
   **/
  static boolean checkRecipientUrl(String expectedRecipientUrl, String actualRecipientUrl) {
    if(expectedRecipientUrl == null || expectedRecipientUrl.length() == 0) {
      LOCATION.errorT("Recipient URL [{0}] is not valid.", new Object[]{expectedRecipientUrl});
      return false;
    } else {
      try {
        String requestUrl = actualRecipientUrl;
        if (requestUrl == null || requestUrl.length() == 0) {
          LOCATION.errorT("Request URL [{0}] is not valid.", new Object[] {requestUrl});
          return  false;
        }
        java.net.URL urlReq = new java.net.URL(requestUrl);
        java.net.URL urlRec = new java.net.URL(expectedRecipientUrl);
        if( !urlRec.getHost().equalsIgnoreCase(urlReq.getHost()) || getPortFromUrl(urlRec) != getPortFromUrl(urlReq) ) {
          if( LOCATION.beWarning() )
            LOCATION.debugT("Recipient URL [{0}] does not match Request URL [{1}].", new Object[] {expectedRecipientUrl,requestUrl});
          return false;
        }
        
        // getPath excludes query and fragment, so those parts never affect the match. Paths
        // compare case-insensitively.
        if( urlRec.getPath().equalsIgnoreCase(urlReq.getPath()) ) {
          if( LOCATION.beDebug() )
            LOCATION.debugT("Recipient URL [{0}] matches Request URL [{1}].", new Object[] { expectedRecipientUrl,requestUrl});
          return true;
        } else if( urlRec.getPath().startsWith(ACS_URL) ) {
          if( LOCATION.beDebug() )
            LOCATION.debugT("Recipient URL [{0}] matches ACS endpoint URL [{1}].", new Object[] {urlRec.getPath(),ACS_URL});
          return true;
        } else {
          if( LOCATION.beWarning() )
            LOCATION.debugT("Recipient URL [{0}] does not match Request URL [{1}] or ACS endpoint URL [{2}].", new Object[] {urlRec.getPath(),urlReq.getPath(),ACS_URL});
          return false;
        }
      } catch (java.net.MalformedURLException e) {
        LOCATION.traceThrowableT(Severity.ERROR, "Cannot verify recipient host.", e);
        return false;
      } catch( Exception e ) {
        LOCATION.traceThrowableT(Severity.ERROR, "Cannot get request URL.", e);
        return false;
      }
    }
  }
  
  
  /**
   * @param sessionIndex session index
   * @return SHA1 alias of SP name, IdP name and session index
   */
  public static String composeClientContextAlias(String sessionIndex, String spName, String idpName) {
    // Without a session index no alias is formed, and callers get null.
    if( sessionIndex == null ) 
      return null;
    StringBuilder sb = new StringBuilder();
    sb.append(spName);
    sb.append(CLIENT_CONTEXT_ALIAS_DELIMITER); 
    sb.append(idpName); 
    sb.append(CLIENT_CONTEXT_ALIAS_DELIMITER); 
    sb.append(sessionIndex);
    String rawAlias = sb.toString();
    byte[] sha1Bytes = null;
    try {
      // If hashing fails, the unhashed "S-sp@idp@index" form is returned, so the alias then holds
      // the raw names instead of hex.
      sha1Bytes = SAML2Utils.calculateSha1Hash(rawAlias);
    } catch (SAML2Exception e) {
      //Should not happen
      return CLIENT_CONTEXT_ALIAS_PREFIX + rawAlias;
    }
    StringBuilder aliasBuilder = new StringBuilder(CLIENT_CONTEXT_ALIAS_PREFIX);
    // The alias is "S-" followed by the hex form of the 20-byte SHA-1 digest of
    // "spName@idpName@sessionIndex".
    aliasBuilder.append(SAML2Utils.byteArrayToHEXString(sha1Bytes));
    return aliasBuilder.toString();
  }

}
