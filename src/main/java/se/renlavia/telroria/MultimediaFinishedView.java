/*
 * After a photo or video has been saved, this screen offers follow-up actions: uploading through
 * the tags screen, adding a video to a playlist kept as JSON in shared preferences, and trimming a
 * video to its last 10, 20 or 30 seconds. State is shared through the application object. The
 * current path, the length in milliseconds, the selected type and the trim flag decide which
 * buttons show and what gets written. Type 1 is the video case, which gets the movie text and the
 * playlist button. Trimming runs through an AsyncTask: onClick picks a length and stores it in a
 * field, and the task's background step calls trimVideo. trimVideo snaps the cut to sync samples,
 * writes a new MP4 and points the application state at it.
 */
package se.renlavia.telroria;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import se.renlavia.telroria.Utils.Toolbox;
import se.telroria.android.R;

public class MultimediaFinishedView extends Activity implements View.OnClickListener {

	// defining our buttons
	Button btnAddToPlaylist;
	Button btnUpload;
	Button btnTrimVideo;

	TextView txtSavedText;

	RelativeLayout relativeSaved;

	/**
	 * Trim length in milliseconds. The trim dialog's listener writes it just before TrimTask
	 * starts, and the task's background step reads it, so it must be set first.
	 */
	int currentMilisecondsToTrim;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// we hide the title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		// we set the content
		setContentView(R.layout.layout_multimedia_finished);

		// let us set custom font for label
		Typeface font = Typeface.createFromAsset(getAssets(), "Arvo-Regular.ttf");
		TextView lblChooseOption = (TextView) findViewById(R.id.lblChooseOption);
		lblChooseOption.setTypeface(font);

		// binding and setting listeners to all buttons
		btnAddToPlaylist = (Button) findViewById(R.id.btnLaggFilmilista);
		btnAddToPlaylist.setOnClickListener(this);
		btnUpload = (Button) findViewById(R.id.btnPaborja);
		btnUpload.setOnClickListener(this);
		btnTrimVideo = (Button) findViewById(R.id.btnKlippFilmen);
		btnTrimVideo.setOnClickListener(this);

		txtSavedText = (TextView) findViewById(R.id.textView1);

		relativeSaved = (RelativeLayout) findViewById(R.id.layoutSavedItem);

		// we get the delegate
		TelroriaApp delegate = (TelroriaApp) this.getApplication();

		// based on which menu option was selected we show specific content
		if (delegate.currentSelectedType == 1) {
			txtSavedText.setText("Filmen är nu sparad.");
			btnAddToPlaylist.setVisibility(View.VISIBLE);
			btnUpload.setVisibility(View.VISIBLE);
		} else {
			txtSavedText.setText("Bilden är nu sparad.");
			btnAddToPlaylist.setVisibility(View.GONE);
			btnUpload.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		
		TelroriaApp delegate = (TelroriaApp) this.getApplication();
		
		// in case the video is long enough its time to make the trim button visible
		if (delegate.multimediaCurrentLength > 10 * 1000 && !delegate.trimWasAlreadyDone && delegate.currentSelectedType == 1) {
			btnTrimVideo.setVisibility(View.VISIBLE);
		} else {
			btnTrimVideo.setVisibility(View.GONE);
		}
	}

	/**
	 * Appends the current clip to the stored playlist unless an entry with the same path and user
	 * id already exists, then returns to the main menu. The list is one JSON array string under
	 * "array_json". Each entry holds path, userID, title, duration in ms and a formatted save
	 * time.
	 */
	private void addMovieToPlaylist() {

		// we get the delegate
		TelroriaApp delegate = (TelroriaApp) this.getApplication();

		// check for item duplicates
		SharedPreferences keyValues = getBaseContext().getSharedPreferences("saved_array_playlist", Activity.MODE_PRIVATE);

		// If nothing is stored yet, the default fails to parse as an array. The exception is
		// caught below and leaves itAlreadyExists false, so the first save still happens.
		String jsonArStr = keyValues.getString("array_json", "");

		boolean itAlreadyExists = false;

		// With no session, or no "uid" in its user, entries are stored under "0".
		String uid = "0";
		try {
			uid = delegate.getSessionObject().getUser().getString("uid");
		} catch (Exception e) {
		}

		try {
			// parse the saved playlist
			JSONArray ja = new JSONArray(jsonArStr);

			JSONObject jo;
			for (int i = 0; i < ja.length(); i++) {
				jo = ja.getJSONObject(i);
				// Stored and current paths are both trimmed before comparing, and the user id must
				// also match, so the same clip saved under another user gets its own entry.
				if (jo.getString("path").trim().equals(delegate.currentMultimediaPath.trim()) && jo.getString("userID").trim().equals(uid)) {
					itAlreadyExists = true;
					break;
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (!itAlreadyExists) {
			try {
				JSONArray ja = new JSONArray();

				if (!jsonArStr.equals("")) {
					ja = new JSONArray(jsonArStr);
				}

				JSONObject jo = new JSONObject();

				jo.put("path", delegate.currentMultimediaPath);
				jo.put("userID", uid);
				jo.put("title", delegate.currentMultimediaTitle);
				jo.put("duration", delegate.multimediaCurrentLength);

				Calendar c = Calendar.getInstance();
				// Calendar months are zero-based, hence the +1. Each part is zero-padded, so month
				// index 2 becomes "03" and minute 7 becomes "07".
				String mediaDateSaved = convertIntToStringByAddingZero(c.get(Calendar.YEAR)) + "-" + convertIntToStringByAddingZero(c.get(Calendar.MONTH) + 1) + "-" + convertIntToStringByAddingZero(c.get(Calendar.DATE)) + ". Kl. "
						+ convertIntToStringByAddingZero(c.get(Calendar.HOUR_OF_DAY)) + ":" + convertIntToStringByAddingZero(c.get(Calendar.MINUTE)) + ".";
				jo.put("movieDate", mediaDateSaved);

				ja.put(jo);

				SharedPreferences.Editor keyValuesEditor = keyValues.edit();
				keyValuesEditor.putString("array_json", ja.toString());
				keyValuesEditor.commit();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// let us go to the main menu now and clear the multimedia
		// activity stack
		Intent in = new Intent(this, MainMenuView.class);
		// CLEAR_TOP removes the screens above the main menu from the back stack, and finish()
		// drops this one as well.
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		delegate.forceRetakeVideo = true;
		delegate.currentSelectedType = 4;

		startActivity(in);
		finish();
	}

	/**
	 * Pads single digits with a leading zero: 7 gives "07" and 12 stays "12".
	 */
	private String convertIntToStringByAddingZero(int number) {
		return number < 10 ? "0" + number : number + "";

	}

	public void onClick(View src) {

		final TelroriaApp delegate = (TelroriaApp) this.getApplication();

		// the upload button was clicked
		if (src == btnUpload) {
			// let us go to the upload menu now
			Intent in = new Intent(this, TagsMenuView.class);
			startActivity(in);

		} else if (src == btnAddToPlaylist) {

			// The explanation dialog appears only on the first tap while the application object
			// lives. The flag is set before the dialog shows, so later taps save directly even if
			// this dialog was cancelled.
			if (!delegate.alertBoxAddToFavoritesCanBeShown) {

				delegate.alertBoxAddToFavoritesCanBeShown = true;

				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							addMovieToPlaylist();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							break;
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Samla ihop filmklipp").setMessage("Du kan sen välja att ladda upp alla filmer i listan som en ihopslagen film. Perfekt för att till exempel visa alla highlights från en match.").setNegativeButton("Avbryt", dialogClickListener)
						.setPositiveButton("Fortsätt", dialogClickListener).show();

			} else {
				addMovieToPlaylist();
			}

		} else if (src == btnTrimVideo) {

			// One listener serves all three dialog layouts below. What each button means therefore
			// depends on the clip length, matching the labels set further down.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					int limitSeconds = 0;

					switch (which) {

					// "30 sek", "20 sek" or "Avbryt" button
					case DialogInterface.BUTTON_NEGATIVE:
						if (delegate.multimediaCurrentLength > 30 * 1000) {
							limitSeconds = 30;
						} else if (delegate.multimediaCurrentLength > 20 * 1000) {
							limitSeconds = 20;
						} else if (delegate.multimediaCurrentLength > 10 * 1000) {
							limitSeconds = 0;
						}
						break;

					// "20 sek" button
					case DialogInterface.BUTTON_NEUTRAL:
						if (delegate.multimediaCurrentLength > 30 * 1000) {
							limitSeconds = 20;
						} else if (delegate.multimediaCurrentLength > 20 * 1000) {
							limitSeconds = 0;
						} else if (delegate.multimediaCurrentLength > 10 * 1000) {
							limitSeconds = 0;
						}
						break;

					// "10 sek" button
					case DialogInterface.BUTTON_POSITIVE:
						limitSeconds = 10;
						break;

					}

					// A value of zero means the dialog was cancelled. Otherwise the file must end
					// in .mp4 or .3gp, compared in lower case.
					if (limitSeconds > 0) {

						boolean isValid = false;

						if (delegate.currentMultimediaPath.toLowerCase().endsWith(".mp4")) {
							isValid = true;
						} else if (delegate.currentMultimediaPath.toLowerCase().endsWith(".3gp")) {
							isValid = true;
						}

						if (isValid) {
							currentMilisecondsToTrim = limitSeconds * 1000;
							new TrimTask().execute();
						} else {
							new AlertDialog.Builder(MultimediaFinishedView.this).setTitle("Fel").setMessage("Invalid format for trim. Trim is supported only for mp4 and 3gp formats.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
						}
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Clips of 10 s or less get no dialog at all; onResume normally hides the button for
			// them.
			if (delegate.multimediaCurrentLength > 30 * 1000) {
				builder.setTitle(null).setMessage("Klicka på knapparna om du vill använda de sista sekunderna i filmen:").setNegativeButton("30 sek", dialogClickListener).setPositiveButton("10 sek", dialogClickListener).setNeutralButton("20 sek", dialogClickListener).show();
			} else if (delegate.multimediaCurrentLength > 20 * 1000) {
				builder.setTitle(null).setMessage("Klicka på knapparna om du vill använda de sista sekunderna i filmen:").setNegativeButton("20 sek", dialogClickListener).setPositiveButton("10 sek", dialogClickListener).show();
			} else if (delegate.multimediaCurrentLength > 10 * 1000) {
				builder.setTitle(null).setMessage("Klicka på knapparna om du vill använda de sista sekunderna i filmen:").setNegativeButton("Avbryt", dialogClickListener).setPositiveButton("10 sek", dialogClickListener).show();
			}

		}
	}

	/**
	 * Shows a non-cancelable progress dialog on the UI thread, runs trimVideo off it, then reports
	 * the outcome. The response field carries trimVideo's result from the background step to
	 * onPostExecute.
	 */
	private class TrimTask extends AsyncTask<Integer, Integer, String> {

		private final ProgressDialog dialog = new ProgressDialog(MultimediaFinishedView.this);
		private boolean response;

		@Override
		protected void onPreExecute() {
			response = false;
			dialog.setMessage("Klipper video...");
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected String doInBackground(Integer... arg0) {

			response = trimVideo(currentMilisecondsToTrim);

			return "";
		}

		@Override
		protected void onPostExecute(final String result) {

			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				// On success the button is hidden right away, and trimWasAlreadyDone keeps it
				// hidden on later resumes.
				if (response) {
					btnTrimVideo.setVisibility(View.GONE);
					new AlertDialog.Builder(MultimediaFinishedView.this).setTitle("Färdigt!").setMessage("Videon trimmades utan problem.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				} else {
					new AlertDialog.Builder(MultimediaFinishedView.this).setTitle("Fel").setMessage("Fel trimning videoklipp.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
				}
			} catch (Exception e) {
				Log.i("Login JSON exception", e.getMessage());
			}
		}
	}

	/**
	 * Cuts the current clip down to its final limitMiliseconds and writes it as a new MP4. Returns
	 * true only once that file is written. Times are in seconds from the clip start, and every
	 * track is cropped to the window found for it. On success the application's path, length and
	 * trim flag point at the new file. Any failure is logged and yields false, leaving that state
	 * unchanged.
	 */
	private boolean trimVideo(int limitMiliseconds) {

		boolean result = false;
		RandomAccessFile input = null;

		// NOTE: this library works only for mp4 and 3gp video format

		try {

			TelroriaApp delegate = (TelroriaApp) this.getApplication();

			input = new RandomAccessFile(delegate.currentMultimediaPath, "r");
			Movie movie = MovieCreator.build(input.getChannel());

			List<Track> tracks = movie.getTracks();
			// The tracks are removed here and added back one by one as cropped versions below, so
			// the built movie holds only the cut.
			movie.setTracks(new LinkedList<Track>());

			// Example: a 45000 ms clip with a 10000 ms limit gives startTime 35.0 and endTime 45.0
			// seconds before sync correction.
			double startTime = (delegate.multimediaCurrentLength - limitMiliseconds) / 1000;
			double endTime = delegate.multimediaCurrentLength / 1000;

			boolean timeCorrected = false;

			// Only one track may move the cut points. The start snaps back to the last sync sample
			// at or before it and the end forward to the next one, so the cut begins on a key
			// frame. A second track with sync samples throws, and the trim fails.
			for (Track track : tracks) {
				if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
					if (timeCorrected) {
						throw new RuntimeException("The startTime has already been corrected by another track with SyncSample. Not Supported.");
					}
					startTime = correctTimeToSyncSample(track, startTime, false);
					endTime = correctTimeToSyncSample(track, endTime, true);
					timeCorrected = true;
				}
			}
			// For each track, samples are walked in decode order, adding each sample's delta
			// divided by the track timescale to get its start time in seconds. startSample ends as
			// the last sample starting at or before startTime, and endSample as the last one
			// starting at or before endTime.
			for (Track track : tracks) {
				long currentSample = 0;
				double currentTime = 0;
				long startSample = -1;
				long endSample = -1;

				for (int i = 0; i < track.getDecodingTimeEntries().size(); i++) {
					TimeToSampleBox.Entry entry = track.getDecodingTimeEntries().get(i);
					for (int j = 0; j < entry.getCount(); j++) {
						// entry.getDelta() is the amount of time the current
						// sample covers.

						if (currentTime <= startTime) {
							// current sample is still before the new starttime
							startSample = currentSample;
						}
						if (currentTime <= endTime) {
							// current sample is after the new start time and
							// still before the new endtime
							endSample = currentSample;
						} else {
							// current sample is after the end of the cropped
							// video
							break;
						}
						currentTime += (double) entry.getDelta() / track.getTrackMetaData().getTimescale();
						currentSample++;
					}
				}
				movie.addTrack(new CroppedTrack(track, startSample, endSample));
			}
			// Equal times would mean an empty cut. Sync correction can produce this, for example
			// when both start and end snap to the last sync sample.
			if (startTime == endTime) {
				throw new Exception("times are equal, something went bad in the conversion");
			}
			IsoFile out = new DefaultMp4Builder().build(movie);

			// let us create a dir now
			File storagePath = new File(Environment.getExternalStorageDirectory() + "/Telroria/TempMovies/");
			storagePath.mkdirs();

			long timestamp = new Date().getTime();
			String timestampS = "" + timestamp;

			File myMovie = new File(storagePath, String.format("output-trimmed-%s.mp4", timestampS));
			FileOutputStream fos = new FileOutputStream(myMovie);

			FileChannel fc = fos.getChannel();
			// The finally block releases the channel and stream even if writing the boxes fails.
			try {
				out.getBox(fc);
			} finally {
				fc.close();
				fos.close();
			}

			result = true;

			delegate.trimWasAlreadyDone = true;
			delegate.currentMultimediaPath = myMovie.getAbsolutePath();
			// Example: if the cut snapped to 34.0 and 46.0 s, the stored length becomes 12000 ms,
			// not the requested 10000.
			delegate.multimediaCurrentLength = (endTime - startTime) * 1000;

			Toolbox.showDebugInfo("movie trimmed", delegate.currentMultimediaPath);

		} catch (Exception e) {

			// Exceptions without a message are dropped silently; in both cases result stays false.
			if (e.getMessage() != null) {
				Toolbox.showDebugInfo("error", "error occured while trying to trim the video: " + e.getMessage());
			}
		} finally {
			// the clip is read until the trimmed file is written
			if (input != null) try { input.close(); } catch (Exception e) {}
		}

		return result;
	}

	/**
	 * Returns the time in seconds of a sync sample near cutHere. With next false it is the last
	 * sync sample at or before cutHere; with next true it is the first one after it; if none lies
	 * after it, both return the last sync sample. Example: with sync samples at 0, 2, 4 … 44 s,
	 * cutHere 35 gives 34 (false) or 36 (true), and cutHere 45 gives 44.
	 */
	private double correctTimeToSyncSample(Track track, double cutHere, boolean next) {
		// One slot per sync sample, in the order of getSyncSamples, each filled with that sample's
		// decode start time.
		double[] timeOfSyncSamples = new double[track.getSyncSamples().length];
		long currentSample = 0;
		double currentTime = 0;
		for (int i = 0; i < track.getDecodingTimeEntries().size(); i++) {
			TimeToSampleBox.Entry entry = track.getDecodingTimeEntries().get(i);
			for (int j = 0; j < entry.getCount(); j++) {
				// binarySearch relies on the sync sample numbers being in ascending order. The
				// index it returns is also the slot used in timeOfSyncSamples.
				if (Arrays.binarySearch(track.getSyncSamples(), currentSample + 1) >= 0) {
					// samples always start with 1 but we start with zero
					// therefore +1
					timeOfSyncSamples[Arrays.binarySearch(track.getSyncSamples(), currentSample + 1)] = currentTime;
				}
				currentTime += (double) entry.getDelta() / track.getTrackMetaData().getTimescale();
				currentSample++;

			}
		}
		double previous = 0;
		for (double timeOfSyncSample : timeOfSyncSamples) {
			if (timeOfSyncSample > cutHere) {
				if (next) {
					return timeOfSyncSample;
				} else {
					return previous;
				}
			}
			previous = timeOfSyncSample;
		}
		// Reached only when no sync sample lies after cutHere.
		return timeOfSyncSamples[timeOfSyncSamples.length - 1];
	}

}
