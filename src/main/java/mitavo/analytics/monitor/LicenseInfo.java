package mitavo.analytics.monitor;

/**
 * Defines the license related information to be bundled with the monitor statistics.
 */
class LicenseInfo{

    private final String m_licenseIdentifier;
    private final String m_licenseType;

    public LicenseInfo(String licenseIdentifier)
    {
        // The license type is null when only an identifier is given.
        this(licenseIdentifier, null);
    }

    public LicenseInfo(String licenseIdentifier, String licenseType)
    {
        m_licenseIdentifier = licenseIdentifier;
        m_licenseType = licenseType;
    }

    /**
     * Gets the identifier for a given license, for example a serial number or file ID.
     * 
     * @return The identifier.
     */
    public String getLicenseIdentifier() {
    	return m_licenseIdentifier;
	}

    /**
     * Gets the type of license.
     * 
     * @return The license type. May be null.
     */
    public String getLicenseType(){
    	return m_licenseType;
    }
    
    /**
     * Both fields are final strings, so the copy holds the same values.
     */
    LicenseInfo Copy(){
    	return new LicenseInfo(this.m_licenseIdentifier, this.m_licenseType);
    }   
    
}
