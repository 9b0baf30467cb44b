/*
 * The calls that the suite makes, run against the jar: java -cp target/updater-2.4.14.jar example/SuiteCalls.java
 */
import md.gov.stisc.LogPrivacy;
import md.gov.stisc.Single;
import md.gov.stisc.Updater;

public final class SuiteCalls {

	public static void main(String[] args) {
		// Single.init comes first, setting the platform flags and folders from system properties;
		// standard error is masked before the downloads and the version check run.
		Single.init();
		LogPrivacy.install();
		Updater.startLoadLocalHostJks();
		Updater.startDownloadAllowedUrl();
		Updater.startCheckVersion();
	}
}
