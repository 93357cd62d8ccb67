/*
 * Runs a Csound performance of a .csd file on a thread of its own, one ksmps block at a time, and
 * writes each block to an AudioTrack as 16-bit PCM. Before each block it reads every registered
 * SeekBar and sets that slider's named channel to a value scaled into its range. startCsound
 * launches the thread; stopCsound raises the volatile stop flag and joins it, so it needs
 * startCsound first because thread starts out null. When the run ends, the error code is stored
 * and each completion listener is called on the performance thread, even if compiling failed.
 */
package com.velvinia;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.widget.SeekBar;

import csnd6.Csound;
import csnd6.csnd6;
import csnd6.csnd6Constants;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/** Performs a .csd through Csound on a thread of its own and plays its output on an AudioTrack. */
public class CsoundObj {

	static {
		// Keeps Csound's own signal and exit handlers out of the host's process.
		csnd6.csoundInitialize(csnd6Constants.CSOUNDINIT_NO_SIGNAL_HANDLER | csnd6Constants.CSOUNDINIT_NO_ATEXIT);
	}

	/**
	 * sliders, channelNames and ranges are parallel lists that addSlider grows together, so index
	 * i in each refers to the same control.
	 */
	ArrayList<SeekBar> sliders = new ArrayList<SeekBar>();
	ArrayList<String> channelNames = new ArrayList<String>();
	ArrayList<double[]> ranges = new ArrayList<double[]>();
	ArrayList<CsoundObjCompletionListener> completionListeners = new ArrayList<CsoundObjCompletionListener>();
	Thread thread = null;
	volatile boolean stopped = false;
	/**
	 * Written on the performance thread and read from others, hence volatile; it holds Csound's
	 * last result if negative, else 0.
	 */
	volatile int error = 0;

	public void addSlider(SeekBar seekBar, String channelName, double min, double max) {
		sliders.add(seekBar);
		channelNames.add(channelName);
		ranges.add(new double[] { min, max });
	}

	public void addCompletionListener(CsoundObjCompletionListener listener) {
		completionListeners.add(listener);
	}

	public int getError() {
		return error;
	}

	public void startCsound(final File csd) {
		thread = new Thread(new Runnable() {
			public void run() {
				perform(csd);
			}
		});
		thread.start();
	}

	/** Ends the performance and returns once it has ended. */
	public void stopCsound() {
		stopped = true;
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	void perform(File csd) {
		Csound csound = new Csound();
		// Csound does no audio I/O of its own here; samples are read from its output buffer below.
		csound.SetHostImplementedAudioIO(1, 0);
		int result = csound.Compile(csd.getAbsolutePath());
		if (result == 0) {
			int ksmps = csound.GetKsmps();
			int nchnls = csound.GetNchnls();
			int sr = (int) csound.GetSr();
			int channels = nchnls == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			int encoding = AudioFormat.ENCODING_PCM_16BIT;
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sr, channels, encoding,
					AudioTrack.getMinBufferSize(sr, channels, encoding), AudioTrack.MODE_STREAM);
			track.play();
			// Two bytes per 16-bit sample: for example ksmps 32 in stereo gives 32 × 2 × 2 = 128
			// bytes per block.
			ByteBuffer buffer = ByteBuffer.allocateDirect(ksmps * nchnls * 2).order(ByteOrder.nativeOrder());
			while (!stopped && result == 0) {
				for (int i = 0; i < sliders.size(); i++) {
					SeekBar seekBar = sliders.get(i);
					double[] range = ranges.get(i);
					// Maps progress linearly into [min, max]: with range 0 to 1 and progress 50 of
					// 100 the channel gets 0.5.
					csound.SetChannel(channelNames.get(i),
							range[0] + (range[1] - range[0]) * seekBar.getProgress() / seekBar.getMax());
				}
				result = csound.PerformKsmps();
				buffer.clear();
				for (int frame = 0; frame < ksmps; frame++) {
					for (int channel = 0; channel < nchnls; channel++) {
						// Clamping first keeps the short cast from wrapping, so 1.5 becomes 32767
						// and 0.5 becomes 16383.
						double sample = Math.max(-1.0, Math.min(1.0, csound.GetSpoutSample(frame, channel)));
						buffer.putShort((short) (sample * 32767));
					}
				}
				// Sets the limit to the bytes just written so remaining() is the block size.
				buffer.flip();
				track.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING);
			}
			track.release();
		}
		csound.Cleanup();
		csound.Reset();
		// A positive result, such as the score ending, is reported as 0.
		error = result < 0 ? result : 0;
		for (CsoundObjCompletionListener listener : completionListeners) {
			listener.csoundObjComplete(this);
		}
	}
}
