/*
 * Robolectric tests for the stop screen, which is resolved from the manifest's launcher entry
 * rather than named directly. The launch helper rebuilds the activity until it draws the wanted
 * branch, because a creation can come up in either the Dio branch or the Jou branch. Each test
 * then drives the lifecycle through the controller and moves main-looper time forward. After each
 * step it checks view visibility, the vibrator shadow's state, the countdown text, and the
 * broadcast and finish that follow the countdown.
 */
package in.norlaro.android.theworld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class StopActivityTest {

	/** Creates the screen from the manifest's launcher entry until it draws the wanted branch. */
	private ActivityController<? extends StopActivity> launch(boolean jou) throws Exception {
		// The class comes from the launch intent, so these tests follow whichever StopActivity
		// subclass the manifest launches; asSubclass throws if the launcher is not a StopActivity.
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends StopActivity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(StopActivity.class);
		// ran equal to 1 marks the Jou branch, so the comparison accepts a creation whose branch
		// matches jou whether jou is true or false; up to 300 creations are tried.
		for (int i = 0; i < 300; i++) {
			ActivityController<? extends StopActivity> controller = Robolectric.buildActivity(screen, intent).create();
			if ((controller.get().ran == 1) == jou) {
				return controller;
			}
			// A launch of the other branch is dropped before its rise can end and start its timers.
			controller.get().lytG.clearAnimation();
		}
		// Reached only when all 300 creations drew the other branch.
		throw new AssertionError("no launch drew the wanted branch");
	}

	/**
	 * The shadow exposes the pattern, repeat index and cancelled state that the real Vibrator does
	 * not report.
	 */
	private static ShadowVibrator vibrator(Activity activity) {
		return shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
	}

	private static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	private static String timer(Activity activity) {
		return ((TextView) activity.findViewById(R.id.txtTimer)).getText().toString();
	}

	@Test
	public void launchShowsEffectRisingDioAndVibrates() throws Exception {
		// Only create() has run, so the rise animation is still attached and has not ended.
		ActivityController<? extends StopActivity> controller = launch(false);
		StopActivity activity = controller.get();

		assertEquals(View.VISIBLE, visibility(activity, R.id.imgEfct));
		assertTrue(activity.findViewById(R.id.imgEfct).getAnimation() instanceof AlphaAnimation);
		assertEquals(View.VISIBLE, visibility(activity, R.id.imgGazouDio));
		assertEquals(View.GONE, visibility(activity, R.id.imgGazouJou));
		assertTrue(activity.findViewById(R.id.lytGazouDio).getAnimation() instanceof TranslateAnimation);
		assertEquals("10", timer(activity));
		assertEquals(View.GONE, visibility(activity, R.id.txtTimer));
		ShadowVibrator vibrator = vibrator(activity);
		assertTrue(vibrator.isVibrating());
		// A repeat index of 0 loops the whole 50/100 ms pattern until it is cancelled, so the buzz
		// lasts as long as the rise.
		assertArrayEquals(new long[] { 50, 100 }, vibrator.getPattern());
		assertEquals(0, vibrator.getRepeat());

		// Home while the figure rises stops the buzz, and coming back starts it again.
		controller.start().resume().pause().stop();
		assertFalse(vibrator.isVibrating());
		controller.restart().resume();
		assertTrue(vibrator.isVibrating());
		assertEquals(0, vibrator.getRepeat());
	}

	@Test
	public void riseEndShowsReversalAndCountsDown() throws Exception {
		// Making the activity visible lets the rise run to its end, which cancels the looping
		// buzz, plays one 50 ms pulse, swaps in the reversal image and shows the timer.
		StopActivity activity = launch(false).visible().get();

		assertTrue(vibrator(activity).isCancelled());
		assertEquals(50, vibrator(activity).getMilliseconds());
		assertEquals(View.VISIBLE, visibility(activity, R.id.imgGDioReversal));
		assertEquals(View.GONE, visibility(activity, R.id.imgEfct));
		assertEquals(View.GONE, visibility(activity, R.id.imgGazouDio));
		assertEquals(View.VISIBLE, visibility(activity, R.id.txtTimer));
		// Idling without moving the clock leaves "10"; each elapsed second takes one off, so 1 s
		// gives "9" and 9 more give "0".
		ShadowLooper.idleMainLooper();
		assertEquals("10", timer(activity));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("9", timer(activity));
		ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
		assertEquals("0", timer(activity));
		assertEquals(View.GONE, visibility(activity, R.id.imgLang));
	}

	@Test
	public void afterZeroShowsLanguageThenBroadcastsAndCloses() throws Exception {
		StopActivity activity = launch(false).visible().get();
		// At 10 s the count reaches zero and nothing vibrates.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertFalse(vibrator(activity).isVibrating());

		// One second past zero, the language image replaces the timer and the buzz resumes, but
		// nothing has been broadcast and the screen is not closing yet.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(View.VISIBLE, visibility(activity, R.id.imgLang));
		assertEquals(View.GONE, visibility(activity, R.id.txtTimer));
		assertTrue(vibrator(activity).isVibrating());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
		assertFalse(activity.isFinishing());

		// Two seconds later the "TheWorld" broadcast goes out and the activity finishes.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals("TheWorld", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void jouBranchShowsJouAndCountsThreeSeconds() throws Exception {
		// The Jou branch starts its count at "3" instead of "10" and shows the Jou images in place
		// of the Dio ones.
		ActivityController<? extends StopActivity> controller = launch(true);
		StopActivity activity = controller.get();
		assertEquals(View.VISIBLE, visibility(activity, R.id.imgGazouJou));
		assertEquals(View.GONE, visibility(activity, R.id.imgGazouDio));
		assertEquals("3", timer(activity));

		controller.visible();
		assertEquals(View.VISIBLE, visibility(activity, R.id.imgGJouReversal));
		assertEquals(View.GONE, visibility(activity, R.id.imgGDioReversal));
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals("0", timer(activity));
	}

	@Test
	public void backIsSwallowedOtherKeysAreNot() throws Exception {
		StopActivity activity = launch(false).get();

		// Back returns true, which consumes it, and the screen does not finish; volume up returns
		// false, so the key still passes on to the system.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(activity.isFinishing());
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
	}
}
