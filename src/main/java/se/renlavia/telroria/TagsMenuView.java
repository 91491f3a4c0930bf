/*
 * Shows the tag menu for one media upload: rows 0 to 6 (title, description, sports, teams, events,
 * locations, favorite team) each open an editor screen, an edit mode lets rows be cleared, and an
 * upload button sends the post. Every selection lives in the shared TelroriaApp object rather than
 * in this activity. So each return here (onResume, onActivityResult, deleteItem) only refreshes
 * the list and reruns checkIfUploadShouldBeEnabled. On a confirmed upload, createBasicDrupalNode
 * turns that shared state into a JSON node, an UploadMediaThread is started with it, and control
 * returns to MainMenuView.
 */
package se.renlavia.telroria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import se.renlavia.telroria.CustomAdapters.OptionsCellAdapter;
import se.renlavia.telroria.DrupalLibrary.DrupalConnect;
import se.renlavia.telroria.Objects.DrupalTaxonomyObject;
import se.renlavia.telroria.Utils.Toolbox;
import se.renlavia.telroria.Utils.UploadMediaThread;
import se.telroria.android.R;

public class TagsMenuView extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	/*
	 * Members
	 */
	Button btnUpload;
	ListView tblOptions;
	/**
	 * Replaced by a new instance whenever the edit mode changes or a row is cleared, so it must
	 * not be cached elsewhere.
	 */
	OptionsCellAdapter tblOptionsAdapter;

	private Button btnEdit;

	/**
	 * Starts false and is flipped by btnEdit; each new OptionsCellAdapter receives its current
	 * value, which is how the mode reaches the cells.
	 */
	private boolean isInEditMode = false;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_tags_menu);

		//init upload button
		btnUpload =	(Button) findViewById(R.id.btnUpload);
		btnUpload.setOnClickListener(this);
		// Starts disabled; checkIfUploadShouldBeEnabled decides the real state a few lines later.
		btnUpload.setEnabled(false);

		//init table for options
		tblOptions = (ListView) findViewById(R.id.lstItems);
		// The adapter is given an empty list plus the edit flag rather than a list of row texts.
		tblOptionsAdapter = new OptionsCellAdapter(this, R.layout.cell_tags_menu, R.id.txtItem, new ArrayList<String>(), isInEditMode);
		tblOptions.setAdapter(tblOptionsAdapter);
		tblOptions.setOnItemClickListener(this);

		checkIfUploadShouldBeEnabled();

		btnEdit = (Button) findViewById(R.id.btnEdit);
		btnEdit.setOnClickListener(this);

		// Posting queues the selected-state update on the UI thread's message queue, so it runs
		// after the current layout work instead of inside onCreate.
		btnEdit.post(new Runnable()
		{
			@Override
			public void run()
			{
				btnEdit.setSelected(isInEditMode);
			}
		});
	}

	@Override
	protected void onResume()
	{
		// The editor screens write into the shared app object, so coming back here may need a new
		// list display and a new upload state.
		super.onResume();

		//workaround to force the table to refresh
		tblOptionsAdapter.notifyDataSetChanged();
		tblOptions.post(new Runnable() {
			@Override
			public void run() {
				tblOptions.invalidate();
			}
		});

		checkIfUploadShouldBeEnabled();		
	}
	
	@Override
	public void onBackPressed()
	{
		// Leaving with back drops the typed title and description so the next upload starts blank;
		// the selected tags are left as they are.
		TelroriaApp delegate = (TelroriaApp) this.getApplication();
		delegate.currentMultimediaDescription = "";
		delegate.currentMultimediaTitle = "";

		super.onBackPressed();
	}

	/**
	 * Enables upload only when all of these hold: the title is non-empty, at least one sports tag
	 * is selected, at least one level-3 city tag is selected, and, for media type 1 only, at least
	 * one favorite team is selected. Example: title "Match", a sport and a city selected, type 2,
	 * no favorite team gives enabled; the same with type 1 gives disabled. Empty tag lists count
	 * as nothing selected.
	 */
	private void checkIfUploadShouldBeEnabled()
	{
		// Disabled first so the button stays off if a later line throws.
		btnUpload.setEnabled(false);
		
		boolean enableIT = false;
		
		TelroriaApp delegate = (TelroriaApp)this.getApplication();
		
		//check if title is set
		if (delegate.currentMultimediaTitle != null && delegate.currentMultimediaTitle.length() > 0)
		{
			enableIT=true;
		}
		
		//check if at least one selected tag for level 1 and 2
		boolean tagFound = false;
		for (int i=0; i < delegate.sportsLevel1And2Tags.size(); i++)
		{
			if (delegate.sportsLevel1And2Tags.get(i).isSelected())
			{
				tagFound = true;
				break;
			}
		}
		// A missing sports tag turns off a flag that the title check may have set.
		if (enableIT==true && tagFound==true) enableIT=true; else enableIT=false;
		
		//check if at least one selected tag for level 3
		tagFound = false;
		for (int i=0; i < delegate.citiesLevel3Tags.size(); i++)
		{
			if (delegate.citiesLevel3Tags.get(i).isSelected())
			{
				tagFound = true;
				break;
			}
		}
		if (enableIT==true && tagFound==true) enableIT=true; else enableIT=false;
		
		//check if at least one selected tag for fav teams
		tagFound = false;
		for (int i=0; i < delegate.favTeamsTags.size(); i++)
		{
			if (delegate.favTeamsTags.get(i).isSelected())
			{
				tagFound = true;
				break;
			}
		}
		
		//a fav team is only required for media type 1
		if (delegate.currentSelectedType==1)
		{
			if (enableIT==true && tagFound==true) enableIT=true; else enableIT=false;
		}		
		
		btnUpload.setEnabled(enableIT);
	}
	
	@Override
	public void onClick(View src)
	{
		TelroriaApp delegate = (TelroriaApp) this.getApplication();
		
		if(src==btnUpload)
		{
			// Kept in a final local so the anonymous dialog listener can use this activity as a
			// Context.
			final Activity view = this;
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							//put in background thread and send to the server
							JSONObject node = createBasicDrupalNode();
							if (node == null) {
								// nothing to upload: the error is shown and the texts stay for another try
								new AlertDialog.Builder(view)
									.setTitle("Fel")
									.setMessage("Ett fel uppstod när posten skulle skapas. Vänligen försök igen.")
									.setPositiveButton("OK", null)
									.show();
								break;
							}
							UploadMediaThread umt = new UploadMediaThread(node);
							// The thread is registered in the shared list before it starts, so the
							// uploads list on the main menu can find it.
							delegate.uploadsInProgress.add(umt);
							delegate.uploadsInProgress.get(delegate.uploadsInProgress.size()-1).execute();
							
							//clear memory
				        	delegate.currentMultimediaDescription = "";
				            delegate.currentMultimediaTitle = "";
				            
				            //go back to main menu, but with the uploads list
				            delegate.forceUploadWindowToOpen = true;
				            Intent intent = new Intent(view, MainMenuView.class);
				        	// With CLEAR_TOP, activities above an existing MainMenuView in the
				        	// task are removed; finish then closes this screen as well.
				        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        	startActivity(intent);
				        	finish();
				            
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							break;
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			//show an alert for confirming the uploading
			builder.setTitle("UPPLADDNING");
			builder.setMessage("Bekräfta att materialet ska publiceras på www.uploadportal.example?");
		    builder.setNegativeButton("Avbryt", dialogClickListener);
		    builder.setPositiveButton("Ja, ladda upp", dialogClickListener);
		    builder.show();
		}
		else if(src==btnEdit)
		{
			// The toggle alone changes nothing in the list; the new adapter built below carries
			// the mode to the cells.
			isInEditMode = !isInEditMode;

			btnEdit.post(new Runnable()
			{
				@Override
				public void run()
				{
					btnEdit.setSelected(isInEditMode);
				}
			});

			//workaround to force the table to refresh
			tblOptionsAdapter = new OptionsCellAdapter(this, R.layout.cell_tags_menu, R.id.txtItem, new ArrayList<String>(), isInEditMode);
			tblOptions.setAdapter(tblOptionsAdapter);
			tblOptionsAdapter.notifyDataSetChanged();
			tblOptions.post(new Runnable() {
				@Override
				public void run() {
					tblOptions.invalidate();
				}
			});
		}
	}

	/**
	 * Clears the row at position, using the same numbering as onItemClick, in the shared app state
	 * and in the "taxonomy" preferences. Positions 0 and 1 touch only the texts, while 2 to 5
	 * unselect every tag of that list and remove the stored name and tid keys. Position 6 does not
	 * empty the row but reselects the default favorite team. Other positions only refresh the
	 * list.
	 */
	public void deleteItem(int position)
	{
		TelroriaApp delegate = (TelroriaApp) this.getApplication();
		SharedPreferences settings = this.getSharedPreferences("taxonomy", MODE_PRIVATE);

		//empty out the data that was removed
		switch(position)
		{
			case 0: //title
				delegate.currentMultimediaTitle = "";
				break;

			case 1: //description
				delegate.currentMultimediaDescription = "";
				break;

			case 2: // sports
				for (int i=0; i < delegate.sportsLevel1And2Tags.size(); i++) delegate.sportsLevel1And2Tags.get(i).setSelected(false);

				SharedPreferences.Editor editor = settings.edit();
				editor.remove("stored_sport_name");
				editor.remove("stored_sport_tid");
				// commit writes synchronously, so the removal is on disk before the list is
				// rebuilt.
				editor.commit();
				break;

			case 3: // teams
				for (int i=0; i < delegate.teamsTags.size(); i++) delegate.teamsTags.get(i).setSelected(false);

				editor = settings.edit();
				editor.remove("stored_lag_name");
				editor.remove("stored_lag_tid");
				editor.commit();
				break;

			case 4: // events
				for (int i=0; i < delegate.eventsTags.size(); i++) delegate.eventsTags.get(i).setSelected(false);

				editor = settings.edit();
				editor.remove("stored_event_name");
				editor.remove("stored_event_tid");
				editor.commit();
				break;

			case 5: // locations
				for (int i=0; i < delegate.citiesLevel3Tags.size(); i++) delegate.citiesLevel3Tags.get(i).setSelected(false);

				editor = settings.edit();
				editor.remove("stored_location_name");
				editor.remove("stored_location_tid");
				editor.commit();
				break;

			case 6: // fav team, reset to the default team
				// Every favorite tag is unselected, and then only the tag whose ID equals the
				// parsed default NID is selected again; if none matches, nothing stays selected.
				for (int i=0; i < delegate.favTeamsTags.size(); i++) {
					delegate.favTeamsTags.get(i).setSelected(false);
					if( delegate.favTeamsTags.get(i).getTagID() == Integer.parseInt(DrupalConnect.defaultFavoriteTeamNID) ) {
						delegate.favTeamsTags.get(i).setSelected(true);
					}
				}

				editor = settings.edit();
				// The default name and tid are stored instead of removing the keys, so the
				// preferences keep a favorite team after the reset.
				editor.putString("stored_team_name", DrupalConnect.defaultFavoriteTeamName);
				editor.putInt("stored_team_tid", Integer.parseInt(DrupalConnect.defaultFavoriteTeamNID));
				editor.commit();
				break;

			default:
				break;
		}

		//workaround to force the table to refresh
		tblOptionsAdapter = new OptionsCellAdapter(this, R.layout.cell_tags_menu, R.id.txtItem, new ArrayList<String>(), isInEditMode);
		tblOptions.setAdapter(tblOptionsAdapter);
		// The listener is set again together with the freshly built adapter.
		tblOptions.setOnItemClickListener(this);

		//workaround to force the table to refresh
		checkIfUploadShouldBeEnabled();
		tblOptionsAdapter.notifyDataSetChanged();
		tblOptions.post(new Runnable() {
			@Override
			public void run() {
				tblOptions.invalidate();
			}
		});
	}

	@Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3)
    {
		Intent intent = null;
		Bundle bundle = null;
		// Each row starts its editor with a request code that is both put in the extras under
		// "request_code" and passed to startActivityForResult, so the editor can tell which field
		// to edit. Rows 0 and 1 use TagsTitleView, and rows 2 to 6 use TagsTableView.
		switch(pos)
		{
			case 0: //title
				intent = new Intent(this, TagsTitleView.class);

	  	  		//pass the request code in the intent
	  	  		bundle = new Bundle();
	  	  		bundle.putInt("request_code", 4);
	  	  		intent.putExtras(bundle);

	  	  		startActivityForResult(intent, 4);
				break;
				
			case 1: //description
				intent = new Intent(this, TagsTitleView.class);

	  	  		//pass the request code in the intent
	  	  		bundle = new Bundle();
	  	  		bundle.putInt("request_code", 5);
	  	  		intent.putExtras(bundle);

	  	  		startActivityForResult(intent, 5);
				break;
				
			case 2: // sports
				intent = new Intent(this, TagsTableView.class);

	  	  		//pass the request code in the intent
	  	  		bundle = new Bundle();
	  	  		bundle.putInt("request_code", 3);
	  	  		intent.putExtras(bundle);

	  	  		startActivityForResult(intent, 3);
				break;
				
			case 3: // teams
				intent = new Intent(this, TagsTableView.class);

	  	  		//pass the request code in the intent
	  	  		bundle = new Bundle();
	  	  		bundle.putInt("request_code", 6);
	  	  		intent.putExtras(bundle);

	  	  		startActivityForResult(intent, 6);
				break;
				
			case 4: // events
				intent = new Intent(this, TagsTableView.class);

	  	  		//pass the request code in the intent
	  	  		bundle = new Bundle();
	  	  		bundle.putInt("request_code", 7);
	  	  		intent.putExtras(bundle);

	  	  		startActivityForResult(intent, 7);
				break;
				
			case 5: // locations
				intent = new Intent(this, TagsTableView.class);

	  	  		//pass the request code in the intent
	  	  		bundle = new Bundle();
	  	  		bundle.putInt("request_code", 2);
	  	  		intent.putExtras(bundle);

	  	  		startActivityForResult(intent, 2);
				break;
				
			case 6: // favorite team
				intent = new Intent(this, TagsTableView.class);

	  	  		//pass the request code in the intent
	  	  		bundle = new Bundle();
	  	  		bundle.putInt("request_code", 1);
	  	  		intent.putExtras(bundle);

	  	  		startActivityForResult(intent, 1);
				break;
			
			default:
				break;
		}
    }

	/**
	 * data and requestCode are ignored; reloading from the singleton
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Called for any result code, including a cancelled editor, because the shared state may
		// have changed either way.
		tblOptionsAdapter.notifyDataSetChanged();
		tblOptions.post(new Runnable()
		{
			@Override
			public void run()
			{
				tblOptions.invalidate();
			}
		});
		checkIfUploadShouldBeEnabled();
	}
	
	/**
	 * Builds the node sent to the server from the shared state and returns it, or returns null if
	 * anything throws, so a half-built node is never returned. For media type 2 it may first read
	 * GPS from the file's EXIF data and store it in the shared state. The node then gets the text
	 * fields, the user from the session, taxonomy IDs, the favorite-team, team and event
	 * references, and a location when one is set.
	 */
	private JSONObject createBasicDrupalNode()
	{
		TelroriaApp delegate = (TelroriaApp) this.getApplication();
		
		JSONObject jsonNode = new JSONObject();
		
		// Any exception while building the node makes this method return null instead of a partial
		// node, and the upload then does not start.
		try
		{
			
			//handle image metadata
			if (delegate.currentSelectedType==2 && !delegate.useCurrentGPSValues)
			{
				try
				{
					 ExifInterface exif = new ExifInterface(delegate.currentMultimediaPath);
					 String attrLATITUDE=exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
					 String attrLATITUDE_REF=exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
					 String attrLONGITUDE=exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
					 String attrLONGITUDE_REF=exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
					 
					 if((attrLATITUDE !=null) && (attrLATITUDE_REF !=null) && (attrLONGITUDE != null) && (attrLONGITUDE_REF !=null) || attrLATITUDE.equals("") || attrLONGITUDE.equals(""))
					 {
						 Float latitude;
						 // The reference letters set the sign: "N" and "E" keep the converted
						 // value positive, and any other letter negates it, giving south and west
						 // as negative degrees.
						 if(attrLATITUDE_REF.equals("N"))
						 {
							 latitude = Toolbox.convertToDegree(attrLATITUDE);
						 }
				         else
				         {
				                latitude = 0 - Toolbox.convertToDegree(attrLATITUDE);
				         }

				         Float longitude;
				         if(attrLONGITUDE_REF.equals("E"))
				         {
				                longitude = Toolbox.convertToDegree(attrLONGITUDE);
				         }
				         else
				         {
				                longitude = 0 - Toolbox.convertToDegree(attrLONGITUDE);
				         }
				         
				         // A converted value of exactly 0 leaves the stored coordinate unchanged.
				         if (latitude != 0) delegate.currentMultimediaLatitude = latitude;
				         if (longitude != 0) delegate.currentMultimediaLongitude = longitude;
				         
				         // Set even when both coordinates came out 0, which enables the location
				         // block further down.
				         delegate.useCurrentGPSValues = true;
					 }
				 }
				 catch(Exception ex)
				 {
					 if(ex.getMessage()!=null) Toolbox.showDebugInfo("message_exif_error", ex.getMessage());							 
					 else Toolbox.showDebugInfo("message_exif_error","unknown error, never known");
				 }	
			}			

			if (delegate.currentMultimediaDescription!=null) jsonNode.put("body", delegate.currentMultimediaDescription);
			jsonNode.put("title", delegate.currentMultimediaTitle);
			jsonNode.put("date", "now");
			jsonNode.put("status", "1");
		
			// getString throws if the session user has no "uid" or "name", and the outer catch
			// then returns null.
			jsonNode.put("uid", delegate.getSessionObject().getUser().getString("uid"));
			jsonNode.put("name", delegate.getSessionObject().getUser().getString("name"));				
		
			JSONArray taxonomyArray = new JSONArray();
			
			
			//sports lv1 and lv2
			JSONArray idsSports = new JSONArray();
						
			DrupalTaxonomyObject tag;
			// Only the first selected sports tag is used, because of the break below. For a nested
			// tag both IDs are sent, child first: a selected tag 12 with parent 3 in the same vid
			// gives ["12","3"].
			for (int i=0; i < delegate.sportsLevel1And2Tags.size(); i++)
			{
				tag = delegate.sportsLevel1And2Tags.get(i);
				if (tag.isSelected()==true)
				{
					//add it to the ids
					if (tag.getDepth()==0)
					{
						idsSports.put(""+tag.getTagID());
					}
					else
					{
						//search for the parent
						idsSports.put(""+tag.getTagID());
						
						DrupalTaxonomyObject parentTag;						
						for (int j=0; j < delegate.sportsLevel1And2Tags.size(); j++)
						{
							// Skipping index i keeps a tag from matching itself as its own parent.
							if (j!=i)
							{
								parentTag = delegate.sportsLevel1And2Tags.get(j);
								if (tag.getParentID()==parentTag.getTagID() &&
									tag.getVid()==parentTag.getVid())
								{
									//add it to the ids
									idsSports.put(""+parentTag.getTagID());
									break;
								}
							}
						}												
					}
					break;
				}
			}	
			// JSONArray.put(index, value) pads the gap with nulls, so on an empty array this gives
			// length 6 with slots 0 to 4 empty, and the cities put at 10 then extends it to length
			// 11.
			if (idsSports.length() > 0) taxonomyArray.put(5, idsSports);
			
			
			//get selected tags of cities			
			JSONArray idsLocations = new JSONArray();
			
			// Only the first selected level-3 city is used. Its IDs are added as grandparent,
			// parent, then the tag itself, for example ["1","7","42"]. If no parent matches, only
			// the tag's own ID is added; if a parent matches but no grandparent does, the parent
			// and the tag are added.
			for (int i=0; i < delegate.citiesLevel3Tags.size(); i++)
			{
				tag = delegate.citiesLevel3Tags.get(i);
				if (tag.isSelected()==true)
				{
					//search for the parent
					
					int parentIndex;
					for (parentIndex=0; parentIndex < delegate.citiesLevel2Tags.size(); parentIndex++)
					{
						DrupalTaxonomyObject parentTag = delegate.citiesLevel2Tags.get(parentIndex);
						if (tag.getParentID()==parentTag.getTagID() &&
							tag.getVid()==parentTag.getVid())
						{
							//search for the grandparent
							for (int j=0; j < delegate.citiesLevel1Tags.size(); j++)
							{
								DrupalTaxonomyObject grandParentTag = delegate.citiesLevel1Tags.get(j);
								if (parentTag.getParentID()==grandParentTag.getTagID() &&
									grandParentTag.getVid()==parentTag.getVid())
								{
									//add it to the ids
									idsLocations.put(""+grandParentTag.getTagID());
									break;									
								}
							}
							
							//add it to the ids
							idsLocations.put(""+parentTag.getTagID());
							break;		
						}
					}
					//add it the tag at lv3
					idsLocations.put(""+tag.getTagID());
					break;
				}
			}	
			
			if (idsLocations.length() > 0) taxonomyArray.put(10, idsLocations); 
			
			// Omitted entirely when neither sports nor cities produced IDs.
			if (taxonomyArray.length() > 0) jsonNode.put("taxonomy", taxonomyArray);
			

			
			//add selected fav teams
			JSONArray idsFavTeams = new JSONArray();
			// Only the first selected favorite team is taken, wrapped as {"nid": id}.
			for (int i=0; i<delegate.favTeamsTags.size(); i++)
			{
				if (delegate.favTeamsTags.get(i).isSelected())
				{
					JSONObject taxonomyObject = new JSONObject();
					taxonomyObject.put("nid", delegate.favTeamsTags.get(i).getTagID());
					idsFavTeams.put(taxonomyObject);
					break;
				}
			}	
			//in case there is only one object, it is added twice
			if (idsFavTeams.length() == 1)
			{
				idsFavTeams.put(idsFavTeams.getJSONObject(0));
			}
			// Sent only for media type 1, which matches the upload-enable rule that requires a
			// favorite team only for that type.
			if (idsFavTeams.length() > 0 && delegate.currentSelectedType==1) jsonNode.put("field_foreningskoppling", idsFavTeams);
			
			//add selected tags of teams
			JSONArray idsTeams = new JSONArray();
			// Only the first selected team is taken, and unlike favorite teams and events it is
			// sent as a single entry.
			for (int i=0; i<delegate.teamsTags.size(); i++)
			{
				if (delegate.teamsTags.get(i).isSelected())
				{
					JSONObject taxonomyObject = new JSONObject();
					taxonomyObject.put("nid", delegate.teamsTags.get(i).getTagID());
					idsTeams.put(taxonomyObject);
					break;
				}
			}	
			if (idsTeams.length() > 0) jsonNode.put("field_lagtaggar", idsTeams);
			
			
			//add selected tags of events
			JSONArray idsEvents = new JSONArray();
			for (int i=0; i<delegate.eventsTags.size(); i++)
			{
				if (delegate.eventsTags.get(i).isSelected())
				{
					JSONObject taxonomyObject = new JSONObject();
					taxonomyObject.put("nid", delegate.eventsTags.get(i).getTagID());
					idsEvents.put(taxonomyObject);
					break;
				}
			}
			//in case there is only one object, it is added twice
			if (idsEvents.length() == 1)
			{
				idsEvents.put(idsEvents.getJSONObject(0));
			}
			if (idsEvents.length() > 0) jsonNode.put("field_eventtaggar", idsEvents);
			
			
			//add current location
			if (delegate.currentMultimediaLatitude!=-1 && 
				delegate.currentMultimediaLongitude!=-1 && 
				delegate.useCurrentGPSValues)
			{
				JSONObject locationData = new JSONObject();
				// Coordinates are sent as strings built by concatenation, for example "59.33".
				locationData.put("latitude", ""+delegate.currentMultimediaLatitude);
				locationData.put("longitude", ""+delegate.currentMultimediaLongitude);
				locationData.put("source", "1");
				locationData.put("is_primary", "0");
				
				JSONObject childLocationData = new JSONObject();
				childLocationData.put("user_latitude", ""+delegate.currentMultimediaLatitude);
				childLocationData.put("user_longitude", ""+delegate.currentMultimediaLongitude);
				locationData.put("locpick", childLocationData);				
				
				// The same location object is sent both under "location" and as the only element
				// of "locations".
				jsonNode.put("location", locationData);
								
				JSONArray locationsArr = new JSONArray();
				locationsArr.put(locationData);
				jsonNode.put("locations", locationsArr);				
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if(ex.getMessage()!=null) Toolbox.showDebugInfo("message_creating_structure_node_error", ex.getMessage());							 
			else Toolbox.showDebugInfo("message_creating_structure_node_error","unknown error, never known");
			// A null return tells the upload dialog to show its error and start nothing.
			jsonNode = null;
		}
		
		return jsonNode;
	}
}
