/*
 * Builds the book list from a plist asset chosen by locale: each top-level key becomes a disabled
 * header row and each second-level key under it becomes a book row. sectionOfposition runs
 * parallel to TitleOfArray, holding null for headers and "groupIndex###bookKey" for books, so a
 * clicked row can be mapped back into rootDict. A free-book list is loaded over HTTP during
 * creation, or from a bundled asset if that yields nothing, and isFree decides whether a click
 * opens the chapter screen or a store search. The last clicked row is saved in the config database
 * and restored, highlighted and scrolled to in onStart.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/* ----------------------------------  
 * 書籍選單
 * ---------------------------------- */
public class a01menu extends ListActivity {
	private static final String TAG           = "a01menu";

	// WebView Top
	private static String miroriaVideoURL = "http://videos.example/googleanalytics4audioapps.html";
	private WebView  webViewMIRORIA;
	
	
	// Free Books
	private static String FreeBooksKEY  = null;
	private static final String freeBOOKString = "http://freebooks.example/admin/freebooks_out.php";
	private static final String freeBOOKADV    = "https://play.google.com/store/search?q=exampleaudiobible&c=apps";
    /**
     * Fixed capacity for sectionOfposition and the temporary title array, covering headers and
     * books together.
     */
    private static final int    NONEGRP          = 3000;
    private NSDictionary rootDict        = null;
    private String[]     names1ST        = null;
	private String[]     TitleOfArray    = null;
	/**
	 * Same indexing as TitleOfArray: null marks a header row, otherwise "groupIndex###bookKey".
	 */
	private String[]     sectionOfposition = new String[NONEGRP];
	
    // Config DB Infomation
	private int a01position    = 9999;
	private static final int unusePOSITION = 9999;
	private static final String dbDBNAME = "b02config.db";	
	private static final int  dbVERSION = 1;	    
    private DBOpenHelper helper = null;
    private SQLiteDatabase db = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a01menu);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);

        // Config DB		
        helper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
        
        // Read title name and content list from plist XML files
        try {
        	String 		audioPLIST = null;
			AssetManager am = getAssets();            
            // Only an exact match with zh_CN selects the simplified menu; every other locale,
            // including other Chinese variants, gets the traditional one.
            if( Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE) )
            {
            	audioPLIST = "audiomenu_sim.plist";
            }
            else
            {
            	audioPLIST = "audiomenu_tra.plist";
            }            
			rootDict = (NSDictionary) PropertyListParser.parse(am.open(audioPLIST));
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(),"讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
		}
        
		names1ST = rootDict.allKeys();
        int Sx = 0;
        int Ux = 0; // for checking array index
        
		String[] TempOfArray = new String[NONEGRP];

		// Ux and Sx always advance together, so both arrays stay aligned. Example: group 0 with
		// books k1 and k2 and group 1 with k3 gives rows 0 header, 1 "0###k1", 2 "0###k2", 3
		// header, 4 "1###k3", ending with Ux = 5.
		for (int Ix=0; Ix<names1ST.length; Ix++) {
			
			NSDictionary b2ndDict = (NSDictionary) rootDict.objectForKey(names1ST[Ix]);
		    
		    // Header add to section of position
		    	sectionOfposition[Ux++] = null;
			    TempOfArray[Sx++]       = names1ST[Ix];
			    
		    // Body add to section of position
		    	String[] names2ND = b2ndDict.allKeys();
				for (Object param : names2ND) {
					// The group index stored here lets onListItemClick find the right second-level
					// dictionary through names1ST later.
					sectionOfposition[Ux++] = String.valueOf(Ix) + "###" + param.toString();
				    TempOfArray[Sx++]       = param.toString();
				}
		}
		
    	// Real array boundary
		TitleOfArray = new String[Ux];
		for (int Ix=0; Ix<Ux; Ix++)
		{
			TitleOfArray[Ix] = TempOfArray[Ix];
		}
		
        // Get FreeBooks Data
		try {
	        // Exceptions are only logged, so FreeBooksKEY keeps whatever value it already had.
	        TBGRFreeBooks();		
		} catch (Exception e) {
			e.printStackTrace();
		}
    }  // method : onCreate
    
    /**
     * Reads the free-book plist from the server, uses the bundled freebook.plist when the download
     * yields no keys, then stores item 2 of the first key's array as FreeBooksKEY.
     */
    public void TBGRFreeBooks() throws Exception
    {    	
    	//--------------- 走 http -----------------
    	URL url = new URL(freeBOOKString);
      
    	HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setReadTimeout(5000);
        // This local dictionary shadows the field and starts empty, so a failed download leaves
        // zero keys and triggers the asset fallback.
        NSDictionary rootDict = new NSDictionary();
        try {
        	System.out.println("讀取免費書單文檔: " + freeBOOKString);
        	InputStream in = new BufferedInputStream(urlConnection.getInputStream());
        	rootDict = (NSDictionary) PropertyListParser.parse(in);
        } catch (Exception e) {
        	e.printStackTrace();
        }finally {
            urlConnection.disconnect();
        }
        
        NSDictionary freeBOOKDict = null;
        String[] names1ST = rootDict.allKeys();        
        // Any non-empty server result is used as-is; only an empty or failed download falls
        // through to the local asset.
        if ( names1ST.length > 0 ) {
        	freeBOOKDict = rootDict;
        	System.out.println("names1ST.length: " + String.valueOf(names1ST.length));
        }
        else {
        	//---------------如果線上書單為空或讀取失敗，改走本地端--------------------
        	try {
                AssetManager am = getAssets();
                
                InputStream  is = am.open("freebook.plist");
                freeBOOKDict = (NSDictionary) PropertyListParser.parse(is);
                is.close();
                System.out.println("取得本地端免費書單");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
        }

        // Uses the array under the first key returned by allKeys() and takes its element at index
        // 2 as the comma-separated free list.
        FreeBooksKEY = ((NSArray) freeBOOKDict.objectForKey(freeBOOKDict.allKeys()[0])).objectAtIndex(2).toString();
        System.out.println("免費書單:" + FreeBooksKEY);
        
    }  

    /**
     * pos is a list row index, header rows included. For each non-empty entry, a leading "1" means
     * the remaining digits plus 40, and any other leading character means the remaining digits
     * alone. A match requires that number plus 1 to equal pos. Example: "105" gives 5 + 40 = 45
     * and matches row 46, and "003" gives 3 and matches row 4. Digits that do not parse throw
     * NumberFormatException.
     */
    public boolean isFree(int pos)
    {

		String[] names   = FreeBooksKEY.split(",");
    	
		for(String name : names)
		{
			if( name.length()>= 1 ) {
            
	            String  Fiststr  = name.substring(0, 1);
	            String  Secondstr= name.substring(1);
	            int 	Yx 		 = 0;
	            System.out.println("書單:" + name + String.valueOf(pos));
	            System.out.println("Secondstr:" + Secondstr);
	            // 首字為 1 時，書號需加 40
	            if ( Fiststr.equals("1")  ) {
	                Yx = Integer.parseInt(Secondstr) + 40;
	               if (Yx+1 == pos) return true;
	            } else { 
	            	Yx = Integer.parseInt(Secondstr);
		 	        if (Yx+1 == pos) return true;
	            }
			}
		}
		
		return false;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 are the cases handled in onOptionsItemSelected: about, book list and
		// settings.
		menu.add(Menu.NONE, 0, 0, getText(R.string.str_about))
				.setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, 1, 1, getText(R.string.str_BookList))
				.setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(Menu.NONE, 2, 2, getText(R.string.str_setting))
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
			intent.setClass(this, a04book.class);
			startActivity(intent);
		    break;
		case 2:
			intent.setClass(this, b02config.class);
			startActivity(intent); 
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
    @SuppressLint("SetJavaScriptEnabled")
	@Override
    protected void onStart() {
    	super.onStart();

		// 啟動 Show videos
		webViewMIRORIA = (WebView)findViewById(R.id.webViewMIRORIA);
		WebSettings websettings = webViewMIRORIA.getSettings();
        websettings.setSupportZoom(true);
        websettings.setBuiltInZoomControls(true);
        websettings.setJavaScriptEnabled(true);        
        webViewMIRORIA.setWebViewClient(new WebViewClient());

        webViewMIRORIA.loadUrl(miroriaVideoURL);
        Log.i(TAG, "webViewMIRORIA " + miroriaVideoURL);

    	// The saved position is read before the adapter is set, because getView compares each row
    	// against a01position to pick the highlighted layout.
    	getConfig();
    	setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray));
        // Selecting the row just above the saved one keeps that row visible below the top.
        // Example: saved row 10 puts row 9 at the top, and saved row 0 stays at 0.
        if( a01position < unusePOSITION )
        {
        	// Scroll to position
        	if( a01position > 0 ) // index begin from 0
        		setSelection(a01position-1);
        	else
        		setSelection(a01position);            	
        }
    }
	        
    // Read Config DB Infomation //---
    public void getConfig()
    {// Retrieve data
    	String PageFilenameList  = "( 'a01position' )";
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
    			if( sFIELD_NAME.equals("a01position") )
    			{
    				a01position  	   = Integer.parseInt(sFIELD_DATA);
    			}
    		}
    		// Close the Cursor
    		cursor.close();
    		db.close();
    	}
    	else
    		System.out.println("讀取失敗，getConfig");    		
    }
         
	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {
		// Rows that are not free open a store search instead of the chapters. Header rows never
		// reach here because the adapter disables them.
		if( !isFree(position) ) // 審查是否為免費書刊
		{ 		 
			Intent browserIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(freeBOOKADV));
			startActivity(browserIntent);
		}
		else
		{
			// Header & Footer add to section of position
			String[] spSTR = sectionOfposition[position].split("###");
	    	
			NSDictionary b2ndDict   = (NSDictionary) rootDict.objectForKey(names1ST[Integer.parseInt(spSTR[0])]);
			NSArray 	 b3rdArray  = (NSArray) b2ndDict.objectForKey(TitleOfArray[position]);
				
		    String	plistXML    = null;
		    // The file name comes from a string resource; the book's array is written there as
		    // XML, replacing the file on each click. A write failure is only logged, and the
		    // intent below still carries the XML.
		    String  file        = this.getString(R.string.a01toa02_plist);
			
			try {
				// convert plist to  XML
				plistXML = b3rdArray.toXMLPropertyList();
				
				OutputStream outStream = openFileOutput(file , Context.MODE_PRIVATE);		
				outStream.write(plistXML.getBytes());
				outStream.close();
			}catch (Exception e) {
				e.printStackTrace();
			}   
			
			// Record Home Page item cursor - position
	    	String fieldName = "a01position";
	    	String fieldValue = String.valueOf(position);
	    	String b02SQL    = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"  + fieldName + "' ,  '" + fieldValue + "' )";
	    	db = helper.getWritableDatabase();
	    	db.execSQL(b02SQL);
	    	System.out.println("保存頁面點選記錄:" + b02SQL);       
	    	
			// Record Next Page item cursor
	    	fieldName  = "a03position";
	    	fieldValue = String.valueOf(unusePOSITION);
	    	b02SQL     = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"  + fieldName + "' ,  '" + fieldValue + "' )";
	    	db = helper.getWritableDatabase();
	    	db.execSQL(b02SQL);
	    	System.out.println("取消下一頁點選記錄:" + b02SQL);
	    	db.close();  
	    	
			// 執行【章節選單】頁面
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// a03menu receives the book's array as XML along with its title key.
			bundle.putString("plistXML", b3rdArray.toXMLPropertyList());
			bundle.putString("TitleSTR", TitleOfArray[position]); 
			intent.setClass(this, a03menu.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	} // end of onListItemClick   
		
	/**
	 * Picks one of four row layouts from the row's kind and formats the visible label; header rows
	 * are disabled.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String>{
		public  MyCustomAdapter (Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}
		@Override
		public View getView(int position, View convertView,ViewGroup parent) {

			LayoutInflater inflater = getLayoutInflater(); // or (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); on 2.2 version
			View row;
			
			// Order matters: header first, then the saved row, then free rows, so the saved-row
			// layout replaces the free-row layout. convertView is ignored, so a new view is
			// inflated on every call.
			if ( sectionOfposition[position]==null) {
			    row = inflater.inflate(R.layout.row01a, parent, false);
			} else if(position==a01position) {
				row = inflater.inflate(R.layout.row01c, parent, false);		
			} else if( isFree(position)) {
				row = inflater.inflate(R.layout.row01b, parent, false);		
			} else {
				row = inflater.inflate(R.layout.row01play, parent, false);		
			}		
			TextView label = (TextView) row.findViewById(R.id.weekofday);
		    
			// components are Header and  Footer
			if( sectionOfposition[position]==null) {
				// Headers show their key from the fifth character on; the first four characters
				// are not displayed.
				label.setText(TitleOfArray[position].substring(4));	
			} else {
				// The first three characters of a book key are its number. Rows past 39 add 39 to
				// it, so key "005…" at row 45 is labelled "44." followed by the text from the
				// fifth character on.
				int    Bx        = Integer.parseInt(TitleOfArray[position].substring(0, 3));
				if (position>39) Bx=Bx + 39;  // 第 40 列之後的書號需加 39
				String Title =  String.format("%d.", Bx) + TitleOfArray[position].substring(4);		
				label.setText(Title);
			}			
			return row;
		}
		
		@Override
		public boolean isEnabled(int position) {
			// Header , Footer disabled , otherwise enabled.
			return sectionOfposition[position]==null?false:true;
		}
	} // End Class MyCustomAdapter
	
} // End Class a01menu extends ListActivity
