package se.renlavia.telroria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.renlavia.telroria.Objects.DrupalTaxonomyObject;
import se.renlavia.telroria.Utils.SessionObject;
import se.renlavia.telroria.Utils.Toolbox;
import se.telroria.android.R;

/**
 * Listens for location updates itself, so the same instance is passed to requestLocationUpdates
 * and removeUpdates.
 */
public class MainWebview extends Activity implements LocationListener {
	private WebView webView;
	/**
	 * Filled by the signin command from the link arguments and URL-decoded there; LoginTask reads
	 * both fields on its background thread.
	 */
	String currentUsername;
	String currentPassword;
	
	// GPS connection
	boolean gps_enabled = false;
	boolean network_enabled = false;
	LocationManager mlocManager;
	
	/**
	 * -1 for both coordinates means no position is known yet; doneLoading then sends (0, 0) to the
	 * page instead.
	 */
	double currentLat = -1;
	double currentLng = -1;
	
	ImageView imageSplash;
	
	/**
	 * Guard set by showSharingWindow and cleared 1500 ms later on the UI thread, so shareLink
	 * commands that arrive within that window are ignored.
	 */
	boolean showSharing = false;
	private String currentSharingString;
	private String currentSharingTitle;
	
	/**
	 * Set by the showToolbar command; while true, onBackPressed loads showToolbarString instead of
	 * leaving the activity.
	 */
	boolean showToolbar = false;
	String showToolbarString = "";
	
	@Override	
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// requestWindowFeature must come before setContentView, or Android throws; initGPS then
		// runs before the views are looked up.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
					
		setContentView(R.layout.webview);
		
		// Start to find GPS position
		initGPS();
				
		// The views only exist after setContentView has inflated the layout.
		webView = (WebView) findViewById(R.id.webviewMain);
		imageSplash = (ImageView) findViewById(R.id.imageSplash);
		
		WebSettings webSettings = webView.getSettings();
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// The app cache limit is 8 * 1024 * 1024 = 8,388,608 bytes; onReachedMaxAppCacheSize below
		// raises it when the page needs more.
		webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);		
		
		String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
		webSettings.setAppCachePath(appCachePath);		
		
		webSettings.setAllowFileAccess(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setDatabaseEnabled( true );
		// Database and geolocation storage both point at the app's private databases directory,
		// built from the package name.
		webSettings.setDatabasePath( "/data/data/" + getPackageName() + "/databases/" );
		webSettings.setBuiltInZoomControls(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSavePassword(true);
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webSettings.setDomStorageEnabled(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);

		// Set the webviewclient so that clicks on links are handled inside the app, and also deal with any errors...
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {				
				// Always returns true, so the WebView never navigates on its own; links that are
				// not native commands are loaded into this same view.
				if (parseNewLink(url) == false) {
					view.loadUrl(url);
				}
				return true;
			}
						
			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
				// Blanks the view so the broken page is not left showing, then shows an alert that
				// the server could not be reached; the OK handler only closes the dialog.
				webView.loadUrl("about:blank");
				AlertDialog.Builder alertbox = new AlertDialog.Builder(MainWebview.this);
			    alertbox.setTitle("Fel");
			    alertbox.setMessage("Det gick inte att ansluta till servern. Vänligen kontrollera att du är ansluten till internet.");
			    alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			        public void onClick(DialogInterface arg0, int arg1) {
			        }
			    });
			    alertbox.show();
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
				// Grants twice the requested space, e.g. spaceNeeded 3 MB sets a quota of 6 MB.
				quotaUpdater.updateQuota(2 * spaceNeeded);
			}
		});

		// CURRENT_VERSION is an instance field set during construction, so it already holds "1.31"
		// here even though it is declared further down; native=1 is sent along with it in the
		// query.
		webView.loadUrl("https://m.videoportal.example/?v=" + CURRENT_VERSION + "&native=1");
		
	}

	/***************** START TO LOCATE GPS ***************/
	private void initGPS() {
		// Resets the application-wide multimedia coordinates to -1 and turns off
		// useCurrentGPSValues before any position is known.
		TelroriaApp delegate = ((TelroriaApp) getApplication());
		
		delegate.currentMultimediaLatitude = -1;
		delegate.currentMultimediaLongitude = -1;
		delegate.useCurrentGPSValues = false;
		
		mlocManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		
		// If a provider check throws, its flag keeps its false default and that provider is
		// treated as disabled.
		try {
			gps_enabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			// No gps matched
		}
		try {
			network_enabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			// No network matched
		}
		
		try {
			// With neither provider enabled, only an alert is shown; no updates are requested and
			// currentLat/currentLng stay at -1.
			if(!gps_enabled && !network_enabled) {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			    alertbox.setTitle("Fel");
			    alertbox.setMessage("Det gick inte att lägesbestämma med GPS.");
			    alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
			        public void onClick(DialogInterface arg0, int arg1) {
			        }
			    });
			    alertbox.show();
			} else {
				Location last = null;
				
				// Both providers are asked for updates with minimum time and distance 0; a
				// non-null network last-known location replaces the GPS one, so the seeded
				// position prefers the network fix.
				if(gps_enabled) {
					mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
					last = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				
				if(network_enabled) {
					mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
					Location networkLast = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if(networkLast != null) last = networkLast;
				}				
				
				// The last known location fills in the position until onLocationChanged delivers a
				// fresh one.
				if(last != null) {
					double lat = last.getLatitude();
					double lng = last.getLongitude();
					
					Toolbox.showDebugInfo("GPS location", "Location: " + lat + " and " + lng);
					
					currentLat = lat;
					currentLng = lng;
				}
			}
		} catch (Exception ex) {
			// Nothing to do here
		}
	}
	
	private boolean parseNewLink(String newLink) {
		boolean commandParsed = false;
		
		// FIRST CHECK FOR "mailto:"
		if(newLink.startsWith("mailto:")) {
			
			// All email addresses will start with "mailto:"
			try {
				// Example: "mailto:ADDR?subject=Hi%20there&body=A%0D%0AB" gives address "ADDR",
				// subject "Hi there" and body "A<br/>B", which Html.fromHtml turns into two lines.
				String mailto = newLink.replace("mailto:", "");
				
				// Parse everything here; the subject and the body may be left out
				if(!mailto.contains("?")) mailto = mailto + "?";
				String emailaddress = mailto.substring(0, mailto.indexOf("?"));
				String keyValues = mailto.substring(mailto.indexOf("?")+1);
				// Only the first "&" splits subject from body, so any later "&" parts stay inside
				// the body text.
				if(!keyValues.contains("&")) keyValues = keyValues + "&";
				
				String subject = keyValues.substring(0, keyValues.indexOf("&"));
				subject = subject.replace("subject=", "");
				subject = URLDecoder.decode(subject, "utf-8");
				
				String body = keyValues.substring(keyValues.indexOf("&")+1);
				// CRLF escapes are swapped for <br/> before decoding so the line breaks survive
				// Html.fromHtml.
				body = body.replace("%0D%0A", "<br/>");
				body = body.replace("body=", "");
				body = URLDecoder.decode(body, "utf-8");
				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
								
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailaddress});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
							
				emailIntent.setType("message/rfc822");
				
				startActivity(Intent.createChooser(emailIntent, "Select email client:"));
			} catch (Exception ex) {
				// A failure is only logged; the link still counts as handled, so the WebView never
				// tries to load the mailto: URL.
				Log.e("email error", ex.getMessage());
			}
						
			commandParsed = true;
		} else if(newLink.startsWith("telroria://")) {
			String[] items = newLink.replace("telroria://", "").split("\\(");
			
			String command = items[0].trim();
			
			if(command.equals("signin")) {
				// The splash waits 1500 ms, fades out over 500 ms and is then hidden, so it
				// disappears about 2 s after the command; if it is already invisible, this step is
				// skipped.
				if(imageSplash.getVisibility() != View.INVISIBLE) {
					final Animation anim = AnimationUtils.loadAnimation(MainWebview.this, R.anim.fade_out);
					anim.setDuration(500);
					anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {}
						public void onAnimationRepeat(Animation animation) {}
						public void onAnimationEnd(Animation animation) {
							imageSplash.setVisibility(View.INVISIBLE);
						}
					});
					final Handler handler 	= new Handler();
					final Runnable delayedCommand	= new Runnable () {
					       public void run() {
					    	   imageSplash.startAnimation(anim);
					       }	    	   
					    };					    			    
					handler.postDelayed(delayedCommand, 1500);
				}				
				
				// items[1] "u,p)" gives username "u" and password "p)"; the substring on the next
				// step strips the final character, the ")".
				currentUsername = items[1].trim().split(",")[0].trim();
				currentPassword = items[1].trim().split(",")[1].trim();
				
				currentPassword = currentPassword.substring(0, currentPassword.length()-1);
				
				try {
					// UTF-8 first: a name escaped in Latin-1 is no valid UTF-8 and decodes with U+FFFD
					if(URLDecoder.decode(currentUsername, "utf8").indexOf('\uFFFD') < 0) {
						currentUsername = URLDecoder.decode(currentUsername, "utf8");
					} else if(URLDecoder.decode(currentUsername, "ISO-8859-1").length() > 0) {
						currentUsername = URLDecoder.decode(currentUsername, "ISO-8859-1");
					}
				} catch (UnsupportedEncodingException ex) {}
				
				try {
					// The password goes through the same UTF-8-then-Latin-1 decoding rule as the
					// username.
					if(URLDecoder.decode(currentPassword, "utf8").indexOf('\uFFFD') < 0) {						
						currentPassword = URLDecoder.decode(currentPassword, "utf8");						
					} else if(URLDecoder.decode(currentPassword, "ISO-8859-1").length() > 0) {
						currentPassword = URLDecoder.decode(currentPassword, "ISO-8859-1");						
					}
				} catch (UnsupportedEncodingException ex) {}
				
				// Runs only after both credentials are stored, because the task reads the fields
				// rather than taking them as parameters.
				new LoginTask().execute();
				
			} else if(command.equals("multimedia")) {
				openMainMenu();
			} else if(command.equals("doneLoading")) {
				// Same delayed 500 ms fade as signin, but this branch does not check whether the
				// splash is already hidden.
				final Animation anim = AnimationUtils.loadAnimation(MainWebview.this, R.anim.fade_out);
				anim.setDuration(500);
				anim.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {}
					public void onAnimationRepeat(Animation animation) {}
					public void onAnimationEnd(Animation animation) {
						imageSplash.setVisibility(View.INVISIBLE);
					}
				});
				final Handler handler 	= new Handler();
				final Runnable delayedCommand	= new Runnable () {
				       public void run() {
				    	   imageSplash.startAnimation(anim);
				       }	    	   
				    };					    			    
				handler.postDelayed(delayedCommand, 1500);
				// Only the -1/-1 marker counts as unknown, and the page then gets (0, 0);
				// otherwise it gets the latest stored fix.
				if(currentLat == -1 && currentLng == -1) {
					webView.loadUrl("javascript:setNativeLocation(0, 0)");
				} else {
					webView.loadUrl("javascript:setNativeLocation(" + currentLat + ", " + currentLng + ")");
				}
				
			} else if(command.equals("signout")) {
				((TelroriaApp) getApplication()).dc.logout();
				
				((TelroriaApp) getApplication()).resetEverything();
			} else if(command.equals("showToolbar")) {				
				// Every ")" is removed before splitting; e.g. "true,x,target)" makes
				// showToolbarString "target", while any first value other than "true" or "false"
				// leaves the toolbar state unchanged.
				String details = items[1].trim().replace(")", "");
				String[] itemsDetails = details.split(","); 				
				
				if(itemsDetails[0].equals("false")) {
					showToolbar = false;
					showToolbarString = "";
				} else if (itemsDetails[0].equals("true")) {
					showToolbar = true;
					showToolbarString = itemsDetails[2];
				}
				
			} else if(command.equals("shareLink")) {
				if(showSharing == false) {
					// The argument is passed unchanged as the URL that goes into the share text.
					String details = items[1].trim().replace(")", "");
					showSharingWindow(details);
				}				
			} else if(command.equals("playVideo")) {
				// The application-wide flag keeps a second player from opening; it is set to true
				// here after startActivity.
				if(((TelroriaApp) this.getApplication()).videoWindowIsOpened == false) {
					String details = items[1].trim().replace(")", "");
					String[] itemsDetails = details.split(",");
					
					Intent in = new Intent(this, NativeMediaPlayer.class);			
					Bundle b = new Bundle();
					// Each comma-separated argument becomes one entry of the remoteSources array
					// read by NativeMediaPlayer.
					b.putStringArray("remoteSources", itemsDetails);					
					in.putExtras(b);
					startActivity(in);
					
					((TelroriaApp) this.getApplication()).videoWindowIsOpened = true;
				}
			}
			
			Log.e("command", command);
			
			commandParsed = true;
		}
		
		
		return commandParsed;
	}
	
	/**
	 * Builds the share text from a fixed prefix plus the link and opens a system chooser, then
	 * clears the showSharing guard 1500 ms later.
	 */
	private void showSharingWindow(String shareURL) {
		currentSharingString = "Kolla in det här klippet på Telroria - " + shareURL;
		currentSharingTitle = "Kolla in det här klippet på Telroria";
		
		showSharing = true;
		
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, currentSharingString);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TITLE, currentSharingTitle);
		sharingIntent.putExtra (android.content.Intent.EXTRA_SUBJECT, currentSharingTitle);
		startActivity(Intent.createChooser(sharingIntent, "Dela"));
					
		final Handler handler 	= new Handler();
		final Runnable delayedCommand	= new Runnable () {
		       public void run() {
		    	   showSharing = false;
		       }
		    };					    			    
		handler.postDelayed(delayedCommand, 1500);	
	}
	
	@Override
	public void onBackPressed() {
		// A back press first returns the page to showToolbarString and clears the toolbar state;
		// only a back press with no toolbar showing closes the activity.
		if(showToolbar) {
			showToolbar = false;
			webView.loadUrl(showToolbarString);
			showToolbarString = "";
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * doInBackground runs login() off the UI thread and stores the outcome in loginResponse;
	 * onPostExecute then reports it to the page on the UI thread.
	 */
	private class LoginTask extends AsyncTask<Integer, Integer, String> {
		private boolean loginResponse;
		/**
		 * Records how far login got: 0 before starting, 1 when login or the session JSON failed, 2
		 * once the session was stored.
		 */
		private int errorLevel;
		
		@Override
		protected void onPreExecute() {
			errorLevel = 0;
		}
		 
		private boolean login() {
			TelroriaApp delegate = ((TelroriaApp) getApplication());
				
			// Make sure that we logout before we are logging in...
			delegate.dc.logout();
				
			delegate.resetEverything();
			
			// Login
			JSONObject sessionObject = delegate.dc.login(currentUsername, currentPassword);
			
			// A null reply from login means the credentials were rejected or the call failed; the
			// page is then told signedIn(false).
			if(sessionObject == null) {
				errorLevel = 1;
				return false;
			} else {
				/* Load session */
				try {					
					SessionObject so = new SessionObject();
					so.setSessionName(sessionObject.getString("session_name"));
					so.setSessionID(sessionObject.getString("sessid"));
					so.setUser(sessionObject.getJSONObject("user"));					
					delegate.setSessionObject(so);						
				} catch (JSONException e) {
					e.printStackTrace();
					errorLevel = 1;					
					return false;
				}
				
				// From here on, any exception while loading tags is only printed and login still
				// returns true, so the page can be told it is signed in while the tag lists are
				// only partly filled.
				errorLevel = 2;
				try {
					// Get cities and sports tags
					delegate.dc.getCitiesAndSportsTags(delegate);
						
					int i = 0;
						
					// Do the same for favorite teams...					
					JSONArray tagsTeams = delegate.dc.getFavoriteTeams(delegate.getSessionObject().getUser().getString("uid"));
						
					delegate.favTeamsTags = new ArrayList<DrupalTaxonomyObject>();
						
					// Each entry supplies name, nid (parsed to the tag ID) and visible ("0" means
					// unselected, anything else selected); the other fields are fixed to "" or 0,
					// and a non-numeric nid or visible ends the whole tag load.
					for(i = 0; i < tagsTeams.length(); i++) {
						DrupalTaxonomyObject to = new DrupalTaxonomyObject();
						to.setTagName(tagsTeams.getJSONObject(i).getString("name").toString());
						to.setTagID(Integer.parseInt(tagsTeams.getJSONObject(i).getString("nid").toString()));
						to.setTagDescription("");
						to.setVid(0);
						to.setWeight(0);
						to.setDepth(0);
						if(Integer.parseInt(tagsTeams.getJSONObject(i).getString("visible").toString()) == 0) {
							to.setSelected(false);
						} else {
							to.setSelected(true);
						}
						delegate.favTeamsTags.add(to);
					}
						
					// Also do the same for all the playing teams 
					tagsTeams = delegate.dc.getValjLag(delegate.getSessionObject().getUser().getString("uid"));
						
					delegate.teamsTags = new ArrayList<DrupalTaxonomyObject>();
					for(i = 0; i < tagsTeams.length(); i++) {
						DrupalTaxonomyObject to = new DrupalTaxonomyObject();
						to.setTagName(tagsTeams.getJSONObject(i).getString("name").toString());
						to.setTagID(Integer.parseInt(tagsTeams.getJSONObject(i).getString("nid").toString()));
						to.setTagDescription("");
						to.setVid(0);
						to.setWeight(0);
						to.setDepth(0);
						if(Integer.parseInt(tagsTeams.getJSONObject(i).getString("visible").toString()) == 0) {
							to.setSelected(false);
						} else {
							to.setSelected(true);
						}
						delegate.teamsTags.add(to);
					}	
						
					// Also do the same for events
					tagsTeams = delegate.dc.getEvents(delegate.getSessionObject().getUser().getString("uid"));
						
					delegate.eventsTags = new ArrayList<DrupalTaxonomyObject>();
					for(i = 0; i < tagsTeams.length(); i++) {
						DrupalTaxonomyObject to = new DrupalTaxonomyObject();
						to.setTagName(tagsTeams.getJSONObject(i).getString("name").toString());
						to.setTagID(Integer.parseInt(tagsTeams.getJSONObject(i).getString("nid").toString()));
						to.setTagDescription("");
						to.setVid(0);
						to.setWeight(0);
						to.setDepth(0);
						if(Integer.parseInt(tagsTeams.getJSONObject(i).getString("visible").toString()) == 0) {
							to.setSelected(false);
						} else {
							to.setSelected(true);
						}
						delegate.eventsTags.add(to);
					}	
						
					// When a stored name is non-empty, only entries whose trimmed name and ID both
					// match it stay selected and all others are cleared, overriding the visible
					// flag; e.g. stored "X" with ID 5 selects only the entry named X with ID 5,
					// and with no match every entry is cleared.
					SharedPreferences settings = getSharedPreferences("taxonomy", MODE_PRIVATE);
					String currTagName = settings.getString("stored_team_name", "").trim();
					int currTagID = settings.getInt("stored_team_tid", 0);
					if(!currTagName.equals("")) {							
						for(i = 0; i < delegate.favTeamsTags.size(); i++) {
							if(delegate.favTeamsTags.get(i).getTagName().trim().equals(currTagName) && delegate.favTeamsTags.get(i).getTagID() == currTagID) {
								delegate.favTeamsTags.get(i).setSelected(true);
							} else {
								delegate.favTeamsTags.get(i).setSelected(false);
							}
						}
					}
						
					currTagName = settings.getString("stored_lag_name", "").trim();
					currTagID = settings.getInt("stored_lag_tid", 0);
				
					if(!currTagName.equals("")) {							
						for(i = 0; i < delegate.teamsTags.size(); i++) {
							if(delegate.teamsTags.get(i).getTagName().trim().equals(currTagName) && delegate.teamsTags.get(i).getTagID() == currTagID) {
								delegate.teamsTags.get(i).setSelected(true);
							} else {
								delegate.teamsTags.get(i).setSelected(false);
							}
						}
					}
						
					currTagName = settings.getString("stored_event_name", "").trim();
					currTagID = settings.getInt("stored_event_tid", 0);
				
					if(!currTagName.equals("")) {							
						for(i = 0; i < delegate.eventsTags.size(); i++) {
							if(delegate.eventsTags.get(i).getTagName().trim().equals(currTagName) && delegate.eventsTags.get(i).getTagID() == currTagID) {
								delegate.eventsTags.get(i).setSelected(true);
							} else {
								delegate.eventsTags.get(i).setSelected(false);
							}
						}
					}
						
					currTagName = settings.getString("stored_location_name", "").trim();
					currTagID = settings.getInt("stored_location_tid", 0);
						
					if(!currTagName.equals("")) {
						for(i = 0; i < delegate.citiesLevel3Tags.size(); i++) {
							if(delegate.citiesLevel3Tags.get(i).getTagName().trim().equals(currTagName) && delegate.citiesLevel3Tags.get(i).getTagID() == currTagID) {
								delegate.citiesLevel3Tags.get(i).setSelected(true);
							} else {
								delegate.citiesLevel3Tags.get(i).setSelected(false);
							}
						}
					}
						
					currTagName = settings.getString("stored_sport_name", "").trim();
					currTagID = settings.getInt("stored_sport_tid", 0);
						
					if(!currTagName.equals("")) {
						for(i = 0; i < delegate.sportsLevel1And2Tags.size(); i++) {
							if(delegate.sportsLevel1And2Tags.get(i).getTagName().trim().equals(currTagName) && delegate.sportsLevel1And2Tags.get(i).getTagID() == currTagID) {
								delegate.sportsLevel1And2Tags.get(i).setSelected(true);
							} else {
								delegate.sportsLevel1And2Tags.get(i).setSelected(false);
							}
						}						
					}
					
					// Sorting comes after selection, so the selected flags move with their
					// entries; names are compared ignoring case.
					Collections.sort(delegate.favTeamsTags, new Comparator<DrupalTaxonomyObject>() {
					       public int compare(DrupalTaxonomyObject obj1, DrupalTaxonomyObject obj2) {
					    	   return obj1.getTagName().compareToIgnoreCase(obj2.getTagName());
					       }
					});
					
					Collections.sort(delegate.teamsTags, new Comparator<DrupalTaxonomyObject>() {
					       public int compare(DrupalTaxonomyObject obj1, DrupalTaxonomyObject obj2) {
					    	   return obj1.getTagName().compareToIgnoreCase(obj2.getTagName());
					       }
					});
					
					Collections.sort(delegate.eventsTags, new Comparator<DrupalTaxonomyObject>() {
					       public int compare(DrupalTaxonomyObject obj1, DrupalTaxonomyObject obj2) {
					    	   return obj1.getTagName().compareToIgnoreCase(obj2.getTagName());
					       }
					});
					
					Collections.sort(delegate.citiesLevel3Tags, new Comparator<DrupalTaxonomyObject>() {
					       public int compare(DrupalTaxonomyObject obj1, DrupalTaxonomyObject obj2) {
					    	   return obj1.getTagName().compareToIgnoreCase(obj2.getTagName());
					       }
					});
					
					Collections.sort(delegate.sportsLevel1And2Tags, new Comparator<DrupalTaxonomyObject>() {
					       public int compare(DrupalTaxonomyObject obj1, DrupalTaxonomyObject obj2) {
					    	   return obj1.getTagName().compareToIgnoreCase(obj2.getTagName());
					       }
					});
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				return true;
			}				
		}
		
		@Override
		protected String doInBackground(Integer... params) {
					
			// The returned string carries nothing; the outcome reaches onPostExecute through
			// loginResponse.
			loginResponse = login();			
			return "";
		}
		 
		@Override
		protected void onPostExecute(String result) {
			try {
				if(loginResponse) {
					// Calls the page's signedIn JavaScript function with the login result.
					webView.loadUrl("javascript:signedIn(true)");
				} else {
					webView.loadUrl("javascript:signedIn(false)");
				}				
			} catch (Exception ex) {
				Log.i("Login JSON exception", ex.getMessage());
			}
		}
	}
		
	/**
	 * Sent to the server in the start URL's v parameter.
	 */
	private final String CURRENT_VERSION = "1.31";
	
	@Override
	protected void onDestroy() {
		// Location updates are asked for once, in onCreate; they end with the screen
		if(mlocManager != null) mlocManager.removeUpdates(this);
		super.onDestroy();
	}
	
	/**
	 * Stores the first fix, then stops updates and drops the manager, so later position changes
	 * are not tracked; doneLoading sends whatever was stored.
	 */
	public void onLocationChanged(Location loc) {
		try {
			double lat = loc.getLatitude();
			double lng = loc.getLongitude();
	
			Toolbox.showDebugInfo("GPS location", "Location: " + lat + " and " + lng);
			
			currentLat = lat;
			currentLng = lng;
			
			if(mlocManager != null) mlocManager.removeUpdates(this);
			mlocManager = null;	
		} catch (Exception ex) {
			// Nothing to do here
		}
	}

	/**
	 * Losing a provider stops all updates, even if the other provider is still active, and shows
	 * the same positioning-failed alert as initGPS.
	 */
	public void onProviderDisabled(String provider) {
		try {
			if(mlocManager != null) mlocManager.removeUpdates(this);		
			mlocManager = null;
			
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		    alertbox.setTitle("Fel");
		    alertbox.setMessage("Det gick inte att lägesbestämma med GPS.");
		    alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
		        public void onClick(DialogInterface arg0, int arg1) {
		        }
		    });
		    alertbox.show();
		} catch (Exception ex) {
			// Nothing to do here
		}
	}

	/**
	 * Enabling a provider also stops updates; nothing is requested again afterwards.
	 */
	public void onProviderEnabled(String provider) {
		try {
			if(mlocManager != null) mlocManager.removeUpdates(this);
			mlocManager = null;
		} catch (Exception ex) {
			// Nothing to do here
		}		
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Stop listening unless the provider reports itself as available
		if(status != LocationProvider.AVAILABLE) {
			try {
				if(mlocManager != null) mlocManager.removeUpdates(this);
				mlocManager = null;
			} catch (Exception ex) {
				// Nothing to do here
			}	
		}
		
	}
	
	/**
	 * Opens MainMenuView with the extra val1 set to 1.
	 */
	private void openMainMenu() {
		Intent in = new Intent(this, MainMenuView.class);
			
		Bundle b = new Bundle();
		b.putInt("val1", 1);
			
		in.putExtras(b);
			
		startActivity(in);
	}
	
}
