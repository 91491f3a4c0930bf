/*
 * Renders taxonomy tags as list rows, each with a name label and a checkmark image that is shown
 * only when the tag is selected. getCount, getItem and getView all read the taxonomyArray field
 * rather than the superclass's list, so setTagsArray changes what they return. Sports tags, which
 * carry vid 5, show their suffix after the name.
 */
package se.renlavia.telroria.CustomAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import se.renlavia.telroria.Objects.DrupalTaxonomyObject;
import se.telroria.android.R;

public class TagsListAdapter extends ArrayAdapter<DrupalTaxonomyObject> {

	private ArrayList<DrupalTaxonomyObject> taxonomyArray;

    public TagsListAdapter(Context context, int resource,
    		int textViewResourceId, ArrayList<DrupalTaxonomyObject> objects) {
    	super(context, resource, textViewResourceId, objects);
    	// Same list instance as the one given to the superclass until setTagsArray replaces it.
    	taxonomyArray = objects;
    }       
    
    /**
     * This only swaps the list that getCount, getItem and getView read. Nothing here refreshes the
     * view.
     */
    public void setTagsArray(ArrayList<DrupalTaxonomyObject> taxonomyArray) {
    	this.taxonomyArray = taxonomyArray;
    }

	@Override
    public int getCount() {
    	// A null list gives a count of zero, so getItem and getView are not asked for any row.
    	return (taxonomyArray == null)?0:taxonomyArray.size();
    }

    @Override
    public DrupalTaxonomyObject getItem(int position) {
    	// Has no null check; it relies on getCount returning zero when the list is null.
    	return taxonomyArray.get(position);
    }
    
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.tags_table_cell, null);
        }
        final TextView txtLabel = (TextView) v.findViewById(R.id.txtItem);
        
        // vid 5 is the value getCitiesAndSportsTags gives sports tags; trim drops the joining
        // space when the suffix is empty, e.g. "Fotboll" plus "" gives "Fotboll".
        if (taxonomyArray.get(position).getVid() == 5) {
        	//add suffix to the tag in case of a sport tag:
        	txtLabel.setText((taxonomyArray.get(position).getTagName() + " " + taxonomyArray.get(position).getSuffix()).trim());
        } else {
        	txtLabel.setText(taxonomyArray.get(position).getTagName());
        }
        
        
        //now build the checkbox based on the tag is selected or not:
        ImageView imgChecked = (ImageView) v.findViewById(R.id.imgChecked);
        
        // Both states are set because a recycled convertView may still show the checkmark from
        // another tag.
        if (taxonomyArray.get(position).isSelected() == true) {
        	imgChecked.setVisibility(View.VISIBLE);
        } else {
        	imgChecked.setVisibility(View.INVISIBLE);
        }        
        return v;
      }
}
