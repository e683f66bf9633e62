/*
 * Launches FlashlightActivity under Robolectric for each test, drives it with synthetic touches on
 * the on/off button and the SOS switch, and opens menu items through the shadow activity. Private
 * fields are read by reflection, and the light's state is the camera's flash mode. Timed blinking
 * is measured in real time by polling that mode every 5 ms, so those tests wait on the activity's
 * own blink timing. The y position is kept across drag calls within a test, so each drag continues
 * from where the last one let go.
 */
package com.obnerex.fex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** What FlashlightActivity does, run as Robolectric starts it; the light is the camera's flash mode. */
@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {
	private static final String ON = Camera.Parameters.FLASH_MODE_TORCH;
	private static final String OFF = Camera.Parameters.FLASH_MODE_OFF;

	private ActivityController<FlashlightActivity> controller;
	private FlashlightActivity activity;
	/**
	 * Starting touch height for the SOS switch; each move shifts it by 10, so drag(3) then drag(8)
	 * ends at 610.
	 */
	private int y = 500;

	@Before
	public void launch() {
		// Gives every sound source a 50 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, 0));
		controller = Robolectric.buildActivity(FlashlightActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * T is inferred from the assignment target, so a field of another type fails with a
	 * ClassCastException at the caller.
	 */
	private <T> T field(String name) {
		return ReflectionHelpers.getField(activity, name);
	}

	private String light() {
		return ((Camera) field("camera")).getParameters().getFlashMode();
	}

	private static MotionEvent event(int action, int y) {
		// Arguments are down time, event time, action, x, y and meta state; x is always 0 here.
		return MotionEvent.obtain(0, 0, action, 0, y, 0);
	}

	private void tap() {
		View button = activity.findViewById(R.id.on_off_button);
		button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0));
		button.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0));
	}

	/** Drags the switch by the given number of moves, down when positive, and lets go. */
	private void drag(int moves) {
		View sosSwitch = activity.findViewById(R.id.sos_switch);
		sosSwitch.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, y));
		for (int i = 0; i < Math.abs(moves); i++) {
			// signum keeps the direction, so drag(-8) moves the finger 80 px up.
			y += Integer.signum(moves) * 10;
			sosSwitch.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, y));
		}
		sosSwitch.dispatchTouchEvent(event(MotionEvent.ACTION_UP, y));
	}

	private static long now() {
		// nanoTime is monotonic, so wall-clock changes cannot skew the measured gaps.
		return System.nanoTime() / 1000000;
	}

	/** Times in ms, from the call, of up to count changes of the light from before, within limit ms. */
	private List<Long> toggles(String before, int count, long limit) throws InterruptedException {
		List<Long> times = new ArrayList<>();
		long start = now();
		String last = before;
		// Ends at count changes or after limit ms, whichever comes first; an empty list means the
		// light held steady for the whole window.
		while (times.size() < count && now() - start < limit) {
			Thread.sleep(5);
			// Comparing against the last seen mode counts each change once, and the 5 ms sleep
			// bounds each time's error to a few ms.
			if (!Objects.equals(last, light())) {
				last = light();
				times.add(now() - start);
			}
		}
		return times;
	}

	private Dialog select(int menuItem) {
		shadowOf(activity).clickMenuItem(menuItem);
		// Runs the queued main-thread work so the dialog is shown before the latest dialog is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private void close(Dialog dialog) {
		dialog.dismiss();
		// Idling lets the dismiss handling run before the next assertion reads the light.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchOpensAndTapsToggleTheTorchWithSounds() {
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// Bottom padding tracks the switch's position: after three 10 px moves down it drops from
		// 46 to 40.
		assertEquals(46, activity.findViewById(R.id.sos_switch).getPaddingBottom());
		MediaPlayer release = field("releaseSound");
		MediaPlayer press = field("pressSound");
		assertEquals(R.raw.press, shadowOf(press).getSourceResId());
		assertEquals(R.raw.release, shadowOf(release).getSourceResId());

		View button = activity.findViewById(R.id.on_off_button);
		button.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0));
		assertTrue(press.isPlaying());
		assertTrue(!release.isPlaying());
		button.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 0));
		assertTrue(release.isPlaying());
		assertEquals(ON, light());
		tap();
		assertEquals(OFF, light());

		Camera camera = field("camera");
		// Stopping must release the camera and bring both players to END.
		controller.stop();
		assertTrue(shadowOf(camera).isReleased());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(press).getState());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(release).getState());
	}

	@Test
	public void switchSelectsSosAtItsBottomEndAndTorchAtItsTop() throws InterruptedException {
		tap();
		drag(3);
		assertEquals(40, activity.findViewById(R.id.sos_switch).getPaddingBottom());
		// Three moves do not reach the SOS end, so the torch stays steady.
		assertTrue(toggles(ON, 1, 600).isEmpty());

		drag(8);
		List<Long> times = toggles(ON, 3, 2000);
		assertEquals(3, times.size());
		// blink is the gap from the first change to the second, delay from the second to the
		// third; the pattern needs a long gap followed by a shorter one.
		long blink = times.get(1) - times.get(0), delay = times.get(2) - times.get(1);
		assertTrue(blink + " then " + delay, blink >= 350 && delay < blink);
		// Let go at the SOS end again: the running blinker is replaced, not joined by a second one.
		String before = light();
		drag(1);
		// A second blinker running alongside would add changes and shorten these 350, 150, 350 ms
		// gaps.
		times = toggles(before, 4, 2000);
		assertEquals(times.toString(), 4, times.size());
		assertTrue(times.toString(), times.get(1) - times.get(0) >= 350
				&& times.get(2) - times.get(1) >= 150 && times.get(3) - times.get(2) >= 350);

		drag(-8);
		assertEquals(ON, light());
		assertTrue(toggles(ON, 1, 900).isEmpty());
		tap();
		assertEquals(OFF, light());
	}

	@Test
	public void buttonStartsAndStopsSosEvenAfterStrobe() throws InterruptedException {
		Dialog strobe = select(R.id.menu_storbe);
		((SeekBar) strobe.findViewById(R.id.strobe_seekbar)).setProgress(0);
		close(strobe);
		// Moving to SOS while the light is off leaves it off; only the button starts the pattern.
		drag(8);
		assertEquals(OFF, light());

		tap();
		assertEquals(3, toggles(OFF, 3, 1500).size());
		tap();
		assertEquals(OFF, light());
		assertTrue(toggles(OFF, 1, 900).isEmpty());
	}

	@Test
	public void strobeBlinksAtTheStoredIntervalSetBySlider() throws InterruptedException {
		Dialog strobe = select(R.id.menu_storbe);
		List<Long> times = toggles(light(), 3, 2000);
		assertEquals(3, times.size());
		assertTrue(times.toString(), times.get(2) - times.get(1) >= 330);
		SeekBar seekbar = strobe.findViewById(R.id.strobe_seekbar);
		assertEquals(1920, seekbar.getMax());
		// Default progress 1540 sits 380 below the maximum.
		assertEquals(1920 - 380, seekbar.getProgress());

		seekbar.setProgress(1700);
		// Progress 1700 is 220 below the maximum of 1920, and 80 less than that, 140, is the
		// stored interval.
		assertEquals(220 - 80, PreferenceManager.getDefaultSharedPreferences(activity)
				.getInt(activity.getString(R.string.key_strobe_interval), -1));
		// Waits for the strobe to turn the light on, so the check after closing proves that
		// closing turns it off.
		if (!ON.equals(light())) {
			toggles(OFF, 1, 1000);
		}
		close(strobe);
		assertEquals(OFF, light());
		assertTrue(toggles(OFF, 1, 2000).isEmpty());
		tap();
		assertEquals(ON, light());
		tap();

		select(R.id.menu_storbe);
		// Reopening blinks at the stored 140 ms, well under the 330 ms bound of the default.
		times = toggles(light(), 3, 2000);
		assertEquals(3, times.size());
		assertTrue(times.toString(), times.get(2) - times.get(1) < 330);
	}

	@Test
	public void aboutShowsNameAndVersion() {
		AlertDialog about = (AlertDialog) select(R.id.menu_about);
		assertEquals(activity.getString(R.string.about_title), shadowOf(about).getTitle());
		String text = ((TextView) about.findViewById(R.id.about_text)).getText().toString();
		assertTrue(text, text.contains(activity.getString(R.string.app_name))
				&& text.contains(activity.getString(R.string.app_version)));
		assertEquals(activity.getString(R.string.done),
				about.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}
}
