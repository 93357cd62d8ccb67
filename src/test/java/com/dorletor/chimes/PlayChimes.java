/*
 * Runs ChimesActivity under Robolectric, collects every PCM buffer the shadowed AudioTrack
 * receives, and saves the requested length as a WAV file. The length comes from the "seconds"
 * system property, 10 by default.
 */
package com.dorletor.chimes;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Starts Chimes under Robolectric, the phone, and writes what its speaker got to target/chimes.wav. */
@RunWith(RobolectricTestRunner.class)
public class PlayChimes {

	@Test
	public void play() throws Exception {
		final ByteArrayOutputStream sound = new ByteArrayOutputStream();
		// A one-element array lets the anonymous listener record the format written on the audio
		// thread.
		final AudioFormat[] format = new AudioFormat[1];
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat audioFormat) {
				format[0] = audioFormat;
				sound.write(data, 0, data.length);
			}
		});
		ActivityController<ChimesActivity> controller = Robolectric.buildActivity(ChimesActivity.class).setup();
		System.out.println(((TextView) controller.get().findViewById(R.id.textView7)).getText());
		double seconds = Double.parseDouble(System.getProperty("seconds", "10"));
		// Waits until the format is known and enough bytes exist: for example 10 s × 44100 × 4
		// bytes per stereo frame = 1764000.
		while (format[0] == null || sound.size() < seconds * format[0].getSampleRate() * format[0].getFrameSizeInBytes())
			Thread.sleep(10);
		controller.destroy();
		// Capping the stream at this many frames leaves out any bytes that arrived past the
		// requested length.
		int frames = (int) (seconds * format[0].getSampleRate());
		AudioInputStream wav = new AudioInputStream(new ByteArrayInputStream(sound.toByteArray()),
				new javax.sound.sampled.AudioFormat(format[0].getSampleRate(), 16, format[0].getChannelCount(), true, false), frames);
		File file = new File("target/chimes.wav");
		AudioSystem.write(wav, AudioFileFormat.Type.WAVE, file);
		System.out.println(file);
	}
}
