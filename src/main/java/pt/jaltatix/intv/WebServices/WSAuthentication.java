/*
 * Runs the activation, login, registration, equipment update and logout calls against the JSON web
 * service, each as an AsyncTask whose doInBackground builds and sends a request and whose
 * onPostExecute updates the UI. Every task checks connectivity and posts a body of serviceName,
 * methodName and a positional parameters array to url_ws plus index.php. A missing or unparsable
 * reply becomes an empty JSONObject. The results drive static widgets on Home and Projects, write
 * preferences through Generic, and may start a WSProjects task to load projects. The static
 * taskCtx and internet fields are shared by all five task classes, and taskCtx must be set before
 * any execute call.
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

public class WSAuthentication {
	static JSONObject rtr;
	public static boolean refresh = false;
	/**
	 * Written in doInBackground and read in onPostExecute; being static, it is shared by every
	 * task class, so the value read is the last one any task wrote.
	 */
	static boolean internet = false;
	/**
	 * Used for the connectivity check and every Toast; the logout task also casts it to Activity,
	 * so it must be an Activity when requestWSLogout runs.
	 */
	public static Context taskCtx;


	/**
	 * Inner, non-static class, so it is created from a WSAuthentication instance with outer.new
	 * requestWSActive(); execute takes equipment id, user and password, in that order.
	 */
	public class requestWSActive extends AsyncTask<String, Integer, JSONObject> {

		String uEquipment_str = "";
		String uUser_str = "";
		String uPw_str = "";

		@Override
		protected JSONObject doInBackground(String... value) {
			// Starts as an empty object, so when connecti throws, the outer catch leaves an empty
			// reply and onPostExecute falls into its JSONException path.
			JSONObject json_rtr = new JSONObject();

			uEquipment_str = value[0];
			uUser_str = value[1];
			uPw_str = value[2];

			String url_ws = Variables.url_ws;
			String service_ws = Variables.ws_service;

			// Checked on the background thread; when false, no request is sent and an empty object
			// is returned.
			internet = Generic.isInternetOn(taskCtx);
			if (!internet) {
				json_rtr = new JSONObject();
			} else {
				JSONObject json = new JSONObject();

				ArrayList<String> parameters = new ArrayList<String>();
				parameters.add(uEquipment_str);
				parameters.add(uUser_str);
				// The password is sent through Generic.md5, not as typed.
				parameters.add(Generic.md5(uPw_str));

				JSONArray jsArray = new JSONArray(parameters);

				try {
					json.put("serviceName", service_ws);
					json.put("methodName", "ws_activeEquipment");
					json.put("parameters", jsArray);

					String r = WebService.connecti(
							url_ws + "index.php?contentType=application/json",
							json);
					// A reply that is not a JSON object becomes an empty object; for example, an
					// HTML error page yields {}, so onPostExecute then fails on
					// getJSONObject("equipamento") and shows msg_internet.
					try {
						json_rtr = new JSONObject(r);
					} catch (JSONException e) {
						json_rtr = new JSONObject();
					}
					Log.d(Variables.TAG, json_rtr.toString());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return json_rtr;
		}

		@Override
		protected void onPostExecute(JSONObject jsonobj_rtr) {
			// onPostExecute runs on the UI thread, so the toasts and view changes are made here.
			if (!internet) {
				Toast toast = Toast.makeText(taskCtx, Variables.msg_internet,
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				try {
					JSONObject equipamento = jsonobj_rtr
							.getJSONObject("equipamento");
					boolean erro = equipamento.getBoolean("erro");

					// erro true means the server refused activation; the toast shows msg_max, not
					// the server's text, and otherwise playback starts through
					// Projects.playTemplate.
					if (erro) {
						Toast toast = Toast.makeText(taskCtx,
								Variables.msg_max, Toast.LENGTH_LONG);
						toast.show();
					} else {
						Projects.playTemplate();
					}

				} catch (JSONException e) {
					Toast toast = Toast.makeText(taskCtx,
							Variables.msg_internet, Toast.LENGTH_LONG);
					toast.show();
				}
			}
		}
	}

	/**
	 * execute takes user, password and equipment id, in that order, while the request itself sends
	 * the equipment id first.
	 */
	public class requestWSAuth extends AsyncTask<String, Integer, JSONObject> {
		String uUser_str = "";
		String uPw_str = "";
		String uEquip_str = "";

		@Override
		protected JSONObject doInBackground(String... value) {
			JSONObject json_rtr = new JSONObject();

			uUser_str = value[0];
			uPw_str = value[1];
			uEquip_str = value[2];

			String url_ws = Variables.url_ws;
			String service_ws = Variables.ws_service;

			internet = Generic.isInternetOn(taskCtx);
			if (!internet) {
				json_rtr = new JSONObject();
			} else {
				JSONObject json = new JSONObject();

				ArrayList<String> parameters = new ArrayList<String>();
				parameters.add(uEquip_str);
				parameters.add(uUser_str);
				parameters.add(Generic.md5(uPw_str));

				JSONArray jsArray = new JSONArray(parameters);

				try {
					json.put("serviceName", service_ws);
					json.put("methodName", "ws_loginUser");
					json.put("parameters", jsArray);

					String r = WebService.connecti(
							url_ws + "index.php?contentType=application/json",
							json);
					try {
						json_rtr = new JSONObject(r);
					} catch (JSONException e) {
						json_rtr = new JSONObject();
					}
					Log.d(Variables.TAG, json_rtr.toString());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return json_rtr;
		}

		@Override
		protected void onPostExecute(JSONObject jsonobj_rtr) {
			if (!internet) {
				// Without connectivity, only the progress bar is hidden; the login buttons keep
				// their current state.
				Home.pBar_auth.setVisibility(View.GONE);
				Toast toast = Toast.makeText(taskCtx, Variables.msg_internet,
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				try {
					// The user entry must be present; a reply without it throws JSONException, and
					// the catch hides the progress bar, re-enables uBtn and shows msg_internet.
					JSONObject user_json = jsonobj_rtr.getJSONObject("user");
					JSONObject equipamento_json = null;

					// Defaults to true, so a missing or null equipamento entry skips storing the
					// equipment description.
					boolean erroEquip = true;
					if (!jsonobj_rtr.isNull("equipamento")) {
						equipamento_json = jsonobj_rtr
								.getJSONObject("equipamento");
						erroEquip = equipamento_json.getBoolean("erro");
					}
					boolean erro = user_json.getBoolean("erro");
					boolean registo = user_json.getBoolean("registo");
					String msg = user_json.getString("msg");

					if (erro) {
						Home.pBar_auth.setVisibility(View.GONE);

						// On a refused login, the server's msg is shown and both buttons are
						// enabled again so the user can retry.
						Home.uMsg.setText(msg);
						Home.uBtn.setEnabled(true);
						Home.demoBtn.setEnabled(true);

					} else {
						// The description is saved only when the equipment part reports no error
						// and carries a data object with a description.
						if (!erroEquip && equipamento_json!=null) {
							JSONObject infoEquip = equipamento_json
									.getJSONObject("data");
							
							Generic.setPreference(Variables.uEquipmentDesc_pref, infoEquip.getString("description"), taskCtx);						    
						}

						// Stores the user and password as passed to execute, not their md5 form;
						// these same values are handed on to the projects task.
						Generic.setPreference(Variables.uUser_pref,
								uUser_str, taskCtx);
						Generic.setPreference(Variables.uPw_pref, uPw_str,
								taskCtx);

						// registo true switches from the login panel to the registration panel,
						// prefilled with the equipment id and the stored description; otherwise
						// projects are loaded at once.
						if (registo) {
							Home.uMAC.setText(uEquip_str);
							Home.uDesc.setText(Generic.getPreference(Variables.uEquipmentDesc_pref, taskCtx));
							Home.home_auth.setVisibility(View.GONE);
							Home.home_register.setVisibility(View.VISIBLE);	
						} else {
							WSProjects ws_projects = new WSProjects();
							ws_projects.taskCtx = taskCtx;
							ws_projects.reloadProjects = false;
							// Passes equipment id, user, password and an empty fourth argument,
							// the same order requestWSRegister uses after a successful
							// registration.
							ws_projects.new requestWSProjects()
							.execute(uEquip_str, uUser_str, uPw_str, "");
						}
					}

				} catch (JSONException e) {
					Home.pBar_auth.setVisibility(View.GONE);
					Home.uBtn.setEnabled(true);
					Toast toast = Toast.makeText(taskCtx,
							Variables.msg_internet, Toast.LENGTH_LONG);
					toast.show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * execute takes equipment id, description, user and password; the equipment type comes from
	 * Variables.uEquipmentType, so the request carries five parameters.
	 */
	public class requestWSRegister extends
			AsyncTask<String, Integer, JSONObject> {

		String uEquipment_str = "";
		String uDescription_str = "";
		String uEquipmentType_str = "";
		String uUser_str = "";
		String uPw_str = "";

		@Override
		protected JSONObject doInBackground(String... value) {
			JSONObject json_rtr = new JSONObject();
			uEquipment_str = value[0];
			uDescription_str = value[1];
			uEquipmentType_str = Variables.uEquipmentType;
			uUser_str = value[2];
			uPw_str = value[3];

			String url_ws = Variables.url_ws;
			String service_ws = Variables.ws_service;

			internet = Generic.isInternetOn(taskCtx);
			if (!internet) {
				json_rtr = new JSONObject();
			} else {
				JSONObject json = new JSONObject();

				ArrayList<String> parameters = new ArrayList<String>();
				parameters.add(uEquipment_str);
				parameters.add(uDescription_str);
				parameters.add(uEquipmentType_str);
				parameters.add(uUser_str);
				parameters.add(Generic.md5(uPw_str));

				JSONArray jsArray = new JSONArray(parameters);

				try {
					json.put("serviceName", service_ws);
					json.put("methodName", "ws_RegisterEquipment");
					json.put("parameters", jsArray);

					String r = WebService.connecti(
							url_ws + "index.php?contentType=application/json",
							json);
					try {
						json_rtr = new JSONObject(r);
					} catch (JSONException e) {
						json_rtr = new JSONObject();
					}
					Log.d(Variables.TAG, json_rtr.toString());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return json_rtr;
		}

		@Override
		protected void onPostExecute(JSONObject jsonobj_rtr) {
			if (!internet) {
				Home.pBar_auth.setVisibility(View.GONE);
				Toast toast = Toast.makeText(taskCtx, Variables.msg_internet,
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				try {
					JSONObject equipamento = jsonobj_rtr
							.getJSONObject("equipamento");
					boolean erro = equipamento.getBoolean("erro");

					// On error, the server's msg is shown in uMsg, and the register and demo
					// buttons are enabled again.
					if (erro) {
						Home.pBar_auth.setVisibility(View.GONE);
						Home.uMsg.setText(equipamento
								.getString("msg"));
						Home.uBtn_register.setEnabled(true);
						Home.demoBtn.setEnabled(true);
					} else {

						// The description is saved only after the server accepts the registration;
						// projects are then loaded just as after a login without registo.
						Generic.setPreference(
								Variables.uEquipmentDesc_pref,
								uDescription_str, taskCtx);

						WSProjects ws_projects = new WSProjects();
						ws_projects.taskCtx = taskCtx;
						ws_projects.reloadProjects = false;
						ws_projects.new requestWSProjects()
						.execute(uEquipment_str, uUser_str,
								uPw_str, "");

					}

				} catch (JSONException e) {
					Home.pBar_auth.setVisibility(View.GONE);
					Home.uBtn_register.setEnabled(true);
					Toast toast = Toast.makeText(taskCtx,
							Variables.msg_internet, Toast.LENGTH_LONG);
					toast.show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * execute takes description, equipment id, user and password, and they are sent in that same
	 * order.
	 */
	public class requestWSUpdate extends AsyncTask<String, Integer, JSONObject> {

		String uDescription_str = "";
		String uEquipment_str = "";
		String uUser_str = "";
		String uPw_str = "";

		@Override
		protected JSONObject doInBackground(String... value) {
			JSONObject json_rtr = new JSONObject();

			uDescription_str = value[0];
			uEquipment_str = value[1];
			uUser_str = value[2];
			uPw_str = value[3];

			String url_ws = Variables.url_ws;
			String service_ws = Variables.ws_service;

			internet = Generic.isInternetOn(taskCtx);
			if (!internet) {
				json_rtr = new JSONObject();
			} else {
				JSONObject json = new JSONObject();

				ArrayList<String> parameters = new ArrayList<String>();
				parameters.add(uDescription_str);
				parameters.add(uEquipment_str);
				parameters.add(uUser_str);
				parameters.add(uPw_str);

				JSONArray jsArray = new JSONArray(parameters);

				try {
					json.put("serviceName", service_ws);
					json.put("methodName", "ws_UpdateEquipment");
					json.put("parameters", jsArray);

					String r = WebService.connecti(
							url_ws + "index.php?contentType=application/json",
							json);
					try {
						json_rtr = new JSONObject(r);
					} catch (JSONException e) {
						json_rtr = new JSONObject();
					}
					Log.d(Variables.TAG, json_rtr.toString());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return json_rtr;
		}

		@Override
		protected void onPostExecute(JSONObject jsonobj_rtr) {
			if (!internet) {
				Projects.pBar_info.setVisibility(View.GONE);
				Toast toast = Toast.makeText(taskCtx, Variables.msg_internet,
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				try {
					JSONObject equipamento = jsonobj_rtr
							.getJSONObject("equipamento");
					boolean erro = equipamento.getBoolean("erro");

					// The progress bar is hidden before erro is checked, so both outcomes leave it
					// hidden.
					Projects.pBar_info.setVisibility(View.GONE);

					// A refused update shows msg_variables and re-enables both dialog buttons so
					// the user can edit and resend.
					if (erro) {
						Toast toast = Toast.makeText(taskCtx,
								Variables.msg_variables, Toast.LENGTH_LONG);
						toast.show();
						Projects.btn_infoequipment.setEnabled(true);
						Projects.btn_cancelequipment.setEnabled(true);
					} else {
						// The description preference changes only on success, so a failed update
						// keeps the old value.
						Generic.setPreference(
								Variables.uEquipmentDesc_pref,
								uDescription_str, taskCtx);
						Projects.infoDialog.hide();
						Projects.setupLongTimeout();
					}

				} catch (JSONException e) {
					Projects.pBar_info.setVisibility(View.GONE);
					Projects.btn_infoequipment.setEnabled(true);
					Projects.btn_cancelequipment.setEnabled(true);
					Toast toast = Toast.makeText(taskCtx,
							Variables.msg_internet, Toast.LENGTH_LONG);
					toast.show();
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * execute takes equipment id, user and password, sent in that order.
	 */
	public class requestWSLogout extends
			AsyncTask<String, Integer, JSONObject> {

		String uUser_str = "";
		String uPw_str = "";
		String uEquip_str = "";

		@Override
		protected JSONObject doInBackground(String... value) {
			JSONObject json_rtr = new JSONObject();

			uEquip_str = value[0];
			uUser_str = value[1];
			uPw_str = value[2];

			String url_ws = Variables.url_ws;
			String service_ws = Variables.ws_service;

			internet = Generic.isInternetOn(taskCtx);
			if (!internet) {
				json_rtr = new JSONObject();
			} else {
				JSONObject json = new JSONObject();

				ArrayList<String> parameters = new ArrayList<String>();
				parameters.add(uEquip_str);
				parameters.add(uUser_str);
				parameters.add(uPw_str);

				JSONArray jsArray = new JSONArray(parameters);

				try {
					json.put("serviceName", service_ws);
					json.put("methodName", "ws_logoutUser");
					json.put("parameters", jsArray);

					String r = WebService.connecti(
							url_ws + "index.php?contentType=application/json",
							json);
					try {
						json_rtr = new JSONObject(r);
					} catch (JSONException e) {
						json_rtr = new JSONObject();
					}
					Log.d(Variables.TAG, json_rtr.toString());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return json_rtr;
		}

		@Override
		protected void onPostExecute(JSONObject jsonobj_rtr) {
			if (!internet) {
				Home.pBar_auth.setVisibility(View.GONE);
				Toast toast = Toast.makeText(taskCtx, Variables.msg_internet,
						Toast.LENGTH_LONG);
				toast.show();
			} else {
				try {
					JSONObject user_json = jsonobj_rtr.getJSONObject("user");				
					boolean erro = user_json.getBoolean("erro");
					
					if(erro){
						// A refused logout shows the server's msg and leaves the preferences and
						// the current screen as they are.
						Toast toast = Toast.makeText(taskCtx, user_json.getString("msg"), Toast.LENGTH_LONG);
				        toast.show();
					} else {						
						// Boolean.valueOf yields true only for "true", ignoring case; null or any
						// other stored value counts as false, which clears the saved user,
						// password and template, sets auto to "false" and resets the timer to
						// "10".
						boolean saveUser = Boolean.valueOf(Generic.getPreference(Variables.uSave_pref, taskCtx));
					    if(!saveUser){
					    	Generic.setPreference(Variables.uUser_pref, "", taskCtx);
							Generic.setPreference(Variables.uPw_pref, "", taskCtx);
							Generic.setPreference(Variables.uTpl_pref, "", taskCtx);
							Generic.setPreference(Variables.uAuto_pref, "false", taskCtx);
							Generic.setPreference(Variables.uTimer_pref, "10", taskCtx);
					    }
						// Login is marked false whether or not the user is kept.
						Generic.setPreference(Variables.uLogin_pref, "false", taskCtx);
						
						// Opens Home and then finishes the current screen by casting taskCtx to
						// Activity; any other kind of Context makes that cast throw
						// ClassCastException.
						Intent projects_activity = new Intent(taskCtx, Home.class);
						taskCtx.startActivity(projects_activity);
						
						((Activity) (taskCtx)).finish();  
					}
					
				} catch (JSONException e) {
					Home.pBar_auth.setVisibility(View.GONE);
					Toast toast = Toast.makeText(taskCtx,
							Variables.msg_internet, Toast.LENGTH_LONG);
					toast.show();
					e.printStackTrace();
				}
			}
		}
	}
}
