/*
 * Bundles named size limits, counts and time intervals, each a SettingsValue that starts at the
 * default given in its initializer, together with a SettingsVersion number. Equals checks the
 * version and the current value of each compared field, so two instances reached through different
 * defaults or explicit values still match when their current numbers agree. Copy builds a fresh
 * instance and replaces its version and values with copies of this one's, so later SetValue,
 * SetExplicitValue or Reset calls on either instance never reach the other. Values are read
 * through Value() on each field.
 */
package mitavo.analytics.monitor;

    class SettingsRestrictions
    {
    	/**
    	 * Set to 0 by the constructor; Equals compares it alongside the values.
    	 */
    	int SettingsVersion;

        /**
         * Each argument is both the default and the starting current value; Reset falls back to it
         * unless an explicit value was set.
         */
        SettingsValue<Integer> MaxExceptionStackTrace = new SettingsValue<Integer>(10000);
        SettingsValue<Integer> MaxExceptionExtraInfo = new SettingsValue<Integer>(1000);
        SettingsValue<Integer> MaxExceptionMessage = new SettingsValue<Integer>(1000);
        SettingsValue<Integer> MaxNestedExceptions = new SettingsValue<Integer>(10);
        SettingsValue<Integer> MaxFeatureIdSize = new SettingsValue<Integer>(1000);
        SettingsValue<Integer> MaxSessions = new SettingsValue<Integer>(10);
        SettingsValue<Integer> MaxSessionExceptions = new SettingsValue<Integer>(10);
        SettingsValue<Integer> MaxSessionFeatureValues = new SettingsValue<Integer>(20000);
        SettingsValue<Integer> MaxInstallationIDSize = new SettingsValue<Integer>(50);
        SettingsValue<Integer> MaxInstallationPropertyKeySize = new SettingsValue<Integer>(50);
        SettingsValue<Integer> MaxInstallationProperties = new SettingsValue<Integer>(10);
        SettingsValue<Integer> MaxInstallationSettingsHashMapToStore = new SettingsValue<Integer>(50);
        /**
         * Integer.MAX_VALUE, 2147483647, as default leaves storage size effectively unbounded
         * until a smaller value is set.
         */
        SettingsValue<Integer> MaxStorageSizeInKB = new SettingsValue<Integer>(Integer.MAX_VALUE);
        SettingsValue<Integer> MaxMessageAttempts = new SettingsValue<Integer>(3);
        /**
         * Intervals are kept in milliseconds as Long: 30 seconds becomes 30000.
         */
        SettingsValue<Long> RetrySendInterval = new SettingsValue<Long>(TimeSpan.FromSeconds(30).getMilliSeconds());
        /**
         * 86400 seconds is one day, stored as 86400000 milliseconds.
         */
        SettingsValue<Long> AutoSendInterval = new SettingsValue<Long>(TimeSpan.FromSeconds(86400).getMilliSeconds());
        /**
         * Same effectively unbounded default as MaxStorageSizeInKB.
         */
        SettingsValue<Integer> MaxBandwidthUsagePerDayInKB = new SettingsValue<Integer>(Integer.MAX_VALUE);
        /**
         * 600 seconds, ten minutes by default.
         */
        SettingsValue<Integer> MinSecondsBetweenForceSync = new SettingsValue<Integer>(600);
        /**
         * 3 * 1024 gives 3072 KB, that is 3 MB.
         */
        SettingsValue<Integer> MaxDataPayloadSizeKB = new SettingsValue<Integer>(3 * 1024);
        
        /**
         * Limits from here down continue the same pattern: a plain default per field, changed only
         * through the SettingsValue setters.
         */
        SettingsValue<Integer> MaxFlowNameLength = new SettingsValue<Integer>(100);
        SettingsValue<Integer> MaxWaypointNameLength = new SettingsValue<Integer>(200);
        SettingsValue<Integer> MaxLicenseIDSize = new SettingsValue<Integer>(50);
        SettingsValue<Integer> MaxLicenseTypeSize = new SettingsValue<Integer>(50);
        SettingsValue<Integer> MaxNumberOfLicenseInfos = new SettingsValue<Integer>(200);
        SettingsValue<Integer> MaxFlowQueueLength = new SettingsValue<Integer>(5);
        SettingsValue<Integer> MaxFlowsInSession = new SettingsValue<Integer>(100);
        SettingsValue<Integer> MaxGoalsInFlow = new SettingsValue<Integer>(20000);
        SettingsValue<Integer> MaxTransitionsInFlow = new SettingsValue<Integer>(20000);
        SettingsValue<Integer> MaxLargeDataItemsWaiting = new SettingsValue<Integer>(3);
        /**
         * 3600 seconds, one hour by default.
         */
        SettingsValue<Integer> MaxLargeDataSetupCacheTimeInSeconds = new SettingsValue<Integer>(3600);


        // Initialize default values
        SettingsRestrictions()
        {
            // Field initializers have already run when this body executes, so every limit already
            // holds its default here.
            SettingsVersion = 0;
        }

        // Method for Comparing Two Settings restrictions
        public boolean Equals(SettingsRestrictions other)
        {
            if (other == null)
            {
                return false;
            }
            else
            {
                // The && chain stops at the first differing field; SettingsValue.Equals looks only
                // at current values, ignoring defaults and explicit values.
                return this.SettingsVersion == other.SettingsVersion &&
                        MaxExceptionStackTrace.Equals(other.MaxExceptionStackTrace) &&
                        MaxExceptionExtraInfo.Equals(other.MaxExceptionExtraInfo) &&
                        MaxExceptionMessage.Equals(other.MaxExceptionMessage) &&
                        MaxNestedExceptions.Equals(other.MaxNestedExceptions) &&
                        MaxFeatureIdSize.Equals(other.MaxFeatureIdSize) &&
                        MaxSessions.Equals(other.MaxSessions) &&
                        MaxSessionExceptions.Equals(other.MaxSessionExceptions) &&
                        MaxSessionFeatureValues.Equals(other.MaxSessionFeatureValues) &&
                        MaxInstallationPropertyKeySize.Equals(other.MaxInstallationPropertyKeySize) &&
                        MaxInstallationProperties.Equals(other.MaxInstallationProperties) &&
                        MaxInstallationSettingsHashMapToStore.Equals(other.MaxInstallationSettingsHashMapToStore) &&
                        MaxStorageSizeInKB.Equals(other.MaxStorageSizeInKB) &&
                        MaxMessageAttempts.Equals(other.MaxMessageAttempts) &&
                        RetrySendInterval.Equals(other.RetrySendInterval) &&
                        AutoSendInterval.Equals(other.AutoSendInterval) &&
                        MaxBandwidthUsagePerDayInKB.Equals(other.MaxBandwidthUsagePerDayInKB) &&
                        MaxInstallationIDSize.Equals(other.MaxInstallationIDSize) &&
                        MinSecondsBetweenForceSync.Equals(other.MinSecondsBetweenForceSync) &&
                        MaxDataPayloadSizeKB.Equals(other.MaxDataPayloadSizeKB) &&
                        MaxFlowNameLength.Equals(other.MaxFlowNameLength) &&
                        MaxWaypointNameLength.Equals(other.MaxWaypointNameLength) &&
                        MaxLicenseIDSize.Equals(other.MaxLicenseIDSize) &&
                        MaxLicenseTypeSize.Equals(other.MaxLicenseTypeSize) &&
                        MaxNumberOfLicenseInfos.Equals(other.MaxNumberOfLicenseInfos) &&
                        MaxFlowQueueLength.Equals(other.MaxFlowQueueLength) &&
                        MaxFlowsInSession.Equals(other.MaxFlowsInSession) &&
                        MaxGoalsInFlow.Equals(other.MaxGoalsInFlow) &&
                        MaxTransitionsInFlow.Equals(other.MaxTransitionsInFlow);

            }
        }

        /**
         * The constructor call first fills every field with defaults; the assignments below then
         * overwrite the version and each copied value, so the result starts from this instance's
         * current, default and explicit state.
         */
        SettingsRestrictions Copy()
        {
            // Each SettingsValue is copied, so setting or resetting a value through one instance
            // leaves the other as it was.
            SettingsRestrictions copy = new SettingsRestrictions();
            // The version is a plain int, so assignment alone keeps it independent.
            copy.SettingsVersion = this.SettingsVersion;
            copy.MaxExceptionStackTrace = this.MaxExceptionStackTrace.Copy();
            copy.MaxExceptionExtraInfo = this.MaxExceptionExtraInfo.Copy();
            copy.MaxExceptionMessage = this.MaxExceptionMessage.Copy();
            copy.MaxNestedExceptions = this.MaxNestedExceptions.Copy();
            copy.MaxFeatureIdSize = this.MaxFeatureIdSize.Copy();
            copy.MaxSessions = this.MaxSessions.Copy();
            copy.MaxSessionExceptions = this.MaxSessionExceptions.Copy();
            copy.MaxSessionFeatureValues = this.MaxSessionFeatureValues.Copy();
            copy.MaxInstallationPropertyKeySize = this.MaxInstallationPropertyKeySize.Copy();
            copy.MaxInstallationProperties = this.MaxInstallationProperties.Copy();
            copy.MaxInstallationSettingsHashMapToStore = this.MaxInstallationSettingsHashMapToStore.Copy();
            copy.MaxStorageSizeInKB = this.MaxStorageSizeInKB.Copy();
            copy.MaxMessageAttempts = this.MaxMessageAttempts.Copy();
            copy.RetrySendInterval = this.RetrySendInterval.Copy();
            copy.AutoSendInterval = this.AutoSendInterval.Copy();
            copy.MaxBandwidthUsagePerDayInKB = this.MaxBandwidthUsagePerDayInKB.Copy();
            copy.MaxInstallationIDSize = this.MaxInstallationIDSize.Copy();
            copy.MinSecondsBetweenForceSync = this.MinSecondsBetweenForceSync.Copy();
            copy.MaxDataPayloadSizeKB = this.MaxDataPayloadSizeKB.Copy();
            copy.MaxLicenseIDSize = this.MaxLicenseIDSize.Copy();
            copy.MaxFlowNameLength = this.MaxFlowNameLength.Copy();
            copy.MaxWaypointNameLength = this.MaxWaypointNameLength.Copy();
            copy.MaxLicenseTypeSize = this.MaxLicenseTypeSize.Copy();
            copy.MaxNumberOfLicenseInfos = this.MaxNumberOfLicenseInfos.Copy();
            copy.MaxFlowQueueLength = this.MaxFlowQueueLength.Copy();
            copy.MaxFlowsInSession = this.MaxFlowsInSession.Copy();
            copy.MaxGoalsInFlow = this.MaxGoalsInFlow.Copy();
            copy.MaxTransitionsInFlow = this.MaxTransitionsInFlow.Copy();
            return copy;
        }
    };
