/*
 * Stand-in for a SAML 2.0 services library that can't be had: the authentication contexts an authentication
 * request asks for.
 */
package com.sap.security.saml2.commons;

import java.util.ArrayList;

public class AuthnContextList extends ArrayList<AuthnContext> {
}
