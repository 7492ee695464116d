/*
 * Helpers that read an entire InputStream into a byte array or a string and then close the stream.
 */
package app.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamUtils {

	public static byte[] readBytes(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] tmp = new byte[1024];
		int len = 0;
		// Copies in 1 KB chunks until read returns -1 at end of stream.
		while ((len = in.read(tmp)) != -1) {
			out.write(tmp, 0, len);
		}
		out.close();
		in.close();
		return out.toByteArray();
	}

	public static String readString(InputStream in, String charsetName)
			throws Exception {
		InputStreamReader reader = new InputStreamReader(in, charsetName);
		BufferedReader bufferReader = new BufferedReader(reader);
		StringBuilder sb = new StringBuilder();
		String line = null;
		// readLine strips line terminators, so lines are joined with no separator; "a\nb" becomes
		// "ab".
		while ((line = bufferReader.readLine()) != null) {
			sb.append(line);
		}
		bufferReader.close();
		reader.close();
		in.close();
		return sb.toString();
	}

}
