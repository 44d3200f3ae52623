package com.elvaza.Stellio.vk;

import com.elvaza.Stellio.Utils.GeneralUtils;

import java.net.URLEncoder;

public class VkAuth {
	/**
	 * The sign-in page, and the page it redirects to with the token (LoginActivity watches for
	 * it). Runs and tests point both at a stand-in.
	 */
	public static String authUrl = "https://oauth.vk.com/authorize";
	public static String redirectUrl = "https://oauth.vk.com/blank.html";

	public static String buildAuthUrl() {
		String url = authUrl + "?" +
				"client_id=YOUR_VK_APP_ID&" +
				"display=mobile&" +
				"scope=friends,audio,status,groups,offline,wall&" +
				"redirect_uri=" +
				URLEncoder.encode(redirectUrl) + "&" +
				"v=5.12&" +
				"response_type=token";

		return url;
	}

	public static String[] parseRedirect(String url) {
		try {
			String access_token = GeneralUtils.extractGroup(url, "access_token=(.*?)&");
			String user_id = GeneralUtils.extractGroup(url, "user_id=(\\d*)");
			if(user_id==null||user_id.length()==0||access_token==null||access_token.length()==0)
				throw new Exception("Failed to parse redirect url " + url);

			return new String[] {access_token, user_id};
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows any exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
