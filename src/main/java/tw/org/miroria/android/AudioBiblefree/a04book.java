/*
 * Shows the bookmarks kept in the BOOKMARK table of b02config.db as a list. On each onStart it
 * reads saved settings from FIELDS, copies every bookmark row into a numbered XML property list in
 * private app storage, parses that file back into rootArray, and shows one row per entry through
 * MyCustomAdapter. Tapping a row saves playback state into FIELDS, stops b05PlayService and opens
 * b03player. A long press offers deletion, which removes the row by WEB_ADDR and reruns onStart.
 * rootArray, TitleOfArray and a04position are shared state that getView, onListItemClick and
 * RemoveVerseOne all read by list position.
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
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/** 畫面:a04book(書籤) */
@SuppressLint("WorldWriteableFiles")
public class a04book extends ListActivity {

	private static final String A04TAG = "A04TAG";
	
	/**
	 * unusePOSITION means "no saved row" until getConfig reads a04position from FIELDS.
	 */
	private static final int unusePOSITION = 9999;
	//----------------------------------------------------------------
	//資料庫
	private static final String dbDBNAME = "b02config.db"; //資料庫名 
	private static final int dbVERSION = 1;
	//----------------------------------------------------------------
	private static String store_extsd_path	= "0";//sdcard path
	//----------------------------------------------------------------
	private NSArray rootArray = null;
	/**
	 * Built by bookDict_read with one string per rootArray element; the adapter takes its row
	 * count from this array.
	 */
	private String[] TitleOfArray = null; // String陣列
	/**
	 * Saved row index: onStart scrolls near it and getView highlights the row whose position
	 * equals it. getConfig overwrites it only when FIELDS has an a04position row, so otherwise it
	 * keeps its earlier value.
	 */
	private int a04position = unusePOSITION;
	//----------------------------------------------------------------
	private DBOpenHelper DBhelper = null; // SQL共同類別
    /**
     * Reassigned by each method that touches the database; each one opens it with
     * getWritableDatabase and closes it before returning (getConfig closes it only inside its
     * isOpen branch).
     */
    private SQLiteDatabase db = null; // SQL共同類別
	//----------------------------------------------------------------
	ListView lstChpNode = null;//- lstChpNode.setOnItemLongClickListener
    /**
     * Row that was long-pressed, kept for the deletion dialog that runs afterwards.
     */
    private int edit_position;

	//----------------------------------------------------------------
	public void LongPress(){  
		
	   // Needs the content view already set, so onCreate calls this after setContentView.
	   lstChpNode = (ListView) findViewById(android.R.id.list);  
	   // A long press opens a title-less, cancelable dialog listing the str_book_delete strings;
	   // choosing the first entry deletes the pressed bookmark.
	   lstChpNode.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {  
	
		 	@Override  
	        public boolean onItemLongClick(AdapterView<?> arg0, View arg1,  
	                final int position, long arg3) {  
			   System.out.println("onItemLongClick position --> "+position);  
			   // Stored in a field because the dialog's onItemClick has its own position parameter
			   // (the picked menu entry), which hides this one.
			   edit_position = position;
			   
			   String[] has = getResources().getStringArray( R.array.str_book_delete );
			   final Dialog dialog = new Dialog( a04book.this );
			   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			   
			   dialog.setContentView(R.layout.b04showtext_diag);
			   // 對話框中的ListView元件
			   ListView list = (ListView)dialog.findViewById(R.id.listExample);
			   // 設定ListView的資料內容為has的內容，即上面的String陣列
			   dialog.setCancelable(true);
			   // Each string of the array becomes one plain text row in the dialog.
			   ArrayAdapter<String> adapter = new ArrayAdapter<String>(a04book.this,
					   android.R.layout.simple_list_item_1,
					   has);

			   list.setAdapter(adapter);
			   dialog.show();
			   			  
			   //選單事件由dialog + onItemClick 處理
			   //挑選項目事件
			   list.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View view,
			     int position, long id) {
			    	
			   	 	System.out.println("list.setOnItemClickListener --->> "+edit_position);
			   		dialog.dismiss();
			   				     		
			   		// Only entry 0 has an action; picking any other entry just closes the dialog.
			   		switch (position){
			   		//--------------------------------------------------------
				    case 0: //刪除書籤          
				    	RemoveVerseOne( edit_position );
				        break;  
				    }	
			    }
			   });
			   // 設置 ListView的選單監聽
			   registerForContextMenu(list);
	           // Returning true consumes the long press, so the list does not also deliver a
	           // normal click to onListItemClick.
	           return true;  
	   }  
	});  
	//在 ViewList中註冊上下文菜單  
	registerForContextMenu(lstChpNode);  
	
	} 
	//--------------------------------------------------------------
	public void RemoveVerseOne( int edit_position){
		
		// Deletes the bookmark shown at row edit_position, then calls onStart to rebuild the file
		// and the list. rootArray must still be the list that produced this row index.
		NSArray b2ndArray = (NSArray) rootArray.objectAtIndex(edit_position);
		// Field 1 is WEB_ADDR with its "NNN," prefix; substring(4) drops those four characters to
		// get back the key used in the delete, e.g. "002,x.mp3" gives "x.mp3".
		String WEB_ADDR = b2ndArray.objectAtIndex(1).toString().substring(4);
		String b02SQL = " delete from BOOKMARK where  WEB_ADDR = ? " ;
		System.out.println(b02SQL);
	  	db = DBhelper.getWritableDatabase();
		db.execSQL(b02SQL, new Object[]{ WEB_ADDR });
	  	//------------------------------------------------
		if ( edit_position > 0){
		   	String FILED_NAME = "a04position"; 
			String FILED_DATA = String.valueOf( edit_position-1 );
			b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"+FILED_NAME+"' ,  '"+FILED_DATA+"' )" ;
			db.execSQL(b02SQL);
			System.out.println("保存頁面點選記錄:"+b02SQL);
		}
	  	// Closed before onStart runs, because getConfig and bookDict each open and close the
	  	// database themselves.
	  	db.close();
	  	//----------------------------------------------------------------------------
		onStart();
		
	}

	//--------------------------------------------------------------
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("a04book.java"); 

		// requestWindowFeature must come before setContentView; setFeatureInt then installs the
		// custom title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.a04book);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title);
		TextView title_txt = (TextView) findViewById(R.id.title_txt);
		// Title bar shows the app name and this screen's name joined by " - ".
		title_txt.setText(getText(R.string.app_name) + " - " +getText(R.string.a04book) ); 

        //-----------------------------------------------------
        DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION );
        //-----------------------------------------------------
		LongPress();		
	}
	//----------------------------------------------------------------------
	/** 處理書籤 */
    public void bookDict_read(){
        //---------------------------------------------------------
        InputStream inStream;
    	//開啟檔案
        try {
			// Reads back the plist that bookDict has just written. On failure only a toast is
			// shown, and rootArray keeps whatever it held before.
			inStream = openFileInput( getString( R.string.a01toa02_plist));
	        // Cast to NSArray because bookDict writes an array as the file's root.
	        rootArray = (NSArray) PropertyListParser.parse(inStream);
	        inStream.close();
        } catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG).show();
		}
    	//-----------------------------------------------
    	TitleOfArray = new String[rootArray.count()];
    	//-----------------------------------------------
		for(int Ix = 0 ; Ix < rootArray.count(); Ix++) {
         	// The adapter uses these strings only for the row count. getView reads rootArray by
         	// position, so both arrays must keep the same length and order.
         	TitleOfArray[Ix] =  rootArray.objectAtIndex(Ix).toString();
		     }//for  n...      
    }//--------------------- 
    //----------------------------------------------------------------------
	/** 處理書籤 */
    public void bookDict(){
    	//-----------------------------------------------
		String b03SQL = " select  WEB_ADDR , FIELD_DATA1, FIELD_DATA2, FIELD_DATA3, FIELD_DATA4 from BOOKMARK ORDER BY FIELD_DATA4 " ;
	 	NSArray OutArro;
    	//-----------------------------------------------
	  	NSDictionary OutDict = new NSDictionary();
	 	String Nameds[];
    	//-----------------------------------------------
	  	//開資料庫
	  	db = DBhelper.getWritableDatabase();
        //-----------------------------------------------
		String b02SQL = "CREATE TABLE IF NOT EXISTS BOOKMARK (WEB_ADDR TEXT PRIMARY KEY, FIELD_DATA1 TEXT,FIELD_DATA2 TEXT, FIELD_DATA3 TEXT, FIELD_DATA4 TEXT )";
		// Creates BOOKMARK on first use, so the select below works even before any bookmark has
		// been saved.
		db.execSQL(b02SQL);
	  	//-------------------------------------------  	
        Cursor cursor = db.rawQuery(b03SQL, null);
        //---------------------------------------------
     	 while (cursor.moveToNext()) {
        	 // One five-slot array per row, in select-column order: WEB_ADDR, FIELD_DATA1,
        	 // FIELD_DATA2, FIELD_DATA3, FIELD_DATA4.
        	 OutArro = new NSArray(5);
             int iWEB_ADDR = cursor.getColumnIndex("WEB_ADDR");//"網址"
             String sWEB_ADDR = cursor.getString(iWEB_ADDR);
             int iFIELD_DATA1 = cursor.getColumnIndex("FIELD_DATA1"); //"標題"
             String sFIELD_DATA1 = cursor.getString(iFIELD_DATA1);
             int iFIELD_DATA2 = cursor.getColumnIndex("FIELD_DATA2");
             String sFIELD_DATA2 = cursor.getString(iFIELD_DATA2);
             int iFIELD_DATA3 = cursor.getColumnIndex("FIELD_DATA3");
             String sFIELD_DATA3 = cursor.getString(iFIELD_DATA3);
             int iFIELD_DATA4 = cursor.getColumnIndex("FIELD_DATA4"); //"時間"
             String sFIELD_DATA4 = cursor.getString(iFIELD_DATA4);
          	//-----------------------------------------
             try {
            	 OutArro.setValue(0, new NSString( sWEB_ADDR ));
                 // FIELD_DATA1 and FIELD_DATA4 are URL-decoded here: "+" becomes a space and %XX
                 // sequences become UTF-8 characters.
                 OutArro.setValue(1, new NSString( URLDecoder.decode( sFIELD_DATA1 , "UTF-8")));
                 OutArro.setValue(2, new NSString( sFIELD_DATA2 ));
                 OutArro.setValue(3, new NSString( sFIELD_DATA3 ));
                 OutArro.setValue(4, new NSString( URLDecoder.decode( sFIELD_DATA4 , "UTF-8")));
          	} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
         	// Keyed by WEB_ADDR, the table's primary key, so each row gets its own entry; the
         	// numbering below follows the order allKeys returns.
         	OutDict.put( sWEB_ADDR , OutArro);
     	 }//while 
       //-------------------------------------------------------
       NSArray OutArry = new NSArray(OutDict.count());
       //-------------------------------------------------------
       Nameds = OutDict.allKeys();
       try {
	        for (int i=0;i<OutDict.count();i++){
	       		 // Final layout, read by getView, RemoveVerseOne and onListItemClick: 0 title, 1
	       		 // WEB_ADDR, 2 FIELD_DATA4, 3 FIELD_DATA2, each prefixed "NNN," (i=6 gives
	       		 // "007,"), and 4 FIELD_DATA3 unprefixed. Fields 0 and 2 were decoded above, so only
	       		 // field 3 is decoded here. The prefix stays four characters only up to 999 entries.
	       		 NSArray OneArys = new NSArray( 5 );
	       		 // The row's five values in select-column order, as stored by the loop above.
	       		 NSArray SubArys = (NSArray)  OutDict.objectForKey(Nameds[i]);
           		 //-----------------------------------------------------------
	       		 OneArys.setValue(0, new NSString( String.format("%03d,%s",( i+1) ,                     SubArys.objectAtIndex(1).toString()  )));
       			 OneArys.setValue(1, new NSString( String.format("%03d,%s",( i+1) ,                     SubArys.objectAtIndex(0).toString())  ));
       			 OneArys.setValue(2, new NSString( String.format("%03d,%s",( i+1) ,                     SubArys.objectAtIndex(4).toString()  )));
       			 OneArys.setValue(3, new NSString( String.format("%03d,%s",( i+1) , URLDecoder.decode(SubArys.objectAtIndex(2).toString() , "UTF-8")      )));
       			 OneArys.setValue(4, new NSString(                                           SubArys.objectAtIndex(3).toString()  ));
       			 OutArry.setValue(i, OneArys);
 	        }
      	} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
       //-------------------------------------------------------
       cursor.close(); //關閉資料表 	  
       // Closed only after the cursor is done, since the cursor reads through this connection.
       db.close(); //關閉資料庫
       //--------------------------------------------------
       System.out.println(OutArry.toXMLPropertyList());
       String file =  getString( R.string.a01toa02_plist);
       //--------------------------------------------------
       try {
			// MODE_PRIVATE without append replaces any earlier file, so the plist holds exactly
			// the current rows; bookDict_read parses it right after.
			OutputStream outStream = openFileOutput( file , MODE_PRIVATE);
	        outStream.write(OutArry.toXMLPropertyList().getBytes());
	        outStream.close();
	        
       } catch (Exception e) {
			// On a write failure only the stack trace is printed, and bookDict_read then parses
			// whatever file is already there.
			e.printStackTrace();
		}
      }
    //-----------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // Defers entirely to the superclass; the screen adds no handling of its own for
        // configuration changes.
        super.onConfigurationChanged(newConfig);
    }  
	//--------------------------------------------------------------
	//Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
		menu.add(0, 0, 0, getText(R.string.str_about)).setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(0, 1, 1, getText(R.string.str_setting)).setIcon(
				android.R.drawable.ic_menu_preferences);

		return super.onCreateOptionsMenu(menu);
	}

	//Menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent = new Intent();
		// Id 0 opens b01about and id 1 opens b02config; other ids only reach the superclass.
		switch (item.getItemId()) {

		case 0: //about
			intent.setClass(this, b01about.class);
			startActivity(intent);
			break;

		case 1: //setting
			intent.setClass(this, b02config.class);
			startActivity(intent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	//-----------------------------------------------------------------
	@Override
    protected void onStart() {
        // Runs on every return to this screen and also from RemoveVerseOne, so the list is rebuilt
        // from the database each time.
        super.onStart();
        
        // Order matters: getConfig sets a04position first, bookDict writes the plist that
        // bookDict_read parses, and the adapter needs the TitleOfArray that read builds.
        getConfig();
        bookDict();
        bookDict_read();
        setListAdapter(new MyCustomAdapter(this,R.layout.row01book, TitleOfArray));
        // Skipped while a04position still holds 9999. Otherwise the row before the saved one goes
        // on top: saved 5 selects 4, and saved 0 selects 0.
        if ( a04position < unusePOSITION){
            if ( a04position > 0)
            	setSelection( a04position - 1 );
             else
            	setSelection( a04position  );
        }
    }
	//--------------------------------------------------------------
    public void getConfig() {
    	//---------------------------------------------
    	String PageFilenameList = "( 'saveToSDCard' , 'a04position' , 'store_extsd_path' , 'var_FONT_SIZE'  )";
		// Asks for four settings at once; rows with any other FIELD_NAME are not returned.
		String b03SQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " + PageFilenameList;			   
    	//-----------------------------------------------
    	db = DBhelper.getWritableDatabase();
        if (db.isOpen()) {
	       Cursor cursor = db.rawQuery(b03SQL, null);
		   while (cursor.moveToNext()) {
		         int iFIELD_NAME = cursor.getColumnIndex("FIELD_NAME");
		         int iFIELD_DATA = cursor.getColumnIndex("FIELD_DATA");
		         String sFIELD_NAME = cursor.getString(iFIELD_NAME);
		         String sFIELD_DATA = cursor.getString(iFIELD_DATA);
	             //-----------------------------------------------
		         if (sFIELD_NAME.equals("a04position")){ a04position = Integer.parseInt(sFIELD_DATA);} //
		         // store_extsd_path is static, so getView in the adapter sees the value read here
		         // when it checks for a saved file.
		         if (sFIELD_NAME.equals("store_extsd_path")){ store_extsd_path = sFIELD_DATA;} 
		         if (sFIELD_NAME.equals("saveToSDCard")){       }
		         if (sFIELD_NAME.equals("var_FONT_SIZE")){      }
		   }
		   //-----------------------------------------------
	       cursor.close();
	       db.close(); //關閉資料庫
	    }else
	    {
	    	System.out.println("讀取失敗，getConfig");
	    }
    }
	//-------------------------------------------------------
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
 		// Row index maps straight to rootArray, which onStart rebuilt together with the adapter.
 		NSArray b2ndArray = (NSArray) rootArray.objectAtIndex(position);
 		Log.v(A04TAG, b2ndArray.objectAtIndex(0).toString());
		//- 將使用者選定的播放狀態 傳送給 b03player
	  	//---------------------------------------------------------------------------
	   	String FILED_NAME = "a04position"; 
		// Saved as a04position so coming back here highlights and scrolls to this row.
		String FILED_DATA = String.valueOf(position);
		String b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"+FILED_NAME+"' ,  '"+FILED_DATA+"' )" ;
	  	db = DBhelper.getWritableDatabase();
		db.execSQL(b02SQL);
		//----------------------------------------- --------------
	   	       FILED_NAME = "plistXML"; 
		       // plistXML records which plist file holds the list this playback came from.
		       FILED_DATA = getString(R.string.a01toa02_plist);
	   	b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"+FILED_NAME+"' ,  '"+FILED_DATA+"' )" ;
		db.execSQL(b02SQL);
	  	//------------------------------------------------
	   	       FILED_NAME = "PlayTitleSTR"; 
		       FILED_DATA = getString( R.string.a04book);
	   	b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"+FILED_NAME+"' ,  '"+FILED_DATA+"' )" ;
		db.execSQL(b02SQL);
	  	//------------------------------------------------
	   	       FILED_NAME = "e04TitleSTR"; 
		       // Stored as the literal text "null", not as SQL NULL.
		       FILED_DATA = "null";
	   	b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"+FILED_NAME+"' ,  '"+FILED_DATA+"' )" ;
		db.execSQL(b02SQL);
	   //-----------------------------------------------------------------
	   	       FILED_NAME = "PlayIndexID"; 
		       // FIELDS gets the plain row index, while the extra below adds 900.
		       FILED_DATA = String.valueOf(position);
	   	b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"+FILED_NAME+"' ,  '"+FILED_DATA+"' )" ;
		db.execSQL(b02SQL);
		System.out.println(b02SQL);
	   	//-----------------------------------------------
		db.close();
	  	//---------------------------------------------------------------------------
		Intent intentSRV = new Intent( a04book.this , b05PlayService.class );
		// Stops the play service before b03player starts.
		stopService( intentSRV );
		//-----------------------------------------------
		Intent intent = new Intent(); //宣告一個意圖
		Bundle bundle = new Bundle();
		// Row 2 sends 902.
		bundle.putInt("PlayIndexID", position+900);
		// Title and PlayBookSTR keep their "NNN," prefix; only getView strips it for display.
		bundle.putString("TitleSTR", b2ndArray.objectAtIndex(0).toString() );
		bundle.putString("PlayBookSTR",  b2ndArray.objectAtIndex(3).toString());
		
		intent.setClass(a04book.this, b03player.class);
		intent.putExtras(bundle); //將Bundle放進Intent
		startActivity(intent);
	}
   //--------------------------------------------------------
   public static class ViewHolder {
	    	 /**
	    	  * Holds the views of one row; getView stores it in the row's tag so a reused row
	    	  * skips findViewById.
	    	  */
	    	 ImageView icon;
		     TextView textView;
		     TextView textInfo;
		     TextView textBook;
		 }	
   //-----------------------------------------------------------
   public class MyCustomAdapter extends ArrayAdapter<String>  {
	    //adapter-------------------------------------------
		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects){
			// The strings set only the row count; getView reads its content from rootArray.
			super(context,textViewResourceId,objects);
		} 
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	 		
		  // Rows come from rootArray by position, not from the adapter's String items. Fields 0, 2
		  // and 3 are shown with their four-character prefix removed.
		  String WEB_ADDR = "" ;
		  ViewHolder holder;
		  // Check if an existing view is being reused, otherwise inflate the view
		  if (convertView == null) {
			  
			   // Inflated with attachToRoot false because the ListView adds the row itself.
			   convertView = getLayoutInflater().inflate(R.layout.row01book, parent, false);
			   holder = new ViewHolder();
			   holder.textView = (TextView) convertView.findViewById(R.id.weekofday);
			   holder.textInfo = (TextView) convertView.findViewById(R.id.row_info);
			   holder.textBook = (TextView) convertView.findViewById(R.id.row_book);
			   holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			   convertView.setTag(holder);
		  } else {
			   // A reused row already carries its holder in the tag set at inflation.
			   holder = (ViewHolder) convertView.getTag();
		  }
		  //---------------------------------------------------
 		  NSArray b2ndArray = (NSArray)  rootArray.objectAtIndex( position );
 		  //----------------------------------------------------------------
 		  WEB_ADDR = b2ndArray.objectAtIndex(1).toString().substring(4);
 		  //----------------------------------------------------------------
		  holder.textView.setText(Html.fromHtml( b2ndArray.objectAtIndex(0).toString().substring(4) ) );
		  // Field 2 is FIELD_DATA4 and field 3 is FIELD_DATA2; both are read as HTML.
		  holder.textBook.setText(Html.fromHtml( b2ndArray.objectAtIndex(2).toString().substring(4) ) );
		  holder.textInfo.setText(Html.fromHtml( b2ndArray.objectAtIndex(3).toString().substring(4) ) );
          //-----------------------------------------------------
		  if (position == a04position){
				 // The saved row gets a light background with dark text and other rows a dark
				 // background; both branches set every color, since a reused row keeps the colors
				 // of its last position.
				 holder.textInfo.setTextColor( Color.parseColor("#000000") );
				 holder.textBook.setTextColor( Color.parseColor("#FF0000") );
				 holder.textView.setBackgroundColor( Color.parseColor("#87ceeb") );
				 holder.textView.setTextColor( Color.parseColor("#000000") );
				 holder.icon.setBackgroundColor( Color.parseColor("#87ceeb") );
				 convertView.setBackgroundColor( Color.parseColor("#87ceeb") );
	      }else{
				 holder.textInfo.setTextColor( Color.parseColor("#00FF00") );
				 holder.textBook.setTextColor( Color.parseColor("#FFFF00") );
				 holder.textView.setBackgroundColor( Color.parseColor("#000000") );
				 holder.textView.setTextColor( Color.parseColor("#FFFFFF") );
				 holder.icon.setBackgroundColor( Color.parseColor("#000000") );
		         convertView.setBackgroundColor( Color.parseColor("#000000") );			  
		  }
		  //-----------------------------------------------
		  holder.textInfo.setVisibility(View.GONE);		  
		  
	      //---------------------------------------------------
	      
		  String subName      = WEB_ADDR.substring(WEB_ADDR.lastIndexOf(".") + 1, WEB_ADDR.length() );
		  // Saved file name is the MD5 of WEB_ADDR plus the text after its last dot: "a/b.mp3"
		  // gives suffix "mp3". With no dot, lastIndexOf returns -1 and the whole address becomes
		  // the suffix.
		  String strfilesPath = DCSTools.getMD5(WEB_ADDR.getBytes()) + "." + subName;
		  		  
		  // The saved-file icon shows only if that name with DCSTools.subNencCase appended exists
		  // under store_extsd_path; otherwise the other icon shows.
		  File tempFile = new File( a04book.store_extsd_path , strfilesPath + DCSTools.subNencCase );
		       
		  if (tempFile.exists()){
			  holder.icon.setImageResource(R.drawable.ic_save_plist);
		  }else{
			  holder.icon.setImageResource(R.drawable.icon_right);
		  }
		  
		  System.out.println("strfilesPath  " + tempFile.toString() );  
			    
		  return convertView; 
		  
		 }	
	 	 
		 @Override
		 public boolean isEnabled(int position) {
	 
		  // Every row is reported enabled.
		  return true;
 		 }
 	
  }	   
} //END class
