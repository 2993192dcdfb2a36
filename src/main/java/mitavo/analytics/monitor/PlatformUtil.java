/*
 * Reports large-data support as always false, so the upload coordinator's entry points return
 * early.
 */
package mitavo.analytics.monitor;

class PlatformUtil {
  static boolean IsLargeDataSupported() {
    return false;
  }
}
