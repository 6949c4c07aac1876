/*
 * Static helpers the app's screens call with their own Context: string settings in the default
 * shared preferences, a hex MD5 digest, a check for an active connection, a blocking image
 * download into a Drawable, and a recursive walk over a view tree that sets a sans-serif typeface.
 * The methods keep no state of their own, and setPreference and getPreference meet only through
 * the same key.
 */
package pt.jaltatix.intv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Generic {

	/**
	 * Value kept in the app's preferences under the key, "" when unset
	 */
	public static String getPreference(String key, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}

	public static void setPreference(String key, String value, Context context) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(key, value);
		// commit writes the change before it returns, so a getPreference that follows finds the
		// new value.
		editor.commit();
	}

	/**
	 * Lowercase hexadecimal MD5 of the text
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			// %02x pads each byte to two digits and prints it unsigned, so byte 10 gives "0a" and
			// byte -1 gives "ff"; the 16-byte digest always gives 32 characters.
			for (byte b : digest)
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this is rethrown unchecked and callers need
			// no try.
			throw new IllegalStateException(e);
		}
	}

	public static boolean isInternetOn(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network the manager returns null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Downloads the image at the url
	 */
	public static Drawable getDrawable(String url) throws IOException {
		InputStream is = new URL(url).openStream();
		try {
			return Drawable.createFromStream(is, url);
		} finally {
			// Closed in finally, so a decode that throws still releases the connection's stream.
			is.close();
		}
	}

	/**
	 * Sets the app's typeface on every TextView of the tree
	 */
	public static void overrideFonts(Context context, View v) {
		if (v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++)
				overrideFonts(context, vg.getChildAt(i));
		} else if (v instanceof TextView) {
			((TextView) v).setTypeface(Typeface.SANS_SERIF);
		}
	}
}
