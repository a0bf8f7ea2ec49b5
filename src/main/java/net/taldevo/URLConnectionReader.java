package net.taldevo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class URLConnectionReader {

	/**
	 * Reads the whole page at the url as UTF-8 text, or returns null when it can't be read
	 * (unreachable host, HTTP error, malformed url).
	 */
	public static String getText(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder text = new StringBuilder();
			String line;
			while ((line = in.readLine()) != null) {
				// readLine drops line endings, so each line gets '\n' back. "\r\n" becomes '\n',
				// and a last line without an ending gains one.
				text.append(line).append('\n');
			}
			in.close();
			return text.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
