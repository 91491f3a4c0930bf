/*
 * Uploads one picture or video file in 350 KB chunks on a background thread, then saves a node
 * that references the uploaded file. The constructor copies the current type, path, title, session
 * ID and uid from the app instance, and formats a save date and a length label. doInBackground
 * resizes images, calls upload_Media, attaches the fileObject it filled to jsonNode, and saves
 * that node through dc.saveNode. Callers read the outcome from the public fields: status, error
 * message, share link and progress.
 */
package se.renlavia.telroria.Utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.renlavia.telroria.DrupalLibrary.ServicesResponse;
import se.renlavia.telroria.TelroriaApp;

public class UploadMediaThread extends AsyncTask<Integer, Integer, String> {

	/**
	 * Empty unless the node was saved; then it links to the new node ID.
	 */
	public String linkToShare;
	public String currentErrorMessage;

	String LARGE_FILE_URL = "https://www.media-upload.example/largeupload/upload.ul";

	/**
	 * Last percentage passed to publishProgress, written on the UI thread.
	 */
	public int progressLevel;
	// 1 = started, 2 = finished, 3 = error
	public int currentStatusOfUpload;
	// 1 = video, 2 = image
	public int currentUploadType;

	public String mediaDateSaved;
	public String nodeTitle;

	String uid;

	public String movieDuration;

	JSONObject fileObject;
	JSONObject jsonNode;

	String sessID;
	String multimediaCurrentPath;
	boolean uploadResponse = false;

	public UploadMediaThread(JSONObject jsonNd) {
		TelroriaApp delegate = TelroriaApp.getAppInstance();
		currentUploadType = delegate.currentSelectedType;
		progressLevel = 0;
		currentStatusOfUpload = 1;
		linkToShare = "";
		currentErrorMessage = "";
		uploadResponse = false;
		sessID = delegate.getSessionObject().getSessionID();

		multimediaCurrentPath = delegate.currentMultimediaPath;
		nodeTitle = delegate.currentMultimediaTitle;

		Calendar c = Calendar.getInstance();

		// Pattern "YYYY-MM-DD. Kl. HH:MM.", with each part zero-padded; 1 is added because
		// Calendar.MONTH counts from 0, and 9:05 prints as "09:05".
		mediaDateSaved = "" + convertIntToStringByAddingZero(c.get(Calendar.YEAR)) + "-" + convertIntToStringByAddingZero(c.get(Calendar.MONTH) + 1) + "-" + convertIntToStringByAddingZero(c.get(Calendar.DAY_OF_MONTH)) + ". Kl. " + convertIntToStringByAddingZero(c.get(Calendar.HOUR_OF_DAY)) + ":" + convertIntToStringByAddingZero(c.get(Calendar.MINUTE)) + ".";

		movieDuration = "";
		if (currentUploadType == 1) {
			// The length is in milliseconds and is truncated to whole seconds: 125400 gives 125,
			// shown as "2 m och 5 s". Exactly 60 stays "60 s", because the test is strictly
			// greater.
			int dur = (int) (delegate.multimediaCurrentLength / 1000.0);
			String movSTR = "";
			if (dur > 60) {
				movSTR = dur / 60 + " m och " + dur % 60 + " s";
			} else {
				movSTR = dur + " s";
			}

			movieDuration = "Längd: " + movSTR;
		}

		try {
			uid = delegate.getSessionObject().getUser().getString("uid");
		} catch (JSONException e) {
			// A user record without "uid" falls back to "0", which is then written into
			// fileObject.
			uid = "0";
		}
		// Preset so that a failure before a later message is set still reports a connection
		// problem.
		currentErrorMessage = "Det gick inte att ansluta till servern. Vänligen kontrollera att du är ansluten till internet.";
		fileObject = new JSONObject();

		// Kept by reference, so the type and file fields added in doInBackground change the
		// caller's JSONObject.
		jsonNode = jsonNd;
	}

	/**
	 * Carries a failed upload (its file, type, title, date, length and node) into a new task, with
	 * the session the app holds now.
	 */
	public UploadMediaThread(UploadMediaThread failed) {
		this(failed.jsonNode);
		currentUploadType = failed.currentUploadType;
		// Copied after this() so the retry uses the failed task's path; for images this may
		// already be the resized file.
		multimediaCurrentPath = failed.multimediaCurrentPath;
		nodeTitle = failed.nodeTitle;
		mediaDateSaved = failed.mediaDateSaved;
		movieDuration = failed.movieDuration;
	}

	/**
	 * Pads single digits to two characters: 7 becomes "07", 12 stays "12".
	 */
	private String convertIntToStringByAddingZero(int number) {
		if (number < 10) {
			return "0" + number;
		} else {
			return "" + number;
		}

	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(Integer... integers) {

		uploadResponse = false;

		String fileTokenID;

		try {
			if (currentUploadType == 2) {
				// The path returned by Toolbox.resizePicture replaces the original, and later
				// steps upload that file.
				multimediaCurrentPath = Toolbox.resizePicture(multimediaCurrentPath, 90);
			}

			fileTokenID = upload_Media(multimediaCurrentPath, sessID);
			// A null token covers an unsupported extension, an empty file, a non-numeric final
			// reply and an exception inside upload_Media.
			if (fileTokenID == null || isCancelled()) {
				currentErrorMessage = "Något gick fel när bilden skulle laddas upp. Vänligen försök igen senare.";
				uploadResponse = false;
				currentStatusOfUpload = 3;
				return "";
			}

			if (currentUploadType == 2) {
				jsonNode.put("type", "bild");
			} else {
				jsonNode.put("type", "video");
			}

			// fileObject was filled by upload_Media and becomes the only element of the node's
			// file field.
			JSONArray fileArrayJSON = new JSONArray();
			fileArrayJSON.put(fileObject);
			if (currentUploadType == 2) {
				jsonNode.put("field_bild", fileArrayJSON);
			} else {
				jsonNode.put("field_video_hw", fileArrayJSON);
			}
			// Preset so that an exception from saveNode leaves this message, since the catch does
			// not change it.
			currentErrorMessage = "Ett fel uppstod när posten skulle skrivas till servern. Vänligen försök igen senare.";
			if (!isCancelled()) {
				int resultNID = TelroriaApp.getAppInstance().dc.saveNode(jsonNode);

				linkToShare = "http://www.media-upload.example/node/" + resultNID;
				currentStatusOfUpload = 2;
				currentErrorMessage = "Finished succesfully";
			}

		} catch (Exception e) {
			// Any exception here (resize, JSON or save) marks the upload as failed and keeps
			// whichever message was preset last.
			currentStatusOfUpload = 3;
			e.printStackTrace();

			if (e.getMessage() != null) {
				Toolbox.showDebugInfo("message_creating_node_error", e.getMessage());
			} else {
				Toolbox.showDebugInfo("message_creating_node_error", "unknown error, never known");
			}

			uploadResponse = false;
			return "";
		}
		uploadResponse = true;
		return "";
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		progressLevel = progress[0];

		Log.e("media upload progress", progressLevel + "%");
	}

	protected void onPostExecute(Void result) {

	}

	/**
	 * Returns the file ID from the server's reply to the last chunk, or null, and fills fileObject
	 * as a side effect. A type other than 1 or 2 goes ahead with an empty extension and MIME type.
	 */
	public String upload_Media(String mediaPath, String sessionID) {
		String result = null;
		String fileExtension = "";
		String fileMIMEType = "";

		if (currentUploadType == 1) {
			if (mediaPath.toLowerCase().endsWith(".mp4")) {
				// MP4
				fileExtension = "mp4";
				fileMIMEType = "video/mp4";
			} else if (mediaPath.toLowerCase().endsWith(".3gp")) {
				// 3GP
				fileExtension = "3gp";
				fileMIMEType = "video/3gpp";
			} else if (mediaPath.toLowerCase().endsWith(".mov")) {
				// MOV
				fileExtension = "mov";
				fileMIMEType = "video/quicktime";
			} else if (mediaPath.toLowerCase().endsWith(".mpg") || mediaPath.toLowerCase().endsWith(".mpeg")) {
				// MPEG
				fileExtension = "mpg";
				fileMIMEType = "video/mpeg";
			} else {
				return null;
			}
		} else if (currentUploadType == 2) {
			if (mediaPath.toLowerCase().endsWith(".jpg")) {
				// JPG
				fileExtension = "jpg";
				fileMIMEType = "image/jpeg";
			} else if (mediaPath.toLowerCase().endsWith(".png")) {
				// PNG
				fileExtension = "png";
				fileMIMEType = "image/png";
			} else if (mediaPath.toLowerCase().endsWith(".bmp")) {
				// BMP
				fileExtension = "bmp";
				fileMIMEType = "image/bmp";
			} else if (mediaPath.toLowerCase().endsWith(".gif")) {
				// GIF
				fileExtension = "gif";
				fileMIMEType = "image/gif";
			} else {
				return null;
			}
		}

		long timestamp = new Date().getTime();
		// Keeps the first 10 digits of the millisecond time, so 1234567890123 gives
		// "1234567890.jpg".
		String server_filename = timestamp + "." + fileExtension;
		if (("" + timestamp).length() >= 10) {
			server_filename = ("" + timestamp).substring(0, 10) + "." + fileExtension;
		}

		FileInputStream fis = null;
		try {
			File f = new File(mediaPath);
			long dataLength = f.length();

			long currentChunkIndex = 1;
			// Ceiling division: an 819200-byte file gives 2 full chunks plus a remainder, so 3. An
			// empty file gives 0, its first read hits the end and null is returned.
			long maxChunks = dataLength / (350 * 1024);
			long dataSentAlready = 0;

			if (dataLength > (350 * 1024) * maxChunks) {
				maxChunks = maxChunks + 1;
			}

			fis = new FileInputStream(mediaPath);

			// Each pass reads up to 350 KB and posts it with a 1-based chunk index. The loop ends
			// at end of file, on cancellation or on an exception.
			while (!isCancelled()) {
				// read 350 KB from the file
				byte[] buf = new byte[350 * 1024];
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				int n = fis.read(buf);
				if (n < 0) {
					break;
				}
				baos.write(buf, 0, n);

				// Convert the buffer to a byte array
				byte[] data = baos.toByteArray();

				// build the POST request to upload the data chunk
				@SuppressWarnings("deprecation")
				MultipartEntity multipartContent = new MultipartEntity();

				if (currentUploadType == 2) {
					multipartContent.addPart("node-type", new StringBody("bild"));
				}
				multipartContent.addPart("session_id", new StringBody(sessionID));
				multipartContent.addPart("chunks", new StringBody(("" + maxChunks)));
				multipartContent.addPart("chunk", new StringBody(("" + currentChunkIndex)));
				multipartContent.addPart("name", new StringBody(server_filename));
				multipartContent.addPart("filefield", new StringBody(server_filename));
				multipartContent.addPart("file", new ByteArrayBody(data, fileMIMEType, server_filename));

				HttpPost httpPost = new HttpPost(LARGE_FILE_URL);

				httpPost.setEntity(multipartContent);
				ServicesResponse servicesResponse = TelroriaApp.getAppInstance().dc.postWithCookies(httpPost);

				// Only the reply to the last chunk is read. After it, the loop reads again, gets
				// end of file and breaks.
				if (currentChunkIndex == maxChunks) {
					publishProgress(100);

					String sw = servicesResponse.getResponseBody();

					if (sw != null && (!sw.trim().equals(""))) {
						// A reply that does not look numeric skips setting result; the next read
						// reaches the end, so null is returned.
						if (!sw.trim().matches("-?\\d+(.\\d+)?")) {
							continue;
						} else {
							result = sw.trim();
							fileObject.put("fid", "" + result);
							fileObject.put("uid", uid);
							fileObject.put("filename", server_filename);
							fileObject.put("filesize", "" + dataLength);
							fileObject.put("timestamp", "" + timestamp);
							fileObject.put("status", "1");
							fileObject.put("list", "1");

							if (currentUploadType == 2) {
								fileObject.put("filepath", "sites/www.media-upload.example/files/bild/" + server_filename);
							} else {
								fileObject.put("filepath", "sites/www.media-upload.example/files/" + server_filename);
							}

							Log.e("file ID", result);
							Log.e("file name", server_filename);
						}
					}
				} else {
					currentChunkIndex++;
					// Progress counts whole chunks: after chunk 1 of an 819200-byte file, 358400 /
					// 819200 gives 43%.
					dataSentAlready = dataSentAlready + (350 * 1024);

					float progressFr = (float) dataSentAlready / (float) dataLength;
					progressFr = progressFr * 100;
					publishProgress((int) progressFr);
				}
			}

			Toolbox.showDebugInfo("File ID: ", result);

			return result;
		} catch (Exception e) {
			e.printStackTrace();
			Toolbox.showDebugInfo("upload media error", e.getMessage());
			return result;
		} finally {
			// Errors while closing are ignored, so they never replace the returned result.
			if (fis != null) try { fis.close(); } catch (Exception e) {}
		}
	}
}
