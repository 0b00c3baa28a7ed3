package net.dranevex;

public class Constants {

	/**
	 * The interval choices of the settings spinners (5, 15, 30 and 60 minutes), one per entry of
	 * the interval_options array.
	 */
	public static final int[] COUNT_LIMIT_OPTIONS_MS = {300000, 900000, 1800000, 3600000};
}
