/*
 * Holds app-wide settings as static fields that any class can read without an instance: key
 * strings, feature switches, defaults and an optional server override. The encoded keys are
 * decrypted once, when the class is first initialized. serviceUrl rewrites service addresses
 * against serverUrl each time it is called, so a change to serverUrl affects every later call.
 */
package net.dranevex;

import arx.net.dranevex.utils.CipherUtil;

/**
 * Conditional constant values that are used across android activities.
 * 
 */
public class AppConfig {
	
	/**
	 * Each entry goes through CipherUtil.decrypt during class initialization. An exception thrown
	 * there surfaces as a class initialization error the first time AppConfig is used, from
	 * whichever field was read.
	 */
	public static final String[] encodedKeys = 
		new String[] {

		CipherUtil.decrypt("/Jkm0Kpq6hDufU5m1/GEbXFdKxDARsiYKhq3+T+a/1zmZ+Onr31zDaFI1OxyhsUH"),
		CipherUtil.decrypt("SbB3bOEOBpIQm4SsjnKFGR4aFruxbljv09eusdzI1tG3bhMa++eq0HkT7EKEzEH2"),
		CipherUtil.decrypt("KPQRgmSHN9h1+YbaSYCGAmWrBMsADYlz2CpD88s8l4I4AVuqa1Jkb49XrMC6xDnv"),
		CipherUtil.decrypt("58duMe54L70N69bFGRhh3t3xSMR1rUZBYudWvLbjXcs9nRQs6E5TbVHtL3RMICiH"),
		CipherUtil.decrypt("WtzSo3l8wYvV050OzOTEJQ0xhr1xG1cTPfed8sM4w9mZx7E0G6VoKN32HvDblHjU"),
		CipherUtil.decrypt("hnrcvwh8CwEoigx7a+qLkk6fwqsDcGHkdQcPBoN+VVP7HM9ydiMIK9ke1r2fj98F"),
		CipherUtil.decrypt("oKpcr1AOO6XTaqAp5V/U8Jw5x7qT+IQtMY6XB9DiVHwIkk+rkPRgqex0glPP7HfC")
	};
	
    /**
     * Four base64 strings, each concatenated from several literals. The array is not final, so its
     * reference and its elements can be replaced at run time.
     */
    public static String[] publicKeys = new String[]{

    	"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxRnegDo2VlWudInRyjwivks7odzNDCY+WseyWSRZ" +
		"AHSbwdlvRSvxrdZSJ3Du7TYgkWCyNfLUiSI0UH8OWlqi7QOXtclOYFobUS8xYKksfdKGdcW6To2XbUEfP3Mx" +
		"X5Od775iCcuriKmKsXWhVrj73b9nS3cr7Gz7O1DLXUxp6GQSaiY/QkdC0lzdTNFUQ6a7UyFdqyR3WOqiwa63" +
		"t7biHlKU1D/OhImsLq0k7oF/ZWxtmkd3YbweuhaYDuh1AcPMYhTottSrUS86IGftoZpsc1vfaWl66zjZlbuS" +
		"uoCr/z3bzQ0pCPC0Y0h3LxnQCeD387qe4oqC3Z79JFiBrRUCLwIDAQAB"
		,
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA7NWS3Eh/xfKBfdi3HRiZ7Ne7HV9xl8R7H1dPSv8Z" +
		"Zgwl8FOZ6alyM8jQGdCprJ6SOoex1M786gPNwuMvCfwTwGbtM87dhR5/uVs938h+4eE2lhCTCQHxj4LjKzUt" +
		"Ve2dKBqkZfPuBsMnBssnFhrpoFgfbX7/Vi3IHnnWDiEFagkDZ4PAgKGBuZ8/OMQZsLLb0yorspvCrkoda/T2" +
		"2y3IWMF/d9UMTJ14YhCLt3y+WHqNMwPnG1zyDhov2dHsvGrkg04zZJzHnaaMiH7RjDTZbO0BJcsWqlB+an5C" +
		"CRyVmM9B8tszytURJAwn+InAMZeIZV9A9PiT817t+zsnm48YCwIDAQAB"
		,
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA6n0GrZTEoMYz3hl1MS98Zbo7ShJcN4CAk697pvFK" +
		"1h5k65j9MwoIZECQic6132u3jbDU+wZY1mhY/vU4pNSB/tk4+oLl/rTaxfh9+bKBfPahV+qS9q1IybeySnIP" +
		"iwdIfLQZDE8LTVuNBJ8RtCyGOxPHTHHCymg0bxifoBzF/6Kai613Dfae75NcEZO5tH8OMJpHvEVuIPNWf3R8" +
		"54rz1T8Ur/ATSRoRsgxmSQwELQ8Nz6zoj+lL96OR9hI0QCr0wzfxppAPTwXmIKxLcjkFHFwgsgRIFTiRutS3" +
		"CeRnlZZTlRp0iH9OUawnbyWjvS6N2ShzST1zyFCB7eZ4SS6r2QIDAQAB"
		,
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqr7D5+L8ObuxFiTvjSFlCr97owzyBy0FlNbtJwPG" +
		"iYve2+p54XferppcVZw/bv4El3ArCZqd7SRKr2qsMuFLfsNkC43FRKK1abSf0jc9spPpL5dpp8TgTsL1/9Gp" +
		"tXS8EeCWITGF1y0FTRI5wKxE7ZBlUA2GXcUUYN7f2yjMha1fp0Zhh6XOB6xSTl7DFdw9P4CgxLOu4pczrobg" +
		"pz+jD/uR6NaZQ4ns5SWlaFTt5TlabAY4pjyygfSkeWqjFXEMyWo2/ICAm7LeZ7yhhi89J7K8PgdvTWAITUJq" +
		"QfYg4Yt6Tephut0ixIlbg16d2aKTNfnFc2ma4ii+zLm5zSxHvwIDAQAB"
    };

    /**
     * Package-private, so only classes in net.dranevex can read or change it.
     */
    static boolean debugMode = false;

    /**
     * The switches and defaults below are public, static and not final, so any class can change
     * them at run time and later readers see the new value.
     */
    public static boolean registrationEnabled = false;

    public static int defaultTheme = 0;

    public static boolean soundEnabled = true;

    /**
     * Package-private like debugMode, so code outside net.dranevex cannot read or change it.
     */
    static int timeoutMillis = 3000;

    public static boolean safeBrowserEnabled = true;

    public static boolean safeVideosEnabled = true;

    public static boolean inactiveHoursEnabled = false;

    /**
     * Shares the array object of Constants.COUNT_LIMIT_OPTIONS_MS rather than a copy. Final fixes
     * only the reference, so writing an element through either name changes it for both.
     */
    public static final int[] intervalOptions = Constants.COUNT_LIMIT_OPTIONS_MS;

    /**
     * Scheme, host and port that replace those of every service URL, e.g. "http://127.0.0.1:8080";
     * null keeps each URL as written.
     */
    public static String serverUrl = null;

    /**
     * Returns url unchanged while serverUrl is null. Otherwise it keeps everything from the first
     * '/' after the scheme separator and puts serverUrl in front of it.
     */
    public static String serviceUrl(String url) {
        if (serverUrl == null)
            return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return serverUrl + (path < 0 ? "" : url.substring(path));
    }


}
