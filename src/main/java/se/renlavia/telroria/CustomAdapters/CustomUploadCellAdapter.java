/*
 * Feeds a list view with one row per upload held in the app object's uploadsInProgress list,
 * showing each upload's title, saved date and duration, plus a progress bar and label driven by
 * its status and progress level. The adapter holds no items of its own: getCount and getView read
 * the shared list on every call, so the rows follow that list whenever the list view is told to
 * refresh.
 */
package se.renlavia.telroria.CustomAdapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import se.renlavia.telroria.TelroriaApp;
import se.renlavia.telroria.Utils.UploadMediaThread;
import se.telroria.android.R;

public class CustomUploadCellAdapter extends ArrayAdapter<UploadMediaThread> 
{
	
	private Activity parentActivity;
	
	public CustomUploadCellAdapter(Context context, int resource, int textViewResourceId) 
	{
		super(context, resource, textViewResourceId);
		// The cast needs the context to be an Activity, whose resources supply the label colours
		// used in getView.
		parentActivity = (Activity)context;
	}

	
	public int getCount()
	{
		TelroriaApp delegate = TelroriaApp.getAppInstance();
		
		// A null list counts as zero rows, so the list view asks getView for nothing.
		if (delegate.uploadsInProgress == null)
		{
			return 0;
		}
		else
		{
			return delegate.uploadsInProgress.size();			
		}
	}
	    
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
       View v = convertView;
       
       if (v == null)
       {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.cell_uploads_in_progress, null);
       }
       
       TelroriaApp delegate = TelroriaApp.getAppInstance();
       UploadMediaThread umt = delegate.uploadsInProgress.get(position);

       TextView txtLabel = (TextView)v.findViewById(R.id.txtItem);
       txtLabel.setText(umt.nodeTitle);
       TextView txtInfo = (TextView)v.findViewById(R.id.txtInfo);
       TextView txtProgress = (TextView)v.findViewById(R.id.txtProgressDone);
       ProgressBar pb = (ProgressBar)v.findViewById(R.id.pbUpload);

       // Text, visibility and colour are reset first because a recycled row may still carry the
       // error text or red colour of another upload.
       txtProgress.setText("0%");
       txtProgress.setVisibility(View.VISIBLE);
       txtProgress.setTextColor(parentActivity.getResources().getColor(R.color.color_greenSpecific));

       txtInfo.setVisibility(View.VISIBLE);
       // Trimming drops the joining space when either part is empty.
       txtInfo.setText((umt.mediaDateSaved + " " + umt.movieDuration).trim());

       // Upload status: 1 = in progress, 2 = done, 3 = error.
       if (umt.currentStatusOfUpload == 1)
       {
    	   pb.setVisibility(View.VISIBLE);
    	   txtProgress.setVisibility(View.VISIBLE);

    	   pb.setProgress(umt.progressLevel);
    	   txtProgress.setText(umt.progressLevel + "%");
       }
       else if (umt.currentStatusOfUpload == 2)
       {
    	   pb.setVisibility(View.INVISIBLE);
    	   txtProgress.setVisibility(View.VISIBLE);

    	   pb.setProgress(0);
    	   txtProgress.setText("Klar!");	           
       }
       else if (umt.currentStatusOfUpload == 3)
       {
    	   // The label keeps the VISIBLE state set above, so an error row shows only the red label
    	   // with the bar hidden.
    	   pb.setVisibility(View.INVISIBLE);
    	   
    	   pb.setProgress(0);
    	   txtProgress.setText("Fel!");	           
    	   txtProgress.setTextColor(parentActivity.getResources().getColor(R.color.color_red));
       }
       
       
       
       
       return v;
    }

	
	
}
