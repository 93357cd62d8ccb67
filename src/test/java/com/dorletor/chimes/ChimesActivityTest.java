/*
 * Robolectric tests of ChimesActivity that watch every buffer written to the shadowed AudioTrack,
 * counting bytes and tracking the loudest 16-bit sample. start registers that listener and sets up
 * the activity. listen then waits for a given amount of new audio and returns its peak, failing if
 * sound stalls. The tests check the copied asset files, the status text, the on/off toggle, the
 * volume slider and a csd that fails to compile. destroy tears the activity down after each test.
 */
package com.dorletor.chimes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class ChimesActivityTest {

	/**
	 * Both are updated by the listener on the audio thread and read by the test thread, hence
	 * volatile.
	 */
	volatile long bytes = 0;
	volatile int peak = 0;
	ActivityController<ChimesActivity> controller;

	ChimesActivity start() {
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				for (int i = 0; i < data.length; i += 2)
					peak = Math.max(peak, Math.abs((short) ((data[i] & 0xff) | data[i + 1] << 8)));
				bytes += data.length;
			}
		});
		controller = Robolectric.buildActivity(ChimesActivity.class).setup();
		return controller.get();
	}

	/** Waits for the given seconds of the csd's stereo sound at 44100 Hz; returns its loudest sample. */
	int listen(double seconds) throws InterruptedException {
		peak = 0;
		// Stereo 16-bit is 4 bytes per frame, so 3 seconds is 3 × 44100 × 4 = 529200 bytes.
		long end = bytes + (long) (seconds * 44100 * 4);
		for (int wait = 0; bytes < end; wait++) {
			// 6000 waits of 5 ms give sound about 30 seconds to arrive before the test fails.
			assertTrue("no sound", wait < 6000);
			Thread.sleep(5);
		}
		return peak;
	}

	String status() {
		return ((TextView) controller.get().findViewById(R.id.textView7)).getText().toString();
	}

	@After
	public void destroy() {
		controller.destroy();
	}

	@Test
	public void startCopiesAssetsAndPlays() throws Exception {
		File dir = start().getExternalFilesDir(null);
		for (String name : "ChimePad.csd soundin.1 soundin.2 soundin.3 soundin.4 soundin.5 soundin.6".split(" "))
			assertTrue(name, new File(dir, name).length() > 0);
		assertEquals("Chimes playing...", status());
		assertTrue(listen(3) > 0);
	}

	@Test
	public void toggleStopsAndRestarts() throws Exception {
		ToggleButton toggle = (ToggleButton) start().findViewById(R.id.onOffButton);
		toggle.setChecked(false);
		assertEquals("Chimes stopped...", status());
		long stoppedAt = bytes;
		Thread.sleep(200);
		// No bytes may arrive after stopping, since stopCsound joins the performance thread.
		assertEquals(stoppedAt, bytes);
		// Runs work the activity posted to the main looper before the toggle is switched back on.
		shadowOf(Looper.getMainLooper()).idle();
		toggle.setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(toggle.isChecked());
		assertEquals("Chimes playing...", status());
		assertTrue(listen(3) > 0);
	}

	@Test
	public void volumeSliderReachesCsound() throws Exception {
		SeekBar volume = (SeekBar) start().findViewById(R.id.seekBar3);
		volume.setProgress(0);
		// Drains audio already buffered at the old volume so the next listen hears only silence.
		listen(0.1);
		assertEquals(0, listen(2));
		volume.setProgress(100);
		assertTrue(listen(3) > 0);
	}

	@Test
	public void csdThatFailsToCompileEndsTheRun() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Both files are written before the activity starts, so the bad csd is what gets compiled.
		new FileWriter(new File(dir, "soundin.1")).close();
		FileWriter csd = new FileWriter(new File(dir, "ChimePad.csd"));
		csd.write("not a csd");
		csd.close();
		ToggleButton toggle = (ToggleButton) start().findViewById(R.id.onOffButton);
		// Idles the main looper on each pass, up to about 10 seconds, so work posted from the
		// performance thread can reach the UI.
		for (int wait = 0; toggle.isChecked() && wait < 1000; wait++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(toggle.isChecked());
		assertEquals("Chimes stopped...", status());
	}
}
