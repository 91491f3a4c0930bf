package se.renlavia.telroria;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import se.renlavia.telroria.CustomAdapters.CustomUploadCellAdapter;
import se.renlavia.telroria.Utils.UploadMediaThread;
import se.telroria.android.R;

public class UploadsInProgressTableView extends Activity implements AdapterView.OnItemClickListener
{
	CustomUploadCellAdapter uploadListAdapter;	
	ListView uploadList;
	
	Timer tRefresh;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_uploads_in_progress);
        
        uploadList = (ListView)findViewById(R.id.lstItems);
        uploadListAdapter = new CustomUploadCellAdapter(UploadsInProgressTableView.this, R.layout.cell_uploads_in_progress, R.id.txtItem); 
        uploadList.setAdapter(uploadListAdapter);
        uploadList.setOnItemClickListener(UploadsInProgressTableView.this);
        
        Typeface fontArvo = Typeface.createFromAsset(getAssets(), "Arvo-Regular.ttf");
        TextView lblChooseOption = (TextView)findViewById(R.id.lblChooseOption);
        lblChooseOption.setTypeface(fontArvo);     
    }

    
    @Override
    public void onResume()
    {
		// A cancelled Timer cannot be scheduled again, so each resume creates a new one. The delay
		// of 0 makes the first refresh run at once.
		tRefresh = new Timer();
		tRefresh.scheduleAtFixedRate(new refreshTable(), 0, 3);
    	super.onResume();
    }

    @Override
    public void onPause()
    {
    	
    	// Stops the refresh while the screen is not visible. The task may already have cancelled
    	// the timer, and cancelling twice is allowed.
    	tRefresh.cancel();
    	super.onPause();
    }
    
    
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
	{
    	TelroriaApp delegate = TelroriaApp.getAppInstance();
    	// Rows map one-to-one onto uploadsInProgress, because the adapter counts and draws from
    	// that same list.
    	UploadMediaThread umt = delegate.uploadsInProgress.get(position);
    	
    	// Retry a failed upload (status 3).
    	if (umt.currentStatusOfUpload == 3)
    	{
    		// Only failed uploads (status 3) restart on tap. Taps on other rows do nothing. A task
    		// runs only once, so a new one carries the upload, with the session held now, in its place.
    		umt = new UploadMediaThread(umt);
    		delegate.uploadsInProgress.set(position, umt);
    		umt.execute();
    		// The refresh stopped when nothing was in progress; it runs again while this one does.
    		tRefresh.cancel();
    		tRefresh = new Timer();
    		tRefresh.scheduleAtFixedRate(new refreshTable(), 0, 3);
    	}
    	
	}
    
    
    
    /**
     * This runs on the Timer thread, so view updates are sent to the UI thread.
     */
    class refreshTable extends TimerTask 
    {      
        public void run() 
        {  
            runOnUiThread(new Runnable()
            {
                public void run() 
                {
                	uploadListAdapter.notifyDataSetChanged();
            		uploadList.post(new Runnable() 
            		{
            			public void run() 
            			{
            				uploadList.invalidate();
            			}
            		});
                }
		});
        	
            // Stop refreshing when no upload is in progress (status 1).
            TelroriaApp delegate = TelroriaApp.getAppInstance();
            // The timer cancels itself once no upload has status 1. With an empty list it stops
            // after the first refresh.
            boolean stopWatch = true;
            for (int i=0; i<delegate.uploadsInProgress.size(); i++)
            {
            	if (delegate.uploadsInProgress.get(i).currentStatusOfUpload == 1)
            	{
            		stopWatch = false;
            		break;
            	}
            }
            if (stopWatch)
            {
            	tRefresh.cancel();
            }
        }   
    }
	


}
