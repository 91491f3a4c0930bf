/*
 * Builds the rows of the tag menu. Rows 0 and 1 show the current title and description from the
 * app object, or a gray placeholder when they are unset. Rows 2 to 6 each show a fixed caption and
 * the tag picked in one of the app object's tag lists. Reading a tag row also saves that tag's
 * name and ID to the "taxonomy" preferences, so drawing the list keeps those stored values in step
 * with the selections. Each row has a delete button, shown only in edit mode, that hands the row
 * position to the hosting TagsMenuView activity.
 */
package se.renlavia.telroria.CustomAdapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import se.renlavia.telroria.TelroriaApp;
import se.renlavia.telroria.TagsMenuView;
import se.telroria.android.R;

public class OptionsCellAdapter extends ArrayAdapter<String>
{
	
	private Activity parentActivity;
	/**
	 * Read on every getView call, so a change shows on rows drawn after it; it decides whether the
	 * delete button is visible.
	 */
	public boolean isInEditMode;

	public OptionsCellAdapter(Context context, int resource, int textViewResourceId, ArrayList<String> objects, boolean edtMode) 
	{
		super(context, resource, textViewResourceId, objects);
		// The context must be an Activity, and for the delete button a TagsMenuView, since both
		// are cast from it.
		parentActivity = (Activity)context;
		isInEditMode = edtMode;
	}

	
	public int getCount()
	{
        TelroriaApp delegate = (TelroriaApp)parentActivity.getApplication();
        // Movies (type 1) get one extra row.
        if (delegate.currentSelectedType == 1)
        {
        	// Seven rows are positions 0 to 6, so the position 6 row (the favTeamsTags pick)
        	// exists only for type 1; with 6 rows, positions run 0 to 5.
        	return 7;
        }
        else
        {
        	return 6;
        }
	}
	
	
	
	/**
	 * Returns the name of the first selected tag in the row's list for rows 2 to 6, or an empty
	 * string when none is selected or for rows 0 and 1. On a match it also commits that tag's name
	 * and ID under the row's own keys in the "taxonomy" preferences; with no match nothing is
	 * written, so the values stored earlier stay.
	 */
	private String getTextForCellAtPosition(int pos)
	{
		String toReturn = "";
        TelroriaApp delegate = (TelroriaApp)parentActivity.getApplication();
        
        SharedPreferences settings = parentActivity.getSharedPreferences("taxonomy", Activity.MODE_PRIVATE);
        
		// Return the selected tag for the row and remember it in the preferences.
		switch (pos)
		{
			case 2:
			   	for (int i=0; i<delegate.sportsLevel1And2Tags.size(); i++)
			   	{
			   		if (delegate.sportsLevel1And2Tags.get(i).isSelected() == true)
			   		{
			   			toReturn = delegate.sportsLevel1And2Tags.get(i).getTagName();
			   			SharedPreferences.Editor editor = settings.edit();
			   			editor.putString("stored_sport_name", delegate.sportsLevel1And2Tags.get(i).getTagName());
			   			editor.putInt("stored_sport_tid", delegate.sportsLevel1And2Tags.get(i).getTagID());
			   			// commit writes before returning, and this happens every time the row is
			   			// drawn.
			   			editor.commit();
			   			// Leaves only the loop, so the first selected tag wins; the break after
			   			// the loop then ends the switch.
			   			break;
			   		}
			   	}
			break;
			case 3:
			   	for (int i=0; i<delegate.teamsTags.size(); i++)
			   	{
			   		if (delegate.teamsTags.get(i).isSelected() == true)
			   		{
			   			toReturn = delegate.teamsTags.get(i).getTagName();
			   			SharedPreferences.Editor editor = settings.edit();
			   			editor.putString("stored_lag_name", delegate.teamsTags.get(i).getTagName());
			   			editor.putInt("stored_lag_tid", delegate.teamsTags.get(i).getTagID());
			   			editor.commit();
			   			break;
			   		}
			   	}
			break;
			case 4:
			   	for (int i=0; i<delegate.eventsTags.size(); i++)
			   	{
			   		if (delegate.eventsTags.get(i).isSelected() == true)
			   		{
			   			toReturn = delegate.eventsTags.get(i).getTagName();
			   			SharedPreferences.Editor editor = settings.edit();
			   			editor.putString("stored_event_name", delegate.eventsTags.get(i).getTagName());
			   			editor.putInt("stored_event_tid", delegate.eventsTags.get(i).getTagID());
			   			editor.commit();
			   			break;
			   		}
			   	}
			break;
			case 5:
			   	for (int i=0; i<delegate.citiesLevel3Tags.size(); i++)
			   	{
			   		if (delegate.citiesLevel3Tags.get(i).isSelected() == true)
			   		{
			   			toReturn = delegate.citiesLevel3Tags.get(i).getTagName();
			   			SharedPreferences.Editor editor = settings.edit();
			   			editor.putString("stored_location_name", delegate.citiesLevel3Tags.get(i).getTagName());
			   			editor.putInt("stored_location_tid", delegate.citiesLevel3Tags.get(i).getTagID());
			   			editor.commit();
			   			break;
			   		}
			   	}
			break;
			case 6:
			   	for (int i=0; i<delegate.favTeamsTags.size(); i++)
			   	{
			   		if (delegate.favTeamsTags.get(i).isSelected() == true)
			   		{
			   			toReturn = delegate.favTeamsTags.get(i).getTagName();
			   			SharedPreferences.Editor editor = settings.edit();
			   			editor.putString("stored_team_name", delegate.favTeamsTags.get(i).getTagName());
			   			editor.putInt("stored_team_tid", delegate.favTeamsTags.get(i).getTagID());
			   			editor.commit();
			   			break;
			   		}
			   	}
			break;
		}

		return toReturn;
	}
	
	
	
	
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
       View v = convertView;
       
       if (v == null)
       {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.cell_tags_menu, null);
       }
       
       
       TextView txtItem = (TextView)v.findViewById(R.id.txtItem);
       TextView txtDescription = (TextView)v.findViewById(R.id.txtDescription);


       
       TelroriaApp delegate = (TelroriaApp)parentActivity.getApplication();
       
       // Direct text if needed, depending on what the item position is.
       txtItem.setTextColor(parentActivity.getResources().getColor(R.color.color_black));
       switch (position)
       {
	       case 0:
	    	   txtDescription.setText("");
	    	   txtItem.setText("Skriv titel");
	    	   txtItem.setTextColor(parentActivity.getResources().getColor(R.color.color_dark_gray));
	    	   // Null and empty both leave the gray placeholder; any other text is shown in black.
	    	   if (delegate.currentMultimediaTitle != null)
	    	   {
	    		   if (delegate.currentMultimediaTitle.length() == 0)
	    		   {
	    			   txtItem.setText("Skriv titel");
	    			   txtItem.setTextColor(parentActivity.getResources().getColor(R.color.color_dark_gray));
	    		   }
	    		   else
	    		   {
	    			   txtItem.setText(delegate.currentMultimediaTitle);
	    			   txtItem.setTextColor(parentActivity.getResources().getColor(R.color.color_black));
	    		   }
	    	   }
	       break;
	       case 1:
	    	   txtDescription.setText("");
	    	   txtItem.setText("Beskrivning (frivilligt)");
	    	   txtItem.setTextColor(parentActivity.getResources().getColor(R.color.color_dark_gray));
	    	   if (delegate.currentMultimediaDescription != null)
	    	   {
	    		   if (delegate.currentMultimediaDescription.length() == 0)
	    		   {
	    			   txtItem.setText("Beskrivning (frivilligt)");
	    			   txtItem.setTextColor(parentActivity.getResources().getColor(R.color.color_dark_gray));
	    		   }
	    		   else
	    		   {
	    			   txtItem.setText(delegate.currentMultimediaDescription);
	    			   txtItem.setTextColor(parentActivity.getResources().getColor(R.color.color_black));
	    		   }
	    	   }
	       break; 
	       // Tag rows show a caption in txtDescription and the picked tag, or empty text, in
	       // txtItem.
	       case 2:
	    	   txtDescription.setText("V\u00e4lj sport");
	    	   txtItem.setText(getTextForCellAtPosition(position));
	       break; 
	       case 3:
	    	   txtDescription.setText("V\u00e4lj lag");
	    	   txtItem.setText(getTextForCellAtPosition(position));
	       break; 
	       case 4:
	    	   txtDescription.setText("V\u00e4lj event");
	    	   txtItem.setText(getTextForCellAtPosition(position));
	       break; 
	       case 5:
	    	   txtDescription.setText("V\u00e4lj ort");
	    	   txtItem.setText(getTextForCellAtPosition(position));
	       break; 
	       case 6:
	    	   txtDescription.setText("Ge pengar till");
	    	   txtItem.setText(getTextForCellAtPosition(position));
	       break; 
       }
       
       
       Button btnDelete = (Button)v.findViewById(R.id.btnDelete);
       // Copied into a final local so the anonymous listener captures this binding's position; the
       // listener is replaced on every bind, so a recycled row never deletes the position it
       // showed before.
       final int pos = position;
	   btnDelete.setOnClickListener(new Button.OnClickListener() 
	   {
			@Override
			public void onClick(View arg0) 
			{
				// Triggers delete of this item.
				((TagsMenuView)parentActivity).deleteItem(pos);
			}
		});
       // The listener is set even when the button is hidden; GONE also removes the button from the
       // row's layout.
       if (isInEditMode == false)
       {
    	   btnDelete.setVisibility(View.GONE);
       }
       else
       {
    	   btnDelete.setVisibility(View.VISIBLE);
       }
       
       
       
       return v;
    }
}
