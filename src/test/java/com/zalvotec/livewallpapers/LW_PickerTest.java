/*
 * Checks that the app's launcher entry opens LW_Picker, that bringing it up shows its toasts and
 * asks the system live wallpaper chooser for a result, and that any returned result, even a
 * cancel, closes the picker.
 */
package com.zalvotec.livewallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LW_PickerTest {

	@Test
	public void launcherStartsPickerWhichOpensTheChooserAndClosesOnItsReturn() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(LW_Picker.class.getName(), launch.getComponent().getClassName());

		// setup() runs create, start and resume, so the toasts and the chooser request are already
		// recorded by the shadows when the checks below run.
		Activity picker = Robolectric.buildActivity(LW_Picker.class, launch).setup().get();

		assertEquals(5, ShadowToast.shownToastCount());
		assertEquals("Pick Ocean Live Wallpaper in the list to set it as your wallpaper",
			ShadowToast.getTextOfLatestToast());
		IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals("android.service.wallpaper.LIVE_WALLPAPER_CHOOSER", chooser.intent.getAction());

		// A cancel with no data is fed back as the chooser's reply.
		shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
		assertTrue(picker.isFinishing());
	}
}
