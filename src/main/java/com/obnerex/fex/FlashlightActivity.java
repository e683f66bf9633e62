/*
 * Runs the camera flash as a steady torch, an SOS blinker or a strobe from one activity. The
 * on/off button's listener flips isFlashOn and starts or cancels a FlasherThread. The draggable
 * SOS switch picks torch or SOS mode, and the menu starts strobe mode, whose seek bar replaces the
 * strobe timing. FlasherThread toggles the flash and sleeps through currentSequence while the
 * light is on and the mode is SOS or strobe. The camera and sounds are acquired in onStart and
 * released in onStop.
 */
package com.obnerex.fex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class FlashlightActivity extends Activity implements View.OnTouchListener {
	/**
	 * Bottom padding of the switch image at its lower end; releasing the drag at this value
	 * selects SOS.
	 */
	private final static int MIN_PADDING = 0;

	/**
	 * Padding at the upper end, which selects torch; sosSwitchOff also puts the switch here.
	 */
	private final static int MAX_PADDING = 46;

	/**
	 * FlasherThread keeps looping only while currentMode holds the SOS or strobe value.
	 */
	private final static int MODE_TORCH = 1;

	private final static int MODE_STROBO = 3;

	private final static int MODE_SOS = 2;

	private ImageButton flashlightButton;

	private ImageView sosSwitch;

	private static final int SOS_SHORT_BLINK = 400;

	private static final int SOS_SHORT_DELAY = 200;

	private static final int SOS_LONG_BLINK = 800;

	private static final int SOS_LONG_DELAY = 400;
	
	// alternating on/off durations in ms: three short, three long, three short
	private static final long[] SOS_SEQUENCE = {
		SOS_SHORT_BLINK, SOS_SHORT_DELAY,
		SOS_SHORT_BLINK, SOS_SHORT_DELAY,
		SOS_SHORT_BLINK, SOS_SHORT_DELAY,
		SOS_LONG_BLINK, SOS_LONG_DELAY,
		SOS_LONG_BLINK, SOS_LONG_DELAY,
		SOS_LONG_BLINK, SOS_LONG_DELAY,
		SOS_SHORT_BLINK, SOS_SHORT_DELAY,
		SOS_SHORT_BLINK, SOS_SHORT_DELAY,
		SOS_SHORT_BLINK, SOS_SHORT_DELAY
	};
	
	/**
	 * Added when strobe starts and subtracted when the seek bar saves, so the preference stores
	 * the delay minus 80 ms.
	 */
	private static final int MIN_STROBO = 80;

	/**
	 * Seek bar maximum; the delay is 1920 minus progress, so progress 0 gives 1920 ms and progress
	 * 1920 gives 0 ms.
	 */
	private static final int MAX_STROBO = 1920;

	private static final int DEFAULT_STROBO = 300;
	
	private static final String TAG = "Flashlight Extreme";

	private static final boolean DEBUG = true;

	private Dialog strobeDialog;

	private MediaPlayer releaseSound;

	private MediaPlayer pressSound;

	private SharedPreferences sharedPreferences;

	/**
	 * Read by FlasherThread in its loop condition, so changing it away from SOS or strobe stops
	 * blinking after the current sleep.
	 */
	private int currentMode;

	/**
	 * Durations in ms, one per flash toggle; volatile because the UI thread replaces it while
	 * FlasherThread reads it.
	 */
	private volatile long[] currentSequence;

	private int currentPadding;

	/**
	 * Index of the duration last used; FlasherThread advances it before each toggle.
	 */
	private int sequenceIndex;

	private int currentY;

	private Camera camera;

	/**
	 * Whether the user has the light switched on; isOn is the flash's actual state and flips on
	 * every blink.
	 */
	private boolean isFlashOn;

	private int previousY;

	/**
	 * Starting from off, each toggle makes the even sequence indices on-times and the odd ones
	 * off-times.
	 */
	private boolean isOn;

	private volatile FlasherThread flasherThread;

	private volatile int currentDelay;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// hide status bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// hide title bar
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// set content view first time
		setContentView(R.layout.main);

		flashlightButton = findViewById(R.id.on_off_button);
		sosSwitch = findViewById(R.id.sos_switch);
		currentMode = MODE_TORCH;

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(FlashlightActivity.this);

		// Returning true on ACTION_DOWN is what lets the button receive the matching ACTION_UP.
		flashlightButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				boolean eventUsed = false;
				int action = me.getAction();
				if (action == MotionEvent.ACTION_UP) {
					// up - start whatever is selected
					if (releaseSound != null) {
						releaseSound.start();
					}
					// Flipped before the switch, so the flasher started below sees the light on.
					isFlashOn = !isFlashOn;
					switch (v.getId() | currentMode) {
					case R.id.on_off_button:
						if (!isFlashOn) {
							flasherThread.cancel();
							flashlightOff();
						} else {
							flasherThread = new FlasherThread();
							flasherThread.start();
						}
						break;
					case R.id.sos_switch:
						toggleFlashlight();
						break;
					}
					eventUsed = true;
				} else if (action == MotionEvent.ACTION_DOWN) {
					// down - play the press sound
					if (pressSound != null) {
						pressSound.start();
					}
					eventUsed = true;
				}
				return eventUsed;
			}
		});

		// The activity's own onTouch handles dragging the switch.
		sosSwitch.setOnTouchListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = false;
        switch (item.getItemId()) {
			// Resets the switch to the torch position and cancels an SOS flasher, which exits once
			// its current sleep ends.
			case R.id.menu_storbe: {
				sosSwitchOff();
				if (currentMode == MODE_SOS) {
					if (flasherThread != null) {
						flasherThread.cancel();
					}
				}

				// Forced on because FlasherThread's loop exits at once while isFlashOn is false.
				isFlashOn = true;
				currentMode = MODE_STROBO;

				currentDelay = sharedPreferences.getInt(getString(R.string.key_strobe_interval),
						DEFAULT_STROBO);

				// With nothing stored this gives 300 + 80 = 380 ms on and 380 ms off.
				currentDelay += MIN_STROBO;

				currentSequence = new long[] {
					currentDelay, currentDelay
				};
				flasherThread = new FlasherThread();
				flasherThread.start();
				showStrobeDialog();
				returnValue = true;
			}
				break;
			case R.id.menu_about: {
				showAboutDialog();
				returnValue = true;
			}
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		return returnValue;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The camera stays open until onStop; flashlightOn and flashlightOff use it.
		camera = Camera.open();
		releaseSound = MediaPlayer.create(FlashlightActivity.this, R.raw.release);
		pressSound = MediaPlayer.create(FlashlightActivity.this, R.raw.press);
		FlurryAgent.onStartSession(FlashlightActivity.this, getString(R.string.flurry_key));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// cancel only clears a flag, so the thread exits when its current sleep ends.
		if (flasherThread != null) {
			flasherThread.cancel();
		}
		if (camera != null) {
			camera.release();
		}
		
		if (releaseSound != null) {
			releaseSound.release();
		}
		
		if (pressSound != null) {
			pressSound.release();
		}
		FlurryAgent.onEndSession(FlashlightActivity.this);
	}

	/**
	 * A drag changes the switch's bottom padding, and a release at either end picks a mode. A
	 * release anywhere in between changes nothing.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean returnValue = false;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			returnValue = true;
			if (DEBUG) {
				Log.d(TAG, "ACTION_DOWN");
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (currentPadding == MIN_PADDING) {
				currentMode = MODE_SOS;
				// -1 so the flasher's first advance lands on index 0, the first short blink.
				sequenceIndex = -1;
				currentSequence = SOS_SEQUENCE;

				// Blinking restarts only when the light is on; otherwise just the mode and
				// sequence are set.
				if (isFlashOn) {
					if (flasherThread != null) {
						flasherThread.cancel();
					}
					flasherThread = new FlasherThread();
					flasherThread.start();
				}
			} else if (currentPadding == MAX_PADDING) {
				// Leaving SOS stops the flasher, and a lit light is held steady in torch mode.
				currentMode = MODE_TORCH;

				if (flasherThread != null) {
					flasherThread.cancel();
				}
				if (isFlashOn) {
					flashlightOn();
				}
			}

			returnValue = true;
		} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			returnValue = true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			currentPadding = sosSwitch.getPaddingBottom();
			currentY = (int) event.getRawY();

			// Any move that is not upward, including an unchanged Y, counts as downward. Upward
			// from 12 gives 14, and the next upward move jumps to 46.
			if (currentY < previousY) {
				// up: snaps to the top once past the threshold
				currentPadding = (currentPadding >= 14 ? MAX_PADDING
						: (currentPadding + 2));
				if (DEBUG) {
					Log.d(TAG,
							String.format("ACTION_MOVE (UP): %d",
									currentPadding));
				}
			} else {
				// down: snaps to the bottom once past the threshold
				currentPadding = (currentPadding <= 32 ? MIN_PADDING
						: (currentPadding - 2));
				if (DEBUG) {
					Log.d(TAG, String.format("ACTION_MOVE (DOWN): %d",
							currentPadding));
				}
			}

			// Reapplying the padding on every move makes the image appear to slide.
			sosSwitch.setPadding(0, 0, 0, currentPadding);
			sosSwitch.invalidate();

			previousY = currentY;

			returnValue = true;
		}

		return returnValue;
	}

	private void toggleFlashlight() {
		isOn = !isOn;
		if (isOn) {
			flashlightOn();
		} else {
			flashlightOff();
		}
	}

	private void sosSwitchOff() {
		sosSwitch.setPadding(0, 0, 0, MAX_PADDING);
		sosSwitch.invalidate();
	}

	/**
	 * Torch flash mode keeps the LED lit until it is set to off. Both methods read, change and
	 * write back the camera parameters and are called from the UI thread and from FlasherThread.
	 */
	private void flashlightOn() {
		isOn = true;
		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		camera.setParameters(params);
	}

	private void flashlightOff() {
		isOn = false;
		Camera.Parameters params = camera.getParameters();
		params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(params);
	}

	/**
	 * The dialog is built once and reused, so its listeners act on the activity's current fields
	 * each time it is shown.
	 */
	private void showStrobeDialog() {
		if (strobeDialog == null) {
			strobeDialog = new Dialog(FlashlightActivity.this);
			strobeDialog.setTitle(R.string.strobe);
			LayoutInflater inflater = strobeDialog.getLayoutInflater();
			View view = inflater.inflate(R.layout.seekbar, null);
			strobeDialog.setContentView(view);

			SeekBar strobeSeekbar = view
					.findViewById(R.id.strobe_seekbar);
			strobeSeekbar.setMax(MAX_STROBO);
			// Set only when the dialog is built, e.g. a delay of 380 ms gives progress 1540.
			strobeSeekbar.setProgress(MAX_STROBO - currentDelay);
			strobeSeekbar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onStopTrackingTouch(SeekBar sb) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar sb) {
						}

						@Override
						public void onProgressChanged(SeekBar sb,
								int progress,
								boolean fromUser) {
							// Progress 1540 gives 380 ms, which is stored as 300. FlasherThread
							// picks up the new array when it next reads currentSequence.
							long value = MAX_STROBO - progress;
							currentSequence = new long[] {
									value, value,
							};

							SharedPreferences.Editor editor = sharedPreferences
									.edit();
							editor.putInt(
									getString(R.string.key_strobe_interval),
									(int) (value - MIN_STROBO));
							editor.commit();
						}
					});

			// Closing the dialog ends strobe: the flasher stops, the mode returns to torch and the
			// light goes off.
			strobeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface di) {
					if (flasherThread != null) {
						flasherThread.cancel();
					}

					currentMode = MODE_TORCH;
					isFlashOn = false;
					flashlightOff();
				}
			});
		}
		strobeDialog.show();
	}

	/**
	 * Fills the about text's format placeholders with the app name and version. The Done button
	 * has no listener, so it only closes the dialog.
	 */
	private void showAboutDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog aboutAlertDialog = builder.create();
		aboutAlertDialog.setTitle(getString(R.string.about_title));
		aboutAlertDialog.setIcon(R.drawable.icon);
		ScrollView sv = (ScrollView) ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.about_dialog, null);
		TextView aboutText = sv.findViewById(R.id.about_text);
		aboutText.setText(String.format(getString(R.string.about_text),
				getString(R.string.app_name),
				getString(R.string.app_version)));
		aboutAlertDialog.setView(sv);
		aboutAlertDialog.setButton(getString(R.string.done),
				(DialogInterface.OnClickListener) null);
		aboutAlertDialog.show();
	}

	/**
	 * A Thread cannot be started twice, so every caller creates a new instance before starting it.
	 */
	private class FlasherThread extends Thread {
		private volatile boolean running;

		public void run() {
			running = true;
			// The light being switched off, cancel and a mode change are all checked only between
			// sleeps.
			while (isFlashOn && running
					&& (currentMode == MODE_SOS || currentMode == MODE_STROBO)) {
				// Restores the SOS durations when none are set. The index then wraps, e.g. from 17
				// back to 0 for the 18 SOS entries, or alternates 0, 1 for strobe.
				if (currentMode == MODE_SOS) {
					if (currentSequence == null) {
						currentSequence = SOS_SEQUENCE;
					}
				}
				// advance through the sequence, wrapping at the end
				sequenceIndex = (sequenceIndex + 1) <= (currentSequence.length - 1) ? (sequenceIndex + 1)
						: 0;
				// Toggling before sleeping makes the duration at the new index the length of the
				// new state.
				toggleFlashlight();
				try {
					sleep(currentSequence[sequenceIndex]);
				} catch (InterruptedException e) {
					// An interrupt only cuts the current sleep short; the loop goes on.
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Sets the flag the loop checks without interrupting a sleep in progress.
		 */
		public void cancel() {
			running = false;
		}
	}
}
