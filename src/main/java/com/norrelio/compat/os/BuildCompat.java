package com.norrelio.compat.os;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Describes the device that the player runs on, read once from the device's system properties.
 * An unset property reads as empty, so a device without them takes the generic code paths.
 */
public class BuildCompat {
	/** ro.soc.long_model, such as "MStar M7221". */
	public static final String LONG_SOC_MODEL = SystemProperties.get("ro.soc.long_model", "");

	public static class ADAPI {
		/** ro.adapi.family: AML8726M3-ADAPI, RK3188-ADAPI, RK3288-ADAPI. */
		public static final String FAMILY = SystemProperties.get("ro.adapi.family", "");
		/** ro.adapi.model_name, such as "XDS-1068". */
		public static final String MODEL_NAME = SystemProperties.get("ro.adapi.model_name", "");
		/** ro.adapi.options, comma separated: AVIN, CAM_OV2659, HDMIIN, lightframe, lightgpio, lighttouch. */
		public static final Set<String> OPTIONS;
		/** ro.adapi.factory_defaults, such as "ADAPI_1". */
		public static final String FACTORY_DEFAULTS = SystemProperties.get("ro.adapi.factory_defaults", "");

		static {
			String options = SystemProperties.get("ro.adapi.options", "").trim();
			OPTIONS = Collections.unmodifiableSet(options.isEmpty() ? new HashSet<String>()
					: new HashSet<String>(Arrays.asList(options.split("\\s*,\\s*"))));
		}

		/** The device's stable id. */
		public static String getPlayerId(Context context) {
			return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		/** What the web views' user agent carries of the device. */
		public static String getUserAgentExtra(Context context) {
			return "ADAPI/1.0 (" + FAMILY + "; " + MODEL_NAME + "; " + getPlayerId(context) + ")";
		}
	}
}
