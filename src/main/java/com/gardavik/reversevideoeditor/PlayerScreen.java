/*
 * Full-screen activity that plays the video whose path arrives in the "VideoPath" extra, with a
 * MediaController attached. When playback completes, it shows MainActivity's shared interstitial,
 * but only if the ad has loaded and the in-app flag is off.
 */
package com.gardavik.reversevideoeditor;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.MediaController;
import android.widget.VideoView;

public class PlayerScreen extends Activity {


	private VideoView player;
	private MediaController videoController;
	private Preference preference;
	
	private String videoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preference=Preference.getPreference(this);
		// Window features and fullscreen flags are applied before setContentView, which
		// requestWindowFeature requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_player);

		player = (VideoView) findViewById(R.id.player);
		
		Intent intent=getIntent();
		// getExtras() returns null when the starting intent carries no extras, so callers must
		// supply "VideoPath".
		videoPath=intent.getExtras().getString("VideoPath");
		player.setVideoPath(videoPath);
		videoController  = new MediaController(this);
		videoController.setAnchorView(player);
		videoController.setMediaPlayer(player);
		player.setMediaController(videoController);
		
		player.requestFocus();
		player.setOnCompletionListener(new OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Purchased users never see the ad; other users see it only once it has loaded.
				if(!preference.getInAppFlag()){
					if (MainActivity.interstitialAd != null
							&& MainActivity.interstitialAd.isLoaded()) {
						MainActivity.interstitialAd.show();
					}
				}
				
			}
		});
		player.start();
		
	}
	
	


}
