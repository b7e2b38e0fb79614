/*
 * Holds the cas-prefixed settings as strings, one field per key, filled by Spring Boot property
 * binding. CasConfig reads the enable switches and COOKIE_SAMESITE through the getters to choose
 * filter URL mappings and the cookie SameSite mode. getProperties copies set fields into a new
 * Properties keyed by the field names. No value is parsed or checked here; callers compare the
 * switches to "true" themselves.
 */
package com.evmeren.cas.sso.config;

import java.util.Properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "cas")
public class CasProperties {
	
	/**
	 * CasConfig reads this master switch. "true" in any case maps the sign-out, authentication and
	 * validation filters to every path, routes /logout to the sign-out servlet and selects the
	 * sign-out session listener.
	 */
	private String CAS_ENABLE;
    /**
     * This switch turns the parameter filter on by itself, using the same "true"-ignoring-case
     * test.
     */
    private String PARAMETERFILTER_ENABLE;
    private String SECURITYFILTER_ENABLE;
    private String APP_SECURITYFILTER_ENABLE;
	private String OSP_SSO_casServerType;
	private String OSP_SSO_casServerUrlPrefix;
	private String OSP_SSO_casServerUrlPrefix_validate;
	private String OSP_SSO_serverName;
	private String OSP_SSO_EXCLUDE_RESOURCE_TYPE;
	private String OSP_SSO_EXCLUDEPAGES;
    private String OSP_SSO_INCLUDEPAGES;
	private String SSO_SUCCESS_URL;
	private String SENSITIVE_WORD_REG;
	private String URL_WORD_REG;
	/**
	 * CasController also looks up a key named HOST through Util.getPropertyConfig. Entries may be
	 * separated by any character other than letters, digits, '.', '-' or '_', for example
	 * "a.com,b.com".
	 */
	private String HOST;
	private String ZUUL_SERVICE_NAME;
    /**
     * The Tomcat customizer in CasConfig reads this value directly and accepts NONE, LAX or
     * Strict, ignoring case.
     */
    private String COOKIE_SAMESITE;
    private String INVALID_PART_REQUEST_URI;
    //接口ip
	private String SECURITY_INTERFACE;
	private String SSO_APP_URL;

	/**
	 * Builds a new Properties on every call, so changes to it do not write back to these fields.
	 * casServerType and COOKIE_SAMESITE are never copied; the four enable switches are, for Util.init.
	 */
	public Properties getProperties(){
        // Properties is a Hashtable and rejects null values, so each key is added only when its
        // field is set. An unset setting is absent from the result rather than present as empty.
        Properties config = new Properties();

        if(CAS_ENABLE!=null){
            config.setProperty("CAS_ENABLE",CAS_ENABLE);
        }
        if(PARAMETERFILTER_ENABLE!=null){
            config.setProperty("PARAMETERFILTER_ENABLE",PARAMETERFILTER_ENABLE);
        }
        if(SECURITYFILTER_ENABLE!=null){
            config.setProperty("SECURITYFILTER_ENABLE",SECURITYFILTER_ENABLE);
        }
        if(APP_SECURITYFILTER_ENABLE!=null){
            config.setProperty("APP_SECURITYFILTER_ENABLE",APP_SECURITYFILTER_ENABLE);
        }
        if(OSP_SSO_casServerUrlPrefix!=null){
            config.setProperty("OSP_SSO_casServerUrlPrefix",OSP_SSO_casServerUrlPrefix);
        }
        if(OSP_SSO_casServerUrlPrefix_validate!=null){
            config.setProperty("OSP_SSO_casServerUrlPrefix_validate",OSP_SSO_casServerUrlPrefix_validate);
        }
        if(OSP_SSO_serverName!=null){
            config.setProperty("OSP_SSO_serverName",OSP_SSO_serverName);
        }
        if(OSP_SSO_EXCLUDE_RESOURCE_TYPE!=null){
            config.setProperty("OSP_SSO_EXCLUDE_RESOURCE_TYPE",OSP_SSO_EXCLUDE_RESOURCE_TYPE);
        }
        if(OSP_SSO_EXCLUDEPAGES!=null){
            config.setProperty("OSP_SSO_EXCLUDEPAGES",OSP_SSO_EXCLUDEPAGES);
        }
        if(OSP_SSO_INCLUDEPAGES!=null){
            config.setProperty("OSP_SSO_INCLUDEPAGES",OSP_SSO_INCLUDEPAGES);
        }
        if(SSO_SUCCESS_URL!=null){
            config.setProperty("SSO_SUCCESS_URL",SSO_SUCCESS_URL);
        }
        if(SENSITIVE_WORD_REG!=null){
            config.setProperty("SENSITIVE_WORD_REG",SENSITIVE_WORD_REG);
        }
        if(URL_WORD_REG!=null){
            config.setProperty("URL_WORD_REG",URL_WORD_REG);
        }
        if(HOST!=null){
            config.setProperty("HOST",HOST);
        }
        if(ZUUL_SERVICE_NAME!=null){
            config.setProperty("ZUUL_SERVICE_NAME",ZUUL_SERVICE_NAME);
        }
        if(INVALID_PART_REQUEST_URI!=null){
            config.setProperty("INVALID_PART_REQUEST_URI",INVALID_PART_REQUEST_URI);
        }
        if(SECURITY_INTERFACE!=null){
            config.setProperty("SECURITY_INTERFACE",SECURITY_INTERFACE);
        }
        if(SSO_APP_URL!=null){
            config.setProperty("SSO_APP_URL",SSO_APP_URL);
        }
        return config;
    }

	public String getOSP_SSO_casServerUrlPrefix() {
		return OSP_SSO_casServerUrlPrefix;
	}

	/**
	 * Binding under the cas prefix assigns values through setters like this one; a field with no
	 * setter would stay null.
	 */
	public void setOSP_SSO_casServerUrlPrefix(String oSP_SSO_casServerUrlPrefix) {
		OSP_SSO_casServerUrlPrefix = oSP_SSO_casServerUrlPrefix;
	}

	public String getOSP_SSO_casServerUrlPrefix_validate() {
		return OSP_SSO_casServerUrlPrefix_validate;
	}

	public void setOSP_SSO_casServerUrlPrefix_validate(String oSP_SSO_casServerUrlPrefix_validate) {
		OSP_SSO_casServerUrlPrefix_validate = oSP_SSO_casServerUrlPrefix_validate;
	}

	public String getOSP_SSO_serverName() {
		return OSP_SSO_serverName;
	}

	public void setOSP_SSO_serverName(String oSP_SSO_serverName) {
		OSP_SSO_serverName = oSP_SSO_serverName;
	}

	public String getOSP_SSO_EXCLUDE_RESOURCE_TYPE() {
		return OSP_SSO_EXCLUDE_RESOURCE_TYPE;
	}

	public void setOSP_SSO_EXCLUDE_RESOURCE_TYPE(String oSP_SSO_EXCLUDE_RESOURCE_TYPE) {
		OSP_SSO_EXCLUDE_RESOURCE_TYPE = oSP_SSO_EXCLUDE_RESOURCE_TYPE;
	}

	public String getOSP_SSO_EXCLUDEPAGES() {
		return OSP_SSO_EXCLUDEPAGES;
	}

	public void setOSP_SSO_EXCLUDEPAGES(String oSP_SSO_EXCLUDEPAGES) {
		OSP_SSO_EXCLUDEPAGES = oSP_SSO_EXCLUDEPAGES;
	}

	public String getOSP_SSO_INCLUDEPAGES() {
		return OSP_SSO_INCLUDEPAGES;
	}

	public void setOSP_SSO_INCLUDEPAGES(String oSP_SSO_INCLUDEPAGES) {
		OSP_SSO_INCLUDEPAGES = oSP_SSO_INCLUDEPAGES;
	}

	public String getSSO_SUCCESS_URL() {
		return SSO_SUCCESS_URL;
	}

	public void setSSO_SUCCESS_URL(String sSO_SUCCESS_URL) {
		SSO_SUCCESS_URL = sSO_SUCCESS_URL;
	}

	public String getSENSITIVE_WORD_REG() {
		return SENSITIVE_WORD_REG;
	}

	public void setSENSITIVE_WORD_REG(String sENSITIVE_WORD_REG) {
		SENSITIVE_WORD_REG = sENSITIVE_WORD_REG;
	}

	public String getURL_WORD_REG() {
		return URL_WORD_REG;
	}

	public void setURL_WORD_REG(String uRL_WORD_REG) {
		URL_WORD_REG = uRL_WORD_REG;
	}

	public String getHOST() {
		return HOST;
	}

	public void setHOST(String hOST) {
		HOST = hOST;
	}

	public String getZUUL_SERVICE_NAME() {
		return ZUUL_SERVICE_NAME;
	}

	public void setZUUL_SERVICE_NAME(String zUUL_SERVICE_NAME) {
		ZUUL_SERVICE_NAME = zUUL_SERVICE_NAME;
	}

	/**
	 * CasConfig calls this while building its registrations, so changing the value after startup
	 * does not remap the filters or the logout servlet.
	 */
	public String getCAS_ENABLE() {
		return CAS_ENABLE;
	}

	public void setCAS_ENABLE(String cAS_ENABLE) {
		CAS_ENABLE = cAS_ENABLE;
	}

	public String getPARAMETERFILTER_ENABLE() {
		return PARAMETERFILTER_ENABLE;
	}

	public void setPARAMETERFILTER_ENABLE(String pARAMETERFILTER_ENABLE) {
		PARAMETERFILTER_ENABLE = pARAMETERFILTER_ENABLE;
	}

	public String getSECURITYFILTER_ENABLE() {
		return SECURITYFILTER_ENABLE;
	}

	public void setSECURITYFILTER_ENABLE(String sECURITYFILTER_ENABLE) {
		SECURITYFILTER_ENABLE = sECURITYFILTER_ENABLE;
	}

    public String getAPP_SECURITYFILTER_ENABLE() {
        return APP_SECURITYFILTER_ENABLE;
    }

    public void setAPP_SECURITYFILTER_ENABLE(String APP_SECURITYFILTER_ENABLE) {
        this.APP_SECURITYFILTER_ENABLE = APP_SECURITYFILTER_ENABLE;
    }

	public String getINVALID_PART_REQUEST_URI() {
		return INVALID_PART_REQUEST_URI;
	}

	public void setINVALID_PART_REQUEST_URI(String iNVALID_PART_REQUEST_URI) {
		INVALID_PART_REQUEST_URI = iNVALID_PART_REQUEST_URI;
	}

	/**
	 * May return null, in which case the Tomcat customizer keeps the default cookie processor.
	 */
	public String getCOOKIE_SAMESITE() {
		return COOKIE_SAMESITE;
	}

	public void setCOOKIE_SAMESITE(String cOOKIE_SAMESITE) {
		COOKIE_SAMESITE = cOOKIE_SAMESITE;
	}

	public String getSECURITY_INTERFACE() {
		return SECURITY_INTERFACE;
	}

	public void setSECURITY_INTERFACE(String sECURITY_INTERFACE) {
		SECURITY_INTERFACE = sECURITY_INTERFACE;
	}

    public String getSSO_APP_URL() {
        return SSO_APP_URL;
    }

    public void setSSO_APP_URL(String SSO_APP_URL) {
        this.SSO_APP_URL = SSO_APP_URL;
    }

    public String getOSP_SSO_casServerType() {
        return OSP_SSO_casServerType;
    }

    public void setOSP_SSO_casServerType(String OSP_SSO_casServerType) {
        this.OSP_SSO_casServerType = OSP_SSO_casServerType;
    }

}
