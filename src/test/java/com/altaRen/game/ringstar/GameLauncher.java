/*
 * Not an assertion test. It drives the activity by hand with only create, start and resume,
 * leaving out setup's postCreate and visible steps. It then prints the toast, the layout's
 * children and the banner's state for a person to read.
 */
package com.altaRen.game.ringstar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RelativeLayout;

import com.cauly.android.ad.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts the game screen as Android would (create, start, resume) and prints what it holds. */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	@Test
	public void start() {
		CustomUnityPlayerActivity activity = Robolectric.buildActivity(CustomUnityPlayerActivity.class)
				.create().start().resume().get();
		// Lets the startup's posted tasks run before anything is printed.
		shadowOf(Looper.getMainLooper()).idle();
		RelativeLayout zlayout = activity.findViewById(R.id.zlayout);
		// Takes child 1 to be the banner, as the activity test checks; a different layout makes
		// this cast fail.
		AdView banner = (AdView) zlayout.getChildAt(1);
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < zlayout.getChildCount(); i++) {
			System.out.println("zlayout child " + i + ": " + zlayout.getChildAt(i).getClass().getName());
		}
		System.out.println("banner: " + (banner.getVisibility() == android.view.View.VISIBLE ? "shown" : "hidden")
				+ ", " + (banner.loading ? "loading" : "not loading"));
	}
}
