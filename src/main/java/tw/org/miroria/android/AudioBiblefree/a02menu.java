/*
 * Lists the chapters of one book from the plist array XML and title passed in the starting
 * intent's extras, showing element 0 of each inner array as a numbered row. a02position from the
 * config database marks and scrolls to the last chosen chapter. A click saves the title, index and
 * row to the database, resets the counter field, stops b05PlayService and opens b03player.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/* ----------------------------------  
 * 章節選單
 * ---------------------------------- */
public class a02menu extends ListActivity {
	
    /**
     * These are static, so each onCreate overwrites them for every instance of this screen.
     */
    private static String plistXML = null;
    private static String TitleSTR = null;
    
    private NSArray rootArray       = null;
	private String[]     TitleOfArray    = null;
	
    // Config DB Infomation
	private int a02position    = 9999;
	private static final int unusePOSITION = 9999;
	private static final String dbDBNAME = "b02config.db";	
	private static final int  dbVERSION = 1;	    
    private DBOpenHelper helper = null;
    private SQLiteDatabase db = null;    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        plistXML = bundle.getString("plistXML");
        TitleSTR = bundle.getString("TitleSTR");    
        
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.a02menu);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);
	    TextView title_txt = (TextView) findViewById(R.id.title_txt);
	    // The title bar shows the app name followed by the book title from its fifth character on.
	    title_txt.setText(getText(R.string.app_name) + " ●" + TitleSTR.substring(4));
        
        // Config DB		
        helper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
               
        // XML format
        try {		
            // The XML string is parsed from its bytes; on failure the exception is only logged and
            // rootArray stays null.
            rootArray        = (NSArray) PropertyListParser.parse(plistXML.getBytes());
        } catch (Exception ex) {
			ex.printStackTrace();
		}
              
        int Ux = rootArray.getArray().length;
        // Read title name and content list from plist XML files
		TitleOfArray = new String[Ux];
        for (int Ix=0; Ix<Ux; Ix++) {
         
	       // Each element is itself an NSArray, and its element 0 supplies the row title.
	       NSArray   tmpArray = (NSArray) rootArray.objectAtIndex(Ix);
	       TitleOfArray[Ix]   = tmpArray.objectAtIndex(0).toString(); 	    
        }
        
    }  // method : onCreate    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 0, 0, getText(R.string.str_about))
		.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, 1, 1, getText(R.string.str_setting))
		.setIcon(android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case 0:		
			intent.setClass(this, b01about.class);
			startActivity(intent);
		    break;
		case 1: 
		    intent.setClass(this, b02config.class);
		    startActivity(intent);
		    break;
		}
		return super.onOptionsItemSelected(item);
	}
    
	@Override
    protected void onStart() {
    	super.onStart();

    	// getConfig runs before the adapter is set, because getView highlights the row that equals
    	// a02position.
    	getConfig();
    	setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray));

        // Same scrolling rule as the book menu: the row above the saved one goes to the top, so
        // saved row 7 selects row 6, and row 0 selects 0.
        if( a02position < unusePOSITION )
        {
        	// Scroll to position
        	if( a02position > 0 ) // index begin from 0
        		setSelection(a02position-1);
        	else
        		setSelection(a02position);            	
        }
        
    }
    
    // Read Config DB Infomation //---
    public void getConfig()
    {// Retrieve data
    	String PageFilenameList  = "( 'a02position' )";
    	String	b03SQL         = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " + PageFilenameList;
    	
    	db = helper.getWritableDatabase();
    	if( db.isOpen() == true )
    	{
    		Cursor cursor = db.rawQuery(b03SQL, null);
    		while( cursor.moveToNext() )
    		{
    			int iFIELD_NAME = cursor.getColumnIndex("FIELD_NAME");
    			int iFIELD_DATA = cursor.getColumnIndex("FIELD_DATA");
    			String sFIELD_NAME = cursor.getString(iFIELD_NAME);
    			String sFIELD_DATA = cursor.getString(iFIELD_DATA);
    			if( sFIELD_NAME.equals("a02position") )
    			{
    				a02position  	   = Integer.parseInt(sFIELD_DATA);
    				System.out.println("getConfig (a02) a02position: " + sFIELD_DATA);       
    			}
    		}
    		// Close the Cursor
    		cursor.close();
    		db.close();
    	}
    	else
    		System.out.println("讀取失敗，getConfig");    		
    }
    
    
    // 重置counter
    private void resetCOUNTER()
    {
    	
    	db = helper.getWritableDatabase();
    	String fieldName = "counter";
		String fieldValue = "0";
		String b02SQL    = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"  + fieldName + "' ,  '" + fieldValue + "' )";
		db.execSQL(b02SQL);
		db.close();
		System.out.println("resetCOUNTER(): " + b02SQL);
    }
    
	public class MyCustomAdapter extends ArrayAdapter<String>{
		public MyCustomAdapter (Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public boolean isEnabled(int position) {
			// All rows enabled.
			return true;
		}
				
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {

			LayoutInflater inflater = getLayoutInflater(); // or (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); on 2.2 version
			View row;
			// The last chosen chapter uses the row01playc layout; every other row uses row01play.
			// A new view is inflated for each row.
			if(position == a02position)
			{
				row = inflater.inflate(R.layout.row01playc, parent, false);		
			}
			else
			{
				row = inflater.inflate(R.layout.row01play, parent, false);			
			}
			TextView label=(TextView)row.findViewById(R.id.weekofday);
		    
			// Rows are numbered from 1: position 0 is labelled "1." followed by its title from the
			// fifth character on.
			label.setText(String.format("%d.", (position+1)) + TitleOfArray[position].substring(4));			
			return row;						
		}

	}	
	
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		
		// Record play title
    	String fieldName = "PlayTitleSTR";
    	String fieldValue = TitleSTR;
    	// The title is passed as a bound argument, so its text is stored exactly as received.
    	String b02SQL    = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( ? , ? )";
    	db = helper.getWritableDatabase();
    	db.execSQL(b02SQL, new Object[] { fieldName, fieldValue });
    	System.out.println(b02SQL);       

    	// Record play index
    	fieldName  = "PlayIndexID";
    	fieldValue = String.valueOf(position); 
    	b02SQL    = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"  + fieldName + "' ,  '" + fieldValue + "' )";
    	db.execSQL(b02SQL);
    	System.out.println(b02SQL);

		// Record this page item cursor - position
    	fieldName  = "a02position";
    	fieldValue = String.valueOf(position);
    	b02SQL    = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"  + fieldName + "' ,  '" + fieldValue + "' )";
    	db.execSQL(b02SQL);
    	System.out.println("保存頁面點選記錄:" + b02SQL);       
    	
    	// Close db 
    	db.close();  
    	
		// reset counter
    	resetCOUNTER();
    	    	
    	// Destroy Music Service 
        Intent intentSRV = new Intent(this, b05PlayService.class);
        // The playback service is stopped after the new title and index are stored, and only then
        // is b03player started.
        stopService(intentSRV);

        // 撥放器放出
        Intent intent = new Intent();
		intent.setClass(this, b03player.class);
		startActivity(intent);
	}	
	
  	/**
  	 * Reads the stream in 1024-byte chunks until read returns -1, closes both streams, and decodes
  	 * the bytes with the platform default charset.
  	 */
  	public String read(InputStream inStream) throws IOException {
		  ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		  byte[] buffer = new byte[1024];
		  int len = -1;
		  while( (len=inStream.read(buffer)) != -1 ) {
		    outStream.write(buffer, 0, len);
		  }
		  byte[] data = outStream.toByteArray();	  
		  outStream.close();
		  inStream.close();
		  return new String(data);
  	}   
	
} // End Class a02menu extends ListActivity
