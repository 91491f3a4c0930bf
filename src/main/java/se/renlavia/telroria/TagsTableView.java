/*
 * Shows one of the app object's tag lists, chosen by the integer request_code extra, and lets the
 * user filter it by typing. A tap marks the tapped tag as the only selected one in the full shared
 * list, then closes with RESULT_OK. The list view shows toFinal, which starts as the shared list
 * and is replaced by a new filtered list on each search, so the shared lists keep all their
 * entries. The request code is read again from the intent in each handler, so every step works on
 * the same list.
 */
package se.renlavia.telroria;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import se.renlavia.telroria.CustomAdapters.TagsListAdapter;
import se.renlavia.telroria.Objects.DrupalTaxonomyObject;
import se.telroria.android.R;

public class TagsTableView extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher, View.OnKeyListener
{
	
	TagsListAdapter tagsListAdapter;	
	ListView tagsList;
	/**
	 * The list the adapter shows; list view positions index into it, which after a search is no
	 * longer the shared list.
	 */
	ArrayList<DrupalTaxonomyObject> toFinal;
	TextView txtTitle;
	EditText txtSearch;
	Button btnSearch;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tags_table_layout);
        TelroriaApp delegate = (TelroriaApp)getApplication();
        // Codes 1, 2, 3, 6 and 7 each pick one shared list; any other code leaves toFinal null.
        int currentCode = getCurrentRequestCode();
    	        
    	
    	// Pick the tag list matching the request code.
    	if (currentCode == 1) 
    	{
    		toFinal = delegate.favTeamsTags;
    	}
    	else if (currentCode == 2)
    	{
    		toFinal = delegate.citiesLevel3Tags;
    	}
    	else if (currentCode == 3)
    	{
    		toFinal = delegate.sportsLevel1And2Tags;
    	}
    	else if (currentCode == 6)
    	{
    		toFinal = delegate.teamsTags;
    	}
    	else if (currentCode == 7)
    	{
    		toFinal = delegate.eventsTags;
    	}
        
        
        tagsList = (ListView)findViewById(R.id.lstItems);
        // The adapter gets toFinal itself; later searches hand it a new list through setTagsArray.
        tagsListAdapter = new TagsListAdapter(TagsTableView.this, R.layout.tags_table_cell, R.id.txtItem, toFinal); 
        tagsList.setAdapter(tagsListAdapter);
        tagsList.setOnItemClickListener(TagsTableView.this);
    	txtTitle = (TextView)findViewById(R.id.txtTitle);
    	txtSearch = (EditText)findViewById(R.id.txtSearch);
    	btnSearch = (Button)findViewById(R.id.btnSearch);
    	btnSearch.setOnClickListener(this);
    	txtSearch.addTextChangedListener(this);
    	txtSearch.setOnKeyListener(this);
    	    
        
    	// Only codes 1 to 3 set a title; for 6 and 7 the layout's own text stays.
    	if (currentCode == 1) 
    	{
    		txtTitle.setText("Idrottsf\u00f6rening");
    	}
    	else if (currentCode == 2)
    	{
    		txtTitle.setText("Kommun");
    	}
    	else if (currentCode == 3)
    	{
    		txtTitle.setText("Sport");
    	}
        

    }

    /**
     * Returns -1 when there are no extras at all; when extras exist but lack the key,
     * Bundle.getInt gives 0.
     */
    private int getCurrentRequestCode()
    {
    	int toReturn = -1;
    	Bundle extras = getIntent().getExtras();
    	if (extras != null)
    	{
    	    toReturn = extras.getInt("request_code");
    	}
    	return toReturn;
    }
    
    
    
    
	@Override
	public void onBackPressed() 
	{
		// Back counts as a normal finish, and any earlier selection
		// stays in the shared lists.
		setResult(RESULT_OK, null);
		finish();
	}


	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
	{
		TelroriaApp delegate = (TelroriaApp)getApplication();
        int currentCode = getCurrentRequestCode();
    	
    	
		// Mark only the tapped tag as selected in the matching source list.
		if (currentCode == 1)
		{
			for (int i=0; i<delegate.favTeamsTags.size(); i++)
			{
				delegate.favTeamsTags.get(i).setSelected(false);
				// The tapped tag is matched by ID because after a search its position in toFinal
				// differs from its index in the shared list; e.g. a filtered list holding only the
				// tag with ID 12 maps position 0 to whichever shared entry has ID 12. Every other
				// entry is cleared in the same pass.
				if (toFinal.get(position).getTagID() == delegate.favTeamsTags.get(i).getTagID())
				{
					delegate.favTeamsTags.get(i).setSelected(true);
				}
			}			
		}
		else if (currentCode == 2)
		{
			for (int i=0; i<delegate.citiesLevel3Tags.size(); i++)
			{
				delegate.citiesLevel3Tags.get(i).setSelected(false);
				if (toFinal.get(position).getTagID() == delegate.citiesLevel3Tags.get(i).getTagID())
				{
					delegate.citiesLevel3Tags.get(i).setSelected(true);
				}
			}			
		}
		else if (currentCode == 3)
		{
			for (int i=0; i<delegate.sportsLevel1And2Tags.size(); i++)
			{
				delegate.sportsLevel1And2Tags.get(i).setSelected(false);
				if (toFinal.get(position).getTagID() == delegate.sportsLevel1And2Tags.get(i).getTagID())
				{
					delegate.sportsLevel1And2Tags.get(i).setSelected(true);
				}
			}			
		}
		
		else if (currentCode == 6)
		{
			for (int i=0; i<delegate.teamsTags.size(); i++)
			{
				delegate.teamsTags.get(i).setSelected(false);
				if (toFinal.get(position).getTagID() == delegate.teamsTags.get(i).getTagID())
				{
					delegate.teamsTags.get(i).setSelected(true);
				}
			}			
		}
		else if (currentCode == 7)
		{
			for (int i=0; i<delegate.eventsTags.size(); i++)
			{
				delegate.eventsTags.get(i).setSelected(false);
				if (toFinal.get(position).getTagID() == delegate.eventsTags.get(i).getTagID())
				{
					delegate.eventsTags.get(i).setSelected(true);
				}
			}			
		}
		
		// No data goes back in the intent; the caller reads the selection from the tag objects.
		setResult(RESULT_OK, null);
		finish();
	}


	@Override
	public boolean onKey(View arg0, int keyCode, KeyEvent keyEvent) 
	{
		boolean toReturn = false;
		// Enter only hides the keyboard and is consumed; filtering
		// already happens as the text changes.
		if (keyCode == KeyEvent.KEYCODE_ENTER) 
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(), 0);
			// Returning true consumes Enter so the EditText does not handle it as well.
			toReturn = true;
		}
		return toReturn;
	}


	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
	{
	}


	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
	}


	@Override
	public void afterTextChanged(Editable s) 
	{
		// Reads the field rather than s, which holds the same text here; running on every edit
		// makes the list filter as the user types.
		String searchCriteria = txtSearch.getText().toString();
		searchForTerm(searchCriteria);
	}


	@Override
	public void onClick(View src) 
	{
		if (src == btnSearch)
		{
			String searchCriteria = txtSearch.getText().toString();
			searchForTerm(searchCriteria);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtSearch.getApplicationWindowToken(), 0);			
		}
	}


	
	private void searchForTerm(String searchCriteria)
	{
		ArrayList<DrupalTaxonomyObject> source = null;
		TelroriaApp delegate = (TelroriaApp)getApplication();
        int currentCode = getCurrentRequestCode();
    	        
    	if (currentCode == 1) 
    	{
    		source = delegate.favTeamsTags;
    	}
    	else if (currentCode == 2)
    	{
    		source = delegate.citiesLevel3Tags;
    	}
    	else if (currentCode == 3)
    	{
    		source = delegate.sportsLevel1And2Tags;
    	}
    	else if (currentCode == 6)
    	{
    		source = delegate.teamsTags;
    	}
    	else if (currentCode == 7)
    	{
    		source = delegate.eventsTags;
    	}
    	
    	
    	
    	// Matching is a case-insensitive substring test, so an empty search keeps every tag, since
    	// indexOf of an empty string is 0.
    	toFinal = new ArrayList<DrupalTaxonomyObject>();
    	for (int i=0; i<source.size(); i++)
    	{
    		if (currentCode != 3)
    		{
    			if (source.get(i).getTagName().toLowerCase().indexOf(searchCriteria.toLowerCase()) >= 0)
    			{
    				toFinal.add(source.get(i));
    			}
    		}
    		else // JUST FOR SPORTS:
    		{
    			// Sport tags also match on their suffix: a tag named "Hockey" with suffix "Women"
    			// is tested as "hockey women", so a search for "y w" finds it.
    			String sourceStr = source.get(i).getTagName() + " " + source.get(i).getSuffix();
    			if (sourceStr.toLowerCase().trim().indexOf(searchCriteria.toLowerCase()) >= 0)
    			{
    				toFinal.add(source.get(i));
    			}
    		}
    		
    	}
    	
    	// Update the adapter and force the list view to redraw.
    	tagsListAdapter.setTagsArray(toFinal);
        tagsListAdapter.notifyDataSetChanged();
        // The invalidate is posted so it runs on a later turn of the UI thread's message queue,
        // after notifyDataSetChanged.
        tagsList.post(new Runnable() 
        {
            public void run() 
            {
            	tagsList.invalidate();
            }
        });

		
		
	}
	
}
