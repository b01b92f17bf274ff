/*
 * STAND-IN for the platform's native key code names. On a device KeyEvent.keyCodeToString asks
 * native code for a key's name; under Robolectric that native answers nothing, so every key reads
 * as a bare number. This shadow names each key after its KeyEvent.KEYCODE_ constant, as the
 * platform does. Used with @Config(shadows = DeviceKeyEvent.class).
 */
package com.norrelio.stubs;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyEvent;

@Implements(KeyEvent.class)
public class DeviceKeyEvent extends ShadowKeyEvent {
	private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

	static {
		for (Field field : KeyEvent.class.getFields()) {
			if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class
					&& Modifier.isStatic(field.getModifiers())) {
				try {
					NAMES.putIfAbsent(field.getInt(null), field.getName().substring("KEYCODE_".length()));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}

	@Implementation
	protected static String nativeKeyCodeToString(int keyCode) {
		return NAMES.get(keyCode);
	}
}
