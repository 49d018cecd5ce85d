/*
 * Stand-in for a SAML 2.0 library that can't be had: an Assertion element.
 */
package com.sap.security.saml2.lib.dom;

import com.sap.security.saml2.lib.attributes.AttributeValuePair;
import com.sap.security.saml2.lib.attributes.AttributeValues;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2Assertion;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SubjectConfirmation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

public class DomAssertion extends DomToken implements SAML2Assertion {

    public DomAssertion(Element element) {
        super(element, SAML, "Assertion");
    }

    public SAML2NameID getNameID() {
        Element nameId = child(child(element, SAML, "Subject"), SAML, "NameID");
        return nameId == null ? null : new DomNameID(nameId);
    }

    public List<SAML2SubjectConfirmation> getSubjectConfirmations() {
        List<SAML2SubjectConfirmation> result = new ArrayList<SAML2SubjectConfirmation>();
        for (Element confirmation : children(child(element, SAML, "Subject"), SAML, "SubjectConfirmation")) {
            final String method = attr(confirmation, "Method");
            final Element data = child(confirmation, SAML, "SubjectConfirmationData");
            result.add(new SAML2SubjectConfirmation() {
                public String getMethod() {
                    return method;
                }

                public String getRecipient() {
                    return attr(data, "Recipient");
                }

                public Date getNotOnOrAfter() {
                    return date(attr(data, "NotOnOrAfter"));
                }

                public String getInResponseTo() {
                    return attr(data, "InResponseTo");
                }
            });
        }
        return result;
    }

    public Date getConditionsNotBefore() {
        return date(attr(child(element, SAML, "Conditions"), "NotBefore"));
    }

    public Date getConditionsNotOnOrAfter() {
        return date(attr(child(element, SAML, "Conditions"), "NotOnOrAfter"));
    }

    public List<String> getAudiences() {
        List<String> result = new ArrayList<String>();
        for (Element restriction : children(child(element, SAML, "Conditions"), SAML, "AudienceRestriction")) {
            for (Element audience : children(restriction, SAML, "Audience")) {
                result.add(text(audience));
            }
        }
        return result;
    }

    public boolean hasAuthnStatement() {
        return child(element, SAML, "AuthnStatement") != null;
    }

    public String getSessionIndex() {
        return attr(child(element, SAML, "AuthnStatement"), "SessionIndex");
    }

    public String getAuthnContextClassRef() {
        Element context = child(child(element, SAML, "AuthnStatement"), SAML, "AuthnContext");
        return text(child(context, SAML, "AuthnContextClassRef"));
    }

    public AttributeValues getAttributes() {
        AttributeValues result = new AttributeValues();
        for (Element statement : children(element, SAML, "AttributeStatement")) {
            for (Element attribute : children(statement, SAML, "Attribute")) {
                List<String> values = new ArrayList<String>();
                for (Element value : children(attribute, SAML, "AttributeValue")) {
                    values.add(text(value));
                }
                String name = attr(attribute, "Name");
                result.put(name, new AttributeValuePair(name, values));
            }
        }
        return result;
    }
}
