/*
 * Keeps app-wide settings and session state in static fields that any class in the app can read or
 * change at runtime. These cover web service addresses, user-facing messages, preference keys and
 * the current user's session values. WSAuthentication reads the service address, service name and
 * messages from here for every request it sends.
 */
package pt.jaltatix.intv;

import org.json.JSONObject;

public class Variables {
	// variaveis publicas
	public static String TAG = "in|TV App"; // TAG for Log
	/**
	 * Separate from the internet flag in WSAuthentication, which is the one the request tasks
	 * write.
	 */
	public static boolean internet = false;

	// variaveis principais
	static String PATH = "/sdcard/inbox/";
	static JSONObject utilizador;
	static String url_dg = "http://www.company.example";
	public static String url_intv = "http://www.media-portal.example/";
	/**
	 * The request tasks append index.php and a query string directly to this value, so it must end
	 * with a slash.
	 */
	public static String url_ws = "https://admin.media-portal.example/webservice/";
	public static String url_intvplayer = "http://player.media-portal.example/";

	// mensagens do utilizador
	public static String msg_internet = "Verifique a ligação à internet";
	public static String msg_variables = "Verifique os dados introduzidos";
	public static String msg_max = "Número máximo de equipamentos ativos alcançado";
		
	// variaveis de preferencias
	public static String uEquipment_pref = "uEquipment";
	public static String uEquipmentDesc_pref = "uEquipmentDesc";
	public static String uUser_pref = "uUser";
	public static String uPw_pref = "uPw";
	public static String uLogin_pref = "uLogin";
	public static String uSave_pref = "uSave";
	public static String uTpl_pref = "uTpl";
	public static String uAuto_pref = "uAuto";
	public static String uTimer_pref = "uTimer";
	
	
	/**
	 * Sent as serviceName in every request body that WSAuthentication builds.
	 */
	public static String ws_service = "inTVService";
	public static String uUser_demo = "demo";
	public static String uPw_demo = "demo";
	/**
	 * Sent as the equipment type when registering; the register task takes it from here, not from
	 * its caller's arguments.
	 */
	public static String uEquipmentType = "android";
	
	static String utilizadorNome = "";
	static String utilizadorID = "";
	static String responsavelID = "";
	static String guidSession = "";

	
	static boolean logout = true;
}
