/*
 * Login screen that records this device's identity, restores saved credentials and options, and
 * starts authentication, device registration or demo project requests as asynchronous tasks.
 * onCreate first stores the equipment id and description in preferences, then binds the views. If
 * automatic login is on and the saved user, password and equipment id are all non-blank, it hides
 * the form and authenticates at once; otherwise it fills the form from preferences. The checkbox
 * listeners save their flags as the strings "true"/"false", and each button sets the static fields
 * of a web service class before running its task. Each resume checks that a required browser
 * package is installed.
 */
package pt.jaltatix.intv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import pt.jaltatix.intv.WebServices.WSAuthentication;
import pt.jaltatix.intv.WebServices.WSProjects;

public class Home extends Activity {
	
	/**
	 * Initialised with the instance, so the anonymous listeners below can use it as their Context.
	 */
	final Activity activity = this;
	
	/**
	 * Filled from the equipment preference in onCreate and used for registration, while uEquipment
	 * is set directly by getEquipmentInfo and used for login; both hold the same id because that
	 * method writes the preference first.
	 */
	String uEquipment_str = "";
	public static EditText uDesc;
	EditText uUser;
	EditText uPw;
	public static TextView uMAC;
	TextView intv_reg;
	public static TextView uMsg;
	CheckBox uSave;
	CheckBox uLogin;
	public static Button uBtn;
	public static Button uBtn_register;
	public static Button uBtn_cancel;
	public static ProgressBar pBar_auth;
	public static Button demoBtn;
	public static View home_auth;
	public static View home_register;
	
	WSAuthentication wsAuth;
	
	private String uEquipment = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		
		//Get and put info of mac address and brand of device in local storage
		getEquipmentInfo();
		
		// The soft keyboard stays hidden until the user taps a field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		Generic.overrideFonts(this, getWindow().getDecorView());
		
		wsAuth = new WSAuthentication();
		
		// Set before any task is created, since every request started from this screen relies on
		// it.
		WSAuthentication.taskCtx = activity;
		
		home_auth  	     = findViewById(R.id.home_auth);
		home_register    = findViewById(R.id.home_register);
		uMAC             = (TextView) findViewById(R.id.uMAC);
		uDesc            = (EditText) findViewById(R.id.uDesc);
		uUser            = (EditText) findViewById(R.id.uUser);
		uPw              = (EditText) findViewById(R.id.uPw);
		uLogin           = (CheckBox) findViewById(R.id.uLogin);
		uSave            = (CheckBox) findViewById(R.id.uSave);
		uMsg             = (TextView) findViewById(R.id.uMsg);
		uBtn  			 = (Button)   findViewById(R.id.uBtn);
		uBtn_register    = (Button)   findViewById(R.id.uBtn_register);
		uBtn_cancel      = (Button)   findViewById(R.id.uBtn_cancel);
		demoBtn          = (Button)   findViewById(R.id.demoBtn);
		intv_reg  	     = (TextView) findViewById(R.id.intv_reg);
		pBar_auth        = (ProgressBar) findViewById(R.id.pBar_auth);
		
		//Unique ID of mobile device
		uEquipment_str = Generic.getPreference(Variables.uEquipment_pref, activity);
		
		String userPref = Generic.getPreference(Variables.uUser_pref, activity);
		String pwPref = Generic.getPreference(Variables.uPw_pref, activity);
		// Boolean.valueOf is true only for "true" in any case, so an unset or blank preference
		// reads as false.
		Boolean savePref = Boolean.valueOf(Generic.getPreference(Variables.uSave_pref, activity));
		Boolean loginPref = Boolean.valueOf(Generic.getPreference(Variables.uLogin_pref, activity));
			
		//Automatic login with the saved credentials
		if(loginPref && 
		   !userPref.trim().equals("") && !pwPref.trim().equals("") && 
		   !uEquipment.trim().equals("")) {
				
			//Make components irrelevant disappear
			uUser.setVisibility(View.GONE);
			uPw.setVisibility(View.GONE);
			uSave.setVisibility(View.GONE);
			uLogin.setVisibility(View.GONE);
			uBtn.setVisibility(View.GONE);
			demoBtn.setVisibility(View.GONE);
			
			// The progress bar is the only visible feedback while the automatic login runs.
			pBar_auth.setVisibility(View.VISIBLE);
							
			//Start service to request web service authentication
			wsAuth.new requestWSAuth().execute(userPref, pwPref, uEquipment);
		}else {
			// Prefills the form; uLogin is enabled only while saving is on, the same rule the
			// uSave listener applies below.
			uUser.setText(userPref);
			uPw.setText(pwPref);
			uSave.setChecked(savePref);
			uLogin.setEnabled(savePref);
			uLogin.setChecked(loginPref);
		}
		
		// Lets whoever starts this activity pass a message through the "uMsg" extra; a missing
		// extra gives null.
		String uMsg_txt = getIntent().getStringExtra("uMsg");
		uMsg.setText(uMsg_txt);
		
		/**
		 * save cache for user configuration
		 */
		uSave.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking save also disables the automatic login box, though the login
				// preference itself is left as it was.
				if(isChecked) {
					Generic.setPreference(Variables.uSave_pref, "true", activity);
					uLogin.setEnabled(true);
				}else {
					Generic.setPreference(Variables.uSave_pref, "false", activity);
					uLogin.setEnabled(false);
				}
			}
				
		});
		
		/**
		 * login field cache for the next time to open the App 
		 * does not have to enter the credentials again
		 */
		uLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The flag is written whenever the box changes, whatever the save setting.
				if(isChecked)
					Generic.setPreference(Variables.uLogin_pref, "true", activity);
				else
					Generic.setPreference(Variables.uLogin_pref, "false", activity);
			}
				
		});
		
		uBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String uUser_str = uUser.getText().toString();
				String uPw_str = uPw.getText().toString();
				
				uMsg.setText("");
				
				// Input that is blank after trimming is rejected; for example, a user of "  "
				// shows the message, while valid input is sent untrimmed.
				if(uUser_str.trim().equals("") || uPw_str.trim().equals("")) {
					uMsg.setText("Verifique os dados introduzidos");
				}else {
					// The button stays disabled until the cancel button re-enables it, which
					// blocks duplicate requests.
					uBtn.setEnabled(false);
					pBar_auth.setVisibility(View.VISIBLE);
							
					//Start service to request web service authentication
					wsAuth.new requestWSAuth().execute(uUser_str, uPw_str, uEquipment);
				}
			}
		});
		
		uBtn_register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String uDescription_str = uDesc.getText().toString();
				// Registration takes the credentials from preferences, not from the form, so it
				// only proceeds once a user and password have been saved.
				String uUser_str = Generic.getPreference(Variables.uUser_pref, activity);
				String uPW_str = Generic.getPreference(Variables.uPw_pref, activity);
				
				uMsg.setText("");
				
				// All four values must be non-blank after trimming, or no request is sent.
				if(uEquipment_str.trim().equals("") || uDescription_str.trim().equals("") ||
				   uUser_str.trim().equals("") || uPW_str.trim().equals(""))
					uMsg.setText("Verifique os dados introduzidos");
				else {
					uBtn_register.setEnabled(false);
					pBar_auth.setVisibility(View.VISIBLE);
					
					//Start service to request web service register mobile
					wsAuth.new requestWSRegister().execute(uEquipment_str, uDescription_str,
						uUser_str, uPW_str);
				}
			}
		});
		
		uBtn_cancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				//Disable automatic login
				Generic.setPreference(Variables.uLogin_pref, "false", activity);
				
				//Change views visibility
				home_auth.setVisibility(View.VISIBLE);
				// Returns to the login panel and undoes the busy state set by the login button.
				home_register.setVisibility(View.GONE);
				pBar_auth.setVisibility(View.GONE);
				uBtn.setEnabled(true);
			}
		});
		
		demoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The demo button is disabled so only one demo request runs at a time.
				pBar_auth.setVisibility(View.VISIBLE);
				demoBtn.setEnabled(false);
				
				//Start service to request the demo projects
				WSProjects ws_projects = new WSProjects();

				// The demo request sends an empty first argument, the fixed demo credentials and
				// the "demo" marker, with reloadProjects false.
				WSProjects.taskCtx = activity;
				WSProjects.reloadProjects = false;
				ws_projects.new requestWSProjects().execute("", Variables.uUser_demo,
					Variables.uPw_demo, "demo");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume runs after onCreate and each time the activity returns to the foreground, so
		// the check repeats after the user leaves to install the package.
		verifyBrowser();
	}
	
	
	/**
	 * Function to get unique Id MAC address and brand of the device
	 * put the values in shared preferences
	 */
	private void getEquipmentInfo() {
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = manager.getConnectionInfo();
		String address = info.getMacAddress();
		if("02:00:00:00:00:00".equals(address)) //Android 6 and later hide the MAC address: use the device's own ID
			address = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// This id is what login sends as the third argument.
		uEquipment = address;
		String equipmentdesc = Build.BRAND + " " + Build.MODEL;
		
		// The equipment id is rewritten on every launch, but the description is written only while
		// blank, so a stored description is never replaced here.
		Generic.setPreference(Variables.uEquipment_pref, address, activity);
		if(Generic.getPreference(Variables.uEquipmentDesc_pref, activity).trim().equals(""))
			Generic.setPreference(Variables.uEquipmentDesc_pref, equipmentdesc, activity);
	}
	
	/*
	 * method to check if the phone has UC Browser installed
	 */
	private void verifyBrowser(){
	    final PackageManager packageManager = getPackageManager();
	    final String PACKAGE = "com.UCMobile.intl"; //Package name of UC Browser
	    try {
	        // getPackageInfo throws NameNotFoundException when the package is absent; if it
	        // returns, nothing else happens.
	        packageManager.getPackageInfo(PACKAGE, PackageManager.GET_META_DATA);                
	    } catch (PackageManager.NameNotFoundException e) {
	        //Alert the user that they don't have UC Browser installed
	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
			// The dialog cannot be dismissed with Back, so the user must either get the package or
			// close the screen.
			alertDialogBuilder
				.setMessage("Para utilizar esta aplicação necessita de ter pré-instalado o UC Browser. Permite a instalação da mesma?")
				.setCancelable(false)
				.setPositiveButton("Obter",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						try {
							// Tries the store's market: link first; if no app handles it,
							// ActivityNotFoundException falls back to the store's web page.
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + PACKAGE)));
						} catch (android.content.ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=" + PACKAGE)));
						}
					}
				  })
				.setNegativeButton("Não",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
					  dialog.cancel();
					  // Refusing closes this activity.
					  activity.finish();
					}
				});
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
				// show it
				alertDialog.show();
				
				// Fonts are applied after show, once the dialog's window and views exist.
				Generic.overrideFonts(activity, alertDialog.getWindow().getDecorView());
	    }
	}
}
