/*
 * Stand-in for a SAML 2.0 configuration library that can't be had: the configuration is read
 * from the properties file that the system property saml2.config names.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.exceptions.SAML2ConfigurationException;
import com.sap.security.saml2.cfg.interfaces.SAML2GlobalConfig;
import com.sap.security.saml2.cfg.props.PropertiesConfig;

public final class SAML2CfgFactory {
    public static final String CONFIG_PROPERTY = "saml2.config";

    private SAML2CfgFactory() {
    }

    public static SAML2GlobalConfig getSAML2GlobalConfig() throws SAML2ConfigurationException {
        String file = System.getProperty(CONFIG_PROPERTY);
        if (file == null) {
            throw new SAML2ConfigurationException("System property " + CONFIG_PROPERTY + " names no configuration file.");
        }
        return new PropertiesConfig(file);
    }
}
