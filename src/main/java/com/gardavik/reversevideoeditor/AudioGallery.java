/*
 * Lists audio files from the media store whose path contains GrandVideo and whose size is above
 * zero, newest first, and offers play, share, rename, delete and set-as-ringtone on each row. One
 * cursor, audioListcursor, is shared by the adapter, the click listener and every menu action, and
 * each of them moves it to its row before reading the path column. count mirrors the cursor's row
 * count and sets the adapter's size. After a rename or delete, a media scan runs and its callback
 * posts to updateHandlr, whose refresh swaps in a new cursor, updates the empty-list notice and
 * restores the saved scroll position.
 */
package com.gardavik.reversevideoeditor;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardavik.reversevideoeditor.inapputil.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AudioGallery extends Fragment {
	private ListView audioList;
	private Cursor audioListcursor;
	private AudioListAdapter audioListAdapter;
	/**
	 * Row count of audioListcursor, cached whenever the cursor is created or replaced; the adapter
	 * reports it as its size, so the list asks only for rows the cursor had when last loaded.
	 */
	private int count;
	private TextView noAudioInfo;
	/**
	 * First visible row saved before a rename or delete, so refresh can scroll back there after
	 * reloading; starts at the top.
	 */
	private int selectedPosition = 0;
	/**
	 * Uses a 24-hour clock, so 15:04:05 and 03:04:05 display apart.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm:ss",
			Locale.US);
	/**
	 * Columns fetched for each audio row; every reader looks columns up by name with
	 * getColumnIndex, so their order here does not matter.
	 */
	String[] prjection = { MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
			MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION,
			MediaStore.Audio.Media.DATE_MODIFIED };
	/**
	 * Built while the fragment is constructed on the main thread, so messages sent from background
	 * threads and scan callbacks run refresh there, where views may be touched.
	 */
	Handler updateHandlr = new Handler() {
		public void handleMessage(Message msg) {
			refresh();
		}
	};

	public AudioGallery() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.audio_gallery, container,
				false);
		noAudioInfo = (TextView) rootView.findViewById(R.id.textAudioList);
		audioList = (ListView) rootView.findViewById(R.id.PhoneAudioList);
		// LIKE with % on both sides matches GrandVideo anywhere in the _data path, and rows of
		// size 0 are skipped; refresh repeats this exact query and sort.
		CursorLoader cursorLoader = new CursorLoader(this.getActivity(),
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, prjection,
				"_data like ? AND _size > ?", new String[] { "%GrandVideo%", "0" },
				MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
		// loadInBackground is called directly, so the query runs on the calling thread before the
		// view is returned.
		audioListcursor = cursorLoader.loadInBackground();
		count = audioListcursor.getCount();
		audioListAdapter = new AudioListAdapter(this.getActivity());
		audioList.setAdapter(audioListAdapter);
		audioList.setOnItemClickListener(audiogridlistener);
		registerForContextMenu(audioList);
		// The notice is only made visible here; refresh hides it again once rows appear.
		if (count < 1) {
			noAudioInfo.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	@Override
	public void onStart() {

		super.onStart();
		if (Utility.isVideoProcressing) {
			// Wait in the background until processing ends, then reload the list
			new Thread(new Runnable() {

				public void run() {
					// Checks the flag every 2 seconds and ignores interruptions, so the reload
					// comes within about 2 seconds of processing ending.
					while (Utility.isVideoProcressing) {
						try {

							Thread.sleep(2000);
						} catch (Exception e) {
						}
					}
					// Goes through the handler because this is a background thread and refresh
					// touches views.
					updateHandlr.sendEmptyMessage(0);
				}
			}).start();
		}
	}

	/**
	 * The item ids 0 to 4 built here are the case labels in onContextItemSelected, so both must
	 * change together.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		int viewId = v.getId();

		if (viewId == R.id.PhoneAudioList) {
			menu.add(0, 0, 0, "Play");
			menu.add(0, 1, 1, "Share");
			menu.add(0, 2, 2, "Rename");
			menu.add(0, 3, 3, "Delete");
			menu.add(0, 4, 4, "Set As Ringtone");
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		String audioPath;
		int audioPathindex;
		Uri audioUri;
		Intent intent;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		// info.position is the long-pressed row; every branch moves the shared cursor to that row
		// before reading it.
		switch (item.getItemId()) {
		case 0:
			audioListcursor.moveToPosition(info.position);
			audioPathindex = audioListcursor
					.getColumnIndex(MediaStore.Audio.Media.DATA);
			audioPath = audioListcursor.getString(audioPathindex);
			audioUri = Uri.fromFile(new File(audioPath));
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(audioUri, "audio/*");
			startActivity(intent);
			break;
		case 1:
			shareAudioFile(info);
			break;
		case 2:
			// Saved before the dialog opens so refresh can restore the scroll after the list
			// reloads.
			selectedPosition = audioList.getFirstVisiblePosition(); // save
			renameAudio(info);
			break;
		case 3:
			selectedPosition = audioList.getFirstVisiblePosition(); // save
			deleteAudio(info);
			break;
		case 4:
			setRingtone(info);
			break;
		}
		return true;
	}

	/**
	 * Copies the chosen audio to one fixed file under the external storage media/ringtone folder,
	 * registers it in the media store as ringtone, notification and alarm, and makes it the
	 * default phone ringtone. Each call overwrites the same file, so only the latest choice is
	 * kept.
	 */
	private void setRingtone(AdapterView.AdapterContextMenuInfo info) {
		String ringtoneuri = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/media/ringtone";
		File ringtoneDir = new File(ringtoneuri);
		ringtoneDir.mkdirs();
		File newSoundFile = new File(ringtoneuri, "myringtone.mp3");
		// The row of an earlier ringtone goes first, else the insert below would fail for this path.
		this.getActivity().getContentResolver().delete(MediaStore.Audio.Media.getContentUriForPath(newSoundFile
				.getAbsolutePath()), MediaStore.MediaColumns.DATA + "=?", new String[] { newSoundFile.getAbsolutePath() });
		audioListcursor.moveToPosition(info.position);
		int audioPathindex = audioListcursor.getColumnIndex(MediaStore.Audio.Media.DATA);
		String audioPath = audioListcursor.getString(audioPathindex);
		final File inptFile = new File(audioPath);
		Log.v("file name", audioPath);
		try (FileInputStream fis = new FileInputStream(inptFile);
				FileOutputStream fos = new FileOutputStream(newSoundFile)) {
			// Copies 1 KB at a time until read returns -1; a 2500-byte file takes writes of 1024,
			// 1024 and 452 bytes.
			byte[] readData = new byte[1024];
			int i = fis.read(readData);

			while (i != -1) {
				fos.write(readData, 0, i);
				i = fis.read(readData);
			}
			fos.close();
			fis.close();
		} catch (IOException e) {
			Toast.makeText(this.getActivity(), "Error!", Toast.LENGTH_SHORT).show();
			// On a read or write failure no new media row is inserted and the default ringtone is
			// left unchanged.
			return;
		}

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA,
				newSoundFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, "my ringtone");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
		// Read after the copy loop has finished, so the size is that of the copied file.
		values.put(MediaStore.MediaColumns.SIZE, newSoundFile.length());
		values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
		values.put(MediaStore.Audio.Media.IS_ALARM, true);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile
				.getAbsolutePath());
		// setActualDefaultRingtoneUri stores the Uri of the new row; any failure there is caught
		// and only logged, so the success toast does not appear.
		Uri newUri = this.getActivity().getContentResolver().insert(uri, values);
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this.getActivity(),
					RingtoneManager.TYPE_RINGTONE, newUri);
			Toast.makeText(this.getActivity(), "New Rigntone set", Toast.LENGTH_SHORT)
					.show();
		} catch (Throwable t) {
			Log.e("jordan in catch", "catch exception" + t.getMessage());
		}
	}

	/**
	 * Scans the file first so that the callback receives a media Uri for the path; that Uri is
	 * attached as EXTRA_STREAM to a chooser, so sharing starts only after the scan completes.
	 */
	private void shareAudioFile(AdapterView.AdapterContextMenuInfo info) {
		audioListcursor.moveToPosition(info.position);
		int audioPathindex = audioListcursor
				.getColumnIndex(MediaStore.Audio.Media.DATA);
		String path = audioListcursor.getString(audioPathindex);
		MediaScannerConnection.scanFile(this.getActivity(), new String[] { path },
				null, new MediaScannerConnection.OnScanCompletedListener() {
					public void onScanCompleted(String path, Uri uri) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("audio/*");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, "GrandVideo");
						shareIntent.putExtra(Intent.EXTRA_TITLE, "GrandVideo");
						shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
						shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						AudioGallery.this.getActivity().startActivity(
								Intent.createChooser(shareIntent, "Share via:"));
					}
				});
	}

	/**
	 * Splits milliseconds into hours, the minutes left after whole hours, and the seconds left
	 * after whole minutes: 3725000 ms gives 1 h, 62 - 60 = 2 min and 3725 - 3720 = 5 s, so
	 * 01:02:05. Hours do not wrap, so 100 hours prints as 100.
	 */
	private String getDurationFormat(long duration) {
		return String
				.format("%02d:%02d:%02d",
						TimeUnit.MILLISECONDS.toHours(duration),
						TimeUnit.MILLISECONDS.toMinutes(duration)
								- TimeUnit.HOURS
										.toMinutes(TimeUnit.MILLISECONDS
												.toHours(duration)),
						TimeUnit.MILLISECONDS.toSeconds(duration)
								- TimeUnit.MINUTES
										.toSeconds(TimeUnit.MILLISECONDS
												.toMinutes(duration)));
	}

	/**
	 * Adapter over the shared cursor: positions are cursor row numbers, and getItem and getItemId
	 * return the position itself.
	 */
	public class AudioListAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public AudioListAdapter(Context c) {
			inflater = (LayoutInflater) AudioGallery.this.getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int audiosizeIndex, audiodataIndex;
			View rowView = convertView;
			// Reuses the recycled row view when the list passes one and inflates a new row only
			// when it is null.
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.audio_list_tuple, parent,
						false);
			}
			// This moves the shared cursor, so any other code that reads it must move it to its
			// own row first, as every menu action does.
			audioListcursor.moveToPosition(position);
			// Gettting column index of audio path,size and date
			TextView dateText = (TextView) rowView.findViewById(R.id.audioDate);
			TextView durationText = (TextView) rowView
					.findViewById(R.id.audioDuration);
			TextView audioName = (TextView) rowView.findViewById(R.id.title);
			TextView audioSize = (TextView) rowView.findViewById(R.id.audioSize);
			audiodataIndex = audioListcursor.getColumnIndex( MediaStore.Audio.Media.DATA);
			String audioPath = audioListcursor.getString(audiodataIndex);
			audioName
							.setText(audioListcursor
									.getString(audioListcursor
											.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
			audiosizeIndex = audioListcursor.getColumnIndex( MediaStore.Audio.Media.SIZE);
			// The size is read as text and divided by 1048576; 3145728 bytes shows as 3.00 MB.
			float audioSizeInMb = Long.parseLong(audioListcursor.getString(audiosizeIndex)) / (1024f * 1024f);
			audioSize.setText(String.format("%.2f", audioSizeInMb) + " MB");

			File file = new File(audioPath);
			// The date comes from the file on disk, not from the DATE_MODIFIED column used for
			// sorting; for a missing file lastModified returns 0, the epoch start.
			Date lastModDate = new Date(file.lastModified());
			dateText.setText(sdf.format(lastModDate));

			// Parse failures are logged, and the duration text is left empty.
			try {
				long durationInMilli = Long
						.parseLong(audioListcursor.getString(audioListcursor
								.getColumnIndex(MediaStore.Audio.Media.DURATION)));
				String durationFormat = getDurationFormat(durationInMilli);
				durationText.setText(durationFormat);
			} catch (Exception e) {
				durationText.setText("");
				e.printStackTrace();
			}
			return rowView;
		}

	}

	private AdapterView.OnItemClickListener audiogridlistener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			int audioPathindex;
			String audioPath;
			Uri audioUri;
			Intent audiointent;
			audioListcursor.moveToPosition(position);
			audioPathindex = audioListcursor
					.getColumnIndex(MediaStore.Audio.Media.DATA);
			audioPath = audioListcursor.getString(audioPathindex);
			audioUri = Uri.fromFile(new File(audioPath));
			audiointent = new Intent(Intent.ACTION_VIEW);
			audiointent.setDataAndType(audioUri, "audio/*");
			startActivity(audiointent);
		}

	};

	/**
	 * Reruns the list query and closes the old cursor only after audioListcursor points at the new
	 * one, then updates count, the empty notice and the list.
	 */
	public void refresh() {
		try {
			CursorLoader cursorLoader = new CursorLoader(
					this.getActivity(),
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, prjection,
					"_data like ? AND _size > ?", new String[] { "%GrandVideo%", "0" },
					MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
			Cursor oldCursor = audioListcursor;
			audioListcursor = cursorLoader.loadInBackground();
			oldCursor.close();
			count = audioListcursor.getCount();
			// isShown reflects the current visibility, so the notice changes only when needed:
			// hidden with count 0 shows it, and visible with count 3 hides it.
			if (noAudioInfo.isShown() && (count > 0)) {
				noAudioInfo.setVisibility(View.GONE);
			} else if (!(noAudioInfo.isShown()) && (count < 1)) {
				noAudioInfo.setVisibility(View.VISIBLE);
			}
			audioListAdapter.notifyDataSetChanged();
			// Setting the adapter again resets the list to the top, so the saved selectedPosition
			// is applied right after.
			audioList.setAdapter(audioListAdapter);
			audioList.setSelection(selectedPosition);
		} catch (Exception e) {
			// Any failure is printed and skipped, and callers get no signal.
			e.printStackTrace();
		}
	}

	public void onDestroy() {
		// The closed check keeps an already closed cursor from being closed again.
		if (!audioListcursor.isClosed()) {
			audioListcursor.close();
		}
		super.onDestroy();
	}

	/**
	 * Asks for a new name, copies the selected file to GrandVideo/<name>.mp3 under external
	 * storage, deletes the old file and its media row, then scans both paths so the list reloads.
	 */
	public void renameAudio(final AdapterView.AdapterContextMenuInfo info) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());

		final EditText input = new EditText(this.getActivity());
		input.setHint("hint");
		alertDialog.setTitle("Rename");
		alertDialog.setMessage("Enter a new audio name");
		alertDialog.setView(input);

		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// An empty name does nothing; the dialog just closes.
						if (input.getText().toString().equals("")
								|| input.getText() == null) {
						} else {
							int i, temp = 1;
							String newFileName = Environment
									.getExternalStorageDirectory().getPath()
									+ "/GrandVideo/" + input.getText() + ".mp3";
							// On a name clash, append a counter and rescan from the start
							for (i = 0; i < audioListcursor.getCount(); i++) {

								audioListcursor.moveToPosition(i);
								int audioPathindex = audioListcursor
										.getColumnIndex(MediaStore.Audio.Media.DATA);
								String audioPath = audioListcursor.getString(audioPathindex);
								// Setting i to -1 restarts the loop at row 0 after i++, so each
								// new candidate is checked against every row. If song.mp3 and
								// song(1).mp3 are listed, the result is song(2).mp3. Only paths in
								// the cursor are compared, not files on disk.
								if (audioPath.equals(newFileName)) {

									newFileName = Environment
											.getExternalStorageDirectory()
											.getPath()
											+ "/GrandVideo/"
											+ input.getText()
											+ "("
											+ temp + ").mp3";
									temp = temp + 1;
									i = -1;
								}
							}
							// set position for cursor to selected audio in list
							audioListcursor.moveToPosition(info.position);
							int audioPathindex = audioListcursor
									.getColumnIndex(MediaStore.Audio.Media.DATA);
							String fileName = audioListcursor.getString(audioPathindex);
							final File previousFile = new File(fileName);

							final File newFile = new File(newFileName);

							// The copy has to finish before the delete. If the source is missing
							// or the copy fails, the original is kept and nothing is rescanned.
							if (!copyAudioFile(previousFile, newFile)) {
								Toast.makeText(AudioGallery.this.getActivity(), "Error!, Rename failed", Toast.LENGTH_SHORT).show();
								return;
							}
							// This also deletes the old path's media row.
							deleteAudioFileFromSDCard(fileName);

							new Thread(new Runnable() {

								public void run() {
									// Both paths are scanned: the new one gets a media row and the
									// old one has its removal confirmed. The callback fires once
									// per path, so the list may refresh twice.
									MediaScannerConnection
											.scanFile(
													AudioGallery.this.getActivity(),
													new String[] {
															newFile.getAbsolutePath(),
															previousFile.getAbsolutePath() },
													null,
													new MediaScannerConnection.OnScanCompletedListener() {
														public void onScanCompleted(
																String path, Uri uri) {
															updateHandlr
																	.sendEmptyMessage(0);

														}
													});

								}
							}).start();
						}
					}
				});

		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		alertDialog.create().show();
	}

	/**
	 * After confirmation, deletes the file and its media row, then scans the path so that the scan
	 * callback triggers refresh.
	 */
	public void deleteAudio(final AdapterView.AdapterContextMenuInfo info) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
		alertDialog.setTitle("Delete");
		alertDialog.setMessage("Do you really want to delete this Audio");
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						audioListcursor.moveToPosition(info.position);
						int audioPathindex = audioListcursor
								.getColumnIndex(MediaStore.Audio.Media.DATA);
						final String fileToDelete = audioListcursor.getString(audioPathindex);
						deleteAudioFileFromSDCard(fileToDelete);
						new Thread(new Runnable() {
							public void run() {
								MediaScannerConnection
										.scanFile(
												AudioGallery.this.getActivity(),
												new String[] { fileToDelete },
												null,
												new MediaScannerConnection.OnScanCompletedListener() {
													public void onScanCompleted(
															String path, Uri uri) {
														updateHandlr
																.sendEmptyMessage(0);
													}
												});

							}
						}).start();
					}
				});

		alertDialog.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		alertDialog.create().show();
	}

	/**
	 * Copies with one transferFrom call of up to source.size() bytes. Answers false when the
	 * source does not exist or the copy fails.
	 */
	private boolean copyAudioFile(File sourceFile, File destFile) {
		FileChannel source = null;
		FileChannel destination = null;
		try {
			// Checked first so that a missing source returns false before any destination file is
			// created.
			if (!sourceFile.exists()) {
				return false;
			}
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			if (destination != null && source != null) {
				destination.transferFrom(source, 0, source.size());
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (source != null) {
				try {
					source.close();
					if (destination != null)
						destination.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * Deletes the file if it is present and logs the outcome, then, whether or not the file
	 * existed, deletes media-store rows whose DATA equals the path, so stale list entries go too.
	 */
	private void deleteAudioFileFromSDCard(String filePath) {
		File fdelete = new File(filePath);
		if (fdelete.exists()) {
			if (fdelete.delete()) {
				System.out.println("file Deleted :" + filePath);
			} else {
				System.out.println("file not Deleted :" + filePath);
			}
		}
		try {
			getActivity().getContentResolver().delete(
					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Audio.Media.DATA + "=?", new String[] { filePath });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
