/*
 * Screen for editing the note attached to one audio entry and for resuming the download of that
 * entry's cached archive. onCreate parses a property-list array passed in the launching intent,
 * taking the title from element 0 and the audio address from element 1 (each after dropping its
 * first four characters), and derives the cache file path from the address. onStart reads the
 * storage root and media host from the FIELDS table and loads any saved note from BOOKMARK; the
 * save and delete buttons write BOOKMARK rows keyed by the address and then finish the activity. A
 * retry runs an AsyncTask that appends to the partial file through an HTTP Range request and
 * reports progress by broadcasts that this activity receives itself to drive a progress dialog,
 * with a 50-second watchdog and a 6-second close delay posted on the shared Handler.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class b07booknote extends Activity {
	
	private DBOpenHelper DBhelper = null;
	/**
	 * Reassigned from DBhelper at each query and closed right after it, so it holds no open
	 * connection between method calls.
	 */
	private SQLiteDatabase db = null;    
    /**
     * Element 0 holds the title and element 1 the audio address, each behind a four-character
     * prefix that every reader strips with substring(4).
     */
    private NSArray OutDict;
    /**
     * One intent object is reused for every broadcast, so extras put by an earlier send stay on
     * it; a complete broadcast, which only sets buffering, still carries the last StatusValue and
     * Mp3SaveName.
     */
    Intent bufferIntent;
    private CheckBox check_DeleteFile = null;        
    /**
     * Cache path relative to store_extsd_path, fixed in onCreate and split into directory and file
     * name by btn_tryagain.
     */
    private String strfilesPath = "";
    private String BookFromStr = "null";
    private String PlayTitleSTR = "null";
    private static String PlayBookSTR = "null";
    private TextView text_Title;
	private EditText editText_BookMark;
	
	/**
	 * Full size in bytes once known, -1 after an I/O error; onPostExecute picks its title text
	 * from the sign of this value.
	 */
	private long store_total_length = 0;
	/**
	 * Set to the text null when a retry starts and to the saved file path only after a successful
	 * download; failure broadcasts carry it as Mp3SaveName.
	 */
	private String download_AsyncTask_str = "0";
	private String download_AsyncTask_run = "Download";
	private String strAudioLink  = "0";
	/**
	 * Length of the partial file on disk, used as the byte offset the download resumes from.
	 */
	private static long store_file_length = 0;
	/**
	 * Download percentage 0 to 100, written by the background thread and read by the watchdog and
	 * the progress broadcasts.
	 */
	private int download_status_int = 0;
	/**
	 * Default host, replaced by the MediaServer row when getConfig finds one.
	 */
	private String AudioServer = "media.example";
	/**
	 * Storage root; stays at "0" until getConfig reads a store_extsd_path row.
	 */
	private static String store_extsd_path = "0";
	private final Handler handler = new Handler();
	private ProgressDialog pdBuff = null;
	download_AsyncTask download_Asy = null;
	/**
	 * True while broadcastBufferReceiver is registered; unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered, so every unregister goes
	 * through this flag.
	 */
	private boolean regSYNC = false;

	private static final int dbVERSION = 1;
	private static final String dbDBNAME = "b02config.db";
	
	/**
	 * Watchdog posted 50 seconds after a retry starts: if the percentage is still 0 it broadcasts
	 * a failure, which showPD turns into the failure message and the delayed close.
	 */
	private Runnable Check_Buffering = new Runnable() {
		public void run() {
			if (download_status_int == 0){
				sendPlayFailBroadcast();				
			}
		}
	};
	
    /**
     * Posted 6 seconds after a failure broadcast so the failure message stays readable before the
     * dialog closes and the receiver is released.
     */
    private Runnable Off_pdBuff = new Runnable() {
        public void run() {
        	if ( pdBuff != null){
        		pdBuff.dismiss();
        		pdBuff = null;
        	}
        	unregSYNC();
        }
    }; 	
		     
	/**
	 * Receives this activity's own BROADCAST_BUFFER intents, including those sent from the
	 * background thread, and runs showPD on the main thread where the dialog may be touched.
	 */
	private BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent bufferIntent) {
			showPD(bufferIntent);
		}
	};       

	// -- onCreate
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.out.println("-------- b07booknote onCreate --------");
		
        // The custom-title feature must be requested before setContentView, and its layout can
        // only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);        
        setContentView(R.layout.b07booknote);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_note);
        editText_BookMark = (EditText) findViewById(R.id.editText_BookMark);
        
		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);

		bufferIntent = new Intent(b05PlayService.BROADCAST_BUFFER);
		
		// The launching intent must carry extras; with none, bundle is null and the getString
		// calls throw NullPointerException.
		Bundle bundle = this.getIntent().getExtras();          
		String OutDict_Str = bundle.getString("OutDict");
		BookFromStr = bundle.getString("BookFromStr");
		PlayTitleSTR = bundle.getString("PlayTitleSTR");
		PlayBookSTR = bundle.getString("PlayBookSTR");
		
		try {
			OutDict = (NSArray)PropertyListParser.parse(OutDict_Str.getBytes());	
		} catch (Exception e) {
			e.printStackTrace();
		}

        
        TextView title_txt = (TextView) findViewById(R.id.txt_bookmark);
        title_txt.setText(getText(R.string.app_name) + " - " + getString(R.string.str_BookEdit) );            
        
        text_Title = (TextView) findViewById(R.id.text_Title);
        text_Title.setText(Html.fromHtml(OutDict.objectAtIndex(0).toString().substring(4)));
        
		strAudioLink = OutDict.objectAtIndex(1).toString();
		strAudioLink = strAudioLink.substring(4);
		
		// 取得 PlayBookSTR
		
		if (PlayTitleSTR.equals(getString(R.string.a04book))){
			String SQLQR = " SELECT FIELD_DATA3 FROM BOOKMARK WHERE WEB_ADDR = ? ";		
			System.out.println("SQLQR " + SQLQR);			
			db = DBhelper.getWritableDatabase();
		    Cursor cursor = db.rawQuery(SQLQR, new String[] { strAudioLink });
		    while(cursor.moveToNext()) {
		        int iFIELD_DATA3 = cursor.getColumnIndex("FIELD_DATA3");          
		        PlayBookSTR = cursor.getString(iFIELD_DATA3);
		    }
		    cursor.close();
		    db.close();		
		}
		
		
		// The same address always maps to the same file name, because the name is the MD5 digest
		// of the address with a .zip suffix under HeadOf_CacheFile.
		strfilesPath = DCSTools.HeadOf_CacheFile + DCSTools.getMD5(strAudioLink.getBytes()) + ".zip";
		check_DeleteFile = (CheckBox) findViewById(R.id.check_DeleteFile);    
		check_DeleteFile.setOnClickListener(new View.OnClickListener() {
			
  			public void onClick(View v) {	
  				
            	String fieldValue = "null";				
            	String fieldName = "check_DeleteFile"; 		
  				
  				// The checkbox state is kept in FIELDS under check_DeleteFile: the cache path when
  				// checked, the text null when unchecked.
  				if(((CheckBox)v).isChecked()){	  			
  					System.out.println("1");
  					fieldValue =  strfilesPath;  // 將檔案名稱存入資料庫				 
  				}else{  					
  					System.out.println("2");  					
  				}
  				
                String b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"+fieldName+"' ,  '"+fieldValue +"' )";  		                
                db = DBhelper.getWritableDatabase();                
                db.execSQL(b02SQL);
                db.close();			
                
				System.out.println("事件：刪除文檔 " + b02SQL);
	  				
  			}
		});	
		
		
	}
	
	// 按鈕大小調整
	public void FixIcon (int sp_width,float RowScale,int IconID,int IconSRC) {
		
		// Scales the icon so its width becomes sp_width / RowScale, using one factor on both axes
		// to keep the aspect ratio; for example sp_width 720, RowScale 4 and a 90-pixel source
		// give a target of 180 and a factor of 2.0.
		Bitmap SrcBm = BitmapFactory.decodeResource(getResources(), IconSRC);
        int srcWidth = SrcBm.getWidth(); 
        int srcHeight = SrcBm.getHeight();
        
        float scaleWidth = (sp_width / RowScale) / srcWidth; 
		
        Matrix matrix = new Matrix(); 
        matrix.postScale(scaleWidth, scaleWidth); 
        Bitmap NewBm = Bitmap.createBitmap(SrcBm, 0, 0, srcWidth, srcHeight, matrix, true); 
        
	    ImageButton btn_audiobible = (ImageButton)findViewById(IconID);
	    btn_audiobible.setImageBitmap(NewBm);
        
	}
	 
	
// -- onStart
	@Override
	protected void onStart() {
		super.onStart();
		
		// getConfig must run first: it sets store_extsd_path for the file check below and creates
		// the BOOKMARK table that is_bookmark queries.
		getConfig();
		// Looks for the cache path with the subNencCase suffix; when it exists its byte size is
		// appended to the checkbox label and the checkbox becomes visible.
		File tempfile3 = new File(store_extsd_path, strfilesPath + DCSTools.subNencCase);
        
		if (tempfile3.exists()){
			check_DeleteFile.setText(getString(R.string.str_DeleteFile) + String.format("，%d 位元組", tempfile3.length() ) );
			check_DeleteFile.setVisibility(View.VISIBLE);
			
		}else{						
			check_DeleteFile.setVisibility(View.INVISIBLE);		
		}		    
		
		System.out.println("  tempfile3.exists:  " + tempfile3.toString());        
        
        // is_bookmark returns the text null when no row exists; a stored note is URL-encoded and
        // is decoded before display.
        String bookNote = is_bookmark();
        if (!bookNote.equals("null")) {
			try {
				editText_BookMark.setText(URLDecoder.decode(bookNote, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        	
        }

        
	}	
	
	
	
	
	
	  
    /** 
     * 檔案續傳解決方案   
     */
	
    public void btn_tryagain(View view) {
    	
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);		
		// Without a connection only a toast is shown and no receiver, task or watchdog is started.
		if (DCSTools.haveInternet(connManager)==false){
			String  str  = "伺服器異常";							
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();				
		}else{                          	
			
            // Registered on every download start; it is unregistered when the complete broadcast
            // arrives, six seconds after a failure, or when the screen closes.
            registerReceiver(broadcastBufferReceiver, new IntentFilter(b05PlayService.BROADCAST_BUFFER));
            regSYNC = true;
            
    		// File.length returns 0 for a missing file, so a retry without a partial file
    		// downloads from byte 0.
    		File tempfile3 = new File(store_extsd_path, strfilesPath);          
            store_file_length = tempfile3.length();
            store_total_length = 0;
            
            System.out.println("檔案續傳");
            
            System.out.println("BookFromStr  " + BookFromStr);
            System.out.println("PlayTitleSTR " + PlayTitleSTR);
            System.out.println("PlayBookSTR  " + PlayBookSTR);
    		System.out.println("保存檔案：" + tempfile3.toString());
    		System.out.println("文檔網\u5735：" + strAudioLink);
    		System.out.println(String.format("檔案容量：%d", store_file_length));
    		
                      	                       
			String oMarkServer = "SERVERIP2";  
			int IsOn = 0;

			String FourPart = IsOn > 0 ? "FourPart" : "null";
			
	    	
			// Replaces the SERVERIP2 marker in strAudioLink with a host chosen by IsOn; with IsOn
			// at 0, FourPart is the text null and the second branch runs.
			if(!FourPart.endsWith("null")){
	    		strAudioLink = strAudioLink.replace(oMarkServer, AudioServer);					
			}else{
	    		strAudioLink = strAudioLink.replace(oMarkServer, "backup.example");		    		
			}
	    	
	    	
			String urlFILE = DCSTools.WebAddressFormat(strAudioLink);     
               
			System.out.println("strAudioLink  " + urlFILE);                                       

    		// Splits the cache path at its last separator; for cache/ab12.zip the file name is
    		// ab12.zip and the directory becomes the storage root plus /cache/. With no separator
    		// the whole path is the file name and the directory is just the root plus a slash.
    		String fileSTORE = strfilesPath.substring(strfilesPath.lastIndexOf(File.separatorChar)+1 , strfilesPath.length());		
    		String sotrePATH = store_extsd_path + "/" + strfilesPath.substring(0, strfilesPath.lastIndexOf(File.separatorChar)+1 );     
			
			
            // Cleared so a failure broadcast sent before this retry succeeds does not carry a path
            // from an earlier download.
            download_AsyncTask_str = "null"; 
            
			// Only one download task is kept; an earlier one is cancelled before the new one
			// starts.
			if (download_Asy != null) {
				download_Asy.cancel(true);
				download_Asy = null;
			}   		
    		
				
				download_Asy = new download_AsyncTask();
				download_Asy.execute(urlFILE,fileSTORE,sotrePATH, String.format("%d", store_file_length));
				
                // The percentage is reset and the watchdog reposted, so only one 50-second check
                // is pending, timed from the latest retry.
                download_status_int = 0;
                handler.removeCallbacks(Check_Buffering);
                handler.postDelayed(Check_Buffering, 50000);
				
        	}
    }
	
	// -- onClick
	public void btn_bookmark_add(View view) {              	    
		
	    // With the checkbox ticked the user confirms first: yes keeps the stored cache path, no
	    // resets it to the text null; either way the note is then saved and the screen closes.
	    if (check_DeleteFile.isChecked()){
	   	 
	      	   new AlertDialog.Builder(this)
	      	    .setIcon(android.R.drawable.ic_dialog_alert)
	      	    .setTitle("提示")
	      	    .setMessage("確定要刪除文檔？")
	      	    .setPositiveButton("是", new DialogInterface.OnClickListener() {
	      	     public void onClick(DialogInterface dialog, int which) {
	    	 	        btn_bookmark_add_go();	                  	                  	        
	      	     }
	      	    })
	      	    .setNegativeButton("否", new DialogInterface.OnClickListener() {
	      	        public void onClick(DialogInterface dialog, int whichButton) {	                 
	    	 			String fieldValue = "null";
	    	 			String fieldName = "check_DeleteFile"; 
		                String b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"+fieldName+"' ,  '"+fieldValue +"' )";  
		                
    		            db = DBhelper.getWritableDatabase();
			            db.execSQL(b02SQL);	                
					    db.close();
					    System.out.println(b02SQL);	                        
					    btn_bookmark_add_go();	                        
	 
	      	        }
	      	    })	      	    
	      	    .show();
	       } else {
	    	   btn_bookmark_add_go();
	       }
	    	
	}


	public void btn_bookmark_add_go() {              	    

		Object[] b02ARGS = null;
		String b02SQL = null;
		
		// Two modes: outside the a04book case a full row is inserted or replaced (address, encoded
		// title, BookFromStr, PlayBookSTR, encoded note); in that case only the note of the
		// existing row is updated. String.valueOf turns a null string into the text null.
		if (!PlayTitleSTR.equals(getString(R.string.a04book))){
			try {
				b02ARGS = new Object[] { OutDict.objectAtIndex(1).toString().substring(4) , 
	            		        URLEncoder.encode(OutDict.objectAtIndex(0).toString().substring(4),"UTF-8")	, 
	  		                    String.valueOf(BookFromStr) , String.valueOf(PlayBookSTR) , URLEncoder.encode(editText_BookMark.getText().toString(),"UTF-8") };
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			b02SQL = "INSERT OR REPLACE INTO BOOKMARK ( WEB_ADDR, FIELD_DATA1, FIELD_DATA2, FIELD_DATA3 , FIELD_DATA4 ) VALUES  ( ? , ? , ? , ? , ? ) " ;
		}else{
			try {
				b02ARGS = new Object[] { URLEncoder.encode(editText_BookMark.getText().toString(),"UTF-8") ,
			                                                         OutDict.objectAtIndex(1).toString().substring(4) };
				b02SQL = "UPDATE BOOKMARK SET FIELD_DATA4 = ? WHERE WEB_ADDR = ? ";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}			
		
        System.out.println("  b02SQL:  " + b02SQL);
		
		db = DBhelper.getWritableDatabase();
        
        // If URL encoding threw, the arguments (and in the update mode also the statement) stay
        // null, nothing is written, and the activity still finishes.
        if (b02SQL != null && b02ARGS != null) db.execSQL(b02SQL, b02ARGS);
		
	    db.close();
	    
	    finish();
	}
	
    
	public void btn_bookmark_del(View view) {              	    
		
	       // Same confirmation as the save button: yes keeps the stored cache path, no resets it
	       // to the text null, and both answers go on to delete the note.
	       if (check_DeleteFile.isChecked()){
	    	
	      	   new AlertDialog.Builder(this)
	      	    .setIcon(android.R.drawable.ic_dialog_alert)
	      	    .setTitle("提示")
	      	    .setMessage("確定要刪除文檔？")
	      	    .setPositiveButton("是", new DialogInterface.OnClickListener() {
	      	     public void onClick(DialogInterface dialog, int which) {
	    	 	        btn_bookmark_del_go();	                  	                  	        
	      	     }
	      	    })
	      	    .setNegativeButton("否", new DialogInterface.OnClickListener() {
	      	        public void onClick(DialogInterface dialog, int whichButton) {	                 
	    	 			String fieldValue = "null";
	    	 			String fieldName = "check_DeleteFile"; 
		                String b02SQL = "INSERT OR REPLACE INTO FIELDS (FIELD_NAME, FIELD_DATA) VALUES ( '"+fieldName+"' ,  '"+fieldValue +"' )";  
		                
		                db = DBhelper.getWritableDatabase();
			            db.execSQL(b02SQL);	                
					    db.close();
					    System.out.println(b02SQL);	                        
					    btn_bookmark_del_go();	                        

	      	        }
	      	    })	      	    
	      	    .show();
	       } else {
	    	   btn_bookmark_del_go();
	       }
	    	
	}
	
	
	public void btn_bookmark_del_go() {  
      
        // Removes the whole BOOKMARK row for this address; the FIELDS entry written by the
        // checkbox is left as it is.
        String b02SQL = "delete from BOOKMARK where  WEB_ADDR = ? ";
        
		db = DBhelper.getWritableDatabase();
	    db.execSQL(b02SQL, new Object[] { OutDict.objectAtIndex(1).toString().substring(4) });	                
	    db.close();	             
		
	    System.out.println("  b02SQL:  " + b02SQL);
	    finish();
	    
	}
	
	
	
	public void getConfig() {
		String PageFilenameList = "( 'store_extsd_path' , 'MediaServer' )";
		String b03SQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN " + PageFilenameList;

		// Creates BOOKMARK on first use so that onStart's is_bookmark query and the later writes
		// find the table.
		String b02SQL = "CREATE TABLE IF NOT EXISTS BOOKMARK (WEB_ADDR TEXT PRIMARY KEY, FIELD_DATA1 TEXT,FIELD_DATA2 TEXT, FIELD_DATA3 TEXT, FIELD_DATA4 TEXT )";		
			
		// 讀取 Config
		db = DBhelper.getWritableDatabase();
		
	    // Only the two named rows are read; a missing row leaves the current value of
	    // store_extsd_path or AudioServer unchanged.
	    if (db.isOpen() ) {
			db.execSQL(b02SQL);
	    	Cursor cursor = db.rawQuery(b03SQL, null);
	        while(cursor.moveToNext()) {
	            int iFIELD_NAME = cursor.getColumnIndex("FIELD_NAME");            
	            int iFIELD_DATA = cursor.getColumnIndex("FIELD_DATA");            
	            String sFIELD_NAME = cursor.getString(iFIELD_NAME);
	            String sFIELD_DATA = cursor.getString(iFIELD_DATA);
	            
	            if(sFIELD_NAME.equals("store_extsd_path")) {
	            	store_extsd_path = sFIELD_DATA;
	            	System.out.println("getConfig (a02) store_extsd_path: " + sFIELD_DATA);
	            }
	            	            	
	             if(sFIELD_NAME.equals("MediaServer")) {
	            	AudioServer = sFIELD_DATA;
	            }            
	            	
	        }
	        cursor.close();
	        db.close();		        
	    }else{
	    	System.out.println("讀取失敗，getConfig");
	    	
	    }
	    
	}        

	
	public String is_bookmark() {
		// Returns FIELD_DATA4 of the row keyed by this address, or the text null when there is no
		// row.
		String b03SQL = " select  FIELD_DATA4 from BOOKMARK where    WEB_ADDR = ? ";	
		String sFIELD_DATA4 = "null";
    	int iFIELD_DATA4 = 0;
		db = DBhelper.getWritableDatabase();
	    Cursor cursor = db.rawQuery(b03SQL, new String[] { OutDict.objectAtIndex(1).toString().substring(4) });
        while(cursor.moveToNext()) {            
            iFIELD_DATA4 = cursor.getColumnIndex("FIELD_DATA4");
            sFIELD_DATA4 = cursor.getString(iFIELD_DATA4);	            
        }
        cursor.close();
	    db.close();		        
        return sFIELD_DATA4;
	}     
		
	
	//---------- 處理緩衝動畫廣播
    
    /** 
     * 發送緩衝動畫廣播   
     */     
    public void  sendBufferingBroadcast() {
            // Sent once per read call of the download loop with buffering 1, the current
            // percentage and the task label.
            String buffering = "1";
            bufferIntent.putExtra("buffering", buffering);
            
            bufferIntent.putExtra("StatusValue", String.format("%d", download_status_int));	// 緩衝百分比                             
            bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_run);	// 保存名稱                      
    		sendBroadcast(bufferIntent);
    }        

    /** 
     * 緩衝失敗   
     */     
    private void sendPlayFailBroadcast() {
            // buffering 3 marks a failure; StatusValue is forced to 0, so showPD resets the bar
            // before showing the failure text.
            String buffering = "3";
    		bufferIntent.putExtra("buffering", buffering);
            bufferIntent.putExtra("StatusValue", "0");	// 緩衝百分比                             
            bufferIntent.putExtra("Mp3SaveName", download_AsyncTask_str);	// 保存名稱                      
    		sendBroadcast(bufferIntent);
    }  

    /** 
     * 緩衝完成   
     */
    private void sendBufferCompleteBroadcast() {    		
    		// buffering 0 marks completion; showPD closes the dialog and unregisters the receiver.
    		String buffering = "0";
    		bufferIntent.putExtra("buffering", buffering);	
    		sendBroadcast(bufferIntent);
    }
        
    // -- 呈現對話盒    
    private void showPD (Intent bufferIntent) {
    	
    	String StatusValue ;
    	String Mp3SaveName ;
    	
    	int StatusIntValue = 0;
    	
        String bufferValue = bufferIntent.getStringExtra("buffering");
        StatusValue = bufferIntent.getStringExtra("StatusValue");
        Mp3SaveName = bufferIntent.getStringExtra("Mp3SaveName");

        // Every sender in this class sets buffering; a missing value would make parseInt throw
        // NumberFormatException.
        int bufferIntValue = Integer.parseInt(bufferValue);
        if (StatusValue != null) {
        	StatusIntValue = Integer.parseInt(StatusValue);
        }
        
        // The progress value is applied before the switch, so a failure broadcast sets the bar to
        // 0.
        if  (pdBuff != null){
        	pdBuff.setProgress(StatusIntValue);
        }
        
    	// Case 1 opens the dialog on the first progress broadcast, case 0 closes it and releases
    	// the receiver, case 3 shows the failure text and schedules Off_pdBuff.
    	switch (bufferIntValue) {
         case 1:
    	     // 下載中     	    	
        	  BufferDialogue (Mp3SaveName);
        	
             break;
         case 0:
        	 // 下載完成
        	 if (pdBuff != null){
        		pdBuff.dismiss();
        		pdBuff = null;
        	 }
     		unregSYNC();             
             break;
         case 3:
        	 // 下載失敗
        	 if  (pdBuff != null){
        		 pdBuff.setMessage( getString(R.string.str_DownFail));
        	 }
             handler.postDelayed(Off_pdBuff, 6000);
        	 
             break;	             
         default:	 
             break;        
    	}
    }           
    
            private void BufferDialogue (String Mp3SaveName) {
    	        
                // Created only once per download and not cancelable, so it stays until a complete
                // broadcast or the delayed close after a failure.
                if (pdBuff == null){
    	    		pdBuff = new ProgressDialog(this);
    	    		pdBuff.setTitle("提示");
    	    		pdBuff.setMessage("下載中，請等待！");
    	    		pdBuff.setIndeterminate(false);
    	    		pdBuff.setMax(100);
    	    		pdBuff.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
    	    		pdBuff.setCancelable(false);
    	    		pdBuff.show();            	
                }
            }

    // -- 註銷廣播    
    private void unregSYNC()
    {
        if (regSYNC) unregisterReceiver(broadcastBufferReceiver );      
        regSYNC = false;
    } 

    @Override
    protected void onDestroy() {
        // Releases the receiver if a download is still registered when the activity goes away.
        unregSYNC();
        super.onDestroy();
    }
	
    // -- 下載網路資料    
    class download_AsyncTask extends AsyncTask <String, Boolean, Integer>{
    	
        protected Integer doInBackground(String... param) {
	    	// Parameters arrive in the order used by btn_tryagain: address, file name, directory,
	    	// and resume offset as decimal text.
	    	int count;	            
	    	String urlFILE = param[0];			//下載網址					
	    	String fileSTORE = param[1];		//檔案名稱
	    	String sotrePATH = param[2];	    //保存目錄
	    	long sotreSTAT = Long.parseLong(param[3]);	    //續傳起點
        	                   
            // These fields are shared with the main thread, which reads them in the watchdog, the
            // broadcasts and onPostExecute.
            download_status_int = 0; 

            store_total_length = 0;
            download_AsyncTask_run = "Download: " + param[1];	// 保存名稱 
            
            File PREpath = new File(sotrePATH); 
            PREpath.mkdirs();                    

            
       		File exfile= new File(sotrePATH, fileSTORE);

       		URL url = null;
       	    try {	url = new URL(urlFILE);
       	    } catch (MalformedURLException e) { e.printStackTrace(); }
       	     
       	    try {
           	  HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
           	  urlConnection.setReadTimeout(5000);
           	  urlConnection.setRequestProperty("User-Agent", "NetFox");
           	  // Requests the bytes from the offset to the end, for example bytes=300000- for a
           	  // 300000-byte partial file, so the reported length is the remaining count and the
           	  // full size is offset plus remaining.
           	  urlConnection.setRequestProperty("RANGE","bytes=" + String.format("%d-", sotreSTAT));
           	  
           	  // getContentLength returns -1 when the server gives no length.
           	  long lenghtOfFile = urlConnection.getContentLength();
           	  store_total_length = sotreSTAT + lenghtOfFile;          		

           	  // A length below 1 (unknown, or nothing left) triggers a second request from byte 0
           	  // only to learn the full size; nothing is written, and the task reports 1 if the
           	  // size is known, so onPostExecute shows it, or 0 if it is not.
           	  if (lenghtOfFile < 1){
            		HttpURLConnection CurlConnection = (HttpURLConnection) url.openConnection();// create connection     
    	       	    CurlConnection.setReadTimeout(5000);              	    	    
    	       	    CurlConnection.setRequestProperty("User-Agent", "NetFox");
    	       	    CurlConnection.setRequestProperty("RANGE","bytes=0-");
    	       	    lenghtOfFile = CurlConnection.getContentLength();
    	       	    
           		    store_total_length = lenghtOfFile;             	 	
           		    CurlConnection.disconnect();
           		    urlConnection.disconnect();
           		    return lenghtOfFile > 0 ? 1 : 0;
            	}

           	  
           	  
        	  InputStream input = new BufferedInputStream(urlConnection.getInputStream());
        	  // Mode rw opens an existing file without truncating it, and the seek places new
        	  // bytes right after the data already on disk.
        	  RandomAccessFile outStream = new RandomAccessFile(exfile,"rw");
        	  outStream.seek(sotreSTAT);
        	  long total = sotreSTAT;              

           	  
	          byte data[] = new byte[1024];
	              
	          while ((count = input.read(data)) != -1) {
	            
	            	outStream.write(data, 0, count);
	            		total += count;
	            		// Percentage of the full size, computed in long arithmetic before the
	            		// cast; with offset 300000, remaining 700000 and 650000 bytes on disk it
	            		// is 650000 * 100 / 1000000 = 65.
	            		download_status_int = (int) (total * 100 / (sotreSTAT + lenghtOfFile));

	              sendBufferingBroadcast();                            
	          }
	          
              input.close();
	          outStream.close();
	          
       	       } catch (IOException e) {
       	            e.printStackTrace();
       	            // -1 tells onPostExecute to show the failure text in the title.
       	            store_total_length = -1;
       	            return 0;
       	       }


               // The saved path is recorded only when the loop ended without an I/O error.
               download_AsyncTask_str = exfile.toString();	// 保存名稱         	          

	         return 1;
		}  
		

		
    	protected void onPostExecute(Integer result) {
        	
			// Runs on the main thread. Result 1 also comes from the size probe, which writes
			// nothing but still sends the complete broadcast and shows the full size; on failure
			// the title text appears only when store_total_length is negative, which follows an
			// I/O error or a probe that got -1.
			if (result == 1) {   
		        // 下載成功 關閉對話盒
				System.out.println("DownLoad: " + "OK....");			
				sendBufferCompleteBroadcast();                            
				if (store_total_length > 0){
					text_Title.setText(OutDict.objectAtIndex(0).toString().substring(4) + String.format("，完整容量：%d 位元組", store_total_length) );
				}
				
			}else{
				System.out.println("DownLoad: " + "FAIL..");
				sendPlayFailBroadcast();                            
				if (store_total_length < 0){
					text_Title.setText(OutDict.objectAtIndex(0).toString().substring(4) + "，下載失敗");
				}
			}
    		
    	}
    }	
	
}
