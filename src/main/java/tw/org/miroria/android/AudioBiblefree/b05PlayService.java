/*
 * Plays a list of audio tracks read from a property-list file, either streamed from a configured
 * server or played from files kept in a storage folder. onStartCommand loads settings through
 * getConfig, registers the control and seek receivers, and passes the index from the intent to
 * PlayAudio. PlayAudio picks one of four routes: play a stored plain file, decrypt a stored
 * encrypted copy, download a new copy, or stream the link. Every route ends in PlayAudio_Src,
 * whose prepare leads to onPrepared, which starts playback and a one-second loop that broadcasts
 * the position and reloads the settings. Settings, the track list and the current index live in
 * fields shared by all these paths, and status reaches the UI through two reused broadcast
 * intents.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The service registers itself as the player's completion, prepared, buffering and seek listener
 * in onCreate, so every playback event comes back to the methods below.
 */
public class b05PlayService extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnSeekCompleteListener  {

	private static final String TAG = "b05PlayService";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * One player serves every track; each new source is set only after a reset.
	 */
	private MediaPlayer mediaPlayer = null;
	
	/**
	 * Copied from thisSUBJECT in initNotification and sent with each position broadcast.
	 */
	public String PlayTITLE = "";
	/**
	 * Index into rootArray of the current track; play_Prev and play_Next wrap it at both ends.
	 */
	private int PlayIndexID = 0;
	private final Handler handler = new Handler();
	private PhoneStateListener phoneStateListener;
	private TelephonyManager telephonyManager;
	/**
	 * Set only when a call paused playback that was running, so the end of a call resumes only
	 * audio the call interrupted.
	 */
	private boolean isPausedInCall = false;
	private DBOpenHelper helper = null;
	private SQLiteDatabase db = null;
	public static final String BROADCAST_ACTION = "tw.org.miroria.android.AudioBiblefree.seekprogress";
	/**
	 * The buffer broadcast carries "buffering" as "1" while busy (with a "StatusValue" percent),
	 * "0" when done, and "2" when the service is destroyed.
	 */
	public static final String BROADCAST_BUFFER = "tw.org.miroria.android.AudioBiblefree.broadcastbuffer";
	/**
	 * Both intents are reused, so an extra that is set once stays on every later broadcast until
	 * it is overwritten.
	 */
	Intent bufferIntent;
	Intent seekIntent;
	String sntSeekPos;
	int intSeekPos;
	int mediaPosition;
	private static final String dbDBNAME = "b02config.db";
	private static final int dbVERSION = 1 ;

	/**
	 * Replaced by the MediaServer setting, then substituted for the SERVERIP2 placeholder in each
	 * track link.
	 */
	private static String AudioServer = "audio-server.example" ;
	/**
	 * In getConfig, mode 1 also turns on the player's looping; at completion, any value other than
	 * 0 or 1 stops the service.
	 */
	private static int intPlayMode = 0 ;	//0:loop , 1:single , 2:normal
	/**
	 * Returned by connSvrTest when the check response does not match.
	 */
	private static final int timeOut9000 = 9000 ;
	private Timer timer = null ;
	/**
	 * Counts 100 ms ticks while connSvrTest runs; the Timer thread increments it.
	 */
	private int intTimer = 0 ;
	/**
	 * Download progress as a percent, written by the download thread and read by
	 * sendBufferingBroadcast.
	 */
	private int download_status_int = 0 ;

	/**
	 * At most one of each task is kept; starting a new one cancels the previous one.
	 */
	private download_AsyncTask download_Asy = null ;
	private fileDecode_AsyncTask fileDecode_Asy = null ;
	/**
	 * Parsed once in onCreate; each element is an array whose item 0 is the subject and item 1 the
	 * link, and both are used after their first four characters are dropped.
	 */
	private static NSArray rootArray = null ;
	private static String PlayTitleSTR = "null" ;
	private static String thisSUBJECT = "null" ;

	/**
	 * When this is longer than one character, PlayAudio first looks for stored copies under this
	 * directory.
	 */
	private static String store_extsd_path = "" ;
	/**
	 * 1 only when the setting reads exactly "1"; any other value gives 0.
	 */
	private static int saveToSDCard = 0 ;

	@Override
	public void onCreate() {
		// Creates the two broadcast intents, the settings database helper and the player, then
		// parses the track list from app-private storage. A parse failure is only printed, so
		// rootArray keeps its earlier value, which is null the first time.
		bufferIntent = new Intent(BROADCAST_BUFFER);
		seekIntent = new Intent(BROADCAST_ACTION);
		helper = new DBOpenHelper(this, dbDBNAME, null , dbVERSION) ;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnBufferingUpdateListener(this);
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.reset();
		try {
				String filename = getString(R.string.a01toa02_plist);
			InputStream ins = openFileInput(filename);
			rootArray = (NSArray) PropertyListParser.parse(ins);
			ins.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.i(TAG, "b05PlayService-->onCreate");
		super.onCreate();
	}

	/**
	 * 關閉服務
	 */
	@Override
	public void onDestroy() {
		// Releases the player, stops listening for calls, removes the notification and the pending
		// update loop, unregisters both receivers, and sends "buffering" = "2".
		Log.i(TAG, "b05PlayService-->onDestroy");
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		if (phoneStateListener != null) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
		cancelNotification();
		handler.removeCallbacks(sendUpdatesToUI);
		unregisterReceiver(UserControlReceiver);
		unregisterReceiver(broadcastReceiver);
		resetButtonPlayStopBroadcast() ;

		Log.i(TAG, "b05PlayService-->onDestroy");
		super.onDestroy();
	}
	
	public void getConfig() {

		// Reads the settings rows from the FIELDS table. It opens and closes the database on each
		// call, including each tick of sendUpdatesToUI. A key that is missing leaves its static
		// field unchanged.
		db = helper.getWritableDatabase() ;
		if( db.isOpen() ){
			Cursor c = db
					.rawQuery(
							"SELECT FIELD_NAME , FIELD_DATA FROM FIELDS WHERE FIELD_NAME IN ( 'PlayTitleSTR' , 'MediaServer' , 'playMode' , 'isPausedInCall' , 'saveToSDCard' , 'store_extsd_path' )",
							null);
			while (c.moveToNext()) {

				int iFIELD_NAME = c.getColumnIndex( "FIELD_NAME" ) ;
				int iFIELD_DATA = c.getColumnIndex( "FIELD_DATA" ) ;

				String sFIELD_NAME = c.getString( iFIELD_NAME ) ;				
				String sFIELD_DATA = c.getString( iFIELD_DATA ) ;
				
				if (sFIELD_NAME.equals( "PlayTitleSTR" )) {
					PlayTitleSTR = sFIELD_DATA ;
				}
				if (sFIELD_NAME.equals( "MediaServer" )) {
					AudioServer = sFIELD_DATA ;
				}
				if (sFIELD_NAME.equals( "saveToSDCard" )) {
					if ( sFIELD_DATA.equals( "1" ) )
						saveToSDCard = 1 ;
					else
						saveToSDCard = 0 ;
				}
				if (sFIELD_NAME.equals( "store_extsd_path" )) {
					store_extsd_path = sFIELD_DATA ;
				}

				if ( sFIELD_NAME.equals( "playMode" ) ){
					// A non-numeric playMode value throws NumberFormatException here.
					intPlayMode = Integer.parseInt( sFIELD_DATA ) ;
					if ( intPlayMode == 1 ) {
						mediaPlayer.setLooping( true ) ;
					}else {
						mediaPlayer.setLooping( false ) ;
					}
				}
			}
			c.close() ;
			db.close() ;
		}else {
			System.out.println("讀取失敗，getConfig");
		}
	}
	
	
	/**
	 * 啟動動作事件
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			Log.v(TAG, "Starting telephony");
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			Log.v(TAG, "Starting listener");
			// Any earlier listener is detached first, so repeated start commands leave only one
			// listener.
			if (phoneStateListener != null) {
				telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
			phoneStateListener = new PhoneStateListener() {

				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					Log.v(TAG, "Starting CallStateChange");
					switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						if (mediaPlayer != null) {
							if (isPausedInCall) {
								isPausedInCall = false;
								playMedia();
							}
						}
						break;
					// Off-hook and ringing both pause the audio, but only if it is playing.
					case TelephonyManager.CALL_STATE_OFFHOOK:
					case TelephonyManager.CALL_STATE_RINGING:
						if (mediaPlayer != null && mediaPlayer.isPlaying()) {
							pauseMedia();
							isPausedInCall = true;
						}
						break;
					}
				}
			};
			// An exception anywhere in the call-listening setup is swallowed, so playback setup
			// still goes ahead.
			telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
		}

		// The settings must load before initNotification reads PlayTitleSTR and before PlayAudio
		// uses the server and storage path.
		getConfig() ;
		
		initNotification();
		registerReceiver(broadcastReceiver, new IntentFilter(b03player.BROADCAST_SEEKBAR));
		registerReceiver(UserControlReceiver, new IntentFilter(b03player.BROADCAST_USERCRL));

		// If audio is already playing, the current track is kept and the PlayIndexID extra is
		// ignored. A restart by the system brings no intent, and nothing is played.
		if (mediaPlayer.isPlaying() || intent == null) {

		} else {
			PlayIndexID = 0;

			// The index arrives as a string extra; a missing extra or one that is not a number
			// throws here.
			PlayIndexID = Integer.parseInt( intent.getExtras().getString( "PlayIndexID" ) ) ;
			System.out.println("220 PlayIndexID" + intent.getExtras().getString( "PlayIndexID" ) ) ;
			PlayAudio(PlayIndexID);

			Log.i(TAG, "b05PlayService-->onStartCommand");
		}
		
		return super.onStartCommand(intent, flags, 0);
	}
	
	public int connSvrTest( String AudioSvr ) throws Exception {

		// Starts a tick counter (first tick after 10 ms, then every 100 ms), fetches the check
		// document and parses it as a dictionary. It returns the tick count, an elapsed time in
		// roughly 100 ms units, when the body is exactly 365 characters long, and 9000 otherwise.
		// Network and parse errors reach the caller, but the finally block always disconnects and
		// cancels the timer.
		timer = new Timer( true ) ;
		timer.schedule( new timerTask(), 10, 100);
		intTimer = 0 ;

		String urlString = String.format("http://%s/xmlapps/servercheck.xml", AudioSvr );
		URL url = new URL( urlString ) ;
		String resultKeyAry [] = null ;
		InputStream in = null ;
		String sts = "" ;

		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setReadTimeout( 5000 /* milliseconds */);
		try {
		        in = new BufferedInputStream(urlConnection.getInputStream());
		        sts = convertStreamToString( in ) ;
				NSDictionary rootDict = (NSDictionary)PropertyListParser.parse(  sts.getBytes() ) ;
				resultKeyAry = rootDict.allKeys() ;
		} finally {
		    urlConnection.disconnect();
			timer.cancel();
			System.out.println( "connSvrTest: ok" + urlString + String.valueOf( resultKeyAry == null ? 0 : resultKeyAry.length ) )  ;
		}
		if( sts.length() == 365 ){
			return intTimer ;
		}
		else
			return timeOut9000 ;

	}

	public String convertStreamToString( InputStream is ) throws IOException {
	    // Decodes the stream as UTF-8 in 1024-character chunks and always closes it; a null stream
	    // gives "".
	    if (is != null) {
	        Writer writer = new StringWriter();

	        char[] buffer = new char[1024];
	        try {
	            Reader reader = new BufferedReader(
	                    new InputStreamReader(is, "UTF-8"));
	            int n;
	            while ((n = reader.read(buffer)) != -1) {
	                writer.write(buffer, 0, n);
	            }
	        } finally {
	            is.close();
	        }
	        return writer.toString();
	    } else {        
	        return "";
	    }		
	}


	/**
	 * 接收使用者控制
	 */
	private final BroadcastReceiver UserControlReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles "prev", "play", "pause" and "next" and ignores any other value; a missing
			// extra is null and throws at the first equals.
			String userCTRL = intent.getStringExtra("userCTRL");

			Log.i(TAG, intent.getStringExtra("userCTRL"));
			
			if (userCTRL.equals("prev")) {
				System.out.println("if (userCTRL.equals('prev')):171") ;
				play_Prev();
			} else if (userCTRL.equals("play")) {
				// Starts the player without checking its state, unlike "pause".
				mediaPlayer.start();
			} else if (userCTRL.equals("pause")) {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
			} else if (userCTRL.equals("next")) {
				play_Next();
			}
		}
	};

	/**
	 * seek bar更新
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateSeekPos(intent);
		}
	};

	public void updateSeekPos(Intent intent) {
		// Seeks only while playing, so a seek sent to a paused player is ignored. The update loop
		// is removed and then rescheduled, so the next position broadcast comes one second after
		// the seek.
		int seekPos = intent.getIntExtra("seekpos", 0);
		if (mediaPlayer.isPlaying()) {
			handler.removeCallbacks(sendUpdatesToUI);
			mediaPlayer.seekTo(seekPos);
			setupHandler();
		}
	}

	/**
	 * 播放媒體
	 * 
	 * @param index
	 */
	private void PlayAudio(int index) {

		// Routes the track. With a storage path set, DownLoadTrue returns null once it has started
		// playback or decryption itself, and this method then stops. Otherwise it returns download
		// details, which are used only when online and saveToSDCard is 1; when online without
		// those details, the link is streamed. When offline, only a toast is shown.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.reset();

		PlayIndexID = index;
		// Throws if rootArray is null or the index is out of range; play_Prev and play_Next keep
		// the index in range.
		NSArray PItemArray = (NSArray) rootArray.objectAtIndex(index);

        String oMarkServer = "SERVERIP2" ;
		String strAudioLink = PItemArray.objectAtIndex(1).toString();
		strAudioLink = strAudioLink.substring(4);
		strAudioLink = strAudioLink.replace(oMarkServer, AudioServer);
		System.out.println("211," + strAudioLink);


		thisSUBJECT = PItemArray.objectAtIndex(0).toString();
		thisSUBJECT = thisSUBJECT.substring(4);


		NSArray DownInfo = null ;
		
		if ( store_extsd_path.length() > 1 ) {
			Log.i(TAG, "498 ========== store_extsd_path : " + store_extsd_path);
			DownInfo = DownLoadTrue( PItemArray );
			if(DownInfo ==null)
				return;
		}
		
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (!DCSTools.haveInternet(connManager)) {
			Toast.makeText(this, getString(R.string.str_offline),Toast.LENGTH_LONG).show();
		} else {
			if( DownInfo != null && saveToSDCard == 1 ){
				Log.i(TAG, "520 ========== DownLoadFile : " + saveToSDCard );
				DownLoadFile( DownInfo );
			}else {
				sendBufferingBroadcast();
				Log.i(TAG, "541 ========== strAudioLink : " + strAudioLink );
		    	PlayAudio_Src( strAudioLink );
			}
		}
	}

	private void PlayAudio_Src( String strAudioLink ){
		// Refreshes the notification with the current subject, then prepares the given URL or file
		// path from a reset player.
		initNotification();
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		mediaPlayer.reset();

		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			mediaPlayer.setDataSource(strAudioLink);
			// prepare() runs synchronously, and onPrepared then starts playback. On an error no
			// onPrepared follows and nothing plays: the buffering state is cleared and the failure
			// shown.
			mediaPlayer.prepare();
		} catch (IllegalArgumentException | IllegalStateException | IOException e) {
			e.printStackTrace();
			sendBufferCompleteBroadcast();
			Toast.makeText( this , "檔案存取失敗！\r\n" , Toast.LENGTH_LONG ).show();
		}

	}

	public NSArray DownLoadTrue(NSArray b2ndArray) {

		NSArray PathInfo = null ;

		// Derives the stored name from the link before server substitution, so the name does not
		// change when the server setting changes. The name is the MD5 of the link plus the text
		// after its last dot; for ".../a.mp3" that is "<md5>.mp3", and with no dot the whole link
		// becomes the suffix.
		String VideoSRC = b2ndArray.objectAtIndex(1).toString();
		VideoSRC = VideoSRC.substring( 4 ) ;
        String subName = VideoSRC.substring( VideoSRC.lastIndexOf( "." )+1, VideoSRC.length() ) ;

		String strfilesPath = DCSTools.getMD5( VideoSRC.getBytes() ) + "." + subName;

        String urlFILE = VideoSRC.replace( "SERVERIP2", AudioServer );
		Log.i(TAG, "585 ========== urlFILE : " + urlFILE);
		
		String fileSTORE = strfilesPath;
		String sotrePATH = store_extsd_path + "/";

		System.out.println("592 fileSTORE:  " + fileSTORE);
		System.out.println("593 sotrePATH:  " + sotrePATH);

		File exfile = new File(sotrePATH, fileSTORE);
		System.out.println("597 exfile:  " + exfile.toString());

		// A plain copy plays at once and the method returns null.
		if (exfile.exists()) {
			PlayAudio_Src(exfile.toString());
		} else { //*** 判斷是否有加密檔可解密
			File exfile_E = new File(sotrePATH, fileSTORE + DCSTools.subNencCase);
			System.out.println("608 exfile:  " + exfile_E.toString());
			if (exfile_E.exists()) {
				System.out.println("630 文件解密:  " + exfile_E.toString());
				try {
					if ( fileDecode_Asy != null) {
			        	fileDecode_Asy.cancel(true);
			        	fileDecode_Asy = null;
			        }

			        fileDecode_Asy = new fileDecode_AsyncTask();
			        // Decryption runs in the background and plays the result itself; if starting
			        // it throws, the method goes on to return download details.
			        fileDecode_Asy.execute( exfile_E.toString(), exfile.toString() );
					return null ;
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			// Packs the download URL, file name and directory, in the order DownLoadFile reads
			// them.
			PathInfo = new NSArray( 3 ) ;
			PathInfo.setValue( 0 , new NSString( urlFILE ) ) ;
			PathInfo.setValue( 1 , new NSString( fileSTORE ) ) ;
			PathInfo.setValue( 2 , new NSString( sotrePATH ) ) ;
		}

		return PathInfo ;
	}


	public void DownLoadFile(NSArray DownInfo) {

		String urlFILE = DownInfo.objectAtIndex(0).toString();
		String fileSTORE = DownInfo.objectAtIndex(1).toString();
		String sotrePATH = DownInfo.objectAtIndex(2).toString();

		if ( download_Asy != null) {
        	download_Asy.cancel(true);
        	download_Asy = null;
        }

        download_Asy = new download_AsyncTask();
        // The fourth argument is only stored in batchDOWN.
        download_Asy.execute(urlFILE, fileSTORE, sotrePATH  , "1"  );
    }
    /**
     * Downloads into "<name>_down", resuming from its current size; on success onPostExecute
     * renames it to the final name, writes an encrypted copy and plays the plain file.
     */
    class download_AsyncTask extends AsyncTask<String, Boolean, Integer>{

        File exfile = null ;
        long dow_lenghtOfFile = 0 ;
        String batchDOWN ;
        String CACHE_NAME = "" ;
        String STORE_NAME = "" ;
        RandomAccessFile outStream;

        /**
         * Returns 1 when the file is complete or already present, and 0 on failure.
         */
        @SuppressLint("WorldWriteableFiles")
		@Override
        protected Integer doInBackground(String... params) {
            String urlFILE = params[ 0 ] ;
            String fileSTORE = params[ 1 ] ;
            String sotrePATH = params[ 2 ] ;
            batchDOWN = params[ 3 ] ;

            int result = 0 ;
            File PREpath = new File( sotrePATH ) ;
            PREpath.mkdirs() ;

            File exfile = new File( sotrePATH , fileSTORE  ) ;
            STORE_NAME = exfile.toString() ;

            // An existing final file counts as success without any network use.
            if ( exfile.exists() )
            	return 1 ;
        	else {
        		long sotreSTAT = 0 ;
                File exfile1 = new File( sotrePATH , fileSTORE + "_down" ) ;
                CACHE_NAME = exfile1.toString() ;
                if ( exfile1.exists() ) {
                	// The resume offset is the size of the partial file; for example, 300000 bytes
                	// gives "bytes=300000-".
                	sotreSTAT = exfile1.length() ;
                }
                try {

					URL url = new URL(urlFILE);
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					// This first connection only reads the total length. A partial file at least
					// that long counts as complete; an unknown length (-1) never does.
					long lenghtOfFile = urlConnection.getContentLength();
					urlConnection.disconnect();

					Log.v("ola_log", "897--lenghtOfFile " + lenghtOfFile);
					Log.v("ola_log", "897--sotreSTAT    " + sotreSTAT);

					if ( lenghtOfFile >= 0 && sotreSTAT >= lenghtOfFile ) {
						Log.v("ola_log", "897--if ( sotreSTAT >= lenghtOfFile )");
						Log.v("ola_log", "897--若巳經下載了，就不要重履下載");
						return 1 ;
					}

        		    urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestProperty("User-Agent", "NetFox");
					urlConnection.setRequestProperty("RANGE", String.format("bytes=%d-", sotreSTAT));
					Log.v("ola_log", "RANGE: "+String.format("bytes=%d-", sotreSTAT));
					Log.v("ola_log", "urlConnection.getResponseCode()" + urlConnection.getResponseCode());
					// Only a 206 partial reply is accepted; a full 200 reply counts as a failure.
					if ( urlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
						Log.v("ola_log", "897--連線測試 "+"失敗" + urlFILE);
						return 0 ;
					}

					InputStream in = new BufferedInputStream( urlConnection.getInputStream() ) ;
					long saveDown = 0 ;
					outStream = new RandomAccessFile(exfile1, "rw");
					// Writing starts at the offset, so new bytes follow the data already saved.
					outStream.seek( sotreSTAT );
			        byte[] dataArray = new byte[1024];
			        int count = 0;
					while (( count = in.read(dataArray) ) != -1 )
					{

					  outStream.write(dataArray, 0, count);
					  saveDown += count ;
					  // Example: with a length of 1000000, an offset of 300000 and 200000 bytes
					  // saved now, the progress is 50.
					  download_status_int = (int)( ( saveDown + sotreSTAT ) *100 / lenghtOfFile ) ;
					  sendBufferingBroadcast() ;

					}

					in.close();
					outStream.close();
					result = 1 ;
				} catch (IOException e) {
					e.printStackTrace();
					result = 0 ;
					try {
						if( outStream != null)
			        	outStream.close() ;
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
        	}
            return result ;
        }

        @Override   //*** 非同步完成後回主執行緒
        protected void onPostExecute(Integer result) {
        	// Runs on the main thread and clears the buffering state first.
        	sendBufferCompleteBroadcast() ;
        	File exfile = new File( CACHE_NAME ) ;
        	File exfile_play = new File( STORE_NAME ) ;
            if ( result == 1 ) {
            	// Renaming and playing happen only when the partial file exists; a file that was
            	// already complete at start has none.
            	if ( exfile.exists() ) {
            		exfile.renameTo( exfile_play ) ;
            		try {
						// This 500 ms pause blocks the main thread before the encrypted copy is
						// written.
						Thread.sleep( 500 ) ;
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
            		try {
						DCSTools.encode( STORE_NAME, STORE_NAME + DCSTools.subNencCase, DCSTools.crypt_key ) ;
					} catch (Exception e) {
						e.printStackTrace();
					}

					Log.v("ola_log", "1024--PlayAudio_Src" + exfile_play.toString());
            		PlayAudio_Src( exfile_play.toString() ) ;
            	}
            }
            else
            	Toast.makeText( b05PlayService.this, "檔案存取失敗！\r\n" , Toast.LENGTH_LONG ).show();


        }

    }

    /**
     * Decrypts the stored encrypted copy into the plain file path, then plays it; a failure shows
     * a toast.
     */
    class fileDecode_AsyncTask extends AsyncTask<String, Boolean, Integer>{

    	String desFILE = "" ;
        protected Integer doInBackground(String... params) {
            int result = 0;
            String srcFILE = params[ 0 ] ;
            desFILE = params[ 1 ] ;
            try {
				DCSTools.decode( srcFILE, desFILE, DCSTools.crypt_key ) ;
				result = 1 ;
			} catch (Exception e) {
				e.printStackTrace();
				result = 0;
			}
            return result ;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if( result == 1)
				PlayAudio_Src( desFILE ) ;
            else
            	Toast.makeText( b05PlayService.this, "檔案存取失敗！\r\n" , Toast.LENGTH_LONG ).show();


        }
    }
	/**
	 * Each tick broadcasts the position, reloads the settings and reposts itself a second later,
	 * so it repeats until removeCallbacks stops it.
	 */
	private final Runnable sendUpdatesToUI = new Runnable() {
		@Override
		public void run() {
			LogMediaPosition();
			getConfig() ;
			handler.postDelayed(this, 1000);
		}
	};

	private void setupHandler() {
		// Removing first keeps at most one loop pending.
		handler.removeCallbacks(sendUpdatesToUI);
		handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
	}

	private void LogMediaPosition() {
		// Sends nothing while paused. The position and duration are in milliseconds and are sent
		// as strings.
		if (mediaPlayer.isPlaying()) {
			mediaPosition = mediaPlayer.getCurrentPosition();
			seekIntent.putExtra("counter", String.valueOf(mediaPosition));
			seekIntent.putExtra("mediamax", String.valueOf(mediaPlayer.getDuration()));
			seekIntent.putExtra("PlayIndexID", String.valueOf(PlayIndexID));
			seekIntent.putExtra("PlayTITLE", PlayTITLE);
			sendBroadcast(seekIntent);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		// Mode 1 rewinds and restarts, mode 0 moves to the next track (wrapping to 0), and any
		// other mode stops the updates and the service.
		if ( intPlayMode == 1 ){
			mediaPlayer.seekTo(0);
			playMedia();
		} else if ( intPlayMode == 0 ){
			try {
				play_Next();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			stopMedia();
			stopSelf();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Reached only after a successful prepare in PlayAudio_Src.
		sendBufferCompleteBroadcast();
		playMedia();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	private void playMedia() {
		Log.v(TAG, "Play Media");
		// Starting playback also restarts the one-second update loop.
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			setupHandler();
		}
	}

	public void pauseMedia() {
		// The update loop keeps running, but LogMediaPosition stays silent while paused.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
	}

	private void stopMedia() {
		// Only stops the position updates; the player itself is left untouched.
		handler.removeCallbacks(sendUpdatesToUI);
	}

	public class timerTask  extends TimerTask  {

	    public void run() {
	    	// Runs on the Timer thread started by connSvrTest.
	    	intTimer ++ ;
	    	System.out.println( "timerTask: " + String.valueOf( intTimer ) ) ;

	    }
	}


	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// After a seek that leaves the player paused, such as the rewind in mode 1, playback
		// restarts and a short toast is shown.
		if ( mediaPlayer.isPlaying() ) {}
		else {
			playMedia();
			Toast.makeText( this , "SeekComplete" , Toast.LENGTH_SHORT ).show() ;

		}
	}

	private void sendBufferingBroadcast() {
		bufferIntent.putExtra("buffering", "1");
		// Sends the current download percent along with the busy flag.
		bufferIntent.putExtra("StatusValue", String.format("%d", download_status_int) );
		sendBroadcast(bufferIntent);
	}

	private void sendBufferCompleteBroadcast() {
		bufferIntent.putExtra("buffering", "0");
		sendBroadcast(bufferIntent);
	}

	private void resetButtonPlayStopBroadcast() {
		bufferIntent.putExtra("buffering", "2");
		sendBroadcast(bufferIntent);
	}

	private void play_Prev() {
		// Wraps around: with 10 tracks, index 0 goes to 9; in play_Next, 9 goes back to 0.
		if (PlayIndexID > 0) {
			PlayIndexID--;
		} else {
			PlayIndexID = rootArray.count() -1;
		}
		PlayAudio(PlayIndexID);
	}

	private void play_Next() {
		if (PlayIndexID < rootArray.count() - 1) {
			PlayIndexID++;
		} else {
			PlayIndexID = 0;
		}
		PlayAudio(PlayIndexID);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}

	private void initNotification() {

		// Posts an ongoing notification that opens b03player when tapped. The title drops the
		// first four characters of PlayTitleSTR, so its default "null" gives an empty suffix, and
		// a value shorter than four characters throws.
		CharSequence tickerText = getString( R.string.app_name );
		long when = System.currentTimeMillis();

		Notification notification = new Notification( R.drawable.ic_launcher,
													 tickerText,
													 when);

		notification.flags = Notification.FLAG_ONGOING_EVENT;

		Context context = getApplicationContext();
		CharSequence contentTitle = getString( R.string.app_name ) + " ●" + PlayTitleSTR.substring( 4 ) ;
		CharSequence contentText = thisSUBJECT;
		PlayTITLE = thisSUBJECT;
		Intent notificationIntent = new Intent( this, b03player.class );
		PendingIntent contentIntent = PendingIntent.getActivity(	context,
																		0,
																		notificationIntent,
																		PendingIntent.FLAG_UPDATE_CURRENT );
		notification.setLatestEventInfo( context,
				 contentTitle,
				 contentText,
				 contentIntent);
		((NotificationManager) getSystemService( NOTIFICATION_SERVICE ))
				.notify( NOTIFICATION_ID, notification);
	}

	private void cancelNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
	}

}
