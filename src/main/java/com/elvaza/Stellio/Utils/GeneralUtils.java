/*
 * Stateless helpers for text and package queries. They extract a regex group, read a stream or
 * file into a string and split a URL query into a map. They also ask PackageManager whether a
 * package exists, what this app's version is and what a package's signing certificates hash to.
 * getAppSignatures hashes each certificate and formats it with toHex; the other methods stand
 * alone.
 */
package com.elvaza.Stellio.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GeneralUtils {

	private static final Pattern ID_PATTERN =
			Pattern.compile("^(id)?(\\d{1,10})$");

	/**
	 * Finds first occurrence of first group by provided regex in the text.
	 *
	 * @param text  where search is done
	 * @param REGEX regex to find
	 * @return first found occurrence of regex or null if regex doesn't match to a part of text
	 */
	public static String extractGroup(final String text, final String REGEX) {
		// The pattern is compiled on every call. REGEX must contain at least one capturing group,
		// because group 1 of the first match is read.
		final Pattern p = Pattern.compile(REGEX);
		final Matcher m = p.matcher(text);
		if (m.find()) {
			return m.toMatchResult().group(1);
		} else {
			return null;
		}
	}

	/**
	 * Returns the entire content of {@code inputStream} as a string. This closes the stream
	 * if a close operation is supported by the stream.
	 */
	public static String readStream(final InputStream inputStream) throws IOException {
		// The reader uses the platform default charset, and the loop copies up to 1024 chars per
		// read until read returns -1.
		InputStreamReader in = new InputStreamReader(inputStream);
		StringWriter out = new StringWriter();
		char[] buffer = new char[1024];
		try {
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IllegalStateException e) {
			// An IllegalStateException from the reader is rethrown as IOException, carrying its
			// message, so callers handle a single exception type. The finally block closes the
			// stream in every case.
			try {
				inputStream.close();
			} catch (IOException e1) {
			}
			throw new IOException("Error to read stream: " + e.getMessage());
		} finally {
			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
		}
		return out.toString();
	}

	/**
	 * Returns one uppercase hex SHA digest per signing certificate, in the order the package
	 * manager reports them. It returns null when the context or package manager is missing, or
	 * when any step throws, such as for an unknown package.
	 */
	public static String[] getAppSignatures(Context context, final String packageName) {
		String[] signatures;
		try {
			PackageManager pm;
			if (context != null && (pm = context.getPackageManager()) != null) {
				PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
				assert packageInfo.signatures != null;
				signatures = new String[packageInfo.signatures.length];
				int i = 0;
				for (Signature signature : packageInfo.signatures) {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					signatures[i++] = toHex(md.digest());
				}
			} else {
				signatures = null;
			}
		} catch (Exception ignored) {
			signatures = null;
		}
		return signatures;
	}

	private static String toHex(byte[] bytes) {
		BigInteger bi = new BigInteger(1, bytes);
		// The format width is twice the byte count, so leading zero bytes are kept; a 20-byte
		// SHA-1 digest always becomes 40 hex characters.
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}

	/**
	 * uri is passed to getPackageInfo as a package name. False is returned when the package
	 * manager is null or the package is not found.
	 */
	public static boolean isPackageInstalled(final Context context, final String uri) {
		boolean installed = false;
		PackageManager pm = context.getPackageManager();
		if (pm != null) {
			try {
				pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
				installed = true;
			} catch (PackageManager.NameNotFoundException ignored) {

			}
		}
		return installed;
	}

	public static Map<String, String> parseQuery(String query) {
		// Every pair must contain '=', or reading entry[1] throws. A repeated key keeps its last
		// value, and keys and values are not URL-decoded.
		String[] pairs = query.split("&");
		Map<String, String> res = new HashMap<>(pairs.length);
		String[] entry;
		for (String pair : pairs) {
			entry = pair.split("=");
			res.put(entry[0], entry[1]);
		}
		return res;
	}

	public static String readFileText(File file) {
		String text = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			StringBuilder sb = new StringBuilder();
			// Lines are joined without separators, so line breaks are lost; on any IOException the
			// method returns null.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			text = sb.toString();
		} catch (IOException ignored) {
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ignored) {
				}
			}
		}
		return text;
	}

	public static String getAppVersion(Context context) {
		String version;
		try {
			// Looks up this app's own package by a fixed name, falling back to "unknown" if it is
			// not found.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.elvaza.Stellio", 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "unknown";
		}
		return version;
	}
}
