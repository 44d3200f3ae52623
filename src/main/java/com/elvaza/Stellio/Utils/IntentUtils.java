package com.elvaza.Stellio.Utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;

/**
 * Builds the intents the app starts and asks whether something can handle them.
 */
public class IntentUtils {
	private IntentUtils() {
	}

	/**
	 * Opens the system's list of downloads.
	 */
	public static Intent getDownloadsIntent() {
		return new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
	}

	/**
	 * Picks an image from the media store; the result's data is a content uri of
	 * MediaStore.Images.
	 */
	public static Intent createGalleryIntent() {
		return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	/**
	 * The store app's page of a package, or its web page when no store app is installed.
	 */
	public static Intent getMarketIntent(Context context, String packageName) {
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		if (isIntentAvailable(context, market))
			return market;
		return createSiteIntent(context, packageName);
	}

	/**
	 * The web page of a package in the store, opened in a browser.
	 */
	public static Intent createSiteIntent(Context context, String packageName) {
		return getUrlIntent("https://play.google.com/store/apps/details?id=" + packageName);
	}

	public static Intent getUrlIntent(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/**
	 * Free-form speech recognition showing prompt; the texts come back in
	 * RecognizerIntent.EXTRA_RESULTS.
	 */
	public static Intent createSpeechIntent(String prompt) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);
		return intent;
	}

	/**
	 * Whether any activity handles the intent.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		return !context.getPackageManager()
				.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * Whether any activity handles the action.
	 */
	public static boolean isActionAvailable(Context context, String action) {
		return isIntentAvailable(context, new Intent(action));
	}
}
