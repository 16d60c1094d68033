/*
 * Lists the device's media-store videos whose path contains GrandVideo and whose size is above
 * zero, newest first, and lets the user play, share, rename or delete each one. A single cursor
 * held in a field backs the list adapter. The count field mirrors that cursor's row count and is
 * what the adapter's getCount returns, so createInitialList and refresh replace both together.
 * Rename and delete change files on disk, then rescan the affected paths, and the scan callback
 * messages updateHandlr to requery through refresh. onStart polls Utility.isVideoProcressing on a
 * background thread and refreshes once it turns false, while row thumbnails load in separate
 * AsyncTasks.
 */
package com.gardavik.reversevideoeditor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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

public class VideoGallery extends Fragment {
	private ListView videolist;
	private TextView noText;
	private VideoListAdapter videoListAdapter;
	/**
	 * Backs every adapter call and click handler by moving to a row position; refresh closes and
	 * replaces it, and onDestroy closes it.
	 */
	private Cursor videoListcursor;
	/**
	 * Row count of videoListcursor; the adapter reports this value as its item count, so it must
	 * be updated whenever the cursor is swapped.
	 */
	private int count;
	/**
	 * Scratch column index, overwritten right before each read, so its value between calls means
	 * nothing.
	 */
	private int video_columnIndex;
	/**
	 * First visible row saved before a rename or delete, so refresh can restore the scroll
	 * position with setSelection.
	 */
	private int currentListItemPosition = 0;
	private Preference preference;
	/**
	 * Locale.US keeps the digits and separators of the row date text independent of the device
	 * locale.
	 */
	private SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yy HH:mm:ss",Locale.US);
	/**
	 * Columns read by the adapter: path, display name, size, duration and date taken; the query
	 * also sorts on date taken.
	 */
	private String prjection[]={MediaStore.Images.Media._ID,MediaStore.Video.Media.DATA,MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.SIZE,MediaStore.Video.Media.DURATION,MediaStore.Video.Media.DATE_TAKEN};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.video_gallery, container, false);
		// The flag is set only when at least one matching video exists at creation time.
		preference=Preference.getPreference(getActivity());
		
		noText=(TextView)rootView.findViewById(R.id.textVideoList);
		videolist=(ListView)rootView.findViewById(R.id.PhoneVideoList);
		createInitialList();
		// An empty query result leaves the list empty and reveals the placeholder text instead.
		if(count<1){
			noText.setVisibility(View.VISIBLE);
		}else{
			preference.setIsVideoCreatedFlag(true);
		}
		
		return rootView;
	}

	public void onStart() {

		super.onStart();

		// Nothing is started when no job is running; a job already finished before onStart needs
		// no extra refresh here.
		if(Utility.isVideoProcressing)
		{
			// Wait for the running video job to finish, then reload the list
			new Thread(new Runnable() 
			{
				@Override
				public void run() {

					while(Utility.isVideoProcressing)
					{
						try
						{
							// Polls every two seconds; an interrupt is swallowed and the loop
							// simply checks the flag again.
							Thread.sleep(2000);
						}
						catch(Exception e)
						{

						}

					}
					updateHandlr.sendEmptyMessage(0);

				}
			}).start();
		}
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the fragment, and refresh, which touches views, runs there rather than on the polling
	 * or scanner thread.
	 */
	Handler updateHandlr=new Handler(){
		@Override
		public void handleMessage(Message msg) {

			refresh();

		}
	};


	private void createInitialList() {
		// loadInBackground is called directly, so the query runs synchronously on the calling
		// thread; the LIKE argument matches GrandVideo anywhere in the file path, and the size
		// argument drops zero-byte entries.
		CursorLoader cursorLoader = new CursorLoader(getActivity(),MediaStore.Video.Media.EXTERNAL_CONTENT_URI,prjection,MediaStore.Video.Media.DATA+" like ? AND "+MediaStore.Video.Media.SIZE+" > ?",new String[]{"%GrandVideo%","0"},MediaStore.Video.Media.DATE_TAKEN+" DESC");
		videoListcursor = cursorLoader.loadInBackground();
		count = videoListcursor.getCount();
		videoListAdapter=new VideoListAdapter(getActivity());
		videolist.setAdapter(videoListAdapter);
		videolist.setOnItemClickListener(videogridlistener);
		registerForContextMenu(videolist);
	}


	private AdapterView.OnItemClickListener videogridlistener=new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The list position equals the cursor row, since the adapter maps rows one to one onto
			// cursor positions.
			video_columnIndex = videoListcursor
					.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			videoListcursor.moveToPosition(position);
			String filename = videoListcursor.getString(video_columnIndex);
			Intent intent=new Intent(getActivity(),PlayerScreen.class);
			intent.putExtra("VideoPath", filename);
			startActivity(intent);
		}
	};


	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Item ids 0 to 3 are the cases handled in onContextItemSelected.
		if(v.getId()==R.id.PhoneVideoList){
			menu.add(0, 0, 0, "Play");
			menu.add(0, 1, 1, "Share");
			menu.add(0, 2, 2, "Rename");
			menu.add(0, 3, 3, "Delete");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch(item.getItemId()){
		case 0:video_columnIndex = videoListcursor
		.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		videoListcursor.moveToPosition(info.position);
		String filename = videoListcursor.getString(video_columnIndex);
		Intent intent=new Intent(getActivity(),PlayerScreen.class);
		intent.putExtra("VideoPath", filename);
		startActivity(intent);
		break;
		case 1:shareVideoFile(info);
		break;
		// Rename and delete save the scroll position first, because both end in a refresh that
		// resets the adapter.
		case 2:currentListItemPosition=videolist.getFirstVisiblePosition();
		createAlertForRename(info);
		break;
		case 3:currentListItemPosition=videolist.getFirstVisiblePosition();
		alertForDelete(info);
		break;
		default:break;
		}
		// Returns true for every id, including unknown ones, marking the selection as consumed.
		return true;
	}

	private void shareVideoFile(AdapterView.AdapterContextMenuInfo info) {
		video_columnIndex = videoListcursor
				.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
		videoListcursor.moveToPosition(info.position);
		String filename = videoListcursor.getString(video_columnIndex);
		// Scanning first yields a content Uri in the callback, and that Uri, not the raw file
		// path, is attached as the shared stream.
		MediaScannerConnection.scanFile(getActivity(),
				new String[] {filename}, null,
				new MediaScannerConnection.OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uriPath) {
						Intent shareIntent = new Intent(
								Intent.ACTION_SEND);
						shareIntent.setType("video/*");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT,
								"GrandVideo");
						shareIntent.putExtra(Intent.EXTRA_TITLE,
								"GrandVideo");
						shareIntent.putExtra(Intent.EXTRA_STREAM,
								uriPath);
						shareIntent
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
						// Runs inside the scan-completed callback, after the media scanner has
						// reported the file's Uri.
						getActivity().startActivity(
								Intent.createChooser(shareIntent,
										"Share via:"));
					}
				});
	}

	private String getDurationFormat(long duration) {
		// Splits milliseconds into whole hours, remaining minutes and remaining seconds; for
		// example 3725000 ms gives 1 hour, 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds, shown
		// as 01:02:05.
		return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(duration),
				TimeUnit.MILLISECONDS.toMinutes(duration) - 
				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
				TimeUnit.MILLISECONDS.toSeconds(duration) - 
				TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
				);
	}

	public void refresh(){
		try{
			CursorLoader cursorLoader = new CursorLoader(getActivity(),MediaStore.Video.Media.EXTERNAL_CONTENT_URI,prjection,MediaStore.Video.Media.DATA+" like ? AND "+MediaStore.Video.Media.SIZE+" > ?",new String[]{"%GrandVideo%","0"},MediaStore.Video.Media.DATE_TAKEN+" DESC");
			// The new cursor is loaded before the old one is closed, so the field never points at
			// a closed cursor between the two steps.
			Cursor oldCursor = videoListcursor;
			videoListcursor = cursorLoader.loadInBackground();
			oldCursor.close();
			count = videoListcursor.getCount();
			// The placeholder is toggled only when its visibility disagrees with the new count.
			if(noText.isShown()&&count>0){
				noText.setVisibility(View.GONE);
			}else if(!noText.isShown()&&count<1){
				noText.setVisibility(View.VISIBLE);
			}
			videoListAdapter.notifyDataSetChanged();
			// Setting the adapter again rebuilds the rows from the new cursor, after which the
			// saved first visible row is selected.
			videolist.setAdapter(videoListAdapter);
			videolist.setSelection(currentListItemPosition);
			
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		if(!videoListcursor.isClosed())
			videoListcursor.close();
		super.onDestroy();
	}

	public void createAlertForRename(final AdapterView.AdapterContextMenuInfo info) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				getActivity());
		final EditText input = new EditText(getActivity());
		input.setHint("hint");
		alertDialog.setTitle("Rename");
		alertDialog.setMessage("Enter a new video name");
		alertDialog.setView(input);
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// An empty name closes the dialog without renaming.
						if (!input.getText().toString().equals("")
								&& input.getText() != null) {
							video_columnIndex = videoListcursor
									.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
							// The new file always goes into the GrandVideo folder of external
							// storage with an .mp4 extension, whatever folder the source was in.
							String newFileName = Environment
									.getExternalStorageDirectory().getPath()
									+ "/GrandVideo/"
									+ input.getText() + ".mp4";
							int temp = 1;
							// Append a counter until the name is not used by any listed video
							for (int i = 0; i < videoListcursor.getCount(); i++) {
								videoListcursor.moveToPosition(i);
								if (videoListcursor.getString(
										video_columnIndex).equals(newFileName)) {
									newFileName = Environment
											.getExternalStorageDirectory()
											.getPath()
											+ "/GrandVideo/"
											+ input.getText()
											+ "("
											+ temp
											+ ").mp4";
									temp++;
									// Setting i to -1 restarts the scan from row 0 after the
									// increment, so every candidate is checked against all rows;
									// if clip.mp4 and clip(1).mp4 both exist, the result is
									// clip(2).mp4.
									i = -1;
								}
							}
							video_columnIndex = videoListcursor
									.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
							videoListcursor.moveToPosition(info.position);
							String fileName = videoListcursor.getString(video_columnIndex);
							final File previousFile = new File(fileName);
							final File newFile = new File(newFileName);
							// A rename is done as copy then delete; if the copy fails, the
							// original is kept and nothing is rescanned.
							if (!copyFile(previousFile, newFile)) {
								Toast.makeText(getActivity(), "Error!, Rename failed", Toast.LENGTH_SHORT).show();
								return;
							}
							deleteFileFromSDCard(fileName);
							new Thread(new Runnable() {
								public void run() {
									// Both paths are scanned so the media store gains the new file
									// and drops the entry for the removed one before the list is
									// requeried.
									MediaScannerConnection.scanFile(getActivity(),new String[]{newFile.getAbsolutePath(),previousFile.getAbsolutePath()},null,new MediaScannerConnection.OnScanCompletedListener() {
										@Override
										public void onScanCompleted(String path,Uri uri) {
											updateHandlr.sendEmptyMessage(0);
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

	public void alertForDelete(final AdapterView.AdapterContextMenuInfo info) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				getActivity());
		alertDialog.setTitle("Delete");
		alertDialog.setMessage("Do you really want to delete this video");
		alertDialog.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						video_columnIndex = videoListcursor
								.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
						videoListcursor.moveToPosition(info.position);
						final String fileToDelete = videoListcursor
								.getString(video_columnIndex);
						// The file and its media-store row are removed before the scan, so the
						// refreshed query no longer returns it.
						deleteFileFromSDCard(fileToDelete);
						new Thread(new Runnable() {
							public void run() {
								MediaScannerConnection.scanFile(
										getActivity(),
										new String[] { fileToDelete },
										null,
										new MediaScannerConnection.OnScanCompletedListener() {
											public void onScanCompleted(
													String path, Uri uri) {
												updateHandlr.sendEmptyMessage(0);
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

	private boolean copyFile(File sourceFile, File destFile) {
		// A missing source or a failed copy answers false.
		if (!sourceFile.exists())
			return false;

		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(sourceFile).getChannel();
			destination = new FileOutputStream(destFile).getChannel();
			if (destination != null && source != null) {
				// Copies the whole source in one transferFrom call starting at destination offset
				// 0.
				destination.transferFrom(source, 0, source.size());
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (source != null) {
				try {
					source.close();
					if (destination != null) {
						destination.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return true;
	}

	/**
	 * Deletes the file if present, then removes any media-store row whose DATA equals the path;
	 * the row is removed even when the file is missing or could not be deleted.
	 */
	private void deleteFileFromSDCard(String filePath) {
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
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					MediaStore.Video.Media.DATA + "=?", new String[] { filePath });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public class VideoListAdapter extends BaseAdapter {
		LayoutInflater inflater;

		public VideoListAdapter(Context c) {
			inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public Object getItem(int position) {
			// Items are identified only by position, as the row data is read from the cursor in
			// getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// A recycled row view is reused as is; every field is overwritten below, so no stale
			// text remains.
			if (convertView == null) {
				rowView = inflater.inflate(R.layout.video_list_tuple, parent,
						false);
			}
			ImageView videoImage = (ImageView) rowView
					.findViewById(R.id.video_imageView);
			TextView videoName = (TextView) rowView
					.findViewById(R.id.videoName);
			TextView videoSize = (TextView) rowView
					.findViewById(R.id.videoSize);
			TextView dateText=(TextView)rowView.findViewById(R.id.videoDate);
			TextView durationText=(TextView)rowView.findViewById(R.id.videoDuration);

			videoListcursor.moveToPosition(position);
			video_columnIndex = videoListcursor
					.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			String fileName = videoListcursor.getString(video_columnIndex);
			setBitmap(fileName, videoImage);
			video_columnIndex = videoListcursor
					.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME);
			videoName.setText(videoListcursor.getString(video_columnIndex));
			video_columnIndex = videoListcursor
					.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
			// Bytes to megabytes with 1024 * 1024; for example 5242880 bytes gives 5.00 MB.
			float videoSizeInMb=(float)Long.parseLong(videoListcursor.getString(video_columnIndex))/(1024*1024);
			videoSize.setText(String.format("%.2f", videoSizeInMb)+" MB");
			File file=new File(fileName);
			// The date shown is the file's last-modified time, not the date-taken column; a
			// missing file reports 0, which formats as the epoch.
			Date lastModDate=new Date(file.lastModified());
			dateText.setText(sdf.format(lastModDate));
			durationText.setText(getDurationFormat(videoListcursor.getLong(videoListcursor.getColumnIndex(MediaStore.Video.Media.DURATION))));
			return rowView;
		}

	}

	private void setBitmap(final String path, final ImageView iv) {
		// The tag records which path this row currently wants, and onPostExecute compares against
		// it.
		iv.setTag(path);
		new AsyncTask<Void, Void, Bitmap>() {
			Bitmap bitmap = null;

			@Override
			protected Bitmap doInBackground(Void... params) {
				// A failed thumbnail leaves bitmap null, and setImageBitmap(null) then clears the
				// image.
				try {
					bitmap = ThumbnailUtils.createVideoThumbnail(path,
							MediaStore.Images.Thumbnails.MICRO_KIND);

				} catch (Exception e) {

				}
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				// A recycled row now shows another video; its own task sets the image.
				if (path.equals(iv.getTag()))
					iv.setImageBitmap(result);

			}

		}.execute();

	}

}
