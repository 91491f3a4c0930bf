/*
 * Holds process-wide state. A static instance set in the constructor lets other classes reach it
 * without a context, and public fields carry values between screens, such as the current media
 * path, type and length. The saved playlist is one JSON array string under array_json in the
 * saved_array_playlist preferences; it holds every user's entries with path, userID, title,
 * duration and movieDate. Reads filter by the session uid, or "0" without a session, and prune
 * entries whose files are gone first. Each write replaces the whole stored string with commit.
 */
package se.renlavia.telroria;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;

import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

import se.renlavia.telroria.DrupalLibrary.DrupalConnect;
import se.renlavia.telroria.Objects.DrupalTaxonomyObject;
import se.renlavia.telroria.Utils.PlaylistItemObject;
import se.renlavia.telroria.Utils.SessionObject;
import se.renlavia.telroria.Utils.Toolbox;
import se.renlavia.telroria.Utils.UploadMediaThread;

import twitter4j.Twitter;

public class TelroriaApp extends Application {

	/**
	 * Assigned in the constructor, so getAppInstance returns null only before Android has created
	 * the Application.
	 */
	private static TelroriaApp instance;


	public DrupalConnect dc = new DrupalConnect();
	private SessionObject sessionObject;
	private Twitter twitter;
	private OAuthProvider provider;
	private CommonsHttpOAuthConsumer consumer;

	public final String SD_PICS_PATH = "/Telroria/TempPics/";
	public ArrayList<DrupalTaxonomyObject> sportsLevel1And2Tags,eventsTags,citiesLevel1Tags,citiesLevel2Tags,citiesLevel3Tags,teamsTags,favTeamsTags;
	public boolean forceUploadWindowToOpen = false;
	public boolean afterMediaTakenOpenPlaylist = false;
	public int currentSelectedType;
	public String currentMultimediaTitle,currentMultimediaDescription,currentStreamLink;
	public String currentMultimediaLink = "http://www.videoportal.example";
	public double currentMultimediaLatitude, currentMultimediaLongitude;
	public String currentMultimediaPath;
	public boolean useCurrentGPSValues = false;
	public boolean trimWasAlreadyDone = false;
	public boolean videoWindowIsOpened = false;
	public boolean alertBoxAddToFavoritesCanBeShown = false;
	public boolean forceRetakeVideo = false;
	public double multimediaCurrentLength=0;
	
	 /**
	  * Uploads started elsewhere; resetEverything cancels each one and empties the list.
	  */
	 public ArrayList<UploadMediaThread> uploadsInProgress;
	 
	
	public TelroriaApp()
	{
		instance = this;
		uploadsInProgress = new ArrayList<UploadMediaThread>();
	}
	
	public static TelroriaApp getAppInstance()
	{
		return instance;
	}

	/**
	 * Clearing sessionObject makes later playlist reads and swaps use uid "0". cancel(true) asks
	 * each upload to stop, interrupting it if it is running.
	 */
	public void resetEverything()
	{
		dc = new DrupalConnect();
		sessionObject = null;
		currentMultimediaLink = "http://www.videoportal.example";
		Toolbox.clearSDCache();
		
		for(int i=0;i<uploadsInProgress.size();i++)
		{
			uploadsInProgress.get(i).cancel(true);
		}
		uploadsInProgress.clear();
	}

	public void setSessionObject(SessionObject sessionObject)
	{
		this.sessionObject = sessionObject;
	}

	public SessionObject getSessionObject()
	{
		return this.sessionObject;
	}

	public void setMultimediaLink(int nid)
	{
		// For nid 42 the link ends in /node/42.
		currentMultimediaLink = "http://www.videoportal.example/node/"+nid;
	}

	public void deleteAllItemsFromPlaylist()
	{
		// Replaces the stored array for every user, not only the signed-in one.
		SharedPreferences keyValues = getBaseContext().getSharedPreferences("saved_array_playlist", MODE_PRIVATE);
		try {
			SharedPreferences.Editor keyValuesEditor = keyValues.edit();
			keyValuesEditor.putString("array_json", "");
			keyValuesEditor.commit();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}


	/**
	 * pos1 and pos2 are positions in the signed-in user's list (getCurrentUserSavedPlaylist, uid
	 * "0" with no session); that user's two entries swap, and other users' entries stay where they
	 * are. A position out of range throws inside the try, and nothing is saved.
	 */
	public void reOrderPlaylist(int pos1,int pos2)
	{
		SharedPreferences keyValues = getBaseContext().getSharedPreferences("saved_array_playlist", MODE_PRIVATE);
		String jsonArStr = keyValues.getString("array_json", "");
		try {
			JSONArray jaFull = new JSONArray(jsonArStr);
			// No session gives "0", and a user object without uid also gives "0" through
			// optString.
			String wpUserId = getSessionObject() == null ? "0" : getSessionObject().getUser().optString("uid", "0");
			// the indexes in the full array of the user's entries, in the order of the user's list
			ArrayList<Integer> userIndexes = new ArrayList<Integer>();
			for(int i=0;i<jaFull.length();i++)
			{
				if(jaFull.getJSONObject(i).getString("userID").trim().equals(wpUserId)) userIndexes.add(i);
			}
			// Example: stored [A(u1), B(u2), C(u1), D(u1)] with user u1 gives userIndexes [0, 2,
			// 3]. Swapping positions 0 and 2 touches full indexes 0 and 3, so the result is [D, B,
			// C, A].
			pos1 = userIndexes.get(pos1);
			pos2 = userIndexes.get(pos2);
			JSONObject aux1 = (JSONObject)jaFull.get(pos1);
			JSONObject aux2 = (JSONObject)jaFull.get(pos2);

			// put with an index replaces in place, so the length stays the same and every other
			// entry keeps its slot.
			jaFull.put(pos1, aux2);
			jaFull.put(pos2, aux1);

			SharedPreferences.Editor keyValuesEditor = keyValues.edit();
			keyValuesEditor.putString("array_json", jaFull.toString());
			keyValuesEditor.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the array without any entry whose trimmed path, title and userID all equal pi's, so
	 * duplicates of one clip go together. Kept entries are rewritten with trimmed strings. A
	 * missing key in any entry throws and cancels the save.
	 */
	public void deleteItem(PlaylistItemObject pi)
	{
		JSONArray jaFull = new JSONArray();
		SharedPreferences keyValues = getBaseContext().getSharedPreferences("saved_array_playlist", MODE_PRIVATE);
		String jsonArStr = keyValues.getString("array_json", "");
		try {
			JSONArray ja = new JSONArray(jsonArStr);
			for(int i=0;i<ja.length();i++)
			{
				JSONObject jo = ja.getJSONObject(i);

				boolean isSame = jo.getString("path").trim().equals(pi.moviePath) && jo.getString("title").trim().equals(pi.movieTitle) && jo.getString("userID").trim().equals(pi.userID);

				if(!isSame)
				{
					JSONObject joFull = new JSONObject();
					

					joFull.put("path", jo.getString("path").trim());
					joFull.put("userID",jo.getString("userID").trim());
					joFull.put("title",jo.getString("title").trim());
					joFull.put("duration", jo.getDouble("duration"));
					joFull.put("movieDate", jo.getString("movieDate").trim());

					jaFull.put(joFull);
				}
			}
			SharedPreferences.Editor keyValuesEditor = keyValues.edit();
			keyValuesEditor.putString("array_json", jaFull.toString());
			keyValuesEditor.commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called at the start of every getCurrentUserSavedPlaylist, so an entry whose file was deleted
	 * disappears for all users. The array is saved again even when nothing was dropped.
	 */
	private void cleanSavedPlaylist()
	{
		JSONArray jaFull = new JSONArray();
		SharedPreferences keyValues = getBaseContext().getSharedPreferences("saved_array_playlist", MODE_PRIVATE);
		String jsonArStr = keyValues.getString("array_json", "");
		try {
			JSONArray ja = new JSONArray(jsonArStr);
			for(int i=0;i<ja.length();i++)
			{
				JSONObject jo = ja.getJSONObject(i);
				File f = new File(jo.getString("path").trim());
				if(f.exists())
				{
					JSONObject joFull = new JSONObject();
					joFull.put("path", jo.getString("path").trim());
					joFull.put("userID",jo.getString("userID").trim());
					joFull.put("title",jo.getString("title").trim());
					joFull.put("duration", jo.getDouble("duration"));
					joFull.put("movieDate", jo.getString("movieDate").trim());

					jaFull.put(joFull);
				}


			}

			SharedPreferences.Editor keyValuesEditor = keyValues.edit();
			keyValuesEditor.putString("array_json", jaFull.toString());
			keyValuesEditor.commit();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}


	public ArrayList<PlaylistItemObject> getCurrentUserSavedPlaylist()
	{
		ArrayList<PlaylistItemObject> playlistArray = new ArrayList<PlaylistItemObject>();
		cleanSavedPlaylist();
		// Stays "0" when there is no session or the user has no uid, because the exception is
		// caught.
		String wpUserId = "0";
		try{
			wpUserId = getSessionObject().getUser().getString("uid");
		}
		catch(Exception e)
		{
			//not logged in
		}
		SharedPreferences keyValues = getBaseContext().getSharedPreferences("saved_array_playlist", MODE_PRIVATE);
		String jsonArStr = keyValues.getString("array_json", "");
		try {
			JSONArray ja = new JSONArray(jsonArStr);
			for(int i=0;i<ja.length();i++)
			{
				JSONObject jo = ja.getJSONObject(i);
				// Matches keep their stored order, which is the order reOrderPlaylist maps back to
				// full-array indexes.
				if(jo.getString("userID").trim().equals(wpUserId))
				{
					PlaylistItemObject po = new PlaylistItemObject();
					po.userID = jo.getString("userID").trim();
					po.moviePath = jo.getString("path").trim();
					po.movieTitle = jo.getString("title").trim();
					po.movieDuration = jo.getDouble("duration");
					po.movieDate = jo.getString("movieDate").trim();
					playlistArray.add(po);
				}
			}

			return playlistArray;

		} catch (Exception e) {
			e.printStackTrace();
		}
		// After a parse error the entries collected so far are returned, possibly none.
		return playlistArray;
	}

	public Twitter getTwitter() 
	{
		return twitter;
	}

	public void setTwitter(Twitter twitter) 
	{
		this.twitter = twitter;
	}

	public void setProvider(OAuthProvider provider)
	{
		this.provider = provider;
	}
	public OAuthProvider getProvider()
	{
		return this.provider;
	}

	public void setConsumer(CommonsHttpOAuthConsumer consumer)
	{
		this.consumer = consumer;
	}
	public CommonsHttpOAuthConsumer getConsumer()
	{
		return this.consumer;
	}
}
