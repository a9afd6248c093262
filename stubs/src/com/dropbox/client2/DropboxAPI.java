/*
 * Stand-in for the Dropbox SDK (sign-in/upload service), written from the app's calls only.
 * Uploaded files are kept on this machine, in the folder named by the system property
 * "stubs.dropbox.dir" (default "target/stub-dropbox"), at the path the app asks for.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The upload service bound to one session.
 */
public class DropboxAPI<SESS extends Session> {
	/**
	 * A stored file.
	 */
	public static class Entry {
		/** Path of the file in the service, starting with "/". */
		public String path;
		/** Size in bytes. */
		public long bytes;
	}

	private final SESS session;

	public DropboxAPI(SESS session) {
		this.session = session;
	}

	public SESS getSession() {
		return session;
	}

	/**
	 * Reads length bytes from the stream and stores them at path (an existing file is replaced).
	 * parentRev and listener are not used here.
	 *
	 * @throws DropboxUnlinkedException while the session holds no access token pair
	 * @throws DropboxException when the stream ends early or the file cannot be written
	 */
	public Entry putFile(String path, InputStream is, long length, String parentRev, Object listener) throws DropboxException {
		if (!session.isLinked())
			throw new DropboxUnlinkedException();

		String name = path.replaceAll("/+", "/").replaceFirst("^/", "");
		File file = new File(System.getProperty("stubs.dropbox.dir", "target/stub-dropbox"), name);
		file.getParentFile().mkdirs();

		// Always overwrites and never calls listener; the Dropbox SDK, given a null or stale
		// parentRev, stores a renamed copy instead.
		try (FileOutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			long left = length;
			while (left > 0) {
				int n = is.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (n < 0)
					throw new DropboxException("stream ended " + left + " bytes early");
				out.write(buffer, 0, n);
				left -= n;
			}
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}

		Entry entry = new Entry();
		entry.path = "/" + name;
		entry.bytes = length;
		return entry;
	}
}
