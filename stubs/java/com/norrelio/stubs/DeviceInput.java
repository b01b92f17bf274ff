/*
 * STAND-IN for the device's input dispatcher. An injected event goes to the focused window on the
 * main thread, and the injecting thread waits for it; under Robolectric the input service answers
 * nothing, so an injected key (the camera motion sensor's F12) would reach no window at all. Used
 * with @Config(shadows = DeviceInput.class).
 */
package com.norrelio.stubs;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

@Implements(InputManagerGlobal.class)
public class DeviceInput extends ShadowInputManagerGlobal {
	@Implementation
	protected boolean injectInputEvent(InputEvent event, int mode) throws Exception {
		FutureTask<Boolean> dispatch = new FutureTask<Boolean>(() -> ShadowUiAutomation.injectInputEvent(event));
		new Handler(Looper.getMainLooper()).post(dispatch);
		return dispatch.get(20, TimeUnit.SECONDS);
	}
}
