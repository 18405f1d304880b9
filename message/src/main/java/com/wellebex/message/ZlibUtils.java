package com.wellebex.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * zlib helpers; the protocol templates are zlib-compressed XML.
 */
public class ZlibUtils {
	/**
	 * Inflates a whole zlib stream. The stream is read to its end but not closed.
	 */
	public static byte[] decompress(InputStream is) throws IOException {
		InflaterInputStream in = new InflaterInputStream(is);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}
}
