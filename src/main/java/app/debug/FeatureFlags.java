/*
 * Reads system properties once, when the class loads, into static flags that then stay fixed for
 * the life of the process.
 */
package app.debug;

import android.os.SystemProperties;

public class FeatureFlags {

	/**
	 * Falls back to 2 when the property is unset, so debugEnabled and verboseEnabled both start
	 * true.
	 */
	private static final int debugLevel = SystemProperties.getInt("persist.sys.pos.debug_level", 2);
	/**
	 * A debuggable build (ro.debuggable = 1) turns this on at any level; level 0 on a
	 * non-debuggable build turns it off.
	 */
	public static final boolean debugEnabled = (debugLevel > 0) || (SystemProperties.getInt("ro.debuggable", 0) == 1);
	/**
	 * Needs level 2 or more, so with level 1 on a non-debuggable build debugEnabled is true but
	 * this is false.
	 */
	public static final boolean verboseEnabled = (debugLevel > 1) || (SystemProperties.getInt("ro.debuggable", 0) == 1);
	public static final boolean multiListeners = SystemProperties.getBoolean("ro.pos.spt_multi_listeners", false);

	public static final boolean dectCardKeyInput = SystemProperties.getBoolean("ro.pos.spt_dectcard_keyinput", false);
	public static final boolean printByBatLevel = SystemProperties.getBoolean("ro.pos.spt_print_by_bat_level", false);
	public static final boolean printStepByKey = SystemProperties.getBoolean("ro.pos.spt_print_step_by_key", false);


}
