/*
 * Edits the media title (request code 4) or description (code 5) held on the app object. onCreate
 * preloads the field with the current value and a matching hint, and pressing back writes the
 * trimmed text back before finishing with RESULT_OK. Any other code leaves the field blank and
 * stores nothing.
 */
package se.renlavia.telroria;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

import se.telroria.android.R;

public class TagsTitleView extends Activity
{
	EditText txtText;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tags_set_text_layout);
        txtText =(EditText)findViewById(R.id.txtText);
        TelroriaApp delegate = (TelroriaApp)getApplication();
        int currentCode = getCurrentRequestCode();

        // Customize dialog depending on what the user chose (4 = title, 5 = description).
        if (currentCode == 4)
        {
        	// Type 1, the movie type according to OptionsCellAdapter's comment, gets its own hint;
        	// every other type shares the second one.
        	if (delegate.currentSelectedType == 1)
        	{
        		txtText.setHint("Filmtitel...");
        	}
        	else 
        	{
        		txtText.setHint("Bildtitel...");
        	}
        	txtText.setText(delegate.currentMultimediaTitle);
        }
        else if (currentCode == 5)
        {
        	txtText.setHint("Beskrivning...");
        	txtText.setText(delegate.currentMultimediaDescription);
        }
    }

    
    /**
     * Gives -1 with no extras and 0 when extras lack the key, so for either neither branch runs.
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
		TelroriaApp delegate = (TelroriaApp)getApplication();
        int currentCode = getCurrentRequestCode();

        // Store string depending on what the user chose.
        if (currentCode == 4)
        {
        	// Trimmed text is stored, so text of only spaces becomes empty and the menu row falls
        	// back to its placeholder.
        	delegate.currentMultimediaTitle = txtText.getText().toString().trim();
        	
        }
        else if (currentCode == 5)
        {
        	delegate.currentMultimediaDescription = txtText.getText().toString().trim();
        }				
    	
		// The caller reads the text from the app object, not from the result.
		setResult(RESULT_OK, null);
		finish();
		
	}
}
