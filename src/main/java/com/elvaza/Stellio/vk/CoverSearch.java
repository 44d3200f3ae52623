/*
 * Looks up cover image URLs for a track. It builds a GET query from the track's artist and title,
 * parses the XML reply from searchUrl, and returns the text of every image element. searchCovers
 * asks for up to six results and findCover for one; both share the same query building and
 * fetchImageUrls. A malformed reply gives null, while network failures are thrown as IOException.
 */
package com.elvaza.Stellio.vk;

import com.elvaza.Stellio.Datas.Audio;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CoverSearch {
	/** Where covers are searched; the query is appended. Runs and tests point it at a stand-in. */
	public static volatile String searchUrl = "http://music-app.example/api/";

	/**
	 * When the artist is the literal "<unknown>", only the title is sent. An empty title is
	 * dropped by addString, so the query may then hold only the limit.
	 */
	public static String[] searchCovers(Audio track) throws IOException {
		QueryParams params = new QueryParams("?");
		String artist = track.getArtist();
		String title = track.getTitle();
		if(artist.equals("<unknown>")) {
			params.addString("track", title);
		} else {
			params.addString("artist", artist);
			params.addString("track", title);
		}
		params.addInteger("limit", 6);
		return fetchImageUrls(params);
	}

	public static String[] findCover(Audio track) throws IOException {
		QueryParams params = new QueryParams("?");
		String artist = track.getArtist();
		String title = track.getTitle();
		if(artist.equals("<unknown>")) {
			params.addString("track", title);
		} else {
			params.addString("artist", artist);
			params.addString("track", title);
		}
		params.addInteger("limit", 1);
		return fetchImageUrls(params);
	}

	/**
	 * The connect timeout is 8 s and the read timeout 12 s.
	 */
	private static HttpURLConnection openGet(String url) throws IOException {
		URL u = new URL(url);
		HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
		urlConnection.setConnectTimeout(8000);
		urlConnection.setReadTimeout(12000);
		urlConnection.setDoInput(true);
		urlConnection.setRequestMethod("GET");
		return urlConnection;
	}

	/**
	 * Returns null when the XML cannot be parsed or a parser cannot be built. I/O errors
	 * propagate.
	 */
	private static String[] fetchImageUrls(QueryParams params) throws IOException {
		String url = searchUrl + "?" + params.toQueryString();
		HttpURLConnection connection = null;
		try {
			connection = openGet(url);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Refuse DTDs and entity expansion where the parser supports it
			try {
				// Parsers that do not support this feature throw here, and parsing then goes on
				// without it.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(connection.getInputStream());
			connection.disconnect();
			if (doc == null) {
				return null;
			}
			Element root = doc.getDocumentElement();
			if (root != null) {
				root.normalize();
			}
			// Matches image elements at any depth, in document order.
			NodeList list = doc.getElementsByTagName("image");
			if (list == null) {
				return null;
			}
			// One entry per matched element. For example, three image elements give an array of
			// three URLs, and no matches give an empty array rather than null.
			String[] images = new String[list.getLength()];
			for (int i = 0; i < images.length; i++) {
				images[i] = list.item(i).getTextContent();
			}
			return images;
		} catch (ParserConfigurationException
				| SAXException ignored) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
