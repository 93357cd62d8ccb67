/*
 * Sets up a screen that copies a Csound score and six sound files from the app's assets into
 * external storage, then plays the score through CsoundObj while three sliders feed its control
 * channels. The toggle button drives playback: checking it builds a fresh CsoundObj, binds the
 * sliders and starts the score, and unchecking it stops the score. onCreate ends by checking the
 * toggle, so playback starts through the listener. When Csound finishes, the completion callback
 * resets the toggle through the shared Handler.
 */
package com.dorletor.chimes;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velvinia.CsoundObj;
import com.velvinia.CsoundObjCompletionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ChimesActivity extends Activity implements CsoundObjCompletionListener {

	private static final String TAG = "Chimes";
	ListAdapter adapter;
	String errorMessage;
	ToggleButton startStopButton = null;
	CsoundObj csound = null;
	File csd = null;
	ArrayList<SeekBar> sliders = new ArrayList<SeekBar>();
	ArrayList<String> labels = new ArrayList<String>();
	protected Handler handler = new Handler();
	boolean running = false;

	public void csoundObjComplete(CsoundObj csoundObj) {

		// Posting to the handler, created with the activity, moves the widget update onto the
		// activity's thread.
		handler.post(new Runnable() {
			public void run() {
				startStopButton.setChecked(false);
				if (csound.getError() != 0)
					running = false;
			}
		});
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		try {
			// Any exception thrown while stopping, including when no CsoundObj was ever created,
			// is logged instead of propagating.
			csound.stopCsound();
		} catch (Exception e) {
			Log.e("error","could not stop csound");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// getExternalFilesDir returns null when storage is unavailable, so the exists() call
		// throws and the NullPointerException branch below shows the toast.
		File file = getExternalFilesDir(null);
		try {
			if (file.exists()) {
				csd = new File(file, "ChimePad.csd");
				// Assets are copied only on first run
				File f1 = new File(file, "soundin.1");
				// soundin.1 acts as the marker: if it is present, none of the seven files is
				// copied again.
				if (!f1.exists()) {
					
					String path = file.getAbsolutePath();
					copyAsset("ChimePad.csd", path);
				    copyAsset("soundin.1", path);
				    copyAsset("soundin.2", path);
				    copyAsset("soundin.3", path);
				    copyAsset("soundin.4", path);
				    copyAsset("soundin.5", path);
				    copyAsset("soundin.6", path);
				}
			} else {
				Toast.makeText(getApplicationContext(), "Please mount storage and try again. Exiting...", 3).show();
				// finish() returns, so the slider and button setup below still runs.
				finish();
			}
		} catch (IOException ioe) {
			Log.e(TAG, "DistList onCreate");
		} catch (NullPointerException e) {
			Toast.makeText(getApplicationContext(), "Please mount storage and try again. Exiting...", 3).show();
			finish();
		}

		sliders.add((SeekBar) findViewById(R.id.seekBar1));
		sliders.add((SeekBar) findViewById(R.id.seekBar2));
		sliders.add((SeekBar) findViewById(R.id.seekBar3));
		startStopButton = (ToggleButton) findViewById(R.id.onOffButton);
		startStopButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Without a score path, the toggle is flipped straight back so it cannot stay on.
				if (csd == null) {
					buttonView.toggle();
				} else {
					Log.d("CSD", csd.getAbsolutePath());
					if (isChecked) {
						csound = new CsoundObj();
						// Index i runs from 0 to 2 to match the three sliders, so i = 0 binds
						// seekBar1 to channel "slider1" with a range of 0.0 to 1.0.
						for (int i = 0; i < 3; i++) {
							String channelName = "slider" + (i + 1);
							csound.addSlider(sliders.get(i), channelName, 0.0,
									1.0);
						}
						csound.addCompletionListener(ChimesActivity.this);
						csound.startCsound(csd);
						TextView t = (TextView) findViewById(R.id.textView7);
						t.setText("Chimes playing...");
					} else {
						csound.stopCsound();
						TextView t = (TextView) findViewById(R.id.textView7);
						t.setText("Chimes stopped...");
						running = false;
					}
				}

			}
		});
		// Slider presets are set before the toggle is checked on the next line, which starts
		// playback.
		sliders.get(0).setProgress(50);
		sliders.get(2).setProgress(100);
		startStopButton.setChecked(true);
	}

    private void copyAsset(String name, String path) throws IOException {
        
        InputStream myInput = getAssets().open(name);
        OutputStream myOutput = new FileOutputStream(path + "/" + name);
        byte[] buffer = new byte[2048];
        int length;
        // The stream is copied in 2048-byte chunks, and the loop ends when read returns -1 at end
        // of stream. An existing file at the destination is overwritten.
        while((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

}
