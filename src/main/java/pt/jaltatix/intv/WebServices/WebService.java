/*
 * Sends one JSON request with an HTTP POST and returns the whole answer as a UTF-8 string. The
 * call blocks until the body is read, and the connection is disconnected whether it succeeds or
 * throws.
 */
package pt.jaltatix.intv.WebServices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WebService {

	/**
	 * POSTs the json to the web service and returns the body of its answer
	 */
	public static String connecti(String url, JSONObject json) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream os = connection.getOutputStream();
			os.write(json.toString().getBytes("UTF-8"));
			os.close();

			// For an HTTP error status getInputStream throws IOException, so callers get a failure
			// rather than the error body.
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Writes only the n bytes each read returned, until read gives -1 at the end of the
			// body.
			for (int n; (n = is.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			is.close();
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
