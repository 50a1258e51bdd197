/*
 * Shows a cover screen for two seconds and then replaces itself with a01menu. On creation it picks
 * a portrait or landscape layout and writes the marker 9999 into the a01position field of the
 * config database, so the book menu opens with no remembered row. onStart posts the delayed jump
 * on a Handler, and onStop or the back key removes it, so the menu opens only if this screen stays
 * visible for the whole delay.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.ImageButton;

/* ----------------------------------  
 * 首頁
 * ---------------------------------- */
public class a00coverpage extends Activity {

	ImageButton imageCover = null;
	
    // Config DB Infomation
	private static final int unusePOSITION = 9999;
	private static final String dbDBNAME = "b02config.db";	
	private static final int  dbVERSION = 1;	    
    private DBOpenHelper helper = null;
    private SQLiteDatabase db = null;

    // Onloading - start
	private final Handler handler = new Handler();
    /**
     * Calling finish() after starting a01menu takes the cover page off the back stack, so pressing
     * back from the menu does not return here.
     */
    private Runnable GotoMenu =  new Runnable() {
    	
	    @Override
	    public void run() {
    		Intent intent = new Intent();
    		intent.setClass(a00coverpage.this, a01menu.class);
    		startActivity(intent);
    		finish();
	    }
	};
	// Onloading - end
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Configuration config = getResources().getConfiguration();
		// Portrait uses the _v layout, and every other orientation (landscape, square, undefined)
		// uses the _h layout.
		if( config.orientation==Configuration.ORIENTATION_PORTRAIT )
		{
			setContentView(R.layout.a00coverpage_v);
		} else {
			setContentView(R.layout.a00coverpage_h);
		}		
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        requestWindowFeature(Window.FEATURE_NO_TITLE);
                
		Configuration config = getResources().getConfiguration();
		if( config.orientation==Configuration.ORIENTATION_PORTRAIT )
		{
			setContentView(R.layout.a00coverpage_v);
		} else {
			setContentView(R.layout.a00coverpage_h);
		}
        // Config DB		
        helper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
    	String fieldName = "a01position";
    	String fieldValue = String.valueOf(unusePOSITION);
    	// INSERT OR REPLACE overwrites an existing a01position row, so every launch resets the
    	// remembered book row.
    	String b02SQL    = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"  + fieldName + "' ,  '" + fieldValue + "' )";
    	db = helper.getWritableDatabase();
    	db.execSQL(b02SQL);
    	System.out.println("取消本頁點選記錄:" + b02SQL);
    	db.close();  
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	
        // Onloading , input delay time
        handler.postDelayed(GotoMenu, 2000L);    	
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	// Without this, leaving the screen before two seconds would still start a01menu from the
    	// background.
    	handler.removeCallbacks(GotoMenu);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Onloading - cancel
        handler.removeCallbacks(GotoMenu);
    }
}
