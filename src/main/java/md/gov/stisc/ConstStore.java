/*
 * Holds fixed endpoints for the home page, updates, proxy selection, allowed sites, keystore,
 * timestamping and renewal, plus the loopback host name and its HTTP and HTTPS ports.
 */
package md.gov.stisc;

public final class ConstStore {
	public static final String homeUrl = "http://homepage.example";
	public static final String updateBaseUrl = "http://cdn.example/MoldSignSetup/";
	public static final String proxySelectorUrl = "https://agency.example/";
	public static final String allowedSitesUrl = "http://update.example/DesktopSuite/accessList.jar";
	public static final String localhostJksUrl = "http://update.example/DesktopSuite/localhostDNS.jks";

	/**
	 * The port in this base URL equals localHttpPort; change both together.
	 */
	public static final String localBaseUrl = "http://loopback.example:18480";
	public static final String timeStampUrl = "http://timestamp.example/moldsign2/";
	public static final String localHostServer = "loopback.example";
	public static final int localHttpPort = 18480;
	public static final int localHttpsPort = 18443;

	public static final String renewalUrl = "https://refresh.example/renewal/";
}
