/*
 * Plain holder for environment details filled by OSInfo; numeric fields stay 0 when unavailable,
 * and KernelVersion, Manufacturer and Model stay null because OSInfo never sets them.
 */
package mitavo.analytics.monitor;

class OSInfoObject {
	String Architecture;
	int NumberOfProcessors;
	long TotalMemory;
	String Language;
	String Country;
	int ScreenResWidth;
	int ScreenResHeight;
	int DPI;
	int NumberOfScreens;
	String OSVersion;
	String Platform;
	String JavaVersion;
	String JavaVendor;
	String JVMVersion;
	String JVMVendor;
	String KernelVersion;
	String Manufacturer;
	String Model;
}
