/*
 * Renders each playlist entry as a list row showing a 1-based film label, the entry's date with
 * its length, and delete and view buttons that call back into the hosting activity. The
 * constructor casts the context to Activity, and the button clicks cast it further to
 * PlayListTableView, so the adapter must be created from that activity. The public isInEditMode
 * flag is read on every bind, so a change shows only on rows drawn after it.
 */
package se.renlavia.telroria.CustomAdapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import se.renlavia.telroria.PlayListTableView;
import se.renlavia.telroria.Utils.PlaylistItemObject;
import se.telroria.android.R;

public class PlaylistCellAdapter extends ArrayAdapter<PlaylistItemObject> {

	private ArrayList<PlaylistItemObject> playlistArray;
	private Activity parentActivity;
	public boolean isInEditMode;

    public PlaylistCellAdapter(Context context, int resource,
    		int textViewResourceId, ArrayList<PlaylistItemObject> objects , boolean editMode) {
    	super(context, resource, textViewResourceId, objects);
    	// Keeps the same list that was handed to the superclass; getCount and getView read this
    	// field.
    	playlistArray = objects;
    	isInEditMode = editMode;
    	parentActivity = (Activity) context;
    }       
    
    /**
     * Replaces only the list that getCount and getView read, not the one held by the superclass,
     * and does not redraw the list.
     */
    public void setTagsArray(ArrayList<PlaylistItemObject> taxonomyArray) {
    	this.playlistArray = taxonomyArray;
    }

	@Override
    public int getCount() {
    	// A null list counts as empty, so no row is requested.
    	return (playlistArray == null)?0:playlistArray.size();
    }
    
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.cell_playlist, null);
        }
        final TextView txtLabel = (TextView) v.findViewById(R.id.txtItem);
        final TextView txtInfo = (TextView) v.findViewById(R.id.txtInfo);
        
        // movieDuration is cast to int and divided by 1000 with integer division, treating it as
        // milliseconds, e.g. 125500 becomes 125 s.
        int dur = (int)playlistArray.get(position).movieDuration;
        dur = dur / 1000;
        
        String movieDuration = "";
        
        // Only lengths over a minute are split, e.g. 125 s gives "2 m och 5 s"; exactly 60 takes
        // the else branch and shows "60 s".
        if (dur > 60) {
        	movieDuration = String.valueOf(dur / 60) + " m och " + String.valueOf(dur % 60) + " s";
        } else {
        	movieDuration = String.valueOf(dur) + " s";
        }
        movieDuration = "Längd: " + movieDuration;
        
        txtInfo.setText(String.valueOf(playlistArray.get(position).movieDate) + " " + movieDuration);
        
        
        // Label numbers are the row position plus one, so the first row reads "Film 1: ".
        txtLabel.setText("Film " + (position+1) + ": ");
 
        Button btnDelete = (Button) v.findViewById(R.id.btnDelete);
        Button btnView = (Button) v.findViewById(R.id.btnView);
        
        //hook up the event
        final int pos = position;
        // Listeners are set again on every bind, so a recycled row calls back with its current
        // position rather than the one it had before.
        btnDelete.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                 
                ((PlayListTableView)parentActivity).deleteItem(pos);
            }
        });
        
        btnView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                 
                ((PlayListTableView)parentActivity).viewItem(pos);
            }
        });

        // Visibility is set in both branches because a recycled convertView keeps whatever state
        // its last row left; INVISIBLE still keeps the button's space in the layout.
        if (isInEditMode == false) {
        	btnDelete.setVisibility(View.INVISIBLE);
        } else {
        	btnDelete.setVisibility(View.VISIBLE);
        }
        
        return v;
      }
}
