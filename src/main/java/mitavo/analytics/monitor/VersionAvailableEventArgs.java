/*
 * Carries details of an available version: the official and current versions, the download
 * address, a description, whether the current version is deprecated, a release date and extra
 * information. The constructor sets every field once, and the class offers only getters, no
 * setters. The Calendar is stored and returned as the same object without copying, so a caller's
 * changes to it are seen by every other holder of this instance.
 */
package mitavo.analytics.monitor;

import java.util.Calendar;

public class VersionAvailableEventArgs {
  private Version m_officialVersion;
  private String m_downloadUri;
  private String m_versionDescription;
  private Version m_currentVersion;
  private boolean m_currentVersionDeprecated;
  private Calendar m_releaseDate;
  private String m_additionalInfo;

  public VersionAvailableEventArgs(Version officialVersion, String downloadUri,
      String versionDescription, Version currentVersion, boolean currentVersionDeprecated,
      Calendar releaseDate, String additionalInfo) {
    this.m_officialVersion = officialVersion;
    this.m_downloadUri = downloadUri;
    this.m_versionDescription = versionDescription;
    this.m_currentVersion = currentVersion;
    this.m_currentVersionDeprecated = currentVersionDeprecated;
    this.m_releaseDate = releaseDate;
    this.m_additionalInfo = additionalInfo;
  }

  /****** Getters *****************************************************************/

  public Version getOfficialVersion() {
    return this.m_officialVersion;
  }

  public String getDownloadUri() {
    return this.m_downloadUri;
  }

  public String getVersionDescription() {
    return this.m_versionDescription;
  }

  public Version getCurrentVersion() {
    return this.m_currentVersion;
  }

  public boolean getCurrentVersionDeprecated() {
    return this.m_currentVersionDeprecated;
  }

  /**
   * Returns the constructor's Calendar instance itself.
   */
  public Calendar getReleaseDate() {
    return this.m_releaseDate;
  }

  public String getAdditionalInfo() {
    return this.m_additionalInfo;
  }
}
