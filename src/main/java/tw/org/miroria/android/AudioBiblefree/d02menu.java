/*
 * Lists the entries of an asset property list chosen by the one-based number sent from d01menu,
 * and starts playback of the tapped entry. onCreate parses daily_NN.plist into a dictionary whose
 * keys become the rows, each shown without its first four characters. A tap writes that key's
 * array as an XML property list to a private file, saves the full key as PlayTitleSTR, resets
 * PlayIndexID to 0 and saves the tapped index as d02position, then opens b03player. onStart
 * reloads d02position through getConfig to highlight that row and scroll to it. d01menu sets
 * d02position to 9999 before it opens this screen, so a fresh list has no highlight.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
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
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.io.OutputStream;

public class d02menu extends ListActivity {

	private static final int unusePOSITION = 9999; 
	
    /**
     * Parsed asset; its keys give the rows, and each key maps to the NSArray that is written out
     * for the player.
     */
    private NSDictionary rootDict = null;
	/**
	 * Dictionary keys in the order allKeys returns them; a row position indexes this array and
	 * TitleOfArray alike.
	 */
	private String[] names1ST = null;
	private String[] TitleOfArray = null;
	
    /**
     * Zero-based index of the last tapped row, loaded by getConfig; 9999 means no row.
     */
    private int d02position = unusePOSITION;  // pointer  for reading 
    private DBOpenHelper helper;
	private SQLiteDatabase db;
    private static final String dbDBNAME = "b02config.db"; // database name 
	private static final int dbVERSION = 1;
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		// The key at the tapped position selects the array, and the toast shows how many items it
		// holds.
		NSArray b2ndArray = (NSArray) rootDict.objectForKey(names1ST[position]);
		Toast.makeText(this, "不處理" + String.valueOf(b2ndArray.count()), Toast.LENGTH_SHORT).show();

		// 輸出到手機文件系統
		String file = getString(R.string.a01toa02_plist);
		try {
			OutputStream outStream = openFileOutput(file, Context.MODE_PRIVATE);
			outStream.write(b2ndArray.toXMLPropertyList().getBytes());
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		 //記錄父選單的點選,譬如第幾冊,31章   
    	db=helper.getWritableDatabase();
	    //  updateDB again
    	String fieldName = "PlayTitleSTR";
    	String fieldValue = TitleOfArray[position];
		String b02SQL =
			"INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)"
				+ " VALUES ( ? ,  ? )";
	    db.execSQL(b02SQL, new Object[] { fieldName, fieldValue });
		System.out.println(b02SQL);
		
		// 播放索引歸零,保存  FIELDS (FIELD_NAME) field = PlayIndexID
    	fieldName = "PlayIndexID";
    	fieldValue = "0";
		b02SQL =
			"INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)"
				+ " VALUES ( '" + fieldName + "' ,  '" + fieldValue + "' )";
	    db.execSQL(b02SQL );        
		System.out.println(b02SQL);
		
    	// Saved zero-based, the same form that getView and onStart compare against.
    	fieldName = "d02position";
    	fieldValue = String.valueOf(position);
		b02SQL =
			"INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)"
				+ " VALUES ( '" + fieldName + "' ,  '" + fieldValue + "' )";
	    db.execSQL(b02SQL );        
		System.out.println("保存頁面點選記錄:"+b02SQL);
	    db.close();
	    Intent intent1 = new Intent();
	    intent1.setClass(d02menu.this, b03player.class);
	    startActivity(intent1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	    
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.d02menu);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
	    							R.layout.my_title);  

	    helper=new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

    	Bundle bundle = getIntent().getExtras();
	    // The extra holds a one-based number as text: "3" becomes daily_03.plist, and a value of
	    // 100 or more keeps all of its digits.
	    String d01position = bundle.getString("d01position");
        System.out.println("169,d01position "+d01position);
	    
        	String audioPLIST = "daily_"+String.format("%02d", Integer.parseInt(d01position))
	        		+ ".plist";
	        System.out.println(audioPLIST);
	        // If opening or parsing the asset fails, only a toast is shown and rootDict keeps its
	        // null value.
	        try {
	            AssetManager am = getAssets(); 
	            InputStream  is = am.open(audioPLIST);
	    		rootDict = (NSDictionary) PropertyListParser.parse(is);
	    		is.close();
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(getApplicationContext(),"讀取菜單文檔 失敗"
				, Toast.LENGTH_LONG).show();
			}
		// Main list
		names1ST = rootDict.allKeys();

        TitleOfArray =  new String[names1ST.length];

    	for (int Ix = 0; Ix < TitleOfArray.length; Ix++) {
    		TitleOfArray[Ix] = names1ST[Ix];
	 	}

	    //adding items
	    setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, 0, 0, getText(R.string.str_about));    
	    menu.add(0, 1, 1, getText(R.string.str_setting));    
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
	
 	    switch (item.getItemId()) {
            case 0: //關於
            	intent.setClass(this, b01about.class);
	            startActivity(intent);  
                break;
            case 1: //設定
            	intent.setClass(this, b02config.class);
	            startActivity(intent);  
                break;
                
            default:
                break;					  
 	    }
 	    return super.onOptionsItemSelected(item);
	}	

	@Override
	protected void onStart() {
		super.onStart();
		//取得參數
    	getConfig(); //取得頁面點選記錄檔0-index
        // The adapter is rebuilt so rows are compared with the d02position that was just loaded.
        setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray));
        
        // Rows above 0 select one row earlier, so 4 selects 3.
        if (d02position < unusePOSITION) {
        	if  ( d02position > 0) {
        		setSelection(d02position - 1); // list reading pointer normal
        	} else {	
        		setSelection(d02position);
        	}
        }
	}
	
	   /**
	    * Performs the same lookup as in d01menu but for d02position; with no matching row the
	    * field keeps its current value, and the stored text must parse as an int.
	    */
	   public void getConfig() {
		   	String PageFilenameList = "( 'd02position' )";
		   	String b03SQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "
						    + PageFilenameList; 			
		   	
	        db = helper.getWritableDatabase();
		    String sFIELD_NAME = "";		   	
		    //得到查詢的結果
	        if (db.isOpen()) {
			    //得到一個查詢的結果集  rawQuery(sql, selectionArgs) 
				Cursor cursor = db.rawQuery(b03SQL , null);
				//遍歷Cursor
				while (cursor.moveToNext()) {
					//  獲得當前記錄，在數據庫中對應的列的索引號
					int iFIELD_NAME = cursor.getColumnIndex("FIELD_NAME");
					int iFIELD_DATA = cursor.getColumnIndex("FIELD_DATA");
					// 獲得sFIELD_NAME的值
					sFIELD_NAME = cursor.getString(iFIELD_NAME);
					String sFIELD_DATA = cursor.getString(iFIELD_DATA);
					if (sFIELD_NAME.equals("d02position")) {
						d02position = Integer.parseInt(sFIELD_DATA);
						System.out.println("getConfig (a02) d02position: "+sFIELD_DATA);
					}
				}
				cursor.close();
	           //  當使用db操作完畢后，記得調用 db.close() 釋放資源
				db.close();
	        } else {
	        	System.out.println("讀取失敗，getConfig");	        	
	        }
	   }
	
	    public class MyCustomAdapter extends ArrayAdapter<String> {
	        public MyCustomAdapter(Context context,
	        					int textViewResourceId,
	        					String[] objects) {
	            super(context, textViewResourceId, objects);
	        } 
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View row;
	            LayoutInflater inflater=getLayoutInflater();
	            // A new row is inflated on every call; the row at d02position uses row01c and
	            // every other row uses row01b.
	            if (position == d02position) {
	            	row=inflater.inflate(R.layout.row01c, parent, false);
	            } else {
	            	row=inflater.inflate(R.layout.row01b, parent, false);
	            }
	            
	            TextView label = (TextView)row.findViewById(R.id.weekofday);
	            String TheTitleOfArray = TitleOfArray[position];
	            // Each key must be at least four characters long; the label shows only what
	            // follows them, while a tap saves the full key as PlayTitleSTR.
	            label.setText(TheTitleOfArray.substring(4));
	         
	            return(row);
	        }
	        
	        @Override
	        public boolean isEnabled(int position) {
	            return(true);
	        }
	    }
}
