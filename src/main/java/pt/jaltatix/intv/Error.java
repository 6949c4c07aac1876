/*
 * Shows the error message passed in the launching intent's "msg" extra and offers one button that
 * retries device registration. onCreate binds the views, switches automatic login off in
 * preferences, and wires the button to read the saved equipment id, description, user and password
 * from preferences and start a WSAuthentication register task with refresh set. The action bar's
 * Up button returns to the parent screen.
 */
package pt.jaltatix.intv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import pt.jaltatix.intv.WebServices.WSAuthentication;

public class Error extends Activity {

	Context _context;
	Intent _intent;
	/**
	 * These views are public static, so code outside this class can reach them; each onCreate
	 * overwrites them with the newest instance's views.
	 */
	public static TextView uMsg;
	public static Button uBtn;
	public static ProgressBar pBar;
	Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_error);
		setupActionBar();
		
		Generic.overrideFonts(this, getWindow().getDecorView());
		
		activity = this;
		_context = this;
		_intent = getIntent();
		
		uMsg 	= (TextView) 	findViewById(R.id.uMsg);
		uBtn 	= (Button) 		findViewById(R.id.uBtn);
		pBar 	= (ProgressBar) findViewById(R.id.pBar_auth);
		
		// A missing "msg" extra gives null here.
		uMsg.setText(_intent.getStringExtra("msg"));
		
		/**
		 * Disables automatic login
		 */
		Generic.setPreference(Variables.uLogin_pref, "false", activity);
		
		uBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String uEquipment = Generic.getPreference(Variables.uEquipment_pref, _context);
				String uDescription = Generic.getPreference(Variables.uEquipmentDesc_pref, _context);
				String uUser = Generic.getPreference(Variables.uUser_pref, _context);
				String uPW = Generic.getPreference(Variables.uPw_pref, _context);
				
				// The button is disabled and the progress bar shown before the task starts, so
				// repeated taps cannot start a second request while one is running.
				uBtn.setEnabled(false);
				pBar.setVisibility(View.VISIBLE);
					          		
				WSAuthentication ws_auth = new WSAuthentication();
					          		
				// taskCtx and refresh are static, so they are shared by every WSAuthentication
				// instance and must be assigned before execute.
				WSAuthentication.taskCtx = activity;
				WSAuthentication.refresh = true;
				ws_auth.new requestWSRegister().execute(uEquipment, uDescription, uUser, uPW);
			}
		});
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home returns true after navigating up; any other item is left to the superclass.
		boolean ret = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button. In the case of this
			// activity, the Up button is shown. Use NavUtils to allow users
			// to navigate up one level in the application structure.
			NavUtils.navigateUpFromSameTask(this);
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		
		return ret;
	}
}
