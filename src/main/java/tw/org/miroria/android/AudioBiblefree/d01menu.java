/*
 * Shows a fixed list of twelve two-digit entries and keeps the tapped row in the FIELDS table of
 * b02config.db under d01position, so that row can be highlighted and scrolled to when the screen
 * is shown again. onCreate first writes the sentinel 9999 there, so a newly created screen
 * highlights nothing. onStart reads the value back through getConfig and rebuilds the adapter,
 * whose getView compares each row index with it. A tap stores the index, resets d02position to the
 * sentinel and opens d02menu with the one-based entry number.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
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

public class d01menu extends ListActivity {
	/**
	 * Row labels, filled once in onCreate and read by the adapter by row index.
	 */
	private String[] TitleOfArray = null;
	
    /**
     * Zero-based index of the last tapped row as loaded by getConfig; it stays at the sentinel
     * while no d01position row is read.
     */
    private int d01position = unusePOSITION;  // pointer  for reading 
    /**
     * Never matches a row index, so no row is highlighted.
     */
    private static final int unusePOSITION = 9999; 	
    /**
     * Opens b02config.db; each method gets a database from it and closes it when done.
     */
    private DBOpenHelper helper;
	private SQLiteDatabase db;
    private static final String dbDBNAME = "b02config.db"; // database name 
	private static final int dbVERSION = 1;
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

    	// Stores the zero-based index of the tapped row, which getConfig reads back in onStart
    	// when this screen is shown again.
    	db=helper.getWritableDatabase();
	    //  updateDB again
    	String fieldName = "d01position";
    	String fieldValue = String.valueOf(position);
		String b02SQL =
			"INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)"
				+ " VALUES ( '" + fieldName + "' ,  '" + fieldValue + "' )";
		db.execSQL(b02SQL );        
		System.out.println("保存頁面點選記錄:"+b02SQL);

    	// Setting d02position to the sentinel means d02menu opens with no row highlighted until a
    	// row is tapped there.
    	fieldName = "d02position";
    	fieldValue = String.valueOf(unusePOSITION);
		b02SQL =
			"INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)"
				+ " VALUES ( '" + fieldName + "' ,  '" + fieldValue + "' )";
		db=helper.getWritableDatabase();
	    db.execSQL(b02SQL );        
		System.out.println("取消下一頁點選記錄:"+b02SQL);
		db.close();
	    Intent intent = new Intent();
	    intent.setClass(d01menu.this, d02menu.class);
	    //傳遞參數
	    Bundle b = new Bundle();
	    // The next screen gets a one-based number, so tapping the first row (position 0) sends
	    // "1", which d02menu turns into daily_01.plist.
	    String d01position = String.valueOf(position + 1);
	    String d01positionName = "d01position";
	    b.putString(d01positionName, d01position);  // human not zero base
	    
	    intent.putExtras(b);
	    //帶著參數bundle的Intent啟動新的Activity
	    startActivity(intent);		
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	    
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	    setContentView(R.layout.d01menu);
	    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
	    							R.layout.my_title);  

	    // Must be created before the database write below and before getConfig runs in onStart.
	    helper=new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
	    
        String[] names1ST = {
        		"01",
        		"02",
        		"03",
        		"04",
        		"05",
        		"06",
        		"07",
        		"08",
        		"09",
        		"10",
        		"11",
        		"12",
        };

        TitleOfArray =  new String[names1ST.length];

	    // get sub list 
    	for (int Ix = 0; Ix < names1ST.length; Ix++) {
    		TitleOfArray[Ix] = names1ST[Ix];
	 	}
		// for cancel the position 
		String fieldName = "d01position";
		String fieldValue = String.valueOf(unusePOSITION);
		String b02SQL =
			"INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA)"
				+ " VALUES ( '" + fieldName + "' ,  '" + fieldValue + "' )";
		db=helper.getWritableDatabase();
	    db.execSQL(b02SQL );        
		System.out.println("取消本頁點選記錄:"+b02SQL);
		db.close();
	    //adding items
	    setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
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
        // The adapter is rebuilt so getView compares rows with the d01position that was just
        // loaded.
        setListAdapter(new MyCustomAdapter(this, R.layout.row01a, TitleOfArray));
        System.out.println("onStart()，d01position" + String.valueOf(d01position));
        // A stored index above 0 scrolls to the row before it, keeping that row in view above the
        // highlight: a stored 4 selects 3, while a stored 0 selects 0.
        if (d01position < unusePOSITION) {
        	if  ( d01position > 0) {
        		setSelection(d01position - 1); // list reading pointer normal
        	} else {	
        		setSelection(d01position);
        	}
        }
	}
	
	   /**
	    * Reads the d01position row from FIELDS into the field; with no matching row the field
	    * keeps its previous value, and the stored text must parse as an int.
	    */
	   public void getConfig() {
		   	String PageFilenameList = "( 'd01position' )";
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
					if (sFIELD_NAME.equals("d01position")) {
						d01position = Integer.parseInt(sFIELD_DATA);
						System.out.println("getConfig (d01) d01position: "+sFIELD_DATA);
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
	            // Each call inflates a new row without reusing convertView; the row at d01position
	            // gets the row01c layout and every other row gets row01b.
	            if (position == d01position) {
	            	row=inflater.inflate(R.layout.row01c, parent, false);
	            } else {
	            	row=inflater.inflate(R.layout.row01b, parent, false);
	            }
	            
	            TextView label = (TextView)row.findViewById(R.id.weekofday);
	            label.setText(TitleOfArray[position]);
	         
	            return(row);
	        }
	        
	        @Override
	        public boolean isEnabled(int position) {
	            return(true);
	        }
	    }
}
