package com.gardavik.reversevideoeditor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gardavik.reversevideoeditor.inapputil.Utility;

/**
 * Chooses the sound of a generated video: the video's own (audioOption 1), none (2) or a music
 * file (3) from musicPosition ms. Starts from the extras it is given and returns the same three.
 */
public class AudioScreen extends Activity {

	private final int pickAudioRequest = 1401;
	private String audioSource;
	private RadioButton radioVideoSound, radioNoSound, radioMusic;
	private TextView musicPathView;
	private EditText musicStartView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_screen);
		radioVideoSound = (RadioButton) findViewById(R.id.radio_video_sound);
		radioNoSound = (RadioButton) findViewById(R.id.radio_no_sound);
		radioMusic = (RadioButton) findViewById(R.id.radio_music);
		musicPathView = (TextView) findViewById(R.id.musicPath);
		musicStartView = (EditText) findViewById(R.id.musicStart);

		Intent intent = getIntent();
		audioSource = intent.getStringExtra("audioSource");
		int audioOption = intent.getIntExtra("audioOption", 1);
		// Any option other than 1 or 3 means no sound, as the services read it.
		if (audioOption == 1) {
			radioVideoSound.setChecked(true);
		} else if (audioOption == 3) {
			radioMusic.setChecked(true);
		} else {
			radioNoSound.setChecked(true);
		}
		musicPathView.setText(audioSource);
		musicStartView.setText(String.valueOf(intent.getIntExtra("musicPosition", 0) / 1000));

		findViewById(R.id.chooseMusicBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pickAudio = new Intent(Intent.ACTION_PICK);
				pickAudio.setType("audio/*");
				startActivityForResult(Intent.createChooser(pickAudio, "Select Music"), pickAudioRequest);
			}
		});
		findViewById(R.id.doneBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent();
				int option = radioMusic.isChecked() ? 3 : radioNoSound.isChecked() ? 2 : 1;
				result.putExtra("audioOption", option);
				if (option == 3) {
					result.putExtra("audioSource", audioSource);
				}
				String seconds = musicStartView.getText().toString();
				result.putExtra("musicPosition", seconds.isEmpty() ? 0 : Integer.parseInt(seconds) * 1000);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == pickAudioRequest && resultCode == RESULT_OK && data != null) {
			audioSource = Utility.getRealPathFromURI(this, data.getData());
			musicPathView.setText(audioSource);
			radioMusic.setChecked(true);
		}
	}
}
