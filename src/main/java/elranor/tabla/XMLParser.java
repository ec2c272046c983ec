/*
 * Downloads a URL's body into memory and decodes it as UTF-8 text, printing the stack trace and
 * giving null on any failure.
 */
package elranor.tabla;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public class XMLParser {

	/**
	 * Fetches the url with a plain HTTP GET and returns the body, or null when the fetch fails.
	 */
	public String getXmlFromUrl(String url) {
		try {
			InputStream in = new URL(url).openStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			// The bytes are decoded only after the whole body is read, so a multi-byte character
			// split across two buffers stays whole.
			return out.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
