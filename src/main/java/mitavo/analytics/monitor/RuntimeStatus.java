/*
 * Holds mutable runtime state for the monitor, such as sync flags, versions, installation
 * settings, session start count and location, with constructor defaults, a Reset that clears only
 * part of it and a Copy that duplicates it.
 */
package mitavo.analytics.monitor;

/**
 * Holds the volatile runtime status for the Analytics engine
 *
 */
class RuntimeStatus {

    boolean HasSentOSInfo;
    InstallationSettings InstallationSettings;
    boolean AutoSync;
    Version CurrentApplicationVersion;
    int SyncedVersion;
    TimeSpan UptimeForLastForceSync;

    /**
     * Sixty seconds by default; Reset leaves it as it is.
     */
    TimeSpan StorageSaveIntervalTimeSpan = TimeSpan.FromSeconds(60);

    int SessionStartCount;
    LocationCoordinates Location;

    boolean TestMode = false;

    RuntimeStatus() {
        AutoSync = true;
        CurrentApplicationVersion = new Version(0, 0, 0);
        InstallationSettings = new InstallationSettings();
        // Starts at -1, the same value Reset restores.
        SyncedVersion = -1;
        UptimeForLastForceSync = TimeSpan.Zero;
        SessionStartCount = 0;
    }

    /**
     * AutoSync, TestMode, CurrentApplicationVersion, Location and the storage interval are not
     * touched here.
     */
    void Reset() {
        HasSentOSInfo = false;
        SyncedVersion = -1;
        UptimeForLastForceSync = TimeSpan.Zero;
        SessionStartCount = 0;
        InstallationSettings.Reset();
    }

    RuntimeStatus Copy() {
        RuntimeStatus status = new RuntimeStatus();
        status.AutoSync = AutoSync;
        status.HasSentOSInfo = HasSentOSInfo;
        status.StorageSaveIntervalTimeSpan = StorageSaveIntervalTimeSpan;
        status.SyncedVersion = SyncedVersion;
        status.TestMode = TestMode;
        status.CurrentApplicationVersion = CurrentApplicationVersion;
        // Only InstallationSettings gets its own copy; the Version, TimeSpan and Location
        // references are shared with the original.
        status.InstallationSettings = InstallationSettings.Copy();
        status.UptimeForLastForceSync = UptimeForLastForceSync;
        status.SessionStartCount = SessionStartCount;
        status.Location = Location;

        return status;
    }
}
