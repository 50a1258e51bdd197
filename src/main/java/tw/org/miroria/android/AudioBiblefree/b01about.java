/*
 * Shows the about screen from layout b01about under the app's custom title bar, whose text joins
 * the app name and the settings label.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class b01about extends Activity {

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState ) ;
    	//-----------------------------------------------------
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	//-----------------------------------------------------
        setContentView( R.layout.b01about );
        
		// Must follow setContentView, with the custom-title feature requested before it, as in
		// a04book.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);
		TextView title_txt = (TextView) findViewById(R.id.title_txt);
		title_txt.setText(getText(R.string.app_name) + " ● " + getString(R.string.str_setting) );        
        
    }

}
