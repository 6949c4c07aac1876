/*
 * Fetches the project list for an equipment and user login from the web service in the background,
 * then routes the UI from the reply. requestWSProjects posts a JSON call carrying the password's
 * MD5 and parses the response. On the UI thread it hides the progress bar chosen by
 * reloadProjects. It then either clears saved credentials and returns to Home, opens Projects, or
 * rebuilds the Projects menu in place. taskCtx must hold the calling Activity before the task
 * runs, because the result step casts it to Activity.
 */
package pt.jaltatix.intv.WebServices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.jaltatix.intv.Generic;
import pt.jaltatix.intv.Home;
import pt.jaltatix.intv.Projects;
import pt.jaltatix.intv.Variables;

public class WSProjects
{
	public static Context taskCtx;
	/**
	 * Written in doInBackground and read in onPostExecute, so the result step sees the
	 * connectivity of the most recent run.
	 */
	static boolean internet = false;
	/**
	 * True means a refresh from the Projects screen; false means the login flow from Home.
	 */
	public static boolean reloadProjects = false;

	public class requestWSProjects extends AsyncTask<String, Integer, JSONObject>
	{
		String uEquipment_str = "";
		String uUser_str = "";
		String uPw_str = "";
		boolean demo = false;
		
		@Override
		protected JSONObject doInBackground(String... strs) 
		{
			JSONObject json_rtr = new JSONObject();

			// strs needs at least four entries, and index 3 equal to "demo" sets the flag that is
			// forwarded as uDemo.
			uEquipment_str = strs[0];
			uUser_str = strs[1];
			uPw_str = strs[2];
			
			if("demo".equals(strs[3]))
				demo = true;
			
			String url_ws = Variables.url_ws;
			String service_ws = Variables.ws_service;
			
			Variables.internet = WSProjects.internet = Generic.isInternetOn(taskCtx);
			if(!WSProjects.internet)
			{
				json_rtr = new JSONObject();
			}
			else
			{
				JSONObject json = new JSONObject();
				
				ArrayList<String> parameters = new ArrayList<String>();
				parameters.add(uEquipment_str);
				parameters.add(uUser_str);
				// Only the hash is sent; the plain password is kept to pass on to Projects.
				parameters.add(Generic.md5(uPw_str));
				JSONArray jsArray = new JSONArray(parameters);
				
				try
				{
					json.put("serviceName", service_ws);
					json.put("methodName", "ws_getProjectsEquipment");
					json.put("parameters", jsArray);
					
					String r =  WebService.connecti(url_ws+"index.php?contentType=application/json", json);
					
					try
					{
						json_rtr = new JSONObject(r);
					}
					catch(JSONException ex)
					{
						json_rtr = new JSONObject();
					}
					Log.d(Variables.TAG, json_rtr.toString());
				}
				catch(Exception e)
				{
					// On any failure json_rtr stays the empty object created above.
					e.printStackTrace();
				}
			}
			
			return json_rtr;
		}
		
		@Override
		protected void onPostExecute(JSONObject jsonobj_rtr) 
		{
			if(!WSProjects.internet)
			{
				Toast.makeText(taskCtx, Variables.msg_internet, Toast.LENGTH_LONG).show();
				// When offline during a refresh, the list is emptied so the menu rebuilds with no
				// projects.
				if(reloadProjects)
				{
					Projects.pBar_view.setVisibility(View.GONE);
					Projects.uProjects = new JSONArray();
					Projects._initMenu();
				}
				else
					Home.pBar_auth.setVisibility(View.GONE);
			}
			else
			{
				if(reloadProjects)
					Projects.pBar_view.setVisibility(View.GONE);
				else
					Home.pBar_auth.setVisibility(View.GONE);
				try
				{
					// An empty reply throws here, which shows the internet toast below.
					JSONObject projects_json = jsonobj_rtr.getJSONObject("projectos");
					// An "erro" value of "true" wipes the stored user, password and template
					// preferences and returns to Home with the server's msg.
					if("true".equals(projects_json.getString("erro")))
					{
						Generic.setPreference(Variables.uUser_pref, "", taskCtx);
						Generic.setPreference(Variables.uPw_pref, "", taskCtx);
						Generic.setPreference(Variables.uTpl_pref, "", taskCtx);

						Intent projects_activity = new Intent(taskCtx, Home.class);
						projects_activity.putExtra("uMsg", projects_json.getString("msg"));
						taskCtx.startActivity(projects_activity);
						((Activity) taskCtx).finish();
					}
					else
					{
						String uProjects = projects_json.getJSONArray("data").toString();
						
						if(reloadProjects==false)
						{
							Intent projects_activity = new Intent(taskCtx, Projects.class);
							projects_activity.putExtra("uUser", uUser_str);
							projects_activity.putExtra("uPw", uPw_str);
							projects_activity.putExtra("uProjects", uProjects);
							projects_activity.putExtra("uDemo", demo);

							taskCtx.startActivity(projects_activity);
							((Activity) taskCtx).finish();
						}
						else
						{
							Projects.uProjects = projects_json.getJSONArray("data");
							Projects._initMenu();
						}
					}
				}
				catch(JSONException e)
				{
					Toast.makeText(taskCtx, Variables.msg_internet, Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}
			}
		}
	}
	
	static JSONObject rtr;
}
