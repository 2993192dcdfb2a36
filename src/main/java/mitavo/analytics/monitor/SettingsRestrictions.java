package mitavo.analytics.monitor;

    /**
     * Limits and intervals, each holding a default that can be overridden through its
     * SettingsValue.
     */
    class SettingsRestrictions
    {
    	/**
    	 * Zero until set otherwise; it takes part in Equals.
    	 */
    	int SettingsVersion;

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
         * Integer.MAX_VALUE leaves storage effectively unlimited by default.
         */
        SettingsValue<Integer> MaxStorageSizeInKB = new SettingsValue<Integer>(Integer.MAX_VALUE);
        SettingsValue<Integer> MaxMessageAttempts = new SettingsValue<Integer>(3);
        /**
         * 30 seconds, held as the millisecond count from TimeSpan: 30000.
         */
        SettingsValue<Long> RetrySendInterval = new SettingsValue<Long>(TimeSpan.FromSeconds(30).getMilliSeconds());
        /**
         * 86400 seconds is one day: 86,400,000 milliseconds.
         */
        SettingsValue<Long> AutoSendInterval = new SettingsValue<Long>(TimeSpan.FromSeconds(86400).getMilliSeconds());
        SettingsValue<Integer> MaxBandwidthUsagePerDayInKB = new SettingsValue<Integer>(Integer.MAX_VALUE);
        SettingsValue<Integer> MinSecondsBetweenForceSync = new SettingsValue<Integer>(600);
        /**
         * 3 * 1024 = 3072 KB.
         */
        SettingsValue<Integer> MaxDataPayloadSizeKB = new SettingsValue<Integer>(3 * 1024);
        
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
        SettingsValue<Integer> MaxLargeDataSetupCacheTimeInSeconds = new SettingsValue<Integer>(3600);


        // Initialize default values
        SettingsRestrictions()
        {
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
                // Compares SettingsVersion and the current value of every limit; defaults and
                // explicit flags are not compared.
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

        SettingsRestrictions Copy()
        {
            // The copy shares the same SettingsValue objects, so setting or resetting a value
            // through one instance is seen by the other.
            SettingsRestrictions copy = new SettingsRestrictions();
            copy.SettingsVersion = this.SettingsVersion;
            copy.MaxExceptionStackTrace = this.MaxExceptionStackTrace;
            copy.MaxExceptionExtraInfo = this.MaxExceptionExtraInfo;
            copy.MaxExceptionMessage = this.MaxExceptionMessage;
            copy.MaxNestedExceptions = this.MaxNestedExceptions;
            copy.MaxFeatureIdSize = this.MaxFeatureIdSize;
            copy.MaxSessions = this.MaxSessions;
            copy.MaxSessionExceptions = this.MaxSessionExceptions;
            copy.MaxSessionFeatureValues = this.MaxSessionFeatureValues;
            copy.MaxInstallationPropertyKeySize = this.MaxInstallationPropertyKeySize;
            copy.MaxInstallationProperties = this.MaxInstallationProperties;
            copy.MaxInstallationSettingsHashMapToStore = this.MaxInstallationSettingsHashMapToStore;
            copy.MaxStorageSizeInKB = this.MaxStorageSizeInKB;
            copy.MaxMessageAttempts = this.MaxMessageAttempts;
            copy.RetrySendInterval = this.RetrySendInterval;
            copy.AutoSendInterval = this.AutoSendInterval;
            copy.MaxBandwidthUsagePerDayInKB = this.MaxBandwidthUsagePerDayInKB;
            copy.MaxInstallationIDSize = this.MaxInstallationIDSize;
            copy.MinSecondsBetweenForceSync = this.MinSecondsBetweenForceSync;
            copy.MaxDataPayloadSizeKB = this.MaxDataPayloadSizeKB;
            copy.MaxLicenseIDSize = this.MaxLicenseIDSize;
            copy.MaxFlowNameLength = this.MaxFlowNameLength;
            copy.MaxWaypointNameLength = this.MaxWaypointNameLength;
            copy.MaxLicenseTypeSize = this.MaxLicenseTypeSize;
            copy.MaxNumberOfLicenseInfos = this.MaxNumberOfLicenseInfos;
            copy.MaxFlowQueueLength = this.MaxFlowQueueLength;
            copy.MaxFlowsInSession = this.MaxFlowsInSession;
            copy.MaxGoalsInFlow = this.MaxGoalsInFlow;
            copy.MaxTransitionsInFlow = this.MaxTransitionsInFlow;
            return copy;
        }
    };
