/*
 * Shows a list of titles parsed from property-list XML passed in the launching Intent. Each row's
 * icon depends on whether that entry's media file exists under a storage folder read from the
 * FIELDS table of b02config.db. onCreate parses the plist into rootArray and collects the titles.
 * onStart reloads settings through getConfig, rebuilds the adapter and scrolls near the remembered
 * row. A tap records the choice in FIELDS, resets a counter, stops b05PlayService and opens
 * b03player; a long press offers a dialog whose first option deletes that row's stored file.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class a03menu extends ListActivity {
	private static final String TAG = "a03menu";
	private static final int dbVERSION = 1; 
	/**
	 * Sentinel meaning no remembered row: onStart skips setSelection while a03position still holds
	 * it, and getView never highlights a row because it exceeds any index here.
	 */
	private static final int unusePOSITION = 9999;

	private static final String dbDBNAME = "b02config.db"; 
    private static String miroriaVideoURL = "http://video.example/googleanalytics4audioapps.html";

	/**
	 * Static, so it keeps the folder across instances; getConfig overwrites it from the
	 * store_extsd_path setting on every onStart.
	 */
	private static String store_extsd_path = "";
	/**
	 * Index of the last chosen row, loaded by getConfig; MyCustomAdapter draws this row with the
	 * row01playc layout.
	 */
	private int a03position = unusePOSITION;
    private static String plistXML = null;
    private static String TitleSTR = null;
    private NSArray rootArray = null;
    private String[] TitleOfArray = null;

    private DBOpenHelper helper = null;
    private SQLiteDatabase db = null;
	private WebView webViewMIRORIA;

	ListView lstChpNode = null;
	private int edit_position = 0 ;

	/**
	 * Returns 1 if row Ix's file exists, else 0. Element 1 of the row's array, minus its first
	 * four characters, is the source. The extension is the text after its last dot, and the file
	 * name is getMD5 of the source, a dot, that extension, then subNencCase. E.g. source
	 * "abcdx/y.mp3" gives "x/y.mp3", extension "mp3", name "<md5>.mp3" plus the suffix.
	 */
	public int CheckDownLoad(int Ix) {
    	int ItemGET = 0;
    	int EXIST_OK = 1;
		NSArray subItem = (NSArray)rootArray.objectAtIndex(Ix);
		String VideoSRC = subItem.objectAtIndex(1).toString().substring(4);
		
		// With no dot, lastIndexOf returns -1, so the whole source becomes the extension.
		String subName = VideoSRC.substring( VideoSRC.lastIndexOf(".")+1 , VideoSRC.length() );
		String strfilesPath = DCSTools.getMD5(VideoSRC.getBytes()) + "." + subName;
		File exfile = new File( store_extsd_path  , strfilesPath + DCSTools.subNencCase );
		if ( exfile.exists() ) {
			System.out.println(exfile.toString());
			ItemGET = EXIST_OK;
		}
		return ItemGET;
    }

	/**
	 * Looks up android.R.id.list, so it must run after setContentView.
	 */
	public void LongPress(){
		lstChpNode = (ListView) findViewById(android.R.id.list);
		lstChpNode.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				System.out.println("onItemLongClick position --> "+ position);
				// Kept in a field because the dialog's own click handler receives the index of the
				// chosen menu option, not of the list row.
				edit_position = position;
				
				/**
				 * 以dialog 顯示 清單功能
				 */
				String[] has = getResources().getStringArray(R.array.str_row_delete);
				
				 final Dialog dialog = new Dialog(a03menu.this);
			     dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        
			     dialog.setContentView(R.layout.a02menu_diag);
			     ListView list = (ListView) dialog.findViewById(R.id.listExample);
		         
			     dialog.setCancelable(true);
			     ArrayAdapter< String > adapter = new ArrayAdapter< String >(a03menu.this, android.R.layout.simple_list_item_1, has) ;
			     list.setAdapter(adapter);
		             
				 dialog.show();

			     list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							System.out.println("list.setOnItemClickListener --->> "+ edit_position);
							dialog.dismiss();
							
							// Only option 0 of str_row_delete acts; any other option just closes
							// the dialog.
							switch ( position){
							case 0:
								String fieldName = "a03position";
								// Storing the pressed row as a03position makes the redrawn list
								// highlight and scroll to the row just edited.
								String fieldValue = String.valueOf( edit_position );
								String b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES "
										+ "( '"+fieldName +"' ,  '"+fieldValue+"' )";
								db = helper.getWritableDatabase();
								db.execSQL( b02SQL );
								System.out.println("保存頁面點選記錄:"+b02SQL);
								delFileRow(edit_position);
								// Rerunning onStart reloads settings and rebuilds the adapter, so
								// the deleted row's icon and the highlight are redrawn.
								onStart();
								break;
							default:
								break;
							}
						}
			        	});
					registerForContextMenu(list);
					return true;
			}
		});
		registerForContextMenu(lstChpNode);
	}
	/**
	 * Builds the same hashed name as CheckDownLoad. Its folder is store_extsd_path plus "/" plus
	 * the part of that name up to its last file separator, which is empty when the name has no
	 * separator. The file is deleted only if it exists.
	 */
	public void delFileRow( int Ix ) {
		NSArray subItem = (NSArray)rootArray.objectAtIndex(Ix);
		String VideoSRC = subItem.objectAtIndex(1).toString().substring(4);

		String subName = VideoSRC.substring( VideoSRC.lastIndexOf(".")+1 , VideoSRC.length() );
		String strfilesPath = DCSTools.getMD5(VideoSRC.getBytes()) + "." + subName;
		String sotrePATH = store_extsd_path + "/" + strfilesPath.substring(0,  strfilesPath.lastIndexOf(File.separatorChar) + 1 );

		File exfile = new File( sotrePATH ,  strfilesPath + DCSTools.subNencCase );
		System.out.println(exfile.toString());
		
		if ( exfile.exists() ) {
			exfile.delete();
		}
	}

	/**
	 * Expects the string extras plistXML and TitleSTR; TitleSTR must be at least four characters
	 * long, because its first four are cut off for the title bar.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // Android requires the custom-title request before setContentView and setFeatureInt after
	    // it, so this order must stay.
	    requestWindowFeature( Window.FEATURE_CUSTOM_TITLE );

        setContentView(R.layout.a03menu);
        getWindow().setFeatureInt( Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);

        // Get the bundle.
        Bundle extras = getIntent().getExtras();
        plistXML = extras.getString(	"plistXML");
        TitleSTR = extras.getString(	"TitleSTR");

        TextView title_txt = (TextView) findViewById(R.id.title_txt);
        title_txt.setText( this.getText(R.string.app_name) + " ● " +  TitleSTR.substring(4)  );

        // long touch menu
        System.out.println("b04ShowText ---- LongPress ();");
        LongPress();
        helper = new DBOpenHelper( this , dbDBNAME , null , dbVERSION );
        
        // A parse failure is only printed; rootArray then stays null and the length lookup below
        // throws.
        try {
      	      // Parse the XML file.
      	        rootArray = ( NSArray ) PropertyListParser.parse( plistXML.getBytes() );
      	} catch (Exception e) {
      	      e.printStackTrace();
      	}
        
        int Ux = rootArray.getArray().length;
        NSArray tmpArray;
        TitleOfArray = new String[Ux];

		// Every top-level element is itself an array whose element 0 is the row title and element
		// 1 the media source.
		for ( int Ix = 0 ; Ix < Ux ;  Ix++ ){

    		tmpArray = (NSArray)rootArray.objectAtIndex(Ix);
			TitleOfArray [Ix] = tmpArray.objectAtIndex(0).toString();
		}
  	} //onCreate(Bundle savedInstanceState) END
    
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }
    
	/**
	 * Item ids 0, 1 and 2 match the cases handled in onOptionsItemSelected.
	 */
	@Override
	   public boolean onCreateOptionsMenu(Menu menu) {
	     menu.add(0, 0, 0, getText(R.string.str_about)).setIcon( android.R.drawable.ic_menu_info_details);
	     menu.add(0, 1, 1, getText(R.string.str_BookList)).setIcon(android.R.drawable.ic_menu_agenda);
	     menu.add(0, 2, 2, getText(R.string.str_setting)).setIcon( android.R.drawable.ic_menu_preferences );
	     
	     return super.onCreateOptionsMenu(menu);
	   }
	   
	   /**
	    * Each id opens a different activity; any other id falls through to the superclass.
	    */
	   public boolean onOptionsItemSelected(MenuItem item)
	   	{	   	       
	   		Intent i = new Intent();
	   		switch ( item.getItemId() ){
	   			case 0:
	   				i.setClass(this, b01about.class);
	   				startActivity(i);
	   				break;
	   			case 1:
	   			    i.setClass( this , a04book.class);
		            startActivity(i);
	   				break;
	   			case 2:
	   				i.setClass(this, b02config.class);
	   				startActivity(i);
	   				break;
	   		}
	   				 		   
	   		return super.onOptionsItemSelected(item);
	   	}

   /**
    * Runs on each return to the screen and from the long-press delete, so the list reflects
    * current settings and files.
    */
   @SuppressLint("SetJavaScriptEnabled")
   protected void onStart() {
        super.onStart();

        if ( TAG == null) {
        	webViewMIRORIA = ( WebView ) findViewById( R.id.webViewMIRORIA );
            WebSettings websettings = webViewMIRORIA.getSettings();
        	websettings.setSupportZoom( true );
        	websettings.setBuiltInZoomControls( true );
        	websettings.setJavaScriptEnabled( true );
        	webViewMIRORIA.setWebViewClient( new WebViewClient() );
        	webViewMIRORIA.loadUrl( miroriaVideoURL );
        	Log.i(TAG, "webViewMIRORIA "+ miroriaVideoURL);
        }
        // Must come before the adapter is built, since getView reads a03position and CheckDownLoad
        // reads store_extsd_path.
        getConfig();
        setListAdapter( new MyCustomAdapter( this , R.layout.row01a, TitleOfArray));
        
		// Scrolls one row above the remembered row so it shows with context: a03position 5 selects
		// 4, while 0 selects 0.
		if ( a03position < unusePOSITION ){
				if ( a03position > 0 ) {
					setSelection(a03position -1 );
				} else {
					setSelection(a03position);
				}
		}
    }
    
    /**
     * Reads only the two listed keys; a key missing from the table leaves its field unchanged. A
     * non-numeric a03position value makes parseInt throw NumberFormatException.
     */
    public void getConfig() {
    	// 取得存放位置資料
    	String PageFilenameList = "( 'a03position' , 'store_extsd_path' )";
    	
    	String b03SQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "+PageFilenameList;
    	
		db = helper.getWritableDatabase();
		
	    // When the database is not open, both fields keep their earlier values.
	    if ( db.isOpen() ){
	        Cursor cursor = db.rawQuery( b03SQL , null );
        
		        	while( cursor.moveToNext() ){
		        		int iFIELD_NAME = cursor.getColumnIndex("FIELD_NAME");
		        		int iFIELD_DATA = cursor.getColumnIndex("FIELD_DATA");
		        		String sFIELD_NAME = cursor.getString( iFIELD_NAME );
		        		String sFIELD_DATA = cursor.getString( iFIELD_DATA );
		        		//取得各設定值
		            if ( sFIELD_NAME.equals("a03position") ) {
		            	a03position = Integer.parseInt( sFIELD_DATA );
		            	System.out.println("getConfig (a02) a03position: "+  sFIELD_DATA );
		            }
		            // 取得存放位置資料
		            if ( sFIELD_NAME.equals("store_extsd_path") ) {
		            	store_extsd_path = sFIELD_DATA;
		            	System.out.println("getConfig (a02) store_extsd_path: "+  sFIELD_DATA );
		            }
            
		        }
		        cursor.close();
		        db.close();
		
	    } else {
	    	System.out.println("讀取失敗，getConfig");
	    }

    }
    /**
     * Writes counter=0 through its own connection, which it closes again.
     */
    private void resetCOUNTER(){
    	db = helper.getWritableDatabase();
		String fieldName = "counter";
		String fieldValue = "0" ;
		String b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES "
				+ "( '"+fieldName +"' ,  '"+fieldValue+"' )";
		db.execSQL( b02SQL );
		db.close();
		System.out.println("resetCOUNTER(): "+b02SQL);
		
    }

	protected void onListItemClick(ListView l, View v, int position, long id) {
        String file = getString(R.string.a01toa02_plist);
		try {
        	// Replaces the private file named by a01toa02_plist with the whole list as XML; a
        	// write failure is only printed and the click still proceeds.
        	OutputStream outStream = openFileOutput( file, MODE_PRIVATE) ;
	        outStream.write(rootArray.toXMLPropertyList().getBytes());
	        outStream.close();
	    } catch (Exception e) {
	          e.printStackTrace();
	    }
        
		NSArray subAry = (NSArray)rootArray.objectAtIndex(position);

		db = helper.getWritableDatabase();
		String fieldName = "PlayTitleSTR";
		String fieldValue = subAry.objectAtIndex(0).toString();
	    String b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES "
	    		+ "( '"+fieldName +"' ,  '"+fieldValue+"' )";
	    // 標題可能含有引號，以參數綁定寫入
	    db.execSQL( "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( ? , ? )" , new Object[] { fieldName , fieldValue } );
	    // The concatenated statement here is only logged; the bound-parameter call above does the
	    // write.
	    System.out.println( b02SQL );
		

	    fieldName = "PlayIndexID";
		// The tapped row's index is saved twice, as PlayIndexID and as a03position, the value that
		// sets this screen's highlight and scroll.
		fieldValue = String.valueOf(position);
	    b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES "
	    		+ "( '"+fieldName +"' ,  '"+fieldValue+"' )";
	    db.execSQL( b02SQL );
	    System.out.println( b02SQL );
	    

	    fieldName = "a03position";
		fieldValue = String.valueOf(position);
	    b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES "
	    		+ "( '"+fieldName +"' ,  '"+fieldValue+"' )";
	    db.execSQL( b02SQL );
	    System.out.println("保存頁面點選記錄:"+b02SQL);
	    
	    // Closed before resetCOUNTER, which opens its own connection.
	    db.close();
	    resetCOUNTER();
	    
	    // 停止先前服務
	    Intent intentSRV = new Intent( this ,  b05PlayService.class);
	    stopService( intentSRV );
	    
        Intent i = new Intent();   
        i.setClass( this , b03player.class);
        startActivity(i);

  }
	
	/**
	 * Reads the stream to its end in 1024-byte chunks, closes both streams and decodes with the
	 * platform default charset. E.g. 2500 bytes arrive as 1024, 1024 and 452, then -1 ends the
	 * loop.
	 */
	public String read(InputStream inStream) throws IOException{   
        //臨時儲存空間    
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();    
        byte[] buffer = new byte[1024];    
    
        for(int len = inStream.read(buffer);len != -1;len = inStream.read(buffer))    
        {    
            outStream.write(buffer , 0 ,len);    
        }    
        //資料暫存在byte[]中    
        byte[] data = outStream.toByteArray();   
        outStream.close();  
        inStream.close();   
        return new String(data);    
    } 
	/**
	 * Inflates a fresh row for every position without reusing convertView, and checks the file
	 * system once per row drawn through CheckDownLoad.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId,
        		String[] objects) {
            super(context, textViewResourceId, objects);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // The LayoutInflater is responsible for taking a layout XML file and
            // making a View object out of it.
            LayoutInflater inflater = getLayoutInflater();
            View row;

            if (position == a03position) {
                row = inflater.inflate(R.layout.row01playc, parent, false);
            } else {
                row = inflater.inflate(R.layout.row01play, parent, false);
            }

            TextView label= (TextView) row.findViewById(R.id.weekofday);
 
            // Titles lose their first four characters here, the same way TitleSTR does in the
            // title bar.
            label.setText(TitleOfArray[position].substring(4));

            ImageView icon= (ImageView) row.findViewById(R.id.icon);

            if ( CheckDownLoad(position) == 1 ) {
            	icon.setImageResource(R.drawable.ic_save_plist);
            } else {
            	icon.setImageResource(R.drawable.icon_right);
            }

            return row;
        }
        
        @Override
        public boolean isEnabled(int position){
        	// Every row stays clickable, whatever its layout or download state.
        	return true ;
        }
        
    } //MyCustomAdapter end    
}
