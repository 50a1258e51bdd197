/*
 * Static and instance helpers shared across the app: broadcast action names and constants, an HTTP
 * reachability check, a CACHE_PLIST name-to-text cache stored through a DBOpenHelper's database, a
 * file transform that reverses full 1024-byte blocks, MD5 hex naming, and file copies from assets,
 * app storage or the installed APK. The cache methods open and close the database on every call,
 * so they hold no connection between calls. copyFile, getSystemTime and copyZipFile are instance
 * methods and need a DCSTools object, while the rest are static.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DCSTools {
	public final static String PACKAGE_NAME = "tw.org.miroria.android.AudioBiblefree";

	public final static String BROADCAST_ACTION = "tw.org.miroria.android.AudioBiblefree.seekprogress";
	public final static String BROADCAST_SEEKBAR = "tw.org.miroria.android.AudioBiblefree.sendseekbar";
	public final static String BROADCAST_USERCRL = "tw.org.miroria.android.AudioBiblefree.controlevent";
	public final static String BROADCAST_BUFFER = "tw.org.miroria.android.AudioBiblefree.broadcastbuffer";
	public final static String miroriaVideoURL = "http://video.example/googleanalytics4audioapps.html";

	public final static String AUDIOPLAY_SERVICE = "tw.org.miroria.android.AudioBiblefree.b05PlayService";

	public final static String AdveServer = "http://ads.example/admin/androidad_out.php";
	public final static String menuServer = "http://menu.example/";

	public final static String AUDIO_PATH = "/audio_AudioBible";
	public final static String HeadOf_CacheFile = "Cache_";
	
	/**
	 * Mutable global flag read by encode and decode; while it is true, decode writes nothing at
	 * all.
	 */
	public static boolean  inDEVedit = false;
	
	/**
	 * Cipher name shared by getKey and the cipher branches of encode and decode.
	 */
	private static String Algorithm = "DES"; 
	public final static byte[] crypt_key = "00000000".getBytes();
	public static String subZencName = ".zip.enc";
	public static String subNencCase = ".enc";
	public static int var_FONT_SIZE = 20;
	
  /**
   * Returns true only when the server answers 200 or 206; any other status, a malformed address or
   * an I/O error gives false, and exceptions are printed rather than thrown.
   */
  public static boolean chcheck_Connect(String json_addr){
	  
		Log.v("ola_log", "－－－－－連線檢查－－－－－ " + json_addr);
		URL url = null;
		boolean check = false;
		try {
				url = new URL(json_addr);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				// Only a read timeout of 6000 ms is set here; connecting uses the connection's
				// default timeout.
				urlConnection.setReadTimeout(6000);


			Log.v("ola_log", "urlConnection.getResponseCode()" + urlConnection.getResponseCode());
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK || urlConnection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ){

				urlConnection.disconnect();				
				check = true;
			}
			else {
				urlConnection.disconnect();
				Log.v("ola_log", "－－－－－連線失敗－－－－－ " + json_addr);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return check;
	}  
  
  /**
   * Builds a cache file name as "Cache_" + the 32-character MD5 hex of a fixed key string +
   * ".zip.enc", so every call returns the same name.
   */
  public static String play_ac(){
		String Key = "111111" ;		
		String play_ac_str = HeadOf_CacheFile + getMD5(Key.getBytes()) + subZencName ;
		return play_ac_str;
  }
  
  /**
   * INSERT OR REPLACE swaps out any row that the new row would clash with on a unique constraint
   * rather than failing. The table CACHE_PLIST must already exist in the helper's database.
   */
  public static void savePLIST(DBOpenHelper DBhelper, String json_addr_md5 , String dataPLIST){
	    System.out.println(" DCSTools.savePLIST " + json_addr_md5);

    	String b02SQL = "INSERT OR REPLACE INTO CACHE_PLIST (CACHE_NAME, ACCESS_PLIST) VALUES ( ? ,  ? )";
		
        SQLiteDatabase db = DBhelper.getWritableDatabase();
        db.execSQL(b02SQL, new Object[] { json_addr_md5, dataPLIST });
        db.close();		    
  }
  
  /**
   * Returns null when no row has this CACHE_NAME; if several rows match, the loop keeps the last
   * one read.
   */
  public static String getsPLIST(DBOpenHelper DBhelper, String json_addr_md5){
	    System.out.println(" DCSTools.getsPLIST " + json_addr_md5);

    	String b03SQL = "SELECT ACCESS_PLIST FROM CACHE_PLIST WHERE CACHE_NAME = ? ";
		String sACCESS_PLIST = null;
        SQLiteDatabase db = DBhelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(b03SQL, new String[] { String.valueOf(json_addr_md5) });
        while (cursor.moveToNext()) {  
            int iACCESS_PLIST = cursor.getColumnIndex("ACCESS_PLIST");  
            sACCESS_PLIST = cursor.getString(iACCESS_PLIST);  
        }
        cursor.close();
        db.close();
        return  sACCESS_PLIST;
  }
  

	/**
	 * Each call returns the encoded bytes of a newly generated random key for Algorithm.
	 */
	@SuppressLint("TrulyRandom")
	public static byte[] getKey() throws Exception {
		KeyGenerator keygen = KeyGenerator.getInstance(Algorithm); // 產生金鑰
		SecretKey deskey = keygen.generateKey(); // 產生密匙
		return deskey.getEncoded(); // 返回密匙數據
	}

	/**
	 * Swaps from both ends toward the middle in place; null, empty and one-byte arrays are left
	 * unchanged. Example: {1,2,3,4,5} becomes {5,4,3,2,1}, with the middle 3 never moved.
	 */
	public static void reverse(byte[] array) {
		if (array == null) {
			return;
		}
		int i = 0;
		int j = array.length - 1;
		byte tmp;
		while (j > i) {
			tmp = array[j];
			array[j] = array[i];
			array[i] = tmp;
			j--;
			i++;
		}
	}

	/**
	 * 加密
	 */
	@SuppressLint("SdCardPath")
	public static void encode(String enfile, String defile, byte[] key) throws Exception {
		// For a non-empty source path the key is not used. A 2500-byte file is written as 1024
		// reversed, 1024 reversed, then 452 bytes unchanged. Reversing twice restores a block, so
		// running the same loop again restores the file, as long as the reads split it at the same
		// points.
		if (enfile.length() > 0 ) {
			byte buffer[] = new byte[1024];
			FileInputStream in = new FileInputStream(enfile);
			OutputStream out = new FileOutputStream(defile);
			int i;
			// full 1024-byte blocks are stored reversed
			while ((i = in.read(buffer)) != -1) {
				if (i == 1024) {
					reverse(buffer);
				}
				out.write(buffer, 0, i);
			}
			out.close();
			in.close();
		} else if(inDEVedit == false){
				SecretKey deskey = new SecretKeySpec(key, Algorithm);
				Cipher c = Cipher.getInstance(Algorithm);
				c.init(Cipher.ENCRYPT_MODE, deskey);
				byte buffer[] = new byte[1024];
				FileInputStream in = new FileInputStream(enfile);
				OutputStream out = new FileOutputStream(defile);
				CipherInputStream cin = new CipherInputStream(in, c);
				int i;
				while ((i = cin.read(buffer)) != -1) {
					out.write(buffer, 0, i);
				}
				out.close();
				cin.close();
		}else{ // development mode: only rename
				File HXenfile = new File(enfile);
				File HXdefile = new File(defile);
				HXenfile.renameTo(HXdefile);
		}
	}

	/**
	 * 解密
	 */
	public static void decode(String enfile, String defile, byte[] key) throws Exception {
				// With inDEVedit true this method returns without creating defile.
				if(inDEVedit == false){
						// Same block-reversal loop as encode, so it undoes encode's non-empty-path
						// output.
						if (enfile.length() > 0 ) {
							byte buffer[] = new byte[1024];
							FileInputStream in = new FileInputStream(enfile);
							OutputStream out = new FileOutputStream(defile);
							int i;
							// full 1024-byte blocks are stored reversed
							while ((i = in.read(buffer)) != -1) {
								if (i == 1024) {
									reverse(buffer);
								}
								out.write(buffer, 0, i);
							}
							out.close();
							in.close();
						}else{ 
						SecureRandom sr = new SecureRandom();
						DESKeySpec ks = new DESKeySpec(key);
						SecretKeyFactory factroy = SecretKeyFactory.getInstance(Algorithm);
						SecretKey sk = factroy.generateSecret(ks);
						Cipher c = Cipher.getInstance(Algorithm);
						c.init(Cipher.DECRYPT_MODE, sk, sr);
						byte buffer[] = new byte[1024];
						FileInputStream in = new FileInputStream(enfile);
						OutputStream out = new FileOutputStream(defile);
						CipherOutputStream cout = new CipherOutputStream(out, c);
						int i;
						while ((i = in.read(buffer)) != -1) {
							cout.write(buffer, 0, i);
						}
						cout.close();
						in.close();
					}	
				}
	}

	
  /**
   * Turns the 16-byte MD5 digest into 32 lowercase hex characters, high nibble first; returns null
   * if the digest cannot be computed.
   */
  public static String getMD5(byte[] source) {  
      String s = null;  
      char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', 
    		  '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };  
      try {  
          java.security.MessageDigest md = java.security.MessageDigest  
                  .getInstance("MD5");  
          md.update(source);  
          byte tmp[] = md.digest();  
          char str[] = new char[16 * 2];  
          int k = 0;  
          for (int i = 0; i < 16; i++) {  
              byte byte0 = tmp[i];  
              // The byte is sign-extended to int before the shift, so the mask is needed: byte
              // 0xAB (-85) becomes 0xFFFFFFAB, >>>4 gives 0x0FFFFFFA, and & 0xf gives 0xA ('a');
              // the next line gives 0xB ('b').
              str[k++] = hexDigits[byte0 >>> 4 & 0xf];  
              str[k++] = hexDigits[byte0 & 0xf];  
          }  
          s = new String(str);  
  
      } catch (Exception e) {  
          e.printStackTrace();  
      }  
      return s;  

  } 
  
  /**
   * Needs an active network that is both connected and available; a missing active network counts
   * as no internet.
   */
  public static boolean haveInternet(ConnectivityManager totalConnMan) {
	    NetworkInfo info = totalConnMan.getActiveNetworkInfo();
	    if (info == null || !info.isConnected()) {
	      return false;
	    }
	    if (!info.isAvailable()) {
	      return false;
	    }
	    return true;
	}


  	@SuppressLint("WorldWriteableFiles")
	public static void copyAMFile(String SRC_NAME, String TAR_NAME, AssetManager am, Context SRC_context)  {
		try {
			InputStream  intStream  = am.open(SRC_NAME);
			OutputStream outStream = SRC_context.openFileOutput(TAR_NAME, Context.MODE_PRIVATE);
			byte[] buf = new byte[1024];
			int noOfBytes = 0;

			while ((noOfBytes = intStream.read(buf)) != -1) {
				outStream.write(buf, 0, noOfBytes);
			}
			outStream.close();
			intStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
  	}
  	

  	@SuppressLint("WorldWriteableFiles")
	public int copyFile(String SRC_NAME, String TAR_NAME, Context SRC_context) throws IOException {
  		int result = 0;
  		if (SRC_NAME.equals("")){
  			return result;
  		}
  		System.out.println(String.format("DCSTools copyFile %s =>  %s", SRC_NAME,TAR_NAME));
			InputStream intStream;
		  
  		// A separator after position 0 marks a filesystem path: "dir/a.mp3" gives path "dir/" and
  		// file "a.mp3". A name like "/a.mp3" has its separator at 0, so it is taken as a private
  		// app file name instead.
  		if (SRC_NAME.lastIndexOf(File.separatorChar) > 0){ //相對路徑指定
  				String fileSTORE = SRC_NAME.substring(SRC_NAME.lastIndexOf(File.separatorChar) + 1, SRC_NAME.length());
  				String sotrePATH = SRC_NAME.substring(0, SRC_NAME.lastIndexOf(File.separatorChar) + 1);
  				System.out.println(String.format("fileSTORE %s", fileSTORE));
  				System.out.println(String.format("sotrePATH %s", sotrePATH));
  		        File SRC_NAME_FILE = new File(sotrePATH, fileSTORE);
  		        if(SRC_NAME_FILE.exists() == false){
  		        	System.out.println("File Not Found: " + SRC_NAME_FILE.toString());
  		        	return 0;
  		        }
  				intStream = new FileInputStream(SRC_NAME);
  		}else{ //APP內檔案指定
  				intStream = SRC_context.openFileInput(SRC_NAME);
  		}
  		
  		OutputStream outStream;
  		// Same rule for the target: a separator after position 0 writes to that path, and anything
  		// else writes to a private app file that is replaced.
  		if (TAR_NAME.lastIndexOf(File.separatorChar) > 0){ //相對路徑指定
					outStream = new FileOutputStream(TAR_NAME);
			}else{ //APP內檔案指定
					outStream = SRC_context.openFileOutput(TAR_NAME, Context.MODE_PRIVATE);
			}  		
  		
  		
			try {
				byte[] buf = new byte[1024];
				int noOfBytes = 0;

				
				while ((noOfBytes = intStream.read(buf)) != -1) {
					outStream.write(buf, 0, noOfBytes);
				}
				outStream.close();
				intStream.close();
				result = 1;
			} catch (Exception e) {
					e.printStackTrace();
			} 

  		return result;
  	}

	@SuppressLint("SimpleDateFormat")
	public String getSystemTime() {
		SimpleDateFormat formatter;
		formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String strTODAY = formatter.format(curDate);
		return strTODAY;
	}
	
	/**
	 * Keeps the first segment as it is and UTF-8 URL-encodes every later "/" segment. For example,
	 * "a/b c/d&e" gives "a/b+c/d%26e", and the final replaces turn it into "a/b%20c/d&e". split
	 * drops trailing empty segments, so "a/b/" comes back as "a/b".
	 */
	public static String WebAddressFormat(String SourceAddr) {

		String[] names = SourceAddr.split("/");

		String SourceAddrUTF8 = "";
		int Jx = 0;
		for (String name : names) {
			System.out.println(name);
			if(Jx > 0){
				try {
					SourceAddrUTF8 = SourceAddrUTF8 + "/" + URLEncoder.encode(name ,"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					}				
			}else{
				SourceAddrUTF8 = name;
			}
			Jx++;
		}
		
		// URLEncoder writes spaces as "+", so they become "%20"; an encoded "&" is put back as a
		// literal. A literal "+" in the input was already encoded as %2B, so it is not affected.
		return SourceAddrUTF8.replace("+", "%20").replace("%26", "&");

	}	

	/**
	 * Reads "assets/" + SRC_NAME straight from the installed package file of PackageName, not
	 * through AssetManager, and writes it to the filesystem path TAR_NAME. An empty SRC_NAME
	 * returns without doing anything.
	 */
	public void copyZipFile(PackageManager pm , String PackageName, String SRC_NAME, String TAR_NAME) throws IOException {
		 if (SRC_NAME.equals("")){
	  			return ; 
	  		  }

		    String apkFile = null;
			try {
				apkFile = pm.getApplicationInfo(PackageName, 0).sourceDir;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			//加载这个apk文件，就可以获取apk里面所有文件信息了
			 ZipFile zipFile = new ZipFile(apkFile); 

			 ZipEntry  entry = zipFile.getEntry("assets/" +  SRC_NAME) ;
			 InputStream myInput = zipFile.getInputStream(entry);

 			   // The destination is TAR_NAME: "a/b.txt" gives directory "a/" and file "b.txt". Any
 			   // existing file is deleted first and missing directories are created.
 			   String fileSTORE = TAR_NAME.substring(TAR_NAME.lastIndexOf(File.separatorChar) + 1, TAR_NAME.length());
 			   String sotrePATH = TAR_NAME.substring(0, TAR_NAME.lastIndexOf(File.separatorChar) + 1);
  			   File exfile = new File( sotrePATH + fileSTORE);
  			   System.out.println("----- copyFile " + exfile.toString());
  			   if(exfile.exists()){	   
  			    	exfile.delete();
  			   }
  			   File PRexfile = new File( sotrePATH);
  			   PRexfile.mkdirs();
  			   
			   OutputStream myoutput = new FileOutputStream(exfile.toString());
			   
			   byte[] buffer = new byte[1024];
			   int length;
			   // The loop stops when read returns -1, the end-of-stream value; each chunk read is
			   // written out at its actual length.
			   while((length = myInput.read(buffer)) > 0){
			      myoutput.write(buffer, 0, length);
			   }
			   myoutput.close();
			   myInput.close();
			   zipFile.close();
 

  	}

}
