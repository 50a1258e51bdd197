/*
 * Runs the player screen for a list of audio items, while a separately started b05PlayService does
 * the actual playback. On create it reads the current index and title from the FIELDS table and
 * the item list from a property-list file. It starts the service, and from then on it talks to the
 * service only through broadcasts: it sends play, pause, prev, next and seek positions out, and
 * receives progress, index and buffering updates back. The static fields rootArray, adverDict and
 * the play flags hold state that outlives one activity instance. The screen also rotates a
 * clickable banner from a bundled or remote dictionary, marks bookmarked items, and shows a web
 * page.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

@SuppressLint("DefaultLocale")
public class b03player extends Activity implements SeekBar.OnSeekBarChangeListener {

	private static final String TAG = "b03player";

	/**
	 * Action sent with the seek position when the user drags the bar; the service side is expected
	 * to filter on this same string.
	 */
	public static final String BROADCAST_SEEKBAR = "tw.org.miroria.android.AudioBiblefree.sendseekbar";
	/**
	 * Action for user commands; ctrlIntent carries it with a "userCTRL" extra of play, pause, prev
	 * or next.
	 */
	public static final String BROADCAST_USERCRL = "tw.org.miroria.android.AudioBiblefree.controlevent";
	/**
	 * Fully qualified class name that isMyServiceRunning compares against running services, so it
	 * must match b05PlayService's package and name exactly.
	 */
	public static final String AUDIOPLAY_SERVICE = "tw.org.miroria.android.AudioBiblefree.b05PlayService";
	private TextView text_Subject = null;
	private TextView text_Title = null;
	private TextView str_timeStart = null;
	private TextView str_timeLeft = null;
	private ImageButton btn_Prev = null;
	private ImageButton btn_Play = null;
	private ImageButton btn_Stop = null;
	private ImageButton btn_Next = null;
	private ImageButton btn_Advr = null;
	private ImageButton btn_bookMark = null;

	/**
	 * View id of the button pressed last, read by changeICON when it runs 100 ms later to restore
	 * that button's normal image.
	 */
	private int int_changeICON = 0;
	/**
	 * Index into rootArray of the current item, first loaded by getConfig and later overwritten by
	 * button presses, service broadcasts or restored state.
	 */
	private int PlayIndexID = 0;
	/**
	 * Index for which the bookmark icon was last refreshed in updateUI; starting at 0 means an
	 * update for item 0 does not refresh again, since onStart already did.
	 */
	private int PlayIndexID_PRE = 0;
	/**
	 * Milliseconds left in the current item, taken from the last progress broadcast and checked
	 * later by checkRepeat.
	 */
	private int int_timeLeft = 0;
	private ProgressDialog pdBuff = null;
	/**
	 * Static so that regSYNC and unregSYNC stay paired across activity recreation; it is also
	 * saved and restored with the instance state.
	 */
	private static boolean mBroadcastIsRegistered;
	private final Handler handler = new Handler();
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1;
	private static final String tmpSvrString = "http://ads.example/admin/androidad_out.php";
	private static String store_extsd_path = "";
	private DBOpenHelper DBhelper = null;
	private SQLiteDatabase db = null;
	Intent intent,ctrlIntent;
	private WebView webViewMIRORIA;
	
	/**
	 * Both flags are static, so onStart can draw the right play or pause icon for a new activity
	 * instance while the service keeps playing.
	 */
	protected static boolean boolMusicPlaying = false;
	protected static boolean boolPlayIsPause = true;
	/**
	 * Items parsed from the plist; each entry is an NSArray whose element 0 is the title and
	 * element 1 the source address, both used after dropping their first four characters.
	 */
	private static NSArray rootArray = null;
	/**
	 * Banner dictionary: each key maps to an NSArray of click URL, small image URL and large image
	 * URL, in that order.
	 */
	private static NSDictionary adverDict = null;
	/**
	 * Rotating counter for the next banner, reduced modulo the key count before each use.
	 */
	private static int adverIX = 0;
	/**
	 * Index of the banner on screen now, so a click, a rotation or a restore shows and opens the
	 * same entry.
	 */
	private static int adverURLIX = 0;
	/**
	 * Set to 1 only after getRemoteADVER loads a non-empty remote dictionary; while 0, banners
	 * never rotate and clicks do nothing.
	 */
	private static int isREMOTE = 0;
	private static String PlayTitleSTR = null;
	private	static String PlayTITLE = "null";
	
	private static String miroriaVideoURL = "http://video.example/googleanalytics4audioapps.html";


	/**
	 * One shared handler for the five transport and banner buttons, dispatched on the view id.
	 */
	private View.OnClickListener listenerB03 = new View.OnClickListener() {
		public void onClick(View v) {
			// Presses are ignored while the buffering dialog is showing, so no command reaches the
			// service mid-buffer.
			if (pdBuff==null) {
				Intent intentSRV = new Intent(b03player.this, b05PlayService.class);
				ImageButton btn = (ImageButton) v;
				int_changeICON = btn.getId();
				switch (btn.getId())
				{
					case R.id.btn_Prev:
						btn_Prev.setImageResource(R.drawable.btn_prev_pressed);
						btn_Play.setImageResource(R.drawable.btn_pause);
						// Wraps around: with 5 items, Prev at index 0 moves to 4.
						if (PlayIndexID > 0) PlayIndexID--;
						else  PlayIndexID = rootArray.count()-1;
						// When the service is not running, it is started at the new index and no
						// "prev" broadcast is sent; otherwise only the broadcast is sent, and the
						// service moves itself.
						if (!isMyServiceRunning()) {
							System.out.println("StartService");
							
							intentSRV.putExtra("PlayIndexID",String.valueOf(PlayIndexID));
							startService(intentSRV);
							regSYNC();
						}
						else
						{
							ctrlIntent.putExtra("userCTRL", "prev" );
							sendBroadcast(ctrlIntent);
						}
						boolMusicPlaying = true;
						boolPlayIsPause = false;
						handler.removeCallbacks(changeICON);
						handler.postDelayed(changeICON, 100);
						PlayAudio(PlayIndexID);
						break;
						
					// Three states: not playing starts the service and sends "play"; paused sends
					// "play" and shows the pause icon; playing sends "pause" and shows the play
					// icon.
					case R.id.btn_Play:
						if	(!boolMusicPlaying)
						{
							btn_Play.setImageResource(R.drawable.btn_play_pressed);
							System.out.println("StartService");
							intentSRV.putExtra("PlayIndexID",String.valueOf(PlayIndexID));
							startService(intentSRV);
							regSYNC();
							ctrlIntent.putExtra("userCTRL", "play" );
							sendBroadcast(ctrlIntent);
							boolMusicPlaying = true;
							boolPlayIsPause = false;
							PlayAudio(PlayIndexID);

							handler.removeCallbacks(changeICON);
							handler.postDelayed(changeICON, 100);
						}
						else if	(boolPlayIsPause)
						{
							btn_Play.setImageResource(R.drawable.btn_pause);
							boolPlayIsPause = false;
							ctrlIntent.putExtra("userCTRL", "play" );
							sendBroadcast(ctrlIntent);
						}
						else
						{
							btn_Play.setImageResource(R.drawable.btn_play);	
							boolPlayIsPause = true;
							ctrlIntent.putExtra("userCTRL", "pause" );
							sendBroadcast(ctrlIntent);
						}	
						break;
	
					// Stop also drops both receivers, so no progress updates arrive until the next
					// start calls regSYNC.
					case R.id.btn_Stop:
						btn_Stop.setImageResource(R.drawable.btn_stop_pressed);
						btn_Play.setImageResource(R.drawable.btn_play);
						if	(isMyServiceRunning())
						{
							System.out.println("StopService");
							stopService(intentSRV);
						}
						unregSYNC();
						boolMusicPlaying = false;
						boolPlayIsPause = true;
						handler.removeCallbacks(changeICON);
						handler.postDelayed(changeICON, 100);
						break;
	
					case R.id.btn_Next:
						btn_Next.setImageResource(R.drawable.btn_next_pressed);
						btn_Play.setImageResource(R.drawable.btn_pause);
						// Wraps around: with 5 items, Next at index 4 moves to 0.
						if (PlayIndexID < rootArray.count()-1 ) PlayIndexID++;
						else PlayIndexID = 0;
						if (!isMyServiceRunning()) {
							System.out.println("StartService");
							intentSRV.putExtra("PlayIndexID",String.valueOf(PlayIndexID));
							startService(intentSRV);
							regSYNC();
						}
						else
						{
							ctrlIntent.putExtra("userCTRL", "next" );
							sendBroadcast(ctrlIntent);
						}
						boolMusicPlaying = true;
						boolPlayIsPause = false;
						PlayAudio(PlayIndexID);
						handler.removeCallbacks(changeICON);
						handler.postDelayed(changeICON, 100);
						break;
						
					// Opens element 0 of the banner entry at adverURLIX, the one on screen, in an
					// external viewer.
					case R.id.btn_Advr:
						if	(isREMOTE!=0) { //remote available
							String[] names1ST = adverDict.allKeys();
							NSArray playARY =(NSArray) adverDict.objectForKey(names1ST[adverURLIX]);
							System.out.println(playARY.objectAtIndex(0).toString());
							System.out.println(playARY.objectAtIndex(1).toString());
							String urlADV = playARY.objectAtIndex(0).toString();
							Uri uri = Uri.parse(urlADV);
							Intent browserIntent = new Intent(Intent.ACTION_VIEW,uri);
							startActivity(browserIntent);
						}
						break;										
				}
			}

		}
	};

	// Restores the normal icon of the button pressed last
	private Runnable changeICON = new Runnable()
	{
		// Only Prev, Play, Stop and Next have cases; a Banner press sets int_changeICON but leaves
		// its image alone.
		public void run()
		{
			System.out.println("changeICON:" + String.valueOf(int_changeICON));
			ImageButton btn = (ImageButton) findViewById(int_changeICON);
			switch (int_changeICON)
			{
				case R.id.btn_Prev:
					btn.setImageResource(R.drawable.btn_prev);
					break;
				case R.id.btn_Play:
					btn.setImageResource(R.drawable.btn_pause);
					break;
				case R.id.btn_Stop:
					btn.setImageResource(R.drawable.btn_stop);
					break;
				case R.id.btn_Next:
					btn.setImageResource(R.drawable.btn_next);
					break;
			}
		}
	};

	/**
	 * Hands the current item to b07booknote as an XML property list, together with the stored
	 * title and two fixed marker strings.
	 */
	public void btn_bookmark(View paramView) {
		NSArray PItemArray = (NSArray) rootArray.objectAtIndex(PlayIndexID);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("OutDict",PItemArray.toXMLPropertyList());
		bundle.putString("PlayTitleSTR",PlayTitleSTR);
		bundle.putString("BookFromStr", "BookFromStr");
		bundle.putString("PlayBookSTR", "PlayBookSTR");
		intent.setClass(b03player.this, b07booknote.class);
		intent.putExtras(bundle);
		startActivity(intent);
		
	}
	/**
	 * Returns the number of BOOKMARK rows whose WEB_ADDR matches the current item's address;
	 * because WEB_ADDR is the primary key, the result is only 0 or 1.
	 */
	public int is_bookmark() {
		
		int i3RECORD_MAX = 0;
		// The key is element 1 of the item with its first four characters dropped, the same form
		// onDestroy uses to name cached files.
		String WEB_ADDR = ((NSArray) rootArray.objectAtIndex(PlayIndexID)).objectAtIndex(1).toString().substring(4);
		String b03SQL = " select  FIELD_DATA1, FIELD_DATA2, FIELD_DATA3 from BOOKMARK where "
				+ "   WEB_ADDR = ? ";
		// Creates the table first so the query never fails on a fresh database; the database is
		// closed again before returning.
		db = DBhelper.getWritableDatabase();
		String b02SQL = "CREATE TABLE IF NOT EXISTS BOOKMARK (WEB_ADDR TEXT PRIMARY KEY, FIELD_DATA1 TEXT,FIELD_DATA2 TEXT, FIELD_DATA3 TEXT, FIELD_DATA4 TEXT )";
		db.execSQL(b02SQL);
		Cursor cursor = db.rawQuery(b03SQL, new String[] { WEB_ADDR });
		while (cursor.moveToNext())
		{
			i3RECORD_MAX++;
		} 
		cursor.close();
		db.close();
		return i3RECORD_MAX;
	}	

	/**
	 * Refreshes the title and reloads the banner so its size matches the new display width; any
	 * failure is printed and does not stop the superclass call.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		System.out.println("onConfigurationChanged:");
		try {
			String sTitleString = ((NSArray)rootArray.objectAtIndex(PlayIndexID)).objectAtIndex(0).toString().substring(4);
			text_Title.setText(sTitleString);
			text_Subject.setText(getText(R.string.app_name) + " ● " + sTitleString);	
			ChangADV(adverURLIX);
		} catch (Exception e) {
			e.printStackTrace();
		}		
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Order matters here: getConfig must fill PlayTitleSTR and PlayIndexID before the views use
	 * them, and the custom title feature must be requested before setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DBhelper = new DBOpenHelper(this, dbDBNAME, null, dbVERSION);
		getConfig();
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		// Picks the portrait layout b03player_v or the landscape b03player_h; both must have the
		// same view ids.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			setContentView(R.layout.b03player_v);
		}
		else
		{
			setContentView(R.layout.b03player_h);
		}
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.my_title_play);
	
		
		btn_bookMark=(ImageButton)findViewById(R.id.btn_bookmark);
		  		
		text_Subject=(TextView)findViewById(R.id.title_txt);
		// Needs PlayTitleSTR from the FIELDS table to be at least four characters, because the
		// first four are dropped.
		text_Subject.setText(getText(R.string.app_name) + " ● " + PlayTitleSTR.substring(4));
			
		text_Title = (TextView) findViewById(R.id.str_title);
		str_timeStart = (TextView) findViewById(R.id.str_timeStart);
		str_timeLeft = (TextView) findViewById(R.id.str_timeLeft);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(this);

		btn_Prev = (ImageButton) findViewById(R.id.btn_Prev);
		btn_Prev.setOnClickListener(listenerB03);
		btn_Play = (ImageButton) findViewById(R.id.btn_Play);
		btn_Play.setOnClickListener(listenerB03);
		btn_Stop = (ImageButton) findViewById(R.id.btn_Stop);
		btn_Stop.setOnClickListener(listenerB03);
		btn_Next = (ImageButton) findViewById(R.id.btn_Next);
		btn_Next.setOnClickListener(listenerB03);
		btn_Advr = (ImageButton) findViewById(R.id.btn_Advr);
		btn_Advr.setOnClickListener(listenerB03);
		ctrlIntent = new Intent(BROADCAST_USERCRL);
		
		try {
			String a01PlistName = getString(R.string.a01toa02_plist);
			// The item list is read from app-private storage under the name in a01toa02_plist; if
			// that fails, rootArray keeps whatever an earlier instance loaded.
			InputStream inStream = openFileInput(a01PlistName);
			rootArray = (NSArray) PropertyListParser.parse(inStream);
			inStream.close();
			// With a single item there is nothing to step to, so Prev and Next are hidden.
			if (rootArray.count()==1) {
				btn_Prev.setVisibility(View.INVISIBLE);
				btn_Next.setVisibility(View.INVISIBLE);
			}
			
			// Created only after the list loads; onProgressChanged reuses this intent for every
			// seek broadcast.
			intent = new Intent(BROADCAST_SEEKBAR);

		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		try {
			// The bundled banner dictionary is loaded first so a banner exists even when the
			// remote fetch fails.
			InputStream is = getAssets().open("adver.plist");
			adverDict = (NSDictionary) PropertyListParser.parse(is);			
			is.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			Toast toast = Toast.makeText(getApplicationContext(), "讀取菜單文檔 失敗", Toast.LENGTH_LONG);
			toast.show();
		}
		
		// Any network or parse failure is caught here, which leaves isREMOTE at 0 and the bundled
		// dictionary in place.
		try
		{
			getRemoteADVER();
		}catch (Exception e) { e.printStackTrace(); } 	
		// Reads the stored title and index again, after the list and banners are loaded, and just
		// before they are used to start the service.
		getConfig();
		// Starts playback on entry only when no service instance exists; if one is already
		// running, the screen just attaches to it later in onStart.
		if (!isMyServiceRunning()) {
			Intent intentSRV = new Intent(b03player.this, b05PlayService.class);
			intentSRV.putExtra("PlayIndexID",String.valueOf(PlayIndexID));
			startService(intentSRV);
			regSYNC();
			boolMusicPlaying = true;
			boolPlayIsPause = false;
			btn_Play.setImageResource(R.drawable.btn_pause);
			PlayAudio(PlayIndexID);
			
		}
		System.out.println("onCreate: "+ String.valueOf(boolPlayIsPause));
	}

	/**
	 * Checks Wi-Fi first and returns early if it is connected or connecting; any exception from
	 * either lookup is swallowed.
	 */
	private void checkConnectivity() {
		try
		{
			boolean mWi = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.isConnectedOrConnecting();
			if (mWi) return;
		} catch (Exception e) {}
		try
		{
			boolean mMobile = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.isConnectedOrConnecting();
		} catch (Exception e) {}
	}

	/**
	 * Reads up to three rows from FIELDS by name and assigns each one it finds; names missing from
	 * the table leave their fields unchanged.
	 */
	public void getConfig() {
		// The names are fixed literals, so the IN list is built as text rather than bound as
		// parameters.
		String q = "'PlayTitleSTR' , 'PlayIndexID' , 'store_extsd_path'";
		String PageFilenameList = "( " + q + " )";
		String b03SQL = "SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN "
				+ PageFilenameList;

		db = DBhelper.getWritableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.rawQuery(b03SQL, null);
			while (cursor.moveToNext()) {
				int iFIELD_NAME = cursor.getColumnIndex("FIELD_NAME");
				int iFIELD_DATA = cursor.getColumnIndex("FIELD_DATA");
				String sFIELD_NAME = cursor.getString(iFIELD_NAME);
				String sFIELD_DATA = cursor.getString(iFIELD_DATA);
			
				if (sFIELD_NAME.equals("PlayTitleSTR"))
				{
					PlayTitleSTR = sFIELD_DATA;
					System.out.println("getConfig (b03) PlayTitleSTR: "+ sFIELD_DATA);
				}
				if (sFIELD_NAME.equals("PlayIndexID"))
				{
					// A stored PlayIndexID that is not an integer throws NumberFormatException
					// here.
					PlayIndexID = Integer.parseInt(sFIELD_DATA);
					System.out.println("getConfig (b03) PlayIndexID: "+ sFIELD_DATA);
				}
				if (sFIELD_NAME.equals("store_extsd_path"))
				{
					store_extsd_path = sFIELD_DATA ;
					System.out.println("getConfig (a02) store_extsd_path: "+ sFIELD_DATA);
				}				
			}
			cursor.close();
			db.close();
		} else
		{
			System.out.println("讀取失敗，getConfig");
		}

	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, getText(R.string.str_about)).setIcon(android.R.drawable.ic_menu_info_details);
		menu.add(0, 1, 1, getText(R.string.str_BookList)).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, 2, 2, getText(R.string.str_setting)).setIcon(android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Menu ids 0, 1 and 2 open the about screen, the book list and the settings screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
			case 0:
				intent.setClass(b03player.this, b01about.class);
				startActivity(intent);
			break;
			case 1:
				intent.setClass(b03player.this, a04book.class);
				startActivity(intent);
			break;
			case 2:
				intent.setClass(b03player.this, b02config.class);
				startActivity(intent);
			break;
			
			
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Stops the service and deletes the cached file of every item in the list from
	 * store_extsd_path.
	 */
	protected void onDestroy() {
		super.onDestroy();
		unregSYNC();
		Intent intentSRV = new Intent(b03player.this, b05PlayService.class);
		stopService(intentSRV);
		// Only items that have a file under their derived name are deleted; others are skipped.
		for (int i=0;i<rootArray.count();i++) {
			
			String VideoSRC = ((NSArray)rootArray.objectAtIndex(i)).objectAtIndex(1).toString().substring(4);	
			// The extension is the text after the last dot: for "abcdsong.mp3", VideoSRC is
			// "song.mp3" and subName is "mp3". With no dot, lastIndexOf gives -1, so the whole
			// string becomes the extension.
			String subName = VideoSRC.substring(VideoSRC.lastIndexOf(".") + 1 , VideoSRC.length());			
			// The file name is the DCSTools.getMD5 result of the source bytes plus that extension.
			String strfilesPath= DCSTools.getMD5(VideoSRC.getBytes()) + "." + subName ;
			File exfile = new File(store_extsd_path, strfilesPath);
			if(exfile.exists()){
				exfile.delete();
			}
		}
	}

	/**
	 * Replaces the banner dictionary with the remote one and switches on rotation; exceptions go
	 * to the caller.
	 */
	public void getRemoteADVER() throws Exception {
		URL url = new URL(tmpSvrString);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		// Limits each read to 5000 ms; the connection is closed in the finally block even when
		// parsing fails.
		urlConnection.setReadTimeout(5000);
		NSDictionary rootDict;
		try {
			System.out.println("讀取遠端伺服器文檔: " + tmpSvrString);
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			rootDict = (NSDictionary) PropertyListParser.parse(in);
		}
		finally
		{
			urlConnection.disconnect();
		}
		String[] names2ND = rootDict.allKeys();
		// An empty remote dictionary is ignored, so the bundled banners stay in use.
		if (names2ND.length>0) {
			adverDict = rootDict;
			isREMOTE = 1;
			System.out.println("names2ND.length: "+ String.valueOf(names2ND.length));
		}
	}

	/**
	 * Shows the title of the item at index and, with a remote dictionary, moves the banner one
	 * step.
	 */
	private void PlayAudio(int index)
	{
		checkConnectivity();
		String sTitleString = ((NSArray)rootArray.objectAtIndex(index)).objectAtIndex(0).toString().substring(4);
		text_Title.setText(sTitleString);
		text_Subject.setText(getText(R.string.app_name) + " ● " + sTitleString);	
		if	(isREMOTE==1) { //remote available
			String[] names1ST = adverDict.allKeys();
			// With 3 banners and adverIX at 4: 4 % 3 = 1, banner 1 is shown, and adverIX becomes
			// 2.
			adverIX = adverIX % names1ST.length;
			ChangADV(adverIX);
			adverIX++;
		}
	}

	/**
	 * Records index as the banner on screen, then loads its image into the banner button.
	 */
	private void ChangADV(int index)
	{
		adverURLIX = index;
		String[] names1ST = adverDict.allKeys();
		NSArray playARY =(NSArray) adverDict.objectForKey(names1ST[index]);
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		System.out.println("width: "+ String.valueOf(width));
		System.out.println("height: "+ String.valueOf(height));
		String imgADVURL;
		// Displays 768 pixels wide or wider get element 2, the large image; narrower ones get
		// element 1.
		if (width >= 768)
		{
			imgADVURL = playARY.objectAtIndex(2).toString();
		}
		else
		{
			imgADVURL = playARY.objectAtIndex(1).toString();
		}
		System.out.println("ChangADV imgADVURL---" + imgADVURL);
		// The download runs synchronously, and a failed fetch passes a null bitmap to the button.
		Bitmap bm = fetchImage(imgADVURL);
		btn_Advr.setImageBitmap(bm);
	}
	
	/**
	 * Downloads and decodes an image, returning null on a bad URL, an I/O error or any runtime
	 * error.
	 */
	private Bitmap fetchImage(String urlstr)
	{
		Bitmap bm = null;
		InputStream is = null;
		try {
				HttpGet httpRequest = new HttpGet(urlstr);
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient
						.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				// The whole body is buffered before decoding begins.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				is = bufHttpEntity.getContent();
				bm = BitmapFactory.decodeStream(is);
		} catch (MalformedURLException e)
		{
			Log.d("RemoteImageHandler", "fetchImage passed invalid URL: " + urlstr);
		} catch (IOException e)
		{
			Log.d("RemoteImageHandler", "fetchImage IO exception: " + e);
		} catch (RuntimeException e)
		{
			Log.d("RemoteImageHandler", "fetchImage failed: " + e);
		} finally
		{
			if (is != null)
			{
				try
				{
					is.close();
				} catch (IOException e)
				{
				}
			}
		}
		return bm;
	}
	/**
	 * Scans all running services of the device for AUDIOPLAY_SERVICE by class name.
	 */
	private boolean isMyServiceRunning()
	{
		ActivityManager manager =(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (AUDIOPLAY_SERVICE.equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks up the views again and, if the service is running, registers the receivers and shows
	 * the current title before the next broadcast arrives.
	 */
	protected void onStart()
	{
		text_Title = (TextView) findViewById(R.id.str_title);
		str_timeStart = (TextView) findViewById(R.id.str_timeStart);
		str_timeLeft = (TextView) findViewById(R.id.str_timeLeft);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setOnSeekBarChangeListener(this);

		btn_Prev = (ImageButton) findViewById(R.id.btn_Prev);
		btn_Prev.setOnClickListener(listenerB03);
		btn_Play = (ImageButton) findViewById(R.id.btn_Play);
		btn_Play.setOnClickListener(listenerB03);
		btn_Stop = (ImageButton) findViewById(R.id.btn_Stop);
		btn_Stop.setOnClickListener(listenerB03);
		btn_Next = (ImageButton) findViewById(R.id.btn_Next);
		btn_Next.setOnClickListener(listenerB03);
		btn_Advr = (ImageButton) findViewById(R.id.btn_Advr);
		btn_Advr.setOnClickListener(listenerB03);
		// When the service is not running, receivers are left as they are and the title stays as
		// last set.
		if (isMyServiceRunning())
		{
			regSYNC();
			String sTitleString = ((NSArray)rootArray.objectAtIndex(PlayIndexID)).objectAtIndex(0).toString().substring(4);
			text_Title.setText(sTitleString);
			text_Subject.setText(getText(R.string.app_name) + " ● " + sTitleString);
			Log.i(TAG, "isMyServiceRunning() true");
		} else
		{
			Log.i(TAG, "isMyServiceRunning() false");
		}
		// The icon follows the static pause flag, so a new instance matches the state left by an
		// earlier one.
		if	(!boolPlayIsPause)
		{
			btn_Play.setImageResource(R.drawable.btn_pause);
		}
		else
		{
			btn_Play.setImageResource(R.drawable.btn_play);	
		}
		System.out.println("onStart: "+ String.valueOf(boolPlayIsPause));
		// ic_book_add is shown when the current item has a bookmark row, ic_book_out when it has
		// none.
		if (is_bookmark()>0) btn_bookMark.setImageResource(R.drawable.ic_book_add);
		else btn_bookMark.setImageResource(R.drawable.ic_book_out);	
		
		audioWebPage();


		super.onStart();
	}


	/**
	 * Sets up the web view with zoom and JavaScript and loads a fixed page; it runs on every start
	 * and on every index change from the service.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void audioWebPage() {

		webViewMIRORIA = (WebView) findViewById(R.id.webViewMIRORIA);

		
		WebSettings websettings = webViewMIRORIA.getSettings();
		websettings.setSupportZoom(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setJavaScriptEnabled(true);
		
		// A plain WebViewClient keeps navigation inside this view instead of handing links to
		// another app.
		webViewMIRORIA.setWebViewClient(new WebViewClient());
		webViewMIRORIA.loadUrl(miroriaVideoURL);
		
	    Log.i(TAG, "webViewMIRORIA " + miroriaVideoURL);
	}

	/**
	 * Each flag is cleared only after a successful unregister, so later calls do not unregister
	 * twice; only the first unregister is guarded by a catch.
	 */
	private void unregSYNC()
	{
		if (mBroadcastIsRegistered) {
			try {
			unregisterReceiver(broadcastReceiver);
			mBroadcastIsRegistered = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		if (mBufferBroadcastIsRegistered) {
			unregisterReceiver(broadcastBufferReceiver);
			mBufferBroadcastIsRegistered = false;
		}
	}
	/**
	 * Registers each receiver at most once, for the service's progress and buffer actions, using
	 * the flags checked here.
	 */
	private void regSYNC() {

		if (!mBroadcastIsRegistered) {
			registerReceiver(broadcastReceiver, new IntentFilter(b05PlayService.BROADCAST_ACTION));
			mBroadcastIsRegistered = true;
		}
		if (!mBufferBroadcastIsRegistered) {
			registerReceiver(broadcastBufferReceiver, new IntentFilter(b05PlayService.BROADCAST_BUFFER));
			mBufferBroadcastIsRegistered = true;
		}
	}

	/**
	 * Restores the index, pause flag and banner index saved below, then redraws the banner, play
	 * icon and title; rootArray and adverDict must already be loaded.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		mBroadcastIsRegistered = savedInstanceState.getBoolean("mBroadcastIsRegistered");
		boolPlayIsPause = savedInstanceState.getBoolean("boolPlayIsPause");
		PlayIndexID = savedInstanceState.getInt("PlayIndexID");
		adverURLIX = savedInstanceState.getInt("adverURLIX");
		// Redraws the saved banner rather than moving to the next one.
		ChangADV(adverURLIX);
		if	(!boolPlayIsPause)
		{
			btn_Play.setImageResource(R.drawable.btn_pause);
		}
		else
		{
			btn_Play.setImageResource(R.drawable.btn_play);	
		}

		String sTitleString = ((NSArray)rootArray.objectAtIndex(PlayIndexID)).objectAtIndex(0).toString().substring(4);
		text_Title.setText(sTitleString);
		text_Subject.setText(getText(R.string.app_name) + " ● " + sTitleString);	

		System.out.println("onRestoreInstanceState: "+ String.valueOf(boolPlayIsPause));
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the four values that onRestoreInstanceState reads back under the same keys.
	 */
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean("mBroadcastIsRegistered", mBroadcastIsRegistered);
		outState.putBoolean("boolPlayIsPause", boolPlayIsPause);
		outState.putInt("PlayIndexID", PlayIndexID);
		outState.putInt("adverURLIX", adverURLIX);
		System.out.println("onSaveInstanceState: " + String.valueOf(boolPlayIsPause));
		super.onSaveInstanceState(outState);
	}

	/**
	 * Re-attaches the receivers every time the screen returns to the front.
	 */
	@Override
	protected void onResume()
	{
		Log.i(TAG, "b03player-->onResume");
		regSYNC();
		System.out.println("onResume: " + String.valueOf(boolPlayIsPause));
		super.onResume();
	}
	/**
	 * Drops the receivers while hidden, so no UI updates arrive in the background.
	 */
	@Override
	protected void onPause()
	{
		Log.i(TAG, "b03player-->onPause");
		unregSYNC();
		super.onPause();
	}
	
	/**
	 * Forwards buffer-state broadcasts from the service to showPD.
	 */
	private BroadcastReceiver broadcastBufferReceiver =new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent bufferIntent)
		{
			showPD(bufferIntent);
		}
	};

	/**
	 * Reads "buffering" as the mode and the optional "StatusValue" as a percentage for the dialog.
	 */
	private void showPD(Intent bufferIntent) {

		String StatusValue = bufferIntent.getStringExtra("StatusValue");
		String bufferValue = bufferIntent.getStringExtra("buffering");
		int bufferIntValue;
		int StatusIntValue = 0;
		// A missing or non-numeric "buffering" value drops the whole broadcast; a missing
		// StatusValue counts as 0.
		try {
			bufferIntValue = Integer.parseInt(bufferValue);
			if (StatusValue != null)
			{StatusIntValue = Integer.parseInt(StatusValue);
			}
		} catch (NumberFormatException e) {
			Log.w(TAG, "showPD: invalid buffer values");
			return;
		}
		// The progress is applied before the switch, so a mode 0 message still sets it just before
		// the dialog closes.
		if (pdBuff!=null) pdBuff.setProgress(StatusIntValue);

		// Mode 0 closes the dialog, mode 1 opens it, mode 2 shows the play icon; other values
		// change nothing.
		switch (bufferIntValue) {
		case 0:
			if (pdBuff!=null) {
				pdBuff.dismiss();
				pdBuff = null;
			}
			break;
		case 1:
			BufferDialogue();
			break;
		case 2:
			btn_Play.setImageResource(R.drawable.btn_play);
			break;
		}
	}

	/**
	 * Creates one modal horizontal progress dialog from 0 to 100, and only if none is open; while
	 * it is open the button handler ignores presses.
	 */
	private void BufferDialogue() {
		if (pdBuff==null) {

			pdBuff = new ProgressDialog(b03player.this);
			pdBuff.setTitle(getString(R.string.str_prompt));
			pdBuff.setMessage(getString(R.string.str_b02_download));
			pdBuff.setIndeterminate(false);
			pdBuff.setMax(100);
			pdBuff.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pdBuff.setCancelable(false);
			pdBuff.show();
		}
	}

	/**
	 * Forwards progress broadcasts from the service to updateUI.
	 */
	private BroadcastReceiver broadcastReceiver =new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent serviceIntent)
		{
			updateUI(serviceIntent);
		}
	};

	private SeekBar seekBar;

	

	/**
	 * Applies one progress broadcast: bar position, titles, current index, bookmark icon, buffer
	 * dialog and time labels.
	 */
	private void updateUI(Intent serviceIntent)
	{
		String mediamax = serviceIntent.getStringExtra("mediamax");
		int seekMax;
		int seekProgress;
		int intPlayIndexID;
		try {
			seekMax = Integer.parseInt(mediamax);
			seekProgress = Integer.parseInt(serviceIntent.getStringExtra("counter"));
			// Get sync from service PlayIndexID
			intPlayIndexID = Integer.parseInt(serviceIntent.getStringExtra("PlayIndexID"));
		} catch (NumberFormatException e) {
			Log.w(TAG, "updateUI: invalid progress values");
			return;
		}
		// Broadcasts with an index outside rootArray are dropped before any view changes.
		if (rootArray == null || intPlayIndexID < 0 || intPlayIndexID >= rootArray.count()) {
			Log.w(TAG, "updateUI: PlayIndexID out of range");
			return;
		}
		// The maximum is set before the progress so the progress is not clamped against the
		// previous maximum.
		seekBar.setMax(seekMax);
		
		seekBar.setProgress(seekProgress);

		// A non-empty title from the service takes priority over the one from the list for this
		// update.
		PlayTITLE =serviceIntent.getStringExtra("PlayTITLE"); 
		if(PlayTITLE != null && !PlayTITLE.equals("")) {
			text_Title.setText(PlayTITLE);
			text_Subject.setText(getText(R.string.app_name) + " ● " + PlayTITLE);
		}
		// If change the index
		if (intPlayIndexID!=PlayIndexID)
		{
			// The service moved to another item, for example at the end of a track, so the screen
			// follows and shows it as playing.
			PlayIndexID = intPlayIndexID;
			NSArray PItemArray = (NSArray) rootArray.objectAtIndex(PlayIndexID);
			String sTitleString = PItemArray.objectAtIndex(0).toString().substring(4);
			text_Title.setText(sTitleString);
			text_Subject.setText(getText(R.string.app_name) + " ● " + sTitleString);
			boolMusicPlaying = true;
			boolPlayIsPause = false;
			btn_Play.setImageResource(R.drawable.btn_pause);

			if	(isREMOTE==1) { //remote available
				String[] names1ST = adverDict.allKeys();
				adverIX = adverIX % names1ST.length;
				ChangADV(adverIX);
				adverIX++;
			}		
			audioWebPage();

		}
		// The bookmark icon is checked only when the index differs from the last one checked,
		// which keeps database reads off most progress updates.
		if	(PlayIndexID_PRE != PlayIndexID)
		{
			if (is_bookmark()>0) btn_bookMark.setImageResource(R.drawable.ic_book_add);
			else btn_bookMark.setImageResource(R.drawable.ic_book_out);
			PlayIndexID_PRE = PlayIndexID;	
			
		}

		// Any progress update also closes a buffering dialog that is still open.
		if (pdBuff!=null) {
			pdBuff.dismiss();
			pdBuff = null;
		}
		// counter and mediamax are in milliseconds, which sectoTimeStr converts to minutes and
		// seconds.
		str_timeStart.setText(sectoTimeStr(seekProgress));
		str_timeLeft.setText("-"+sectoTimeStr(seekMax - seekProgress));
		// Kept for checkRepeat, which reads the latest value when it runs.
		int_timeLeft = seekMax - seekProgress;
		if(int_timeLeft<1000)													//	還剩下最後不到1秒鐘時，去清除全部的狀態。
		{
			// Each update under one second re-posts the check, so it runs 3 seconds after the last
			// such update.
			handler.removeCallbacks(checkRepeat);
			handler.postDelayed(checkRepeat, 3000);
		}

	}
	/**
	 * Resets the screen to a stopped state if, 3 seconds after the last update, less than half a
	 * second was left, meaning no newer progress had come in.
	 */
	private Runnable checkRepeat = new Runnable()
	{
		public void run()
		{
			// If a later update reported 500 ms or more left, the flags and labels stay as they
			// are.
			if (int_timeLeft<500) {
				seekBar.setProgress(0);
				btn_Play.setImageResource(R.drawable.btn_play);
				
				str_timeStart.setText("00:00");
				str_timeLeft.setText("00:00");
				boolMusicPlaying = false;
				boolPlayIsPause = true;
			}
			// Clears any further queued copy, so one reset at most happens per post.
			handler.removeCallbacks(checkRepeat);
		}
	};

	/**
	 * Instance flag for broadcastBufferReceiver, used by regSYNC and unregSYNC.
	 */
	boolean mBufferBroadcastIsRegistered;

	/**
	 * The argument is in milliseconds despite its name: 125000 gives 125 seconds, that is 2
	 * minutes and 5 seconds, formatted as "02:05".
	 */
	public String sectoTimeStr(int totalSecs) {
		// Integer division drops any remaining milliseconds, so 59999 gives "00:59".
		int i = totalSecs/1000;
		int minutes 	= i/60;
		int seconds 	= i%60;
		if (seconds<0)		seconds = 0;
		String timeString = String.format("%02d:%02d", minutes, seconds);
		return timeString;
	}


	/**
	 * Only user drags send a seek position; the setProgress calls in updateUI pass fromUser false,
	 * so service updates are not sent back as seeks.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser)
		{
			// Reads the bar's value, which equals progress here, in the same milliseconds as the
			// service's counter.
			int seekPos = seekBar.getProgress();
			intent.putExtra("seekpos", seekPos);
			sendBroadcast(intent);
		}

	}
	/**
	 * Touch start and stop need no action, because seeks are sent on every change.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
