/*
 * Collects processor, memory, locale, screen, OS and Java runtime details into an OSInfoObject.
 * GetOSInfo runs each gatherer in turn on the same object. Each gatherer catches and logs its own
 * errors, so a failure leaves only that group's fields at their defaults and the others still
 * filled. The outer catch is a second guard, and the object is returned either way.
 */
package mitavo.analytics.monitor;

import com.sun.management.OperatingSystemMXBean;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.lang.management.ManagementFactory;

class OSInfo {
	static OSInfoObject GetOSInfo(ILogAnalyticsMonitor log) {
		OSInfoObject info = new OSInfoObject();

		try {
			GetArchitecture(info, log);

			GetPhysicalMemoryAndProcessors(info, log);

			GetCultureInformation(info, log);

			GetScreenInformation(info, log);

			GetOSInformation(info, log);

			GetJavaInformation(info, log);

			GetDeviceModelManufacturerAndKernel(info, log);

		} catch (Throwable t) {
			// Reached only if something escapes the per-group handlers; info is still returned
			// with whatever was set.
			log.logError("Failed to obtain environment information. Error message is: " + t.getLocalizedMessage());
		}

		return info;
	}

	private static void GetArchitecture(OSInfoObject info, ILogAnalyticsMonitor log) {
		try {
			info.Architecture = getPropertySafe("os.arch");
		} catch (Throwable t) {
			log.logError("Unable to retreive OS architecture");
		}
	}

	private static void GetPhysicalMemoryAndProcessors(OSInfoObject info, ILogAnalyticsMonitor log) {
		try {
			info.NumberOfProcessors = Runtime.getRuntime().availableProcessors();
			// If the cast below fails, TotalMemory keeps this JVM heap limit; on success it is
			// overwritten with the physical memory size.
			info.TotalMemory = Runtime.getRuntime().maxMemory();

			// Sun specific API; replaces the JVM max memory with the physical memory size
			info.TotalMemory = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalPhysicalMemorySize();

		} catch (Throwable t) {
			log.logError("Unable to retreive memory and processor information");
		}
	}

	private static void GetCultureInformation(OSInfoObject info, ILogAnalyticsMonitor log) {
		try {
			// Read the locale directly from the system properties
			info.Language = getPropertySafe("user.language");
			info.Country = getPropertySafe("user.country");
		} catch (Throwable t) {
			log.logError("Unable to retreive culture information");
		}
	}

	private static void GetScreenInformation(OSInfoObject info, ILogAnalyticsMonitor log) {
		try {
			// In a headless environment no screen fields are set, so they stay 0.
			if (!GraphicsEnvironment.isHeadless()) {
				GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
				// Width and height come from the default screen only, even when several screens
				// are counted.
				info.NumberOfScreens = env.getScreenDevices().length;
				GraphicsDevice device = env.getDefaultScreenDevice();
				if (device != null) {
					DisplayMode mode = device.getDisplayMode();
					if (mode != null) {
						info.ScreenResWidth = mode.getWidth();
						info.ScreenResHeight = mode.getHeight();
					}
				}

				// DPI is read even when no default device or display mode was found.
				info.DPI = Toolkit.getDefaultToolkit().getScreenResolution();

			}
		} catch (Throwable t) {
			log.logError("Unable to retreive screen information");
		}
	}

	private static void GetOSInformation(OSInfoObject info, ILogAnalyticsMonitor log) {
		try {
			info.OSVersion = getPropertySafe("os.version");
			info.Platform = getPropertySafe("os.name");
		} catch (Throwable t) {
			log.logError("Unable to retreive OS information");
		}
	}

	private static void GetJavaInformation(OSInfoObject info, ILogAnalyticsMonitor log) {
		try {
			info.JavaVersion = getPropertySafe("java.version");
			info.JavaVendor = getPropertySafe("java.vendor");
			info.JVMVersion = getPropertySafe("java.vm.version");
			info.JVMVendor = getPropertySafe("java.vm.vendor");
		} catch (Throwable t) {
			log.logError("Unable to retreive java information");
		}
	}

	private static void GetDeviceModelManufacturerAndKernel(OSInfoObject info, ILogAnalyticsMonitor log) {
		// No standard java props for these
	}

	/**
	 * Returns an empty string both when the property is unset and when reading it throws, such as
	 * a SecurityException, so callers never store null.
	 */
	private static String getPropertySafe(String key) {
		try {
			String prop = System.getProperty(key);
			return (prop != null ? prop : "");
		} catch (Exception e) {
			return "";
		}
	}
}
