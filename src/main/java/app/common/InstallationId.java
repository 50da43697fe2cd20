/*
 * Returns a random UUID kept in a file named INSTALLATION under the app's files directory. The
 * file is created on first use, and the value is then cached in memory. The method is
 * synchronized, so two first calls cannot both find the file missing and write different IDs. Read
 * or write failures surface as RuntimeException.
 */
package app.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

	private static String cachedId;

	/**
	 * Uniquely identifies the installation of the app.
	 */
	public static synchronized String getInstallationId(Context context) {
		if (cachedId != null) {
			return cachedId;
		}

		File installation = new File(context.getFilesDir(), "INSTALLATION");

		try {
			if (!installation.exists()) {
				writeNewId(installation);
			}
			// The ID is read back from the file even right after writing, so the returned value is
			// exactly what is stored.
			return cachedId = readIdFile(installation);

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static String readIdFile(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		// Sizes the buffer to the whole file, so the full stored string is read in one call.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes, "UTF-8");
	}

	private static void writeNewId(File file) throws IOException {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(file);
			String id = UUID.randomUUID().toString();
			out.write(id.getBytes("UTF-8"));

		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
