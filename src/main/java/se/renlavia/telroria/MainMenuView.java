/*
 * Main menu screen that starts photo or video capture or a library pick, remembers where each
 * capture was taken, and passes the chosen media to the next screen through the shared application
 * object. Button taps go through onClick to openMultimediaEngine or to other screens. Results come
 * back in onActivityResult, which branches on the request code: 1 is video capture, 2 is photo
 * capture, 5 and 10 are library picks, and ACTIVITY_FOR_RESULT_ROTATE is the step before video
 * capture. Location updates are registered in initGPS and removed after the first fix or in
 * onPause; the latest position is kept in currentLat and currentLng. Each capture that has a
 * position is appended as path, lat and lng to a JSON array in the "saved_array_gps_locations"
 * preferences, so a later library pick of the same file can get its coordinates back.
 */
package se.renlavia.telroria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import se.renlavia.telroria.Utils.Toolbox;
import se.telroria.android.R;

public class MainMenuView extends Activity implements View.OnClickListener, LocationListener {	
	
	/**
	 * Request code for RotateActivity. It differs from the media request codes 1, 2, 5 and 10, so
	 * onActivityResult can tell this step apart from a finished capture.
	 */
	private static final int ACTIVITY_FOR_RESULT_ROTATE = 587;
	Button btnLibrary, btnPicture, btnMovie, btnPlaylist, btnUploads;
	LocationManager mlocManager;
	boolean gps_enabled = false;
	boolean network_enabled = false;
	/**
	 * -1 means no fix has arrived yet. The photo branch compares both values against -1 before it
	 * writes any EXIF data.
	 */
	double currentLat = -1;
	double currentLng = -1;
	/**
	 * Set at the top of onActivityResult, then read and cleared by initGPS during the resume that
	 * follows.
	 */
	boolean resultJustHandled = false;
	
	
	// ##############################################################################
	// ####################### INITIALIZING THIS ACTIVITY ###########################
	// ##############################################################################
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// requestWindowFeature has to be called before any content is set, so it comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_main_page);
		
		
		btnMovie = (Button)findViewById(R.id.btnMovie);
		btnMovie.setOnClickListener(this);
		
		btnPicture = (Button)findViewById(R.id.btnPicture);
		btnPicture.setOnClickListener(this);
		
		btnLibrary = (Button)findViewById(R.id.btnLibrary);
		btnLibrary.setOnClickListener(this);

		btnUploads = (Button)findViewById(R.id.btnUploads);
		btnUploads.setOnClickListener(this);
		
		btnPlaylist = (Button)findViewById(R.id.btnPlaylist);
		btnPlaylist.setOnClickListener(this);
		
		
		initGPS();
	}

	@Override
	public void onResume() {
        super.onResume();
        
        initGPS();
        
		// Update how many uploads is in progress
		TelroriaApp delegate = (TelroriaApp)this.getApplication();
		// Visibility depends on the total number of entries, but the label counts only entries
		// whose status is 1. For example, three entries with one at status 1 make the button
		// visible with the label "(1)".
		btnUploads.setVisibility(View.INVISIBLE);
		if (delegate.uploadsInProgress.size() > 0) btnUploads.setVisibility(View.VISIBLE);
		int currentUploads = 0;
		
		for (int i = 0; i < delegate.uploadsInProgress.size(); i++) {
			if (delegate.uploadsInProgress.get(i).currentStatusOfUpload == 1) currentUploads++;
		}
		
		btnUploads.setText("Uppladdningslista (" + currentUploads  + ")");
		
		
		delegate.trimWasAlreadyDone = false;
		
		
		// Check if we need to plan to retake the video again
		if (delegate.forceRetakeVideo) {
			// The flag is cleared before the retake is scheduled, so a later resume will not
			// schedule it again.
			delegate.forceRetakeVideo = false;
			
			// The retake is posted to this thread's handler and runs one second later instead of
			// inside onResume.
			final Handler handler = new Handler();
		    final Runnable r = new Runnable()
		    {
		        public void run() 
		        {
		        	retakeMultimedia();
		        }
		    };

		    handler.postDelayed(r, 1000);
			
		}
		
		if (delegate.forceUploadWindowToOpen) {
			// Cleared first for the same reason as forceRetakeVideo. The delayed call then opens
			// the uploads list as if the button had been tapped.
			delegate.forceUploadWindowToOpen = false;
			
			final Handler handler = new Handler();
		    final Runnable r = new Runnable()
		    {
		        public void run() 
		        {
		        	onClick(btnUploads);
		        }
		    };

		    handler.postDelayed(r, 1000);
		}
		
	}
	
	@Override
	public void onPause() {
		// initGPS asks for the updates again on resume
		if (mlocManager != null) mlocManager.removeUpdates(this);
		super.onPause();
	}
	
	

	// ##############################################################################
	// ###################### FETCH CURRENT GPS LOCATION ############################
	// ##############################################################################
	private void initGPS() {
		TelroriaApp delegate = (TelroriaApp)this.getApplication();
		// A resume clears the coordinates handed to the app object, except the one that follows a
		// result: Android hands the result right before onResume, and the position that result
		// kept for its capture stays for it.
		if (!resultJustHandled) {
			delegate.currentMultimediaLatitude = -1;
			delegate.currentMultimediaLongitude = -1;
			delegate.useCurrentGPSValues = false;
		}
		resultJustHandled = false;
		
		// The manager is fetched again on every call because the listener callbacks set
		// mlocManager to null after removing updates.
		mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        // If the check throws, the exception is swallowed and the flag keeps its previous value,
        // which starts out false.
        try {
        	gps_enabled = mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
        	
        }
        
       
        try {
        	network_enabled = mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
        	
        }


        try {
        	
	        // When neither provider is enabled, an alert is shown and the stored coordinates are
	        // left unchanged.
	        if(!gps_enabled && !network_enabled) {
	        	new AlertDialog.Builder(this)
	        	.setTitle("Fel")
	        	.setMessage("Det gick inte att l\u00e4gesbest\u00e4mma med GPS.")
	        	.setPositiveButton("OK", 
	        		new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface dialog,int whichButton) {
	            		}})
	            .show();
	
	        } else {
	        	Location location = null;
	        	
	        	// Get last known location from GPS, then from Network Provider
	            if (gps_enabled) {
	                // Zero interval and distance ask for the first fix as soon as possible.
	                // onLocationChanged or onPause then removes the updates, and the next onResume
	                // registers them again.
	                mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
	                location = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	            }
        	
	            // If the network provider has a last known location, it replaces the GPS one,
	            // whatever the age of either.
	            if (network_enabled) {
	                mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
	                Location networkLocation = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	                if (networkLocation != null) location = networkLocation;
	            }
	
	                
	            if (location != null) {
	            	double lat = location.getLatitude();
	                double lng = location.getLongitude();
	                Toolbox.showDebugInfo("GPS location", "Location: " + lat + " and " + lng);
	                
	                // This only seeds the position from a cached location. Live fixes arrive later
	                // in onLocationChanged.
	                currentLat = lat;
	                currentLng = lng;
	            }
	            
	        }
        
        } catch (Exception e) {
        	
        }
	}
	
	

	// ##############################################################################
	// ############################### HELPERS ######################################
	// ##############################################################################
	private int getSelectedUserId() {
		// Returns the "userID" extra when the launching intent carries extras. It returns -1 only
		// when there are no extras; if the bundle exists but lacks the key, Bundle.getInt returns
		// 0.
		Bundle b = getIntent().getExtras();
		if (b != null) return b.getInt("userID");
		return -1;
	}
	
	/**
	 * Repeats the last media action according to currentSelectedType. Type 1 goes through the
	 * movie button and RotateActivity, and type 2 takes a new photo. Type 3 goes straight to the
	 * video picker with request code 5, without the video/image choice dialog. Type 4 resets the
	 * type to 1 and opens the playlist. Any other value does nothing.
	 */
	public void retakeMultimedia() {
		final TelroriaApp delegate = (TelroriaApp)this.getApplication();
		if (delegate.currentSelectedType == 1) {
			onClick(btnMovie);
		} else if (delegate.currentSelectedType == 2) {
			onClick(btnPicture);
		} else if (delegate.currentSelectedType == 3) {
        	// Clears the same three fields that openMultimediaEngine clears, so the picked video
        	// starts without leftover text.
        	delegate.currentMultimediaDescription = "";
        	delegate.currentMultimediaLink = "";
        	delegate.currentMultimediaTitle = "";
        	
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				new AlertDialog.Builder(this)
					.setTitle("Fel")
					.setMessage("No valid mounted SD cards found on your phone. Please try again later.")
					.setPositiveButton("OK", 
				    	new DialogInterface.OnClickListener() {
				    		public void onClick(DialogInterface dialog,int whichButton) {
				    		}})
					.show();
			} else {
					
			    
				Intent intent = new Intent(Intent.ACTION_PICK);
			    
				 intent.setType("video/*");
	      
				 startActivityForResult(intent, 5);
				                 
			}

		} else if (delegate.currentSelectedType == 4) {
			// The type is reset to 1 before the playlist opens.
			delegate.currentSelectedType = 1;
			
			onClick(btnPlaylist);
		}
	}
	
	

	// ##############################################################################
	// ################# GPS LOCATION UPDATES ARRIVES TO US #########################
	// ##############################################################################
	@Override
	public void onLocationChanged(Location loc) {
		// Stores the fix and then stops listening, so at most one live fix is taken between
		// resumes. Exceptions are swallowed.
		try {
			
			double lat = loc.getLatitude();
	        double lng = loc.getLongitude();
	        Toolbox.showDebugInfo("GPS location", "Location: " + lat + " and " + lng);
	        
	        // Now use this as coordinate values
	        currentLat = lat;
	        currentLng = lng;
	        
	        // Remove the updates now to save battery
	        if (mlocManager != null) mlocManager.removeUpdates(this);
            // Set to null so that onPause skips its removeUpdates call; initGPS fetches a new
            // manager on the next resume.
            mlocManager = null;
			
		} catch (Exception e) {
			
		}
		
	}
	@Override
	public void onProviderDisabled(String provider) {
		// Stops all updates even if only one of the two providers was disabled, then shows the
		// location error alert.
		try {
			
	        if (mlocManager != null) mlocManager.removeUpdates(this);
	        mlocManager = null;
			
	        new AlertDialog.Builder(this)
	        .setTitle("Fel")
	        .setMessage("Det gick inte att l\u00e4gesbest\u00e4mma med GPS.")
	        .setPositiveButton("OK", 
	        	new DialogInterface.OnClickListener() {
	        		public void onClick(DialogInterface dialog,int whichButton) {
	        		}})
	        .show();
	        
		} catch (Exception e) {
			
		}
	}
	@Override
	public void onProviderEnabled(String provider) {
		// Enabling a provider also stops updates. Listening starts again only on the next resume,
		// through initGPS.
		try {
			
	        if (mlocManager != null) mlocManager.removeUpdates(this);
            mlocManager = null;
			
		} catch (Exception e) {
			
		}
	}
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Any status other than AVAILABLE stops listening, whether the provider is temporarily or
		// permanently out.
		if (status != LocationProvider.AVAILABLE) {
			try {
				
		        if (mlocManager != null) mlocManager.removeUpdates(this);
		        mlocManager = null;
				
			} catch (Exception e) {
				
			}
		}
	}
	
	

	
	// onClick
	@Override
	public void onClick(View src) {
		
		// MOVIE BUTTON PRESSED
    	if (src == btnMovie) {
    		// Video capture goes through RotateActivity first. Only a RESULT_OK from it leads
    		// onActivityResult to call openMultimediaEngine(1).
    		Intent intent = new Intent(this, RotateActivity.class);
    		startActivityForResult(intent, ACTIVITY_FOR_RESULT_ROTATE);
    		overridePendingTransition(R.anim.modal_no_animation, R.anim.modal_no_animation);
    		
    	// PICTURE BUTTON PRESSED
    	} else if (src == btnPicture) {
    		openMultimediaEngine(2);
    		
    	// LIBRARY BUTTON PRESSED
    	} else if (src == btnLibrary) {
    		openMultimediaEngine(3);
    		
    	// UPLOADS BUTTON PRESSED
    	} else if (src == btnUploads) {
    		// The uploads and playlist screens are started without waiting for a result, so
    		// onActivityResult is not involved.
    		Intent in = new Intent(this, UploadsInProgressTableView.class);
    		startActivity(in);
            
    	// PLAYLIST BUTTON
    	} else if (src == btnPlaylist) {
    		Intent in = new Intent(this, PlayListTableView.class);
    		startActivity(in);
    	}
	}
	

    
    // openMultimedia
    private void openMultimediaEngine(int src) {
    	final TelroriaApp delegate = (TelroriaApp)this.getApplication();
    	// The text fields are cleared before the storage check, so they are empty even when the
    	// storage error is shown.
    	delegate.currentMultimediaDescription = "";
    	delegate.currentMultimediaLink = "";
    	delegate.currentMultimediaTitle = "";
    	
        // Every source needs mounted external storage; otherwise an alert is shown and nothing is
        // launched.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            new AlertDialog.Builder(this)
                .setTitle("Fel")
                .setMessage("No valid mounted SD cards found on your phone. Please try again later.")
                .setPositiveButton("OK", 
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int whichButton) {
                        }})
                .show();
        
        // RECORD VIDEO
        } else if (src == 1) {
        	// Request code 1 selects the video branch in onActivityResult, which reads the
        	// recording's URI from the result intent.
        	Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
        	startActivityForResult(intent, 1);
        	
    	// RECORD PICTURE
        } else if (src == 2) {
        	String timeNowString;

            
            // Create directory if it does not exist yet
            String storagePathS = Environment.getExternalStorageDirectory() + "/Telroria/TempPics/";
        	final File storagePath = new File(storagePathS);
        	// Creates the folder if it does not exist. The return value is ignored, so an existing
        	// folder is fine.
        	storagePath.mkdirs();
          
            // Jpeg file
            Date currentTime = new Date();
            long milliseconds = currentTime.getTime();
            // The file name comes from the current millisecond count, for example 123456 becomes
            // "pic_big_123456.jpg".
            timeNowString = milliseconds + "";
                        
            // Send a request to the camera app
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String fileName = String.format("pic_big_%s.jpg", timeNowString);
            final File outFile = new File(storagePath, fileName);
            delegate.currentMultimediaPath = Uri.fromFile(outFile).toString();
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outFile));
            startActivityForResult(intent, 2);

            
        // OPEN LIBRARY
        } else if (src == 3) {            
        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
       		    @Override
       		    public void onClick(DialogInterface dialog, int which) {
       		    	Intent intent = null;
       		    	int numberSelected = 5;
       		        switch (which){
       		        case DialogInterface.BUTTON_POSITIVE:
       		        	intent = new Intent(Intent.ACTION_PICK);
       		        	intent.setType("video/*");
       		        	numberSelected = 5;
       		            break;

       		        case DialogInterface.BUTTON_NEGATIVE:
       		        	intent = new Intent(Intent.ACTION_GET_CONTENT);
       		        	intent.setType("image/*");
       		        	numberSelected = 10;
       		            break;
       		        }
       		        startActivityForResult(intent, numberSelected);
       		    }
       		};

       		AlertDialog.Builder builder = new AlertDialog.Builder(this);
       		builder.setTitle("BIBLIOTEK")
       		    .setMessage("V\u00e4lj multimedia typ:")
       		    .setNegativeButton("Bild", dialogClickListener)
       		    .setPositiveButton("Video", dialogClickListener)
       		    .show();
            
        }
    }
	
    

    // ##############################################################################
    // #################### MEDIA IS COMPLETED/TAKEN BY USER ########################
    // ##############################################################################
    // Converts decimal degrees to the EXIF rational form "deg/1,min/1,sec*1000/1000"
    public static String degreeDecimal2ExifFormat(double decimalDegree) {
        // Example: 59.3293 gives degree 59 and prodDegree 19.758, so minutes is 19. The remaining
        // 0.758 × 60000 gives about 45480, for the result "59/1,19/1,45480/1000". Because of
        // truncation, floating-point error can lower the last part by one. Callers pass absolute
        // values and set the hemisphere separately.
        final int seconds = 60;
        final int decimalMinutes = 1000;
        final double prodDegree = (decimalDegree - (int)decimalDegree) * seconds;
        final int degree = (int) decimalDegree;
        final int minutes = (int) prodDegree;
        final double prodMinute = (prodDegree - minutes) * (seconds * decimalMinutes);
        return degree + "/1," + minutes + "/1," + (int)prodMinute + "/" + decimalMinutes;
    }
    
    /**
     * Queries the DURATION column, which MediaStore gives in milliseconds, and returns the first
     * row as a string. It returns "0" if the query, the move or the read throws. Callers parse the
     * result with Double.parseDouble.
     */
    public String getDurationOfMovie(Uri contentUri) {
    	String result = "0";
    	
    	try {
    		Cursor cursor = MediaStore.Video.query(this.getContentResolver(), contentUri, new String[] {MediaStore.Video.VideoColumns.DURATION});
    		cursor.moveToFirst();
    		result = cursor.getString(0);
    		cursor.close();
    		
    	} catch (Exception e) {
    		
    	}
    	
    	return result;
    }
	
	
		
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		TelroriaApp delegate = (TelroriaApp)this.getApplication();
		// Set before any branch runs, so the initGPS call in the next onResume keeps the
		// coordinates this result stores.
		resultJustHandled = true;
		
		Uri contentURI;

		
		// ########## ROTATE == RECORD ALTERNATIVE ############
		if (requestCode == ACTIVITY_FOR_RESULT_ROTATE) {
			
			// Any other result from RotateActivity, such as a cancel, just returns to the menu.
			if (resultCode == Activity.RESULT_OK) {
				// want to open recorder engine now
				openMultimediaEngine(1);
				
			}
		// ############# NORMAL WAY OF HANDLING MEDIA ##################
		} else {
			
			// User is finished with recording/library picking
			if (resultCode == Activity.RESULT_OK) {			
				
				// Any exception in the branches below, for example null result data or an
				// unparsable duration, ends up in the catch at the bottom. That catch shows an
				// error alert and skips the navigation step.
				try {
					
					// Returns from video recording
					if (resultCode == Activity.RESULT_OK && requestCode == 1) {
						
						// Type 1 marks a video. retakeMultimedia and the playlist code use this
						// value later.
						delegate.currentSelectedType = requestCode;
						
						contentURI = data.getData();
						delegate.currentMultimediaPath = getRealPathFromURI(contentURI);
						
						// An empty path means getRealPathFromURI failed. The method then returns
						// silently without opening the next screen.
						if (delegate.currentMultimediaPath.equals("")) return;
						delegate.multimediaCurrentLength = Double.parseDouble(getDurationOfMovie(contentURI));
						
						Toolbox.showDebugInfo("multimedia duration", getDurationOfMovie(contentURI));
						
						
						// The live position is used even if it is still -1. Unlike the photo
						// branch, this branch does not check for that.
						delegate.currentMultimediaLatitude = currentLat;
						delegate.currentMultimediaLongitude = currentLng;
						delegate.useCurrentGPSValues = true;
						
						 // Each recording adds a new entry, even for a path already stored. The
						 // lookup in the library branch uses the first entry whose path matches.
						 SharedPreferences keyValues = getBaseContext().getSharedPreferences("saved_array_gps_locations", MODE_PRIVATE);
					        
					        String jsonArStr = keyValues.getString("array_json", "");
					        JSONArray ja = new JSONArray();
					        try {
					        	if (!jsonArStr.equals("")) ja = new JSONArray(jsonArStr);
					        	
					        	JSONObject jo = new JSONObject();
					        	jo.put("path", delegate.currentMultimediaPath);
					        	jo.put("lat", delegate.currentMultimediaLatitude);
					        	jo.put("lng", delegate.currentMultimediaLongitude);
					        	
					        	
					        	ja.put(jo);
					        	
					        	SharedPreferences.Editor keyValuesEditor = keyValues.edit();
					        	keyValuesEditor.putString("array_json", ja.toString());
								keyValuesEditor.commit();
					        	
					        } catch (Exception e) {
					        	e.printStackTrace();
					        }
						
						
						Toolbox.showDebugInfo("multimedia_path", getRealPathFromURI(contentURI));
						
					// Returns from picture taken
					} else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
						
						delegate.currentSelectedType = requestCode;
						
						delegate.currentMultimediaPath = delegate.currentMultimediaPath.replace("file://", "");
						
						 try {
							 ExifInterface exif = new ExifInterface(delegate.currentMultimediaPath);
							
							
							delegate.currentMultimediaLatitude = currentLat;
							delegate.currentMultimediaLongitude = currentLng;
							delegate.useCurrentGPSValues = true;
							
							
					        // Without a fix, no EXIF data is written and nothing is recorded, but
					        // useCurrentGPSValues stays true with -1 values.
					        if (delegate.currentMultimediaLatitude != -1 && delegate.currentMultimediaLongitude != -1) {
					        	
						        String latitudeRef = "N";
						        String longitudeRef = "E";
						        // EXIF stores the hemisphere separately from the value. For
						        // example, a latitude of -33.86 becomes ref "S" with the value
						        // 33.86.
						        if (currentLat < 0.0d) {
						            latitudeRef = "S";
						        } 
						        
						        if (currentLng < 0.0d) {
						            longitudeRef = "W";
						        }
						        
						        double exifLat = Math.abs(currentLat);
						        double exifLng = Math.abs(currentLng);
						        
						        
						        exif.setAttribute("GPSLatitude", "" + degreeDecimal2ExifFormat(exifLat));
						        exif.setAttribute("GPSLatitudeRef", latitudeRef);
						        exif.setAttribute("GPSLongitude", "" + degreeDecimal2ExifFormat(exifLng));
						        exif.setAttribute("GPSLongitudeRef", longitudeRef);
						        
						        
						        // Writes the four GPS tags back into the JPEG file at
						        // currentMultimediaPath.
						        exif.saveAttributes();
					        
								// Sends ACTION_MEDIA_MOUNTED for the external storage root, which
								// prompts the media scanner to pick up the changed file.
								sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
						
						
								SharedPreferences keyValues = getBaseContext().getSharedPreferences("saved_array_gps_locations", MODE_PRIVATE);
					        
						        String jsonArStr = keyValues.getString("array_json", "");
						        JSONArray ja = new JSONArray();
						        if (!jsonArStr.equals("")) ja = new JSONArray(jsonArStr);
					        	
					        	JSONObject jo = new JSONObject();
					        	// The path is trimmed here but not in the video branch. The lookup
					        	// trims both sides, so either form matches.
					        	jo.put("path", delegate.currentMultimediaPath.trim());
					        	jo.put("lat", delegate.currentMultimediaLatitude);
					        	jo.put("lng", delegate.currentMultimediaLongitude);
					        	ja.put(jo);
					        	
					        	SharedPreferences.Editor keyValuesEditor = keyValues.edit();
					        	keyValuesEditor.putString("array_json", ja.toString());
								keyValuesEditor.commit();
					        }
					        
						 } catch (Exception e) {
							 e.printStackTrace();
						 } 
					    
						Toolbox.showDebugInfo("multimedia_path", delegate.currentMultimediaPath);
						
						
					// Gallery browsing
					} else if (resultCode == Activity.RESULT_OK) {
						
						// Library requests: 5 = video, 10 = image
						delegate.currentSelectedType = requestCode/5;
						
						// The picked item's URI is resolved to a file path, so the lookup below
						// can match it against paths saved at capture time.
						contentURI = data.getData();
						
						delegate.currentMultimediaPath = getRealPathFromURI(contentURI);
						
						if (delegate.currentMultimediaPath.equals("")) return;
						// Only videos get a duration. For images, multimediaCurrentLength keeps
						// its previous value.
						if (delegate.currentSelectedType == 1) delegate.multimediaCurrentLength = Double.parseDouble(getDurationOfMovie(contentURI));
					    
						Toolbox.showDebugInfo("multimedia_path", getRealPathFromURI(contentURI));
						
						// Starts as false and becomes true only if a stored entry with the same
						// path is found below.
						delegate.useCurrentGPSValues = false;
						// find the GPS value for this Movie path
						SharedPreferences keyValues = getBaseContext().getSharedPreferences("saved_array_gps_locations", MODE_PRIVATE);
				        
				        String jsonArStr = keyValues.getString("array_json", "");
				        if (!jsonArStr.equals("")) {
					        try {
					        	JSONArray ja = new JSONArray(jsonArStr);
					        	// The first matching entry wins. For example, picking a photo that
					        	// was earlier captured with a fix restores that fix's latitude and
					        	// longitude.
					        	for (int i = 0; i < ja.length(); i++) {
					        		JSONObject jo = ja.getJSONObject(i);
					        		
					        		if (jo.getString("path").trim().equals(delegate.currentMultimediaPath.trim())) {
					        			delegate.currentMultimediaLatitude = jo.getDouble("lat");
					        			delegate.currentMultimediaLongitude = jo.getDouble("lng");
							        	delegate.useCurrentGPSValues = true;
							        	
							        	break;
							        }
					        	}
					        	
					        } catch (Exception e) {
					        	e.printStackTrace();
					        }
				        }
						
					}
					
					
					// Reached after any successful media branch. Any RESULT_OK request code other
					// than 1 or 2 is handled by the library branch.
					if (delegate.afterMediaTakenOpenPlaylist) {
						delegate.afterMediaTakenOpenPlaylist = false;
						addMovieToPlaylist();
						onClick(btnPlaylist);
					} else {
						Intent in = new Intent(this, MultimediaFinishedView.class);
						startActivity(in);
					}

					
				} catch (Exception e) {
					e.printStackTrace();
					new AlertDialog.Builder(this)
	                .setTitle("Fel")
	                .setMessage("N\u00e5got gick fel n\u00e4r din fil blev behandlad. V\u00e4nligen f\u00f6rs\u00f6k igen.")
	                .setPositiveButton("OK", 
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog,int whichButton) {
	                        }})
	                .show();
				}
										
			}
			
		}
		
	}
	
	
	
	// ################ USER WANTS TO ADD A VIDEO TO THE PLAYLIST ###################
	private void addMovieToPlaylist() {
		// Adds the current media to the "saved_array_playlist" preferences array unless an entry
		// with the same trimmed path and user id is already there.
		TelroriaApp delegate = (TelroriaApp)this.getApplication();
		
		 SharedPreferences keyValues = getBaseContext().getSharedPreferences("saved_array_playlist", MODE_PRIVATE);
	        
	        String jsonArStr = keyValues.getString("array_json", "");
	        JSONArray ja;
	        Boolean itAlreadyExists = false;
	        
	        // Find out, does it already exist?
	        
	        
	        // Get user id
	        String uid = "0";
	        try {
				// If there is no session or user, or the uid can't be read, the id stays "0".
				uid = delegate.getSessionObject().getUser().getString("uid");
			} catch (Exception e1) {
			
			}
	        
	        
	        try {
	        	
	        	// On the first use the stored string is empty, so the parser throws. The exception
	        	// is printed, itAlreadyExists stays false, and the entry is added below.
	        	ja = new JSONArray(jsonArStr);
	        	for (int i = 0; i < ja.length(); i++) {
	        		JSONObject jo = ja.getJSONObject(i);
	        		
	        		if (jo.getString("path").trim().equals(delegate.currentMultimediaPath.trim()) && jo.getString("userID").trim().equals(uid)) {
			        	itAlreadyExists = true;
			        	break;
			        }
	        	}
	        	
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
	        
	        
	        
	        // It did not exist - we can add it
	        if (!itAlreadyExists) {
		        try {
		        	ja = new JSONArray();
		        	// The stored array is parsed again because the first parse may have failed, in
		        	// which case ja was never assigned.
		        	if (!jsonArStr.equals("")) ja = new JSONArray(jsonArStr);
		        	
		        	JSONObject jo = new JSONObject();
		        	jo.put("path", delegate.currentMultimediaPath);
		        	jo.put("userID", uid);
		        	jo.put("title", delegate.currentMultimediaTitle);
		        	jo.put("duration", delegate.multimediaCurrentLength);
		        	
		        	Calendar c = Calendar.getInstance();
		            // Calendar.MONTH starts at zero, hence the +1. For example, month index 2
		            // becomes "03", and hour 9 with minute 5 becomes "09:05".
		            String mediaDateSaved = convertIntToStringByAddingZero(c.get(Calendar.YEAR)) + "-" + 
		            convertIntToStringByAddingZero(c.get(Calendar.MONTH)+1) + "-" + 
		            convertIntToStringByAddingZero(c.get(Calendar.DAY_OF_MONTH)) + 
		            ". Kl. " + convertIntToStringByAddingZero(c.get(Calendar.HOUR_OF_DAY)) + ":" + 
		            convertIntToStringByAddingZero(c.get(Calendar.MINUTE)) + ".";
		        	
		            jo.put("movieDate", mediaDateSaved);
		        	
		        	ja.put(jo);
		        	
		        	SharedPreferences.Editor keyValuesEditor = keyValues.edit();
		        	keyValuesEditor.putString("array_json", ja.toString());
		        	keyValuesEditor.commit();
		        	
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
	            	
	        }
		
	}
	
	
	
	// ###############################################################################
	// ########################### SMALL HELPERS #####################################
	// ###############################################################################
	private String convertIntToStringByAddingZero(int number) {
		// Pads single digits to two characters, for example 7 becomes "07" and 12 stays "12".
		if (number < 10) return "0" + number;
		else return number + "";
	}
	
	/**
	 * Reads the DATA column of the first row. It returns "" if anything throws, and callers treat
	 * "" as a signal to abort.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String result = "";
	    
	    try {
	    	String[] proj = { MediaStore.Images.Media.DATA };
		    // managedQuery hands the cursor's lifecycle to the activity, which is why this method
		    // does not close it.
		    Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    result = cursor.getString(column_index);
		   
	    } catch (Exception e) {
	    	
	    }
	  
	    return result;
	}

}
