/*
 * Stand-in for a SAML 2.0 services library that can't be had: checks shared by SAML2 messages.
 */
package com.sap.security.saml2.commons;

import com.sap.security.saml2.cfg.interfaces.read.SAML2LocalSP;
import com.sap.security.saml2.lib.common.SAML2Exception;

import java.util.Date;

public final class CommonSAML2Utils {
    private CommonSAML2Utils() {
    }

    /** Refuses a missing instant and one further from now than the SP's allowed clock skew. */
    public static void checkIssueInstant(Date issueInstant, SAML2LocalSP localSP) throws SAML2Exception {
        if (issueInstant == null) {
            throw new SAML2Exception("Issue instant is missing.");
        }
        long skewMillis = localSP.getAllowedClockSkew() * 1000L;
        long difference = Math.abs(System.currentTimeMillis() - issueInstant.getTime());
        if (difference > skewMillis) {
            throw new SAML2Exception("Issue instant " + issueInstant.toInstant() + " differs from now by "
                    + difference / 1000 + " s, more than the allowed clock skew of " + skewMillis / 1000 + " s.");
        }
    }
}
