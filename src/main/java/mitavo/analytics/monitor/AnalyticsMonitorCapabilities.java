/*
 * Exposes a monitor policy's size, count and bandwidth limits as getters, reading the policy
 * setting again on every call.
 */
package mitavo.analytics.monitor;

public class AnalyticsMonitorCapabilities {

		private final MonitorPolicy m_policy;

		/**
		 * Package-private constructor; the policy is not null-checked, so a null policy makes
		 * every getter throw NullPointerException.
		 */
		AnalyticsMonitorCapabilities(MonitorPolicy policy)
		{
			
			this.m_policy = policy;
		}
		
		public int getMaxLengthOfExceptionContextMessage()
		{
			// The same limit AnalyticsMonitor uses to truncate exception extra info.
			return m_policy.SettingsRestrictions.MaxExceptionExtraInfo.Value();
		}

		public int getMaxAllowedBandwidthUsagePerDayInKB()
		{
			return m_policy.SettingsRestrictions.MaxBandwidthUsagePerDayInKB.Value();
		}

		public int getMaxLengthOfFeatureName()
		{
			return m_policy.SettingsRestrictions.MaxFeatureIdSize.Value();
		}

		public int getMaxNumberOfInstallationProperties()
		{
			return m_policy.SettingsRestrictions.MaxInstallationProperties.Value();
		}

		public int getMaxKeySizeOfInstallationPropertyKey()
		{
			// The same limit setInstallationInfo uses to truncate each property key.
			return m_policy.SettingsRestrictions.MaxInstallationPropertyKeySize.Value();
			
		}

		public  int getMaxStorageSizeInKB()
		{
			return m_policy.SettingsRestrictions.MaxStorageSizeInKB.Value();
		}

		
		public int getMaxInstallationIDSize()
		{
			return m_policy.SettingsRestrictions.MaxInstallationIDSize.Value();
		}


	}
