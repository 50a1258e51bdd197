/*
 * Gates entry to the cover page behind a one-time product registration, required only when the
 * package name contains "drm" and no license key has been stored. onCreate either shows the
 * registration form or goes straight to a00coverpage. Submitting the form makes verification clean
 * the inputs and hand them to verification_asyncTask. The task sends a license ID, the serial and
 * the mail address as a GET query, then maps the reply's three-character prefix to codes 1 to 4 or
 * 99. The preferences "LicensSN" and "LicenseKey" are the state shared between launches, and
 * onPostExecute reports the outcome and re-enables the submit button.
 */
package tw.org.miroria.android.AudioBiblefree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Register extends Activity {
	
	EditText ProductSNEt, MailEt;
	
	SharedPreferences prefs;
	String licensSN,licensKey;
	
	private static final String webREGaddr = "http://registry.example/eProduct/android013_register.php";
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // "NULL" is the sentinel for a missing value, and both keys are compared against it later,
        // so a stored literal "NULL" would read as absent.
        licensSN = prefs.getString("LicensSN", "NULL");
  		licensKey = prefs.getString("LicenseKey", "NULL");
		String packname ="";
		// Read the package name to tell whether this is the DRM build
		try{
			 PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			 packname = packageInfo.packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Checking as whether you had registered DRM.
		if ( licensKey.compareTo("NULL")==0 && ( packname.lastIndexOf("drm") >= 0 ) ) {
	        setContentView(R.layout.register);
	        setTitle(getString(R.string.register_title));
	        ProductSNEt = (EditText)findViewById(R.id.product_sn_data);
	        MailEt = (EditText)findViewById(R.id.mail_data);
	        final Button btn_submit = (Button)findViewById(R.id.btn_submit);
	        btn_submit.setOnClickListener( new View.OnClickListener() {
	        	@Override
				public void onClick(View v) {
	    			Button btn_submits = (Button)findViewById(R.id.btn_submit);
	    			// Disabled so a second tap cannot start another task while one runs;
	    			// verification or onPostExecute turns it back on on every path.
	    			btn_submits.setEnabled(false);
	    			verification(v);
				}
	        });
		} else {
			Intent intent = new Intent();
			intent.setClass(Register.this,a00coverpage.class);
			startActivity(intent);
			this.finish();
		}
	}

	public void verification(View view) {
		String ProductSN, Mail;
		// All whitespace is removed and letters are uppercased, so " ab 12 " becomes "AB12".
		ProductSN = ProductSNEt.getText().toString().trim().replaceAll("\\s+", "").toUpperCase();
		Mail = MailEt.getText().toString().trim().replaceAll("\\s+", "");
		if ( Mail==null ){ Mail="null";}
		// An empty serial never reaches the network, so the button is re-enabled here because no
		// task will do it.
		if ( ( ProductSN==null) || (ProductSN.length()==0 ) ) { 
			Toast.makeText(getApplicationContext(), getString(R.string.register_msg_3), Toast.LENGTH_SHORT).show();
	  			Button btn_submits = (Button)findViewById(R.id.btn_submit);
	  			btn_submits.setEnabled(true); 
		} else {
			verification_asyncTask vTask = new verification_asyncTask();
			vTask.execute(ProductSN, Mail);
		}
	}
	
	private String getLicenseID() {
		String androidId;
		// Returns the saved "LicensSN" when present, so the same ID is sent on every attempt;
		// otherwise it takes the telephony device ID and persists it.
		if (licensSN.compareTo("NULL") != 0) {
    		androidId = licensSN;
  		} else {
  			TelephonyManager tm = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			androidId = tm.getDeviceId(); 

	        // No usable device id: fall back to a random 15-digit number
	        if (androidId == null || androidId.matches("0*")) {
	        	Random myRandom = new Random(System.currentTimeMillis());
				// nextDouble is in [0,1), so temp stays below 10^15, and %015d pads it, e.g. 42
				// becomes "000000000000042".
				long temp = (long)(myRandom.nextDouble() * 1000000000000000d);
				androidId = String.format("%015d", temp);
	        }
			// Save Check Value
			SharedPreferences.Editor PE = prefs.edit();   // Request a file editor
		    PE.putString("LicensSN", androidId);
			PE.commit();  //  Save the parameters
		}  
		return androidId;
	}	

	/**
	 * Each byte is masked to 0..255 and written as two lowercase hex digits, giving 32 characters;
	 * returns "" if MD5 is unavailable.
	 */
	public String md5(String input){
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(input.getBytes());
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				if ( h.length()<2 ) h = "0"+h;
				hexString.append(h);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	class verification_asyncTask extends AsyncTask<String,Boolean,Integer> {

		@Override
		protected Integer doInBackground(String... params) {

			// Runs on the background thread, so the preference write in getLicenseID also happens
			// off the UI thread.
			String licenseId = getLicenseID();
			try {
				String URL = webREGaddr+"?SNumber="+URLEncoder.encode(licenseId, "UTF-8")
						+"&PNumber="+URLEncoder.encode(params[0], "UTF-8")
						+"&EAddress="+URLEncoder.encode(params[1], "UTF-8");

				HttpClient hc = new DefaultHttpClient();
				HttpGet get = new HttpGet(URL);
				
				HttpResponse rp = hc.execute(get);
				if( rp.getStatusLine().getStatusCode()== HttpStatus.SC_OK ){
			    	InputStream is = rp.getEntity().getContent();
			    	byte[] data = new byte[30];
			    	String body="";
					// Only the first read, of up to 30 bytes, is kept as the reply.
					if(is.read(data)!=-1) body = new String(data);		// Sever's return string 

					// A body shorter than three characters makes substring throw, and the catch
					// turns that into 99.
					String response_result = body.substring(0, 3);
					if(response_result.compareTo("1##")==0) {
						
						// The 24 characters after "1##" (indexes 3 to 26) are stored as the key,
						// which makes onCreate skip the form on the next launch.
						String Key = body.substring(3,27);
						// Save Check Value
						SharedPreferences.Editor PE = prefs.edit();   // Request a file editor
						PE.putString("LicenseKey", Key);
						PE.commit();  //  Save the parameters
						return 1;  // Registration
					} else if(response_result.compareTo("2##")==0) {
						return 2;
					} else if(response_result.compareTo("3##")==0) {
						return 3;
					} else if(response_result.compareTo("4##")==0) {
						return 4;
					}
			    }

			}catch(Exception e) { return 99; } 
			// Non-200 statuses and unrecognized prefixes also end here as 99.
			return 99;
		}
		
		@Override
		protected void onPostExecute(Integer result) { 
			// Code 1 moves to the cover page only after the dialog's button is pressed; codes 4
			// and 99 show the same message.
			if(result==1) {	// Registration
				AlertDialog dialog = new AlertDialog.Builder(Register.this).create(); 
				dialog.setMessage(getString(R.string.register_msg_1)); 
				dialog.setButton("Ok", new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(Register.this,a00coverpage.class);
						startActivity(intent);
						Register.this.finish();
					} 
				}); 
				dialog.show();	
			} else if(result==2) {
				Toast.makeText(getApplicationContext(), getString(R.string.register_msg_2), Toast.LENGTH_SHORT).show();
			} else if(result==3) {
				Toast.makeText(getApplicationContext(), getString(R.string.register_msg_3), Toast.LENGTH_SHORT).show();
			} else if(result==4) {
				Toast.makeText(getApplicationContext(), getString(R.string.register_msg_4), Toast.LENGTH_SHORT).show();
			} else if(result==99) {
				Toast.makeText(getApplicationContext(), getString(R.string.register_msg_4), Toast.LENGTH_SHORT).show();
			}	
  			// Re-enabled for every result, including success while the dialog is still open.
  			Button btn_submits = (Button)findViewById(R.id.btn_submit);
  			btn_submits.setEnabled(true); 
		} //async
	}
}
