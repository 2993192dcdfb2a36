package mitavo.analytics.monitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Represents installation settings for a customer. */
class InstallationSettings {

	/**
	 * Gets or sets a unique identifier for a given customer.
	 * Leave empty for installations that are anonymous.
	 */
	public String InstallationID = "";

	/**
	 * Hash of the properties last marked as sent. It starts empty, so a fresh instance with no id
	 * and no properties reports no change.
	 */
	private String m_hashMapSent = "";

	HashMap<String, LicenseInfo> LicenseInfo = new HashMap<String, LicenseInfo>();

	private HashMap<String, String> m_map = new HashMap<String, String>();


	public InstallationSettings() {}
	
	
	public Map<String, String> InstallationProperties(){
		return Collections.unmodifiableMap(m_map);	
	}

	/** Does this InstallationSettings has changes since it was last marked as sent */
	boolean HasChanged() {
		return !m_hashMapSent.equals(HashMapOfCustomProperties());
	}

	/*
	 * create a hash string, from the values in custom property.
	 */
	private String HashMapOfCustomProperties() {
		// The hash is the id followed by each key and value in key order, so a copy's map, whose
		// iteration order may differ, gives the same hash. For example, id "a" with {"b":"c"}
		// gives "abc". A null value appends "null".
		StringBuilder sb = new StringBuilder(InstallationID);
		for (String key : new TreeMap<String, String>(m_map).keySet()) {
			sb.append(key);
			sb.append(m_map.get(key));
		}
		return sb.toString();
	}

	void Reset() {
		m_hashMapSent = "";
	}

	InstallationSettings Copy() {
		InstallationSettings installationSettings = new InstallationSettings();
		installationSettings.InstallationID = this.InstallationID;
		installationSettings.m_hashMapSent = this.m_hashMapSent;
		// New maps, so edits to the copy leave the original untouched. LicenseInfo values are
		// shared.
		installationSettings.m_map = new HashMap<String, String>(m_map);
		installationSettings.LicenseInfo = new HashMap<String, LicenseInfo>(LicenseInfo);
		return installationSettings;
	}

	/**
	 * Compares the id ignoring case, and checks only that the other has every key of this one.
	 * Values and LicenseInfo are not compared.
	 */
	boolean Equals(InstallationSettings otherInstallationSettings) {
		if (otherInstallationSettings == null) {
			return false;
		}
		if (!this.InstallationID.equalsIgnoreCase(otherInstallationSettings.InstallationID)) {
			return false;
		}
		for (String key : m_map.keySet()) {
			if (otherInstallationSettings.m_map.containsKey(key) == false) {
				return false;
			}
		}
		return true;
	}

	public void SubtractCopy(InstallationSettings settings){
		for (String key : settings.LicenseInfo.keySet()) {
			LicenseInfo.remove(key);
		}
		// Marks the given copy's state as sent and drops the licenses it carried. Only changes
		// made after that copy then count as unsent.
		m_hashMapSent = settings.HashMapOfCustomProperties();
	}


	/**
	 * Update the InstallationSettings with new settings if they comply with the monitorPolicy.
	 * 
	 * @param monitorPolicy to check new values with.
	 * @param log Logger as previous API.
	 * 
	 */
	public void Update(String installationId, Map<String,String>installationProperties, MonitorPolicy monitorPolicy,  ILogAnalyticsMonitor log) {
		// Replaces rather than merges: a null id becomes empty, and old properties are dropped
		// even when installationProperties is null.
		InstallationID = (installationId != null) ? installationId : "";
		m_map.clear();
		if (installationProperties == null)	
		return;
		for (String key : installationProperties.keySet()) {
			if (StringUtil.IsNullOrEmpty(key)) {
				log.logMessage("Empty property name is ignored");
			}else if (key.length() > monitorPolicy.SettingsRestrictions.MaxInstallationPropertyKeySize
					.Value()) {
				log.logMessage(String.format(
						"Property name '%s' is too long; length is %d and limit is %d chars", key,
						key.length(), monitorPolicy.SettingsRestrictions.MaxInstallationPropertyKeySize.Value()));
			}
			else{
				if(m_map.containsKey(key)){
					String value = installationProperties.get(key);
					m_map.put(key, value);
				}
				else if (m_map.size() >= monitorPolicy.SettingsRestrictions.MaxInstallationProperties.Value()) {
					// Won't accept more properties.
					log.logError(String.format("No more than %d installation properties are allowed",monitorPolicy.SettingsRestrictions.MaxInstallationProperties.Value()));
					// Stops at the limit, and every later key is dropped. With a limit of 2 and
					// three valid keys, only the first two in iteration order are kept.
					break;
				}
				else{
					String value = installationProperties.get(key);
				m_map.put(key, value);
				}
			}
		}
	}

	/**
	 * Bypasses the key-length and count limits enforced in Update.
	 */
	public void Add(String key, String value) {
		m_map.put(key, value);
	}
}
