/*
 * Shows the signed-in user's projects from a JSONArray in a navigation drawer, displays a preview
 * image of the chosen project and opens that project's url through an ACTION_VIEW intent, asking
 * for a password first when the project is marked "privado". Credentials come from intent extras
 * in demo mode and from stored preferences otherwise. The project list comes either as an intent
 * extra or from a WSProjects request. Almost all state is static and shared by onCreate,
 * _initMenu, the drawer listener, requestTplUrl and the timer, so _initMenu must run only after
 * onCreate has set activity and bound the views. setupLongTimeout arms a one-shot inactivity timer
 * that later fires a WSAuthentication requestWSActive call; menu actions, playing, pausing,
 * destroying and the back key cancel it.
 */
package pt.jaltatix.intv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.jaltatix.intv.MenuAdapter.NsMenuAdapter;
import pt.jaltatix.intv.MenuAdapter.NsMenuItemModel;
import pt.jaltatix.intv.WebServices.WSAuthentication;
import pt.jaltatix.intv.WebServices.WSProjects;

public class Projects extends Activity{
	
	private String 				uPw;
	private static String 			uUser, uEquipment;
	private static NsMenuAdapter	mAdapter;
	private static ListView			mDrawerList;
	private static DrawerLayout 	mDrawer;
	private static ImageView		tpl_view, tpl_playview;
	public static Button			btn_cancelequipment, btn_infoequipment;
	private static CustomActionBarDrawerToggle mDrawerToggle;
	/**
	 * Index into uProjects of the highlighted project. The adapter row for it is this value plus
	 * one, because row 0 is the header; _initMenu overwrites the initial 1.
	 */
	private static int project_view_pos = 1;
	/**
	 * Fields of the selected project, copied from its JSON by _initMenu or the drawer listener and
	 * read by playTemplate. packageName is the package that play intents are restricted to.
	 */
	private static String url_tpl_play = "", id_tpl = "", pw_tpl = "", packageName = "com.UCMobile.intl";
	/**
	 * In demo mode no project preference is written and setupLongTimeout never arms the timer.
	 */
	private static boolean uDemo, private_tpl = false;
	private static String mTitle;
	public static JSONArray uProjects;
	public static ProgressBar pBar_view, pBar_info;
	static Menu mnuTopMenuActionBar_;
	public static Activity activity;
	public static AlertDialog infoDialog;
	public static SeekBar		timerBar;
	public static TextView		timerTxt;
	public static CheckBox 		autoplay;
	/**
	 * The single pending inactivity timer, or null when none is armed.
	 */
	static Timer longTimer;
	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_projects);
			Generic.overrideFonts(Projects.this, getWindow().getDecorView());
			// Stored first because the static helpers and nested tasks use it as their Context.
			activity = this;
			
				Intent iProjects = getIntent();
				
				uDemo = iProjects.getBooleanExtra("uDemo",false);
				
				// Demo mode takes user and password from the extras and leaves the equipment
				// empty; otherwise all three come from saved preferences.
				if(uDemo){
					uEquipment = "";
					uUser = iProjects.getStringExtra("uUser");
					uPw	= iProjects.getStringExtra("uPw");
				}else {
					uEquipment = Generic.getPreference(Variables.uEquipment_pref,activity);
					uUser = Generic.getPreference(Variables.uUser_pref,activity);
					uPw = Generic.getPreference(Variables.uPw_pref,activity);
				}
				
				pBar_view	 = (ProgressBar) findViewById(R.id.pBar_view);
				tpl_playview = (ImageView) findViewById(R.id.tpl_playview);
				tpl_view	 = (ImageView) findViewById(R.id.tpl_view);
				mTitle		 = getString(R.string.projects);
				mDrawer 	 = (DrawerLayout)findViewById(R.id.drawer_layout);
				mDrawerList 	 = (ListView)findViewById(R.id.drawer);
				mDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
			
				// A list passed as a JSON string builds the drawer at once, and a parse failure
				// falls back to an empty array, so the drawer still shows its placeholder row.
				// Without the extra, the list is requested through WSProjects, with "demo" as the
				// fourth argument in demo mode and an empty string otherwise.
				if(iProjects.getStringExtra("uProjects") != null){
					try {
						uProjects = new JSONArray(iProjects.getStringExtra("uProjects"));
						_initMenu();
					} catch (JSONException e) {
						Log.d(Variables.TAG, "Erro");
						uProjects = new JSONArray();
						_initMenu();
					}
				}else{
					WSProjects ws_projects = new WSProjects();
		    		ws_projects.taskCtx = activity;
		    		ws_projects.reloadProjects = true;
		    		ws_projects.new requestWSProjects().execute(uEquipment, uUser, uPw, uDemo ? "demo" : "");
				}
		}
	
	/**
	 * Builds the drawer adapter: a header row, then one row per project. It preselects one
	 * project, loads its preview and wires the play image and drawer. It needs activity, uProjects
	 * and the views bound in onCreate.
	 */
	public static void _initMenu(){
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			activity.getActionBar().setDisplayHomeAsUpEnabled(true);
			activity.getActionBar().setHomeButtonEnabled(true);
		}
		
		mAdapter = new NsMenuAdapter(activity);
		mAdapter.addHeader(activity.getString(R.string.projects));
		
		int p_preference = 0;
		try{
		for (int p = 0; p <uProjects.length(); p++) {
			JSONObject uProject = uProjects.getJSONObject(p);
			String id = uProject.getString("id");
			String project_pref = Generic.getPreference(Variables.uTpl_pref, activity);
			// && binds tighter than ||, so a row gets the active icon when it is not demo mode and
			// its id equals a non-empty stored id, or when it is row 0 and nothing is stored or
			// demo is on. Example: stored "7", ids ["3","7"], not demo: row 1 is marked and
			// p_preference becomes 1. If the stored id matches no row, p_preference stays 0, yet
			// row 0 keeps the plain icon.
			if(!project_pref.equals("") && id.equals(project_pref) && !uDemo || (p == 0 && (project_pref.equals("") || uDemo))){
				p_preference = p;
				mAdapter.addItem(uProject.getString("nome"), R.drawable.ic_template);
			}else{
				mAdapter.addItem(uProject.getString("nome"), R.drawable.ic_templateview);
			}
			
		}
		// Remembered so the drawer listener can reset the icon of this row when another is picked.
		project_view_pos = p_preference;
		if(uProjects.length() > 0){
			// With the empty catch below, a missing key stops here silently: fields after it keep
			// their earlier values and no preview request starts.
			JSONObject uProject = uProjects.getJSONObject(p_preference);
			id_tpl = uProject.getString("id");
			url_tpl_play = uProject.getString("url");
			private_tpl = uProject.getBoolean("privado");
			pw_tpl =  uProject.getString("senha");
			
			if(!uDemo) Generic.setPreference(Variables.uTpl_pref, id_tpl, activity);
			
			// Preview address is url_intvplayer + "users/" + uUser + the project's "tpl" value;
			// for uUser "ana" and tpl "/a.png" this ends in "users/ana/a.png".
			String tpl_url = Variables.url_intvplayer + "users/" + uUser + uProject.getString("tpl");
			new requestTplUrl().execute(tpl_url);
		}
		}catch(JSONException e){}
		
		// Tapping the play image runs requestWSActive with the stored credentials rather than
		// playing directly, then the inactivity timer is armed.
		if(uProjects.length() > 0){
			tpl_playview.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String uEquipment_str = Generic.getPreference(Variables.uEquipment_pref,activity);
		    		String uUser_str = Generic.getPreference(Variables.uUser_pref,activity);
					String uPw_str = Generic.getPreference(Variables.uPw_pref,activity);
					
					WSAuthentication ws_auth = new WSAuthentication();
					ws_auth.taskCtx = activity;
					ws_auth.new requestWSActive().execute(uEquipment_str,uUser_str,uPw_str);
				}
			});
			
			setupLongTimeout();
			
		}else{
			// Placeholder row for an empty list; the progress bar is hidden because no preview
			// load starts.
			mAdapter.addItem("Sem projetos", R.drawable.ic_template);
			pBar_view.setVisibility(View.GONE);
		}
		
        // A new toggle, listener and adapter are set on every call, so calling _initMenu again
        // replaces the previous ones.
        mDrawerToggle = new CustomActionBarDrawerToggle(activity, mDrawer);
        mDrawer.setDrawerListener(mDrawerToggle);
        if(mDrawerList != null) mDrawerList.setAdapter(mAdapter);
        
        mDrawerList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        
        // The drawer is opened each time so the list is visible right after it is built; syncState
        // then aligns the drawer indicator with that state.
        mDrawer.openDrawer(mDrawerList);
        
        mDrawerToggle.syncState();
	}
	
	/**
	 * Does nothing while no project url is set. The inactivity timer is cancelled first so it
	 * cannot fire while the project is being opened.
	 */
	public static void playTemplate() {
		if(!url_tpl_play.trim().equals("")){
			final String template_www = url_tpl_play;
			
			if(longTimer != null) longTimer.cancel(); // Cancel inactive timer
			
			// Private projects show a password dialog that stays open until the check passes.
			if(private_tpl){
				
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_password, null);
				Generic.overrideFonts(activity,layout);
				
				final TextView dialogMsg = (TextView) layout.findViewById(R.id.dialogMsg);
				final EditText dialogEdit = (EditText) layout.findViewById(R.id.dialogEdit);
				Button dialogButton = (Button) layout.findViewById(R.id.dialogButtonOK);
				 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				 builder.setView(layout);
				 final AlertDialog alertDialog = builder.create();
				 dialogButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String pw_edit = dialogEdit.getText().toString();
						
						// The password is accepted only when it is non-blank and Generic.md5 of it
						// equals the project's "senha" value; anything else shows the msg_pw text
						// and keeps the dialog open.
						if(!pw_edit.trim().equals("") && Generic.md5(pw_edit).equals(pw_tpl)){
							pw_edit = Generic.md5(pw_edit);
							Intent internetIntent  = new Intent(Intent.ACTION_VIEW);
							internetIntent.setPackage(packageName);
							// The hashed password is appended as a final path segment, e.g. url
							// "…/p1" becomes "…/p1/<hash>".
							internetIntent.setData(Uri.parse(template_www + "/" + pw_edit));
							activity.startActivity(internetIntent);
							alertDialog.dismiss();
							
						}else{
							dialogMsg.setVisibility(View.VISIBLE);
							dialogMsg.setText(activity.getResources().getString(R.string.msg_pw));
						}
					}
				});
				 alertDialog.show();
			}else{
				// Public projects open their url directly, restricted to packageName.
				Intent internetIntent  = new Intent(Intent.ACTION_VIEW);
				internetIntent.setPackage(packageName);
				internetIntent.setData(Uri.parse(template_www));
				activity.startActivity(internetIntent);
				
			}
			
		}
	}
	
	/**
	 * Handles a drawer tap: moves the active icon to the tapped row, copies that project's fields,
	 * reloads the preview and restarts the inactivity timer.
	 */
	private static class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Adapter positions include the header row, so position 1 maps to uProjects index 0.
			int i = position - 1; // Minus title item
			
			// With an empty list the only row is the placeholder, so taps are ignored.
			if(uProjects.length() > 0){
				

				((NsMenuItemModel)parent.getItemAtPosition(project_view_pos + 1)).iconRes = R.drawable.ic_templateview;
				// Resets the icon of the previously active row, found at project_view_pos + 1
				// because of the header.
				mAdapter.notifyDataSetChanged();
				
				// Updated before marking the new row so the next tap resets this one.
				project_view_pos = i;
				
				((NsMenuItemModel)parent.getItemAtPosition(i + 1)).iconRes = R.drawable.ic_template;
				mAdapter.notifyDataSetChanged();
				
				try {
					JSONObject uProject = uProjects.getJSONObject(i);
					Projects.id_tpl = uProject.getString("id");
					Projects.url_tpl_play = uProject.getString("url");
					Projects.private_tpl = uProject.getBoolean("privado");
					Projects.pw_tpl = uProject.getString("senha");
					
					String tpl_url = Variables.url_intvplayer + "users/" + uUser + uProject.getString("tpl");
					
					// Saving the id makes the next _initMenu preselect this project; demo mode
					// skips it.
					if(!uDemo) Generic.setPreference(Variables.uTpl_pref, Projects.id_tpl, Projects.activity);
					
					new requestTplUrl().execute(tpl_url);

				} catch (JSONException e) {}
				
				// Restarts the countdown so inactivity is measured from the latest selection.
				setupLongTimeout();
				
				// Closing the drawer triggers onDrawerClosed, which resets the title and rebuilds
				// the options menu.
				mDrawer.closeDrawer(mDrawerList);

			}

		}
	}
	 
	/**
	 * Both drawer callbacks set the title to mTitle and call invalidateOptionsMenu so
	 * onCreateOptionsMenu runs again; this happens only on Honeycomb and later.
	 */
	private static class CustomActionBarDrawerToggle extends ActionBarDrawerToggle {
		 
		    public CustomActionBarDrawerToggle(Activity mActivity, DrawerLayout mDrawerLayout) {
			    super(mActivity, mDrawerLayout, R.drawable.ic_drawer, R.string.menuOpen, R.string.menuClose);
		    }
		 
		    @Override
		    public void onDrawerClosed(View view) {
		        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		        	activity.getActionBar().setTitle(mTitle);
		        	activity.invalidateOptionsMenu();
		        }
		    }
		 
		    @Override
		    public void onDrawerOpened(View drawerView) {
		        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		        	
		        	activity.getActionBar().setTitle(mTitle);
		        	activity.invalidateOptionsMenu();
		        }
		    }
	}
	
	/**
	 * Loads a preview image off the UI thread. Only the first url argument is used, and an
	 * IOException falls back to the app logo.
	 */
	public static class requestTplUrl extends AsyncTask<String, Integer, Drawable> {
		String url_tpl = "";
		
		/**
		 * The constructor sets the loading state by touching views, so instances must be created
		 * on the UI thread, as both callers in this class do.
		 */
		protected requestTplUrl() {
			pBar_view.setVisibility(View.VISIBLE);
			tpl_view.setAlpha(0.2f);
			tpl_view.setImageResource(R.drawable.intv_logo);
			tpl_playview.setVisibility(View.GONE);
		}

		@Override
		protected Drawable doInBackground(String... url) {
			Drawable url_draw = null;
			url_tpl = url[0];
			try {
				url_draw = Generic.getDrawable(url[0]);
			} catch (IOException e) {
				url_draw = activity.getResources().getDrawable(R.drawable.intv_logo);
			}
			
			return url_draw;
		}
		
		@Override
		protected void onPostExecute(Drawable drawable_url) {
			// Runs on the UI thread: shows the image, restores full opacity and brings back the
			// play image hidden by the constructor.
			tpl_view.setImageDrawable(drawable_url);
			tpl_view.setAlpha(1);
			tpl_playview.setVisibility(View.VISIBLE);
			pBar_view.setVisibility(View.GONE);
		}
	}
	
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.projects, menu);
		mnuTopMenuActionBar_ = menu;
		
		if(uDemo) mnuTopMenuActionBar_.findItem(R.id.btnInfo).setVisible(false);
		return true;
	}
	 
	 
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the countdown while the screen is not in the foreground.
		if(longTimer != null) longTimer.cancel();
	}

	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 if(longTimer != null) longTimer.cancel();
		 finish();
	 }
	 
	 
	 @Override
	    public boolean onKeyUp(int keyCode, KeyEvent ke){
 		
 		// Back key release cancels the timer, returns demo users to Home and closes this screen;
 		// the event is still passed to the superclass.
 		if(ke.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK){
 			if(longTimer != null) longTimer.cancel();
 			
 			if(uDemo) {
	 			Intent projects_activity = new Intent(activity, Home.class);
	 			startActivity(projects_activity);
 			}
 			
 			finish();
 		}
 		
 		
 		return super.onKeyUp(keyCode, ke);
	    }
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 final String uEquipment_str;
		 final String uUser_str; 
		 final String uPw_str;
		 
		 // Any menu item, including the drawer toggle, cancels and clears the inactivity timer.
		 if(longTimer != null){
			 longTimer.cancel();
			 longTimer = null;
		 }
		 
		 uEquipment_str = Generic.getPreference(Variables.uEquipment_pref,activity);
	     uUser_str = Generic.getPreference(Variables.uUser_pref,activity);
		 // The password sent from this menu is passed through Generic.md5, unlike onCreate and the
		 // timer, which send the stored value as is.
		 uPw_str = Generic.md5(Generic.getPreference(Variables.uPw_pref,activity));
		 
		 
		 switch (item.getItemId()) {
			case R.id.btnlogout:
				
				// Logout confirmation closes only through its buttons. Outside demo mode it calls
				// requestWSLogout; in demo mode it returns to Home and finishes.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
				alertDialogBuilder.setMessage("Deseja terminar a sua sessão?")
					.setCancelable(false)
					.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							 if(!uDemo){
					   				WSAuthentication auth = new WSAuthentication();
					   				auth.taskCtx = activity;
					   				auth.new requestWSLogout().execute(uEquipment_str, uUser_str, uPw_str);
							 }else{
								 Intent projects_activity = new Intent(activity, Home.class);
					   			 activity.startActivity(projects_activity);
				   				 activity.finish();
							 }
						}
					  })
					.setNegativeButton("Não",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
		 
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					Generic.overrideFonts(activity ,alertDialog.getWindow().getDecorView());

				break;
			case R.id.btnInfo:
				 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				 
				LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View layout = inflater.inflate(R.layout.dialog_info, null);
				 
				Generic.overrideFonts(activity, layout);
				
				final EditText 	uDesc_txt = (EditText) layout.findViewById(R.id.uDesc_txt);
				
				// Dialog widgets are kept in public static fields, so they outlive this call.
				btn_infoequipment = (Button) layout.findViewById(R.id.btn_infoequipment);
				btn_cancelequipment = (Button) layout.findViewById(R.id.btn_cancelequipment);
				pBar_info		= (ProgressBar) layout.findViewById(R.id.pBar_info);
				   
				autoplay 	= (CheckBox) layout.findViewById(R.id.autoplay);
				timerTxt 	= (TextView) layout.findViewById(R.id.timerTxt);
				timerBar 	= (SeekBar) layout.findViewById(R.id.timerBar);
				// Boolean.valueOf gives true only for "true" ignoring case, so an unset preference
				// means autoplay is off.
				Boolean autoplay_bool = Boolean.valueOf(Generic.getPreference(Variables.uAuto_pref,activity));
				String timer = Generic.getPreference(Variables.uTimer_pref,activity);
				if(timer.equals("")) timer = "10";
				
				// The seek bar holds seconds minus 10: stored "10" gives progress 0, and "25"
				// gives 15. A non-numeric value would throw NumberFormatException.
				final Integer timerTime = Integer.valueOf(timer) -  10;
				
				if(autoplay_bool){
					timerBar.setEnabled(true);
				}else{
					timerBar.setEnabled(false);
				}

				timerBar.setProgress(timerTime);
				autoplay.setChecked(autoplay_bool);
				timerTxt.setText(Integer.toString(timerTime + 10) + " segundos");
				
				
				uDesc_txt.setText(Generic.getPreference(Variables.uEquipmentDesc_pref,activity));
				
				builder.setView(layout);
				infoDialog = builder.create();
				
				infoDialog.show();
				// Once shown, the dialog cannot be dismissed by back or outside taps, only by its
				// buttons.
				infoDialog.setCancelable(false);
				
				timerBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// The label adds the 10-second offset back, so progress 15 reads "25
						// segundos".
						timerTxt.setText(Integer.toString(progress + 10) + " segundos");
					}
				});
				
				autoplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
						if(isChecked){
							timerBar.setEnabled(true);
						}else{
							timerBar.setEnabled(false);
						}
					}
				});
				
				
				btn_infoequipment.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String uDescription_str = uDesc_txt.getText().toString();
						
						// Settings are saved only with a non-blank description. Both buttons are
						// disabled while requestWSUpdate runs so it cannot be sent twice, and
						// nothing here re-enables them.
						if(!uDescription_str.trim().equals("")){
							pBar_info.setVisibility(View.VISIBLE);
							
							String autoplay_pref = String.valueOf(autoplay.isChecked());
							Generic.setPreference(Variables.uAuto_pref, autoplay_pref, activity);
							// Saved as progress + 10 seconds, the value setupLongTimeout reads.
							Generic.setPreference(Variables.uTimer_pref, Integer.toString(timerBar.getProgress() + 10), activity);
							
							btn_infoequipment.setEnabled(false);
							btn_cancelequipment.setEnabled(false);
							
							WSAuthentication ws_auth = new WSAuthentication();
							ws_auth.taskCtx = activity;
							// Argument order is description, equipment, user, hashed password.
							ws_auth.new requestWSUpdate().execute(uDescription_str,uEquipment_str,uUser_str, uPw_str);
						}
					}
				});
				
				btn_cancelequipment.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						infoDialog.dismiss();
					}
				});
			break;
			case R.id.btnRefresh:
				WSProjects ws_projects = new WSProjects();
	    		ws_projects.taskCtx = activity;
	    		ws_projects.reloadProjects = true;
	    		Log.d(Variables.TAG, uUser);
	    		// Same request as the fallback in onCreate, again with reloadProjects set and the
	    		// raw password.
	    		ws_projects.new requestWSProjects().execute(uEquipment, uUser, uPw, uDemo ? "demo" : "");
			break;
		 	default:
         		// Anything else, such as the home icon, goes to the drawer toggle.
         		if (mDrawerToggle.onOptionsItemSelected(item)) {
             		return true;
         		}

		 }
		 
		 return super.onOptionsItemSelected(item);
	 }
	 
	 /**
	  * Synchronized on the class so only one caller replaces longTimer at a time. It arms a timer
	  * only when the autoplay preference is "true" and demo mode is off; otherwise it just cancels
	  * any pending one. The delay is the stored seconds times 1000, so "25" gives 25000 ms. Any
	  * previous timer is cancelled first, leaving at most one pending.
	  */
	 public static synchronized void setupLongTimeout(){
	        	Boolean autoplay = Boolean.valueOf(Generic.getPreference(Variables.uAuto_pref,activity));
	        	
	        	if(autoplay && !uDemo){
		        	Long timeout = Long.valueOf(Generic.getPreference(Variables.uTimer_pref,activity)) * 1000;
		            if (longTimer != null) {
		            	longTimer.cancel();
		            	longTimer = null;
		            }
		
		            if (longTimer == null) {
		            	final Timer timer = longTimer = new Timer();
		            	timer.schedule(new TimerTask() {
		                    @Override
		                    public void run() {
		      		        	// One-shot: cancelling its own Timer ends the timer thread;
		      		        	// calling cancel again later is harmless.
		      		        	timer.cancel();
		            			
		            			// The request is posted to the UI thread because the task runs on
		            			// the Timer's own thread.
		            			activity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										final String uEquipment_str = Generic.getPreference(Variables.uEquipment_pref,activity);
								 	    final String uUser_str = Generic.getPreference(Variables.uUser_pref,activity);
								 		final String uPw_str = Generic.getPreference(Variables.uPw_pref,activity);
								 		
								 		WSAuthentication ws_auth = new WSAuthentication();
								 		ws_auth.taskCtx = activity;
								 		ws_auth.new requestWSActive().execute(uEquipment_str,uUser_str,uPw_str);
									}
								});
		            			
		                    }
		            	}, timeout);
		            }
	        	} else {
		            if (longTimer != null) {
		            	longTimer.cancel();
		            	longTimer = null;
		            }
	        	}
	    }
	 
	 @Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			// Lets the drawer toggle adjust its indicator after a configuration change.
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
}
