/*
 * Shows the current user's saved clips as a reorderable list and, on upload, merges them into one
 * MP4 before moving on to tagging. Every change (drag swap, delete, merge cleanup) goes through
 * TelroriaApp first. The screen then reloads its list from getCurrentUserSavedPlaylist and builds
 * a new adapter, because edit mode is fixed when an adapter is constructed. Upload is enabled only
 * with two or more clips, which matches the merge's minimum. The merge runs in MergeVideoTask,
 * whose onPostExecute either opens TagsMenuView or shows an error dialog.
 */
package se.renlavia.telroria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import se.renlavia.telroria.CustomAdapters.PlaylistCellAdapter;
import se.renlavia.telroria.Objects.DraggableListView;
import se.renlavia.telroria.Utils.PlaylistItemObject;
import se.renlavia.telroria.Utils.Toolbox;
import se.telroria.android.R;

public class PlayListTableView extends Activity implements View.OnClickListener, DraggableListView.DropListener {

	/**
	 * Set when a merge starts and cleared in onPostExecute, so repeated taps on upload cannot
	 * start a second MergeVideoTask while one is running.
	 */
	private boolean isBusy = false;
	private RelativeLayout btnMovie,btnLibrary,btnUpload;
	private Button btnEdit;
	private DraggableListView playList;
	private PlaylistCellAdapter playlistAdapter;
	/**
	 * The rows the adapter shows; after each change this is replaced by a fresh list from
	 * TelroriaApp rather than edited in place.
	 */
	private ArrayList<PlaylistItemObject> playlistArray;
	/**
	 * Passed both to every new adapter and to the list view. btnEdit toggles it, and it is forced
	 * off when the list empties or after a merge.
	 */
	private boolean isInEditMode = false;



	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_playlist);

		TelroriaApp delegate = (TelroriaApp)getApplication();
		// getCurrentUserSavedPlaylist first drops saved entries whose files no longer exist, so
		// the list starts with existing clips only.
		playlistArray = delegate.getCurrentUserSavedPlaylist();


		playList = (DraggableListView) findViewById(R.id.lstItems);



		playlistAdapter = new PlaylistCellAdapter(this, R.layout.cell_playlist,R.id.txtItem,playlistArray,isInEditMode);

		playList.setAdapter(playlistAdapter);

		playList.setDropListener(this);
		playList.isInEditMode = isInEditMode;

		btnUpload = (RelativeLayout) findViewById(R.id.btnPaborja);
		btnUpload.setOnClickListener(this);

		btnMovie = (RelativeLayout) findViewById(R.id.btnFilmaMer);
		btnMovie.setOnClickListener(this);


		btnLibrary = (RelativeLayout) findViewById(R.id.btnLaggTill);
		btnLibrary.setOnClickListener(this);

		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(this);
		// Posted to the button's queue, so the selected state is applied after onCreate returns.
		btnEdit.post(new Runnable() { public void run(){
			btnEdit.setSelected(isInEditMode);
		}});


		// Reads the playlist again. With 0 clips Edit is hidden; with 1 clip Edit shows but upload
		// stays disabled, since a merge needs two; with 2 or more both are active.
		int cnt = delegate.getCurrentUserSavedPlaylist().size();

		if(cnt==0)
			btnEdit.setVisibility(View.INVISIBLE);
		else
			btnEdit.setVisibility(View.VISIBLE);

		if (cnt <=1 )
			btnUpload.setEnabled(false);
		else
			btnUpload.setEnabled(true);



	}

	public void onResume() 
	{
		super.onResume();
		// Repeats the button rules from onCreate, because screens started from here can change the
		// saved playlist.
		TelroriaApp delegate = TelroriaApp.getAppInstance();
		int cnt = delegate.getCurrentUserSavedPlaylist().size();

		if(cnt==0)
			btnEdit.setVisibility(View.INVISIBLE);
		else
			btnEdit.setVisibility(View.VISIBLE);

		if (cnt <=1 )
			btnUpload.setEnabled(false);
		else
			btnUpload.setEnabled(true);
	}


	/**
	 * DraggableListView calls this when a dragged row is released. from and to are positions in
	 * the current user's list, and reOrderPlaylist swaps those two entries rather than shifting
	 * the rows between them.
	 */
	public void drop(int from, int to) {
		// trigger the data manager to swap data for these two and then invalidate our cached view
		// so it snaps back to the fixed list.
		reOrderList(from, to);
	}

	public void onClick(View src) 
	{
		TelroriaApp delegate = TelroriaApp.getAppInstance();
		if(src==btnUpload)//start upload window and merge videos if its the case
		{
			if(!isBusy)
			{
				// execute runs doInBackground off the UI thread. isBusy is set on the UI thread
				// right after, before any further click can be handled.
				new MergeVideoTask().execute();
				isBusy = true;
			}

		}
		else if(src==btnMovie)//start movie taking from playlist
		{
			Intent in = new Intent(this,MainMenuView.class);




			// NEW_TASK with CLEAR_TOP starts MainMenuView and removes activities above an existing
			// instance; finish also closes this screen.
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Set on the shared application object before the start, so the next screen can read
			// them; type 1 here, 3 for the library button.
			delegate.forceRetakeVideo = true;
			delegate.currentSelectedType = 1;
			delegate.afterMediaTakenOpenPlaylist = true;
			startActivity(in);
			finish();

		}
		else if (src==btnLibrary)//start import from library from playlist
		{
			Intent in = new Intent(this,MainMenuView.class);
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

			delegate.forceRetakeVideo = true;
			delegate.currentSelectedType = 3;
			delegate.afterMediaTakenOpenPlaylist = true;

			startActivity(in);
			finish();
		}
		else if(src==btnEdit)
		{
			// Because edit mode is fixed at adapter construction, toggling it builds a new adapter
			// instead of only notifying the old one.
			isInEditMode = !isInEditMode;
			btnEdit.post(new Runnable() { public void run(){
				btnEdit.setSelected(isInEditMode);
			}});
			playList.isInEditMode = isInEditMode;
			playlistAdapter = new PlaylistCellAdapter(this, R.layout.cell_playlist,R.id.txtItem,playlistArray,isInEditMode);
			playList.setAdapter(playlistAdapter);
			playlistAdapter.notifyDataSetChanged();
			playList.post(new Runnable() { public void run(){
				playList.invalidate();
			}});
		}
	}

	private void reOrderList(int pos1,int pos2)
	{
		TelroriaApp delegate = TelroriaApp.getAppInstance();
		delegate.reOrderPlaylist(pos1,pos2);
		// clear empties the list the old adapter holds; getCurrentUserSavedPlaylist then returns a
		// new list in the swapped order.
		playlistArray.clear();
		playlistArray = delegate.getCurrentUserSavedPlaylist();
		playlistAdapter = new PlaylistCellAdapter(this, R.layout.cell_playlist,R.id.txtItem,playlistArray,isInEditMode);
		playList.setAdapter(playlistAdapter);
		playlistAdapter.notifyDataSetChanged();
		playList.isInEditMode = isInEditMode;


		playList.post(new Runnable() { public void run(){
			playList.invalidate();
		}});

	}

	/**
	 * position indexes playlistArray in the order the adapter shows. Removal matches on path,
	 * title and user, so identical duplicates are removed together.
	 */
	public void deleteItem(int position)
	{
		PlaylistItemObject pi = playlistArray.get(position);
		TelroriaApp delegate = TelroriaApp.getAppInstance();
		delegate.deleteItem(pi);
		playlistArray.clear();
		playlistArray = delegate.getCurrentUserSavedPlaylist();

		int cnt = playlistArray.size();

		if(cnt==0)
			btnEdit.setVisibility(View.INVISIBLE);
		else
			btnEdit.setVisibility(View.VISIBLE);

		if (cnt <=1 )
			btnUpload.setEnabled(false);
		else
			btnUpload.setEnabled(true);


		// With no rows left, edit mode is switched off (Edit is already hidden above), so later
		// clips appear in normal mode.
		if(cnt==0)
			isInEditMode = false;

		playlistAdapter = new PlaylistCellAdapter(this, R.layout.cell_playlist,R.id.txtItem,playlistArray,isInEditMode);
		playList.setAdapter(playlistAdapter);
		playlistAdapter.notifyDataSetChanged();
		playList.isInEditMode = isInEditMode;

		playList.post(new Runnable() { public void run(){
			playList.invalidate();
		}});

	}

	public void viewItem(int position)
	{
		TelroriaApp delegate = TelroriaApp.getAppInstance();
		// The clip's path is handed to the player through currentStreamLink on the application
		// object, not as an intent extra.
		delegate.currentStreamLink = playlistArray.get(position).moviePath;
		startActivity(new Intent(this,NativeMediaPlayer.class));
	}


	/**
	 * Called only after a successful merge, once the merged path is on the application object. The
	 * separate clip entries are dropped from the saved playlist, the list is reloaded outside edit
	 * mode, and TagsMenuView opens above this screen.
	 */
	private void openUploadScreen()
	{
		//clean items array
		TelroriaApp delegate = TelroriaApp.getAppInstance();
		// Once the merged file exists, the current user's clips leave storage; other users' stay.
		for(PlaylistItemObject item : playlistArray) delegate.deleteItem(item);
		playlistArray.clear();
		playlistArray = delegate.getCurrentUserSavedPlaylist();
		isInEditMode = false;
		playlistAdapter = new PlaylistCellAdapter(this, R.layout.cell_playlist,R.id.txtItem,playlistArray,isInEditMode);
		playList.setAdapter(playlistAdapter);
		playlistAdapter.notifyDataSetChanged();
		playList.isInEditMode = isInEditMode;
		playList.post(new Runnable() { public void run(){
			playList.invalidate();
		}});

		Intent in = new Intent(this,TagsMenuView.class);
		startActivity(in);
	}

	/**
	 * Merges all clips in playlist order into one MP4 under Telroria/TempMovies on external
	 * storage and records it on the application object. response carries the success flag to
	 * onPostExecute.
	 */
	private class MergeVideoTask extends AsyncTask< Integer, Integer, String > {

		/**
		 * Built with this activity as its window and shown not cancelable, so it blocks the screen
		 * until onPostExecute dismisses it.
		 */
		private final ProgressDialog dialog = new ProgressDialog(PlayListTableView.this);

		private boolean response;

		@Override
		protected void onPreExecute( ) {
			this.dialog.setMessage( "Sätter ihop video..." );
			this.dialog.setCancelable( false );
			this.dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
			this.dialog.show( );
		}

		// Automatically executed on a background thread.
		@Override
		protected String doInBackground( Integer ... arg0 ) {
			// Written on the background thread and read in onPostExecute. It stays false for a
			// missing file, fewer than two clips, or any exception.
			response = false;

			TelroriaApp delegate = TelroriaApp.getAppInstance();


			PlaylistItemObject pi;

			boolean somethingBadHappened = false;
			// Any missing file skips the merge entirely. response stays false and an error
			// dialog follows.
			for(int i=0;i<playlistArray.size();i++)//check if all files exists
			{
				pi = playlistArray.get(i);
				File vidF = new File(pi.moviePath);
				if (!vidF.exists()) { 
					somethingBadHappened = true;
					break;
				}
			}

			if(!somethingBadHappened)//build the movie
			{
				// With zero or one clip nothing is built and response stays false; onPostExecute
				// then picks the message by list size.
				if(playlistArray.size() > 1)
				{
					// Declared outside the try so the finally can close whichever files were
					// opened before a failure.
					RandomAccessFile[] inFiles = new RandomAccessFile[playlistArray.size()];
					try {
						Movie[] inMovies = new Movie[playlistArray.size()];


						double totalDuration = 0;
						//get all videos
						for(int i=0;i<playlistArray.size();i++)
						{
							pi = playlistArray.get(i);
							// Durations come from the saved playlist values, not from the files:
							// clips of 4.0, 6.5 and 2.0 give 12.5 for multimediaCurrentLength.
							totalDuration+=pi.movieDuration;
							inFiles[i] = new RandomAccessFile(pi.moviePath, "r");
							inMovies[i] = MovieCreator.build(inFiles[i].getChannel());

						}


						List<Track> videoTracks = new LinkedList<Track>();
						List<Track> audioTracks = new LinkedList<Track>();


						// extract the tracks
						for (Movie m : inMovies) {
							for (Track t : m.getTracks()) {
								// Tracks are grouped by handler type. A track that is neither
								// sound nor video is left out of the result.
								if (t.getHandler().equals("soun")) {
									audioTracks.add(t);
								}
								if (t.getHandler().equals("vide")) {
									videoTracks.add(t);
								}
							}
						}


						Movie result = new Movie();

						// AppendTrack joins same-kind tracks end to end in playlist order, giving
						// one track per kind. A kind found in no clip is not added.
						if (audioTracks.size() > 0) {
							result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
						}
						if (videoTracks.size() > 0) {
							result.addTrack(new AppendTrack(videoTracks.toArray(new Track [videoTracks.size()])));
						}




						IsoFile out = new DefaultMp4Builder().build(result);
						// If the folder cannot be created, opening the output stream below throws
						// and the catch sets response to false.
						File storagePath = new File(Environment.getExternalStorageDirectory() + "/Telroria/TempMovies/");
						storagePath.mkdirs();
						// The current time in milliseconds keeps each merge's output name
						// distinct.
						long timestamp = new Date().getTime();
						String timestampS = ""+timestamp;
						File myMovie = new File(storagePath,String.format("output-merged-%s.mp4", timestampS));
						FileOutputStream fos =  new FileOutputStream(myMovie);
						FileChannel fc = fos.getChannel();
						try {
							// getBox writes the whole built MP4 to the channel from position 0;
							// the channel and stream are closed even if the write fails.
							fc.position(0);
							out.getBox(fc);
						} finally {
							fc.close();
							fos.close();
						}

						// These fields hand the merged file to the following screens: its absolute
						// path, type 1, use of current GPS values, and the summed duration.
						delegate.trimWasAlreadyDone = true;
						delegate.currentMultimediaPath = myMovie.getAbsolutePath();
						delegate.currentSelectedType = 1;
						delegate.useCurrentGPSValues = true;
						delegate.multimediaCurrentLength = totalDuration;

						Toolbox.showDebugInfo("movie merged",delegate.currentMultimediaPath);


						response = true;
					} catch (Exception e) {
						response = false;
					} finally {
						// the clips are read until the merged file is written
						for (RandomAccessFile inFile : inFiles) if (inFile != null) try { inFile.close(); } catch (Exception e) {}
					}
				}
			}


			// The returned string is unused; the outcome travels in response.
			return ( "" );
		}

		// Can use UI thread here.
		@Override
		protected void onPostExecute( final String result ) {
			// Dismiss the progress dialog

			if ( this.dialog != null && this.dialog.isShowing( ) ) {
				this.dialog.dismiss( );
			}
			// Cleared before the result is handled, so upload can be tried again after an error.
			isBusy=false;
			if(!isCancelled())
			{
				try{

					if(response)
					{
						//open upload screen
						openUploadScreen();
					}
					else//an error occured
					{
						// A single clip gets its own message. An empty list, a missing file or any
						// exception gets the general merge error.
						if(playlistArray.size() == 1)
						{
							new AlertDialog.Builder(PlayListTableView.this)
							.setTitle("Fel" )
							.setMessage("You need at least 2 media clips in order to merge them." )
							.setPositiveButton( "OK" , new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							} )

							.show();
						}
						else
						{
							new AlertDialog.Builder(PlayListTableView.this)
							.setTitle("Fel" )
							.setMessage("Ett fel uppstod vid ihopslagning av filmerna." )
							.setPositiveButton( "OK" , new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {

								}
							} )

							.show();
						}
					}
				}
				catch(Exception e)
				{

				}
			}

		}
	}
}
