/*
 * Bridges the phone's player and the paired Wear devices through the Google Play services Wearable
 * API. The constructor builds and connects one GoogleApiClient, and the connection callbacks keep
 * a concurrent set of connected node ids. Short signals such as progress, play, pause, shuffle,
 * loop and velocity go as messages to every node in that set. Larger payloads such as the initial
 * state, track changes and lists go as data items, and each item is deleted once its put
 * completes. onMessageReceived dispatches watch commands by path: it forwards playback controls to
 * the ListViewCallback, or it loads a list, replies with title and artist arrays, and records that
 * list in volatile fields so a later "/wNload" can play it and save the selection.
 */
package com.elvaza.Stellio.Helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.elvaza.Stellio.Datas.Audio;
import com.elvaza.Stellio.Datas.AudioAlbum;
import com.elvaza.Stellio.Datas.Group;
import com.elvaza.Stellio.Datas.PopularData;
import com.elvaza.Stellio.Datas.User;
import com.elvaza.Stellio.Datas.UserSession;
import com.elvaza.Stellio.Fragments.EqualizerEffSecondFragment;
import com.elvaza.Stellio.Fragments.MenuFragment;
import com.elvaza.Stellio.Fragments.SettingsFragment;
import com.elvaza.Stellio.Fragments.local.AlbumFragment;
import com.elvaza.Stellio.Fragments.local.ArtistFragment;
import com.elvaza.Stellio.Fragments.local.FoldersFragment;
import com.elvaza.Stellio.Fragments.local.GenresFragment;
import com.elvaza.Stellio.MyApplication;
import com.elvaza.Stellio.Services.PlayingService;
import com.elvaza.Stellio.Tasks.AlbumArtTask;
import com.elvaza.Stellio.Tasks.AlbumsTask;
import com.elvaza.Stellio.Tasks.GroupsTask;
import com.elvaza.Stellio.Tasks.MusicListTask;
import com.elvaza.Stellio.Tasks.UsersTask;
import com.elvaza.Stellio.Utils.AppUtils;
import com.elvaza.Stellio.Utils.AudioFileUtils;
import com.elvaza.Stellio.Utils.ItemsList;
import com.elvaza.Stellio.Utils.ScreenUtils;
import com.elvaza.Stellio.vk.VkApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Acts as both the message listener and the node listener. The constructor registers it, and
 * onConnected registers it again only after the failure path has removed it.
 */
public class WearHelper implements MessageApi.MessageListener, NodeApi.NodeListener {
	/**
	 * Shared by every send, by the listener registration and by the reconnect attempts in
	 * sendInitRequest and sendTrackChange.
	 */
	final GoogleApiClient apiClient;
	final AudioManager audioManager;
	private ContentObserver settingsObserver;
	private final ContentResolver contentResolver;
	/**
	 * When true, sendTrackChange sends even if the watch never asked for updates, and it leaves
	 * out the "skipNotif" flag.
	 */
	public boolean translateWear;
	/**
	 * Set by each sendInitRequest and cleared by "/wunrequest_progress". sendListChange needs it,
	 * and sendTrackChange needs it unless translateWear is set.
	 */
	private boolean progressRequested;
	/**
	 * Holds the Audio items last sent to the watch. The index that "/wNload" carries points into
	 * this list, so every branch that replies with tracks replaces it first.
	 */
	private volatile ArrayList currentAudios;
	/**
	 * Picks how "/wNload" saves the selection: true uses savePhoneState, false uses one of the
	 * saveVkState calls.
	 */
	private volatile boolean localItems;
	private volatile String currentQuery;
	private volatile ItemsList itemsType;
	/**
	 * Holds the 8-byte id read from the start of friend and group payloads. For
	 * "/wrAudios_vkpopular" it holds the genre id instead. loadAudios reads it as the playlist
	 * owner.
	 */
	private volatile long ownerId;
	/**
	 * Holds the album id that loadAudios reads from its payload. "/wNload" saves it next to
	 * ownerId.
	 */
	private volatile long secondaryId;
	/**
	 * Holds the folder being browsed as the path built so far. An empty "/wrList_folders" request
	 * resets it, and a request with a name appends one child.
	 */
	private volatile String currentFolder;
	/**
	 * Holds the ids of the connected watch nodes. It is null before the first onConnected and
	 * after a failure that has no resolution, and sends do nothing while it is null. A set backed
	 * by ConcurrentHashMap lets sendMessage iterate while peer callbacks add or remove ids,
	 * without a ConcurrentModificationException.
	 */
	volatile Set<String> nodes;
	private ListViewCallback controlListener;
	ActivityItemsHost loadListener;
	/**
	 * Holds the last volume index the watch sent in "/wvolume".
	 */
	int volume;
	/**
	 * Becomes true when a resolution activity is started, so later failures do not start another
	 * one.
	 */
	boolean resolvingError;
	boolean connected;
	/**
	 * Set when the failure path removes the listeners, so the next onConnected adds them back
	 * exactly once.
	 */
	private volatile boolean listenersRemoved;

	/**
	 * Packs the value as 4 big-endian bytes. It does not check connected; sendMessage only needs
	 * known nodes.
	 */
	public void sendVelocity(int velocity) {
		sendMessage("/velocity",toBytes(velocity));
	}

	public void setLoadListener(ActivityItemsHost loadListener) {
		this.loadListener = loadListener;
	}
	public void setControlListener(ListViewCallback controlListener) {
		this.controlListener = controlListener;
	}
	/**
	 * Decodes 8 bytes starting at offset as a big-endian long. Each byte is masked with 0xff so a
	 * negative byte does not sign-extend over the higher bytes. For example, seven zero bytes
	 * followed by 0x01 give 1, and 00 00 00 00 00 00 01 00 gives 256. The array must hold at least
	 * offset+8 bytes.
	 */
	public static long toLong(byte[] array, int offset) {
		return ((long)(array[offset]&0xff)<<56) | ((long)(array[offset+1]&0xff)<<48) | ((long)(array[offset+2]&0xff)<<40) | ((long)(array[offset+3]&0xff)<<32) |
				((long)(array[offset+4]&0xff)<<24) | ((long)(array[offset+5]&0xff)<<16) | ((long)(array[offset+6]&0xff)<<8) | (array[offset+7]&0xff);
	}
	/**
	 * Builds the client with its connection callbacks, starts an asynchronous connect and
	 * registers both listeners at once. It also registers a VolumeObserver on the Settings.System
	 * content URI with descendants included, so changes to system settings reach the observer
	 * through the Handler of the calling thread.
	 */
	public WearHelper(Context context) {
		apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnectionSuspended(int cause) {

			}

			@Override
			public void onConnected(Bundle bundle) {
				// Most sends and every incoming message are gated on this flag.
				connected = true;
				// The listeners are added here only when the failure path removed them, because
				// the constructor has already added them once.
				if (listenersRemoved) {
					listenersRemoved = false;
					Wearable.MessageApi
							.addListener(apiClient, WearHelper.this);
					Wearable.NodeApi
							.addListener(apiClient, WearHelper.this);
				}
				// A new set on every connect drops the ids of an earlier connection.
				// onPeerConnected events that arrive before the node query returns land in this
				// new set as well.
				nodes = Collections.newSetFromMap(new ConcurrentHashMap<>());
				Wearable.NodeApi
						.getConnectedNodes(apiClient)
						.setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
							@Override
							public void onResult(NodeApi.GetConnectedNodesResult result) {
								addNodes(result);
							}

							public void addNodes(NodeApi.GetConnectedNodesResult connectedNodes) {
								// The null check matters because a failure can null the set before
								// this result arrives.
								if (nodes != null) {
									for (Node node : connectedNodes.getNodes()) {
										String nodeId = node.getId();
										nodes.add(nodeId);
									}
								}
							}
						});
			}
		}).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				// Clearing the flag makes onMessageReceived ignore messages until the next
				// onConnected.
				connected=false;
				DebugLog.log("onConnectionFailed called " + connectionResult.toString());
				if (!resolvingError) {
					if (connectionResult.hasResolution()) {
						try {
							resolvingError = true;
							// Start an Activity that tries to resolve the error.
							if (loadListener == null)
								return;
							// Resolution needs an activity, which comes from loadListener. Without
							// one the method returns with resolvingError already true, so no later
							// failure tries again. Request code 1000 is the code the activity
							// receives in its result.
							connectionResult.startResolutionForResult(loadListener.getActivity(), 1000);
						} catch (IntentSender.SendIntentException e) {
							// There was an error with the resolution intent. Try again.
							apiClient.connect();
						}
					} else {
						// No resolution available: stop listening and forget the nodes.
						DebugLog.log("Connection to Google API client has failed");
						resolvingError = false;
						Wearable.MessageApi
								.removeListener(apiClient, WearHelper.this);
						Wearable.NodeApi
								.removeListener(apiClient, WearHelper.this);
						// The next onConnected adds the listeners back.
						listenersRemoved = true;
						// A null set makes hasConnectedNodes false and turns sendMessage into a
						// log call.
						nodes = null;
					}
				}
			}
		}).addApi(Wearable.API).build();
		// connect() returns at once, and onConnected or onConnectionFailed fires later, so
		// connected stays false until then.
		apiClient.connect();
		Wearable.MessageApi
				.addListener(apiClient, this);
		Wearable.NodeApi
				.addListener(apiClient, this);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		contentResolver = context.getContentResolver();

		settingsObserver = new VolumeObserver(this,new Handler());
		// The second argument, true, also delivers changes under descendant URIs of the system
		// settings.
		contentResolver.registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, settingsObserver);
	}

	public void sendUsername(String fullName) {
		if (connected) {
			// A null name is sent as an empty payload. The bytes use the platform default charset.
			sendMessage("/username", fullName==null?null:fullName.getBytes());
		}
	}

	/**
	 * Sends "/progress" with 8 bytes: the position inside the current entry, then the duration.
	 * The entry start, getTime1, is subtracted from the player position. For example, position
	 * 95000 with entry start 60000 sends 35000.
	 */
	public void sendProgress() {
		if (connected && hasConnectedNodes()) {
			int duration = PlayingService.player.duration;
			boolean canGetProgress = PlayingService.playlist != null & duration != 0;
			// The size check keeps currentIndex from reading past a playlist that has shrunk.
			if (canGetProgress && PlayingService.playlist.size() > PlayingService.currentIndex) {
				int currentTime = PlayingService.player.getPosition() - ((Audio) PlayingService.playlist.get(PlayingService.currentIndex)).getTime1();
				sendMessage("/progress", toBytes(currentTime, duration));
			}
		}
	}

	/**
	 * Writes each value as 4 big-endian bytes in order. For example, toBytes(300) gives {0, 0, 1,
	 * 44}, and toBytes(1, 2) gives 8 bytes. readInt reverses the first value.
	 */
	public static byte[] toBytes(int... values) {
		int nValues = values.length;
		byte[] bytes = new byte[4 * values.length];
		for (int i = 0; i < nValues; ++i) {
			final int value = values[i];
			bytes[4 * i] = (byte) (value >> 24);
			bytes[4 * i + 1] = (byte) (value >> 16);
			bytes[4 * i + 2] = (byte) (value >> 8);
			bytes[4 * i + 3] = (byte) value;
		}
		return bytes;
	}

	/**
	 * With isReconnect set while disconnected, this starts a background reconnect that calls this
	 * method again with false, so it cannot loop. The current call still goes on at once and
	 * builds and sends the init data. It also sets progressRequested, which sendListChange and
	 * sendTrackChange check.
	 */
	public void sendInitRequest(boolean isReconnect) {
		if (!connected && isReconnect) {
			new AsyncTask() {

				@Override
				protected Object doInBackground(Object[] params) {
					// blockingConnect runs in doInBackground because the library rejects a
					// blocking connect on the main thread.
					return connectClient((Void[])params);
				}

				@Override
				protected void onPostExecute(Object result) {
					this.onConnectDone((Boolean)result);
				}



				protected Boolean connectClient(Void... params) {
					return apiClient.blockingConnect().isSuccess();
				}

				protected void onConnectDone(Boolean success) {

					super.onPostExecute(success);
					// Runs on the main thread after the connect attempt and resends the init state
					// whether or not the connect succeeded.
					sendInitRequest(false);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		progressRequested = true;
		Context context = MyApplication.getInstance();
		ArrayList<Audio> audios = PlayingService.playlist;
		int currentPos = PlayingService.getCurrentIndex();
		// The cover is requested at 120 dp, converted to pixels for this screen.
		int size = ScreenUtils.dipToPixels(context.getResources(), 120);

		Bitmap bitmap;
		// The cover is loaded only when the current index lies inside the playlist. Otherwise the
		// "image" asset is left out.
		if (audios != null && audios.size() > currentPos)
			bitmap = AlbumArtTask.loadBitmapForAudio(audios.get(currentPos), size, size, context);
		else bitmap = null;

		PutDataMapRequest requestBuild = PutDataMapRequest.create("/init_request");
		DataMap dataMap = requestBuild.getDataMap();
		// toTitleArrays returns two empty arrays when there is no playlist, so both keys are still
		// present.
		String[][] titlesArtists = toTitleArrays(audios);

		if (bitmap != null)
			dataMap.putAsset("image", bitmapToAsset(bitmap));
		dataMap.putInt("index", currentPos);
		dataMap.putStringArray("titles", titlesArtists[0]);
		dataMap.putStringArray("artistes", titlesArtists[1]);
		dataMap.putBoolean("playing", PlayingService.isPlaying);

		SharedPreferences prefs = SettingsFragment.getPreferences(context);
		String lang = prefs.getString("language", Locale.getDefault().getLanguage());
		// A value holding " - " keeps only the part after the first separator: "A - b" becomes
		// "b". Other values, including the locale default, pass through unchanged.
		if (lang.contains(" - "))
			lang = lang.split(" - ")[1];
		dataMap.putString("lang", lang);

		// These use the same STREAM_MUSIC stream that "/wvolume" later sets, so the watch can
		// scale its control to the phone's range.
		dataMap.putInt("maxVolume", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		dataMap.putInt("currentVolume", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		dataMap.putBoolean("shuffle", PlayingService.shuffle);
		dataMap.putBoolean("loop", PlayingService.loop);

		UserSession session = UserSession.getInstance();
		String name = session.userName;
		boolean isPhoneSection = AppUtils.isPhoneSection(prefs);
		// An empty user name is sent as null, the same as a missing one.
		dataMap.putString("user_name", name==null||name.length()==0?(String) null:name);
		dataMap.putBoolean("isLastSelectionPhone", isPhoneSection);
		// The "equal21" preference, defaulting to 50, is converted by progressToMultiplier before
		// it is sent.
		dataMap.putFloat("timeVelocity", EqualizerEffSecondFragment.progressToMultiplier(prefs.getInt("equal21", 50)));
//send the time
		boolean canGetProgress = PlayingService.playlist != null & PlayingService.player.duration !=0;
		// "currentTime" and "totalTime" are present only when a playlist exists, the duration is
		// non-zero and the index is in range. Like sendProgress, the time counts from the entry
		// start.
		if (canGetProgress && PlayingService.playlist.size() > PlayingService.currentIndex) {
			int startTime = ((Audio) PlayingService.playlist.get(PlayingService.currentIndex)).getTime1();
			int currentTime = PlayingService.player.getPosition() - startTime;
			dataMap.putInt("currentTime", currentTime);
			dataMap.putInt("totalTime", PlayingService.player.duration);
		}
		sendRequest(requestBuild);
	}
	public void sendShuffle(boolean shuffle) {
		// A single byte, 1 for on and 0 for off, the same encoding "/wshuffle" reads.
		sendMessage("/shuffle",new byte[]{shuffle?(byte)1:0});
	}
	public void sendLoop(boolean loop) {
		sendMessage("/loop",new byte[]{loop?(byte)1:0});
	}

	@Override
	public void onPeerConnected(final Node node) {
		DebugLog.log("onPeerConnected nodes = null "+(nodes==null)+" node = "+node.getId()+" nodeName = "+node.getDisplayName());
		// Peer events arriving while the set is null, before a connection or after a failure, are
		// dropped.
		if (nodes != null)
			nodes.add(node.getId());
	}
	@Override
	public void onPeerDisconnected(Node node) {
		DebugLog.log("onPeer DISCONNECTED nodes = null "+(nodes==null)+" node = "+node.getId()+" nodeName = "+node.getDisplayName());
		if (nodes != null)
			nodes.remove(node.getId());
	}

	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		DebugLog.log("onMessageReceiver connected = "+connected+", path = "+messageEvent.getPath()+
				" bytes "+ Arrays.toString(messageEvent.getData()));
		if (!connected)
			return;
		if (controlListener == null)
			return;
		String path = messageEvent.getPath();
		// The three playback buttons map onto the ListViewCallback methods as written. What each
		// one does is up to the callback.
		if (path.equals("/wnext")) {
			controlListener.onRefresh();
		} else if (path.equals("/wprevious")) {
			controlListener.onClear();
		} else if (path.equals("/wplay")) {
			controlListener.onDone();
		} else if (path.equals("/wNload")) {
			// The payload is a 4-byte big-endian index into currentAudios, the list last sent to
			// the watch. The list and index go to the callback and, when present, to loadListener.
			int pos = readInt(messageEvent.getData());
			controlListener.onTracksChanged(currentAudios, pos);
			if (loadListener != null)
				loadListener.openItems(itemsType, currentAudios, pos);
			// The save call depends on the source: local lists save the query and folder, Vk
			// search saves the query in the search slot, and the other Vk lists save ownerId first
			// and secondaryId second.
			if (localItems)
				AppUtils.savePhoneState(currentQuery, itemsType, MyApplication.getInstance(), currentFolder, "");
			else if (itemsType == ItemsList.SearchVk)
				AppUtils.saveVkState("", itemsType, SettingsFragment.getAppPreferences(), 0L, currentQuery, 0L);
			else if (itemsType == ItemsList.MyPlaylistsVk || itemsType == ItemsList.FriendsPlaylistVk || itemsType == ItemsList.GroupsPlaylistsVk)
				// As the phone's playlist screens keep a playlist: its id in vk_id, its owner in vk_id2.
				AppUtils.saveVkState(currentQuery, itemsType, SettingsFragment.getAppPreferences(), secondaryId, "", ownerId);
			else
				AppUtils.saveVkState(currentQuery, itemsType, SettingsFragment.getAppPreferences(), ownerId, "", secondaryId);
		}else if (path.equals("/wload")) {
			// The payload is a 4-byte page index passed on unchanged.
			int item = readInt(messageEvent.getData());
			controlListener.onPageSelected(item);
		} else if (path.equals("/wvolume")) {
			volume = readInt(messageEvent.getData());
			// Flags 0 changes the volume without showing the system volume panel.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		} else if (path.equals("/wprogressEEE")) {
			// Resends the full init state without trying to reconnect.
			sendInitRequest(false);
		} else if (path.equals("/wunrequest_progress")) {
			// Stops list and track updates until the next init request sets the flag again.
			progressRequested = false;
		} else if (path.equals("/wprogress")) {
			// The payload is a percentage of the duration added to the entry start. For example,
			// duration 200000 with progress 25 seeks to the entry start plus 50000.
			int progress = readInt(messageEvent.getData());
			if (PlayingService.playlist != null && PlayingService.playlist.size() > PlayingService.currentIndex) {
				PlayingService.player.setPosition(((Audio) PlayingService.playlist.get(PlayingService.getCurrentIndex())).getTime1() + progress * PlayingService.player.duration / 100);
			}
		} else if (path.equals("/wshuffle")) {
			// A first byte of 1 means on, and any other value means off.
			boolean SET = messageEvent.getData()[0] == 1;
			PlayingService.setShuffle(SET);
			// setPackage limits the "shuffle_save" broadcast to this app's own receivers.
			MyApplication.getInstance().sendBroadcast(new Intent("shuffle_save").setPackage("com.elvaza.Stellio"));
		} else if (path.equals("/wloop")) {
			boolean SET = messageEvent.getData()[0] == 1;
			// Unlike shuffle, loop is set directly on the field and written with commit(), a
			// synchronous write, before the broadcast goes out.
			PlayingService.loop = SET;
			SettingsFragment.getAppPreferences().edit().putBoolean("loop_save", SET).commit();
			MyApplication.getInstance().sendBroadcast(new Intent("loop_save").setPackage("com.elvaza.Stellio"));
		} else if (path.equals("/wr_alltracks")) {
			// Loads every local track with no query, records it as the current selection and
			// replies with the AllMusic menu ordinal so the watch knows which screen the list
			// belongs to.
			this.currentAudios = AppUtils.loadTracks(ItemsList.AllTracks, MyApplication.getInstance(), null, null);
			itemsType = ItemsList.AllTracks;
			localItems = true;
			currentQuery = "";

			String[][] titlesArtists = toTitleArrays(currentAudios);
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			dataMap.putInt("item", MenuFragment.MenuItems.AllMusic.ordinal());
			sendRequest(requestBuild);
		} else if (path.equals("/wrList_artistes")) {

			// Only the artist entries are sent here, and currentAudios keeps its earlier list. The
			// track list comes from the next "/wrAudios_artistes" request.
			itemsType = ItemsList.Artist;
			localItems = true;
			currentQuery = "";

			// readIntPairs sends the name column as titles and the integer second column, as text,
			// under "artistes".
			String[][] titlesArtists = readIntPairs(ArtistFragment.queryArtistNames(""));
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_list");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			dataMap.putInt("item", MenuFragment.MenuItems.Artists.ordinal());
			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_artistes")) {
			// The payload is the chosen name as bytes, decoded with the default charset and used
			// as the load query.
			currentQuery = new String(messageEvent.getData());
			currentAudios = AppUtils.loadTracks(ItemsList.Artist, MyApplication.getInstance(), currentQuery, null);
			itemsType = ItemsList.Artist;
			localItems = true;

			String[][] titlesArtists = toTitleArrays(currentAudios);
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			dataMap.putInt("item", MenuFragment.MenuItems.Artists.ordinal());
			sendRequest(requestBuild);
		} else if (path.equals("/wrList_albums")) {
			itemsType = ItemsList.Album;
			localItems = true;
			currentQuery = "";

			// readStringPairs is used here because the second column of the album query is text.
			String[][] titlesArtists = readStringPairs(AlbumFragment.queryAlbumNames(""));
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_list");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			dataMap.putInt("item", MenuFragment.MenuItems.Albums.ordinal());
			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_albums")) {
			currentQuery = new String(messageEvent.getData());
			currentAudios = AppUtils.loadTracks(ItemsList.Album, MyApplication.getInstance(), currentQuery, null);
			itemsType = ItemsList.Album;
			localItems = true;

			String[][] titlesArtists = toTitleArrays(currentAudios);
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			dataMap.putInt("item", MenuFragment.MenuItems.Albums.ordinal());
			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_curphone")) {

			// The saved title and path, so that "/wNload" saves the same phone list again.
			currentQuery = SettingsFragment.getAppPreferences().getString("title_phone", "");
			currentFolder = SettingsFragment.getAppPreferences().getString("path_phone", "");
			// When the phone section is active and a playlist exists, the playing playlist itself
			// is sent. Otherwise the saved phone tracks are loaded.
			currentAudios = PlayingService.playlist!=null&&AppUtils.isPhoneSection(MyApplication.getInstance())?
					PlayingService.playlist:
					AppUtils.loadPhoneTracks(MyApplication.getInstance());
			this.itemsType = AppUtils.getPhoneItem(MyApplication.getInstance());
			localItems = true;

			String[][] titlesArtists = toTitleArrays(currentAudios);
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			dataMap.putInt("item", MenuFragment.MenuItems.Current.ordinal());
			sendRequest(requestBuild);
		} else if (path.equals("/wrList_genre")) {
			itemsType = ItemsList.Genre;
			localItems = true;
			currentQuery = "";

			// Genres reuse readIntPairs, the same integer second column as artists.
			String[][] titlesArtists = readIntPairs(GenresFragment.queryGenresLike(""));
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_list");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			dataMap.putInt("item", MenuFragment.MenuItems.Genres.ordinal());
			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_genre")) {
			currentQuery = new String(messageEvent.getData());
			currentAudios = AppUtils.loadTracks(ItemsList.Genre, MyApplication.getInstance(), currentQuery, null);
			this.itemsType = ItemsList.Genre;
			localItems = true;

			String[][] titlesArtists = toTitleArrays(currentAudios);
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			dataMap.putInt("item", MenuFragment.MenuItems.Genres.ordinal());
			sendRequest(requestBuild);
		} else if (path.equals("/wrList_playlistphone")) {
			itemsType = ItemsList.Playlist;
			localItems = true;
			currentQuery = "";

			// Playlist entries carry only names, so this reply has no "artistes" array.
			String[] titles = PlaylistDatabase.getInstance().getPlaylistNames();
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_list");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putStringArray("titles", titles);
			dataMap.putInt("item", MenuFragment.MenuItems.Playlists.ordinal());
			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_playlistphone")) {
			currentQuery = new String(messageEvent.getData());
			currentAudios = AppUtils.loadTracks(ItemsList.Playlist, MyApplication.getInstance(), currentQuery, null);
			itemsType = ItemsList.Playlist;
			localItems = true;

			String[][] titlesArtists = toTitleArrays(currentAudios);
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			dataMap.putInt("item", MenuFragment.MenuItems.Playlists.ordinal());
			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_vkmymusic")) {
			// Loads up to 6000 of the user's own tracks. If VkApi throws IOException or
			// JSONException, the reply carries only "error" with the exception message, and
			// currentAudios keeps its previous list. Across these replies, panelItem is 0 for
			// owner audio, 1 for walls, 2 for playlists and 3 for saved tracks.
			currentQuery = "";
			itemsType = ItemsList.MyMusicVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.MyMusicVk.ordinal());
			dataMap.putInt("panelItem",0);
			try {
				currentAudios = VkApi.getInstance().getAudio(UserSession.getInstance().userId, null, 6000, false);

				String[][] titlesArtists = toTitleArrays(currentAudios);
				dataMap.putStringArray("titles", titlesArtists[0]);
				dataMap.putStringArray("artistes", titlesArtists[1]);
			} catch (IOException | JSONException e) {
				dataMap.putString("error", e.getMessage());
			}

			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_vkcurrent")) {
			currentQuery = "";
			SharedPreferences preferences = SettingsFragment.getAppPreferences();
			itemsType = AppUtils.getVkItem(preferences);
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.CurrentVk.ordinal());

			// The playing playlist is reused only when the Vk section is active. Otherwise the
			// list is loaded again from the saved preferences.
			if (PlayingService.playlist != null && !AppUtils.isPhoneSection(preferences)) {
				currentAudios = PlayingService.playlist;
				String[][] titlesArtists = toTitleArrays(currentAudios);
				dataMap.putStringArray("titles", titlesArtists[0]);
				dataMap.putStringArray("artistes", titlesArtists[1]);
			} else {
				MusicListTask task = new MusicListTask(MyApplication.getInstance());
				// A search repeats the saved "search_vk" text for both arguments. Other types pass
				// the saved vk_id, title_vk and vk_id2.
				if (ItemsList.SearchVk.equals(itemsType))
					currentAudios = task.loadItems(itemsType, preferences.getString("search_vk", ""), preferences.getString("search_vk", ""));
				else {
					long vk_id = preferences.getLong("vk_id", 0);
					String title_vk = preferences.getString("title_vk", "");
					long vk_id2 = preferences.getLong("vk_id2", 0);
					currentAudios = task.loadItems(itemsType, vk_id, title_vk, vk_id2);
				}
				String error = task.error;
				// A task error or a null list becomes "error", with "unknown error" used when the
				// task reported nothing.
				if (error == null && currentAudios != null) {
					String[][] titlesArtists = toTitleArrays(currentAudios);
					dataMap.putStringArray("titles", titlesArtists[0]);
					dataMap.putStringArray("artistes", titlesArtists[1]);
				} else {
					if (error == null)
						error = "unknown error";
					dataMap.putString("error", error);
				}
			}
			sendRequest(requestBuild);
		}  else if (path.equals("/wrAudios_vkmywall")) {
			currentQuery = "";
			itemsType = ItemsList.MyWallVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.MyMusicVk.ordinal());
			dataMap.putInt("panelItem",1);
			try {
				currentAudios = VkApi.getInstance().getWallAudio(UserSession.getInstance().userId, false);

				String[][] titlesArtists = toTitleArrays(currentAudios);
				dataMap.putStringArray("titles", titlesArtists[0]);
				dataMap.putStringArray("artistes", titlesArtists[1]);
			} catch (IOException | JSONException e) {
				dataMap.putString("error", e.getMessage());
			}

			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_vksearch")) {
			// The payload is the search text, stored as currentQuery so "/wNload" can save it as a
			// search.
			currentQuery = new String(messageEvent.getData());
			itemsType = ItemsList.SearchVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.SearchVk.ordinal());
			try {
				currentAudios = VkApi.getInstance().searchAudio(currentQuery);

				String[][] titlesArtists = toTitleArrays(currentAudios);
				dataMap.putStringArray("titles", titlesArtists[0]);
				dataMap.putStringArray("artistes", titlesArtists[1]);
			} catch (IOException | JSONException e) {
				dataMap.putString("error", e.getMessage());
			}

			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_vkfriendswall")) {
			// The payload is an 8-byte big-endian owner id followed by the name bytes, which
			// become currentQuery. Payloads shorter than 8 bytes cannot be read.
			byte[] bytes = messageEvent.getData();
			ownerId = toLong(bytes, 0);
			currentQuery = new String(Arrays.copyOfRange(bytes, 8, bytes.length));
			itemsType = ItemsList.FriendsWallVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.FriendsVk.ordinal());
			dataMap.putInt("panelItem",1);
			try {
				currentAudios = VkApi.getInstance().getWallAudio(ownerId, false);

				String[][] titlesArtists = toTitleArrays(currentAudios);
				dataMap.putStringArray("titles", titlesArtists[0]);
				dataMap.putStringArray("artistes", titlesArtists[1]);
			} catch (IOException | JSONException e) {
				dataMap.putString("error", e.getMessage());
			}

			sendRequest(requestBuild);
		} else if (path.equals("/wrList_vkfriendplaylist")) {
			// The playlist list requests go through loadAlbums, which sets ownerId. The matching
			// "/wrAudios_*playlist" requests carry only an album id and reuse that ownerId, so
			// they depend on the list request coming first.
			loadAlbums(ItemsList.FriendsPlaylistVk, MenuFragment.MenuItems.FriendsVk, messageEvent, false, false);
		} else if (path.equals("/wrList_vkmyplaylist")) {
			loadAlbums(ItemsList.MyPlaylistsVk, MenuFragment.MenuItems.MyMusicVk, messageEvent, false, true);
		} else if (path.equals("/wrList_vkgroupsplaylist")) {
			loadAlbums(ItemsList.GroupsPlaylistsVk, MenuFragment.MenuItems.GroupsVk, messageEvent, true, false);
		} else if (path.equals("/wrAudios_vkgroupsplaylist")) {
			loadAudios(ItemsList.GroupsPlaylistsVk, MenuFragment.MenuItems.GroupsVk, messageEvent, true);
		} else if (path.equals("/wrAudios_vkmyplaylist")) {
			loadAudios(ItemsList.MyPlaylistsVk, MenuFragment.MenuItems.MyMusicVk, messageEvent, false);
		} else if (path.equals("/wrAudios_vkfriendplaylist")) {
			loadAudios(ItemsList.FriendsPlaylistVk, MenuFragment.MenuItems.FriendsVk, messageEvent, false);
		} else if (path.equals("/wrAudios_vkfriends")) {
			byte[] bytes = messageEvent.getData();
			ownerId = toLong(bytes, 0);
			currentQuery = new String(Arrays.copyOfRange(bytes, 8, bytes.length));
			itemsType = ItemsList.FriendsMusicVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.FriendsVk.ordinal());
			dataMap.putInt("panelItem",0);
			try {
				// Loads up to 1200 tracks for the friend id just read.
				currentAudios = VkApi.getInstance().getAudio(ownerId, null, 1200, false);

				String[][] titlesArtists = toTitleArrays(currentAudios);
				dataMap.putStringArray("titles", titlesArtists[0]);
				dataMap.putStringArray("artistes", titlesArtists[1]);
			} catch (IOException | JSONException e) {
				dataMap.putString("error", e.getMessage());
			}

			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_vkgroups")) {
			byte[] bytes = messageEvent.getData();
			ownerId = toLong(bytes, 0);
			currentQuery = new String(Arrays.copyOfRange(bytes, 8, bytes.length));
			itemsType = ItemsList.GroupsMusicVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.GroupsVk.ordinal());
			dataMap.putInt("panelItem",0);
			try {
				// Groups load up to 2000 tracks and pass true as the last argument, as the group
				// wall and group playlist loads also do.
				currentAudios = VkApi.getInstance().getAudio(ownerId, null, 2000, true);

				String[][] titlesArtists = toTitleArrays(currentAudios);
				dataMap.putStringArray("titles", titlesArtists[0]);
				dataMap.putStringArray("artistes", titlesArtists[1]);
			} catch (IOException | JSONException e) {
				dataMap.putString("error", e.getMessage());
			}

			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_vkgroupswall")) {
			byte[] bytes = messageEvent.getData();
			ownerId = toLong(bytes, 0);
			currentQuery = new String(Arrays.copyOfRange(bytes, 8, bytes.length));
			itemsType = ItemsList.GroupsWallVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.GroupsVk.ordinal());
			dataMap.putInt("panelItem",1);
			try {
				currentAudios = VkApi.getInstance().getWallAudio(ownerId, true);

				String[][] titlesArtists = toTitleArrays(currentAudios);
				dataMap.putStringArray("titles", titlesArtists[0]);
				dataMap.putStringArray("artistes", titlesArtists[1]);
			} catch (IOException | JSONException e) {
				dataMap.putString("error", e.getMessage());
			}

			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_vkgroupssaved")) {
			byte[] bytes = messageEvent.getData();
			ownerId = toLong(bytes, 0);
			currentQuery = new String(Arrays.copyOfRange(bytes, 8, bytes.length));
			itemsType = ItemsList.GroupsSavedVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.GroupsVk.ordinal());
			dataMap.putInt("panelItem",3);
			// Saved group tracks come from the local cache, not from the network. The cache is
			// filtered by the group name in currentQuery and by the ordinals of the three group
			// list types. The parsed ownerId is not used in this query.
			currentAudios = MusicDatabase.getInstance().getCachedTracksByTypeAndTitleVk(currentQuery,
					new int[]{ItemsList.GroupsMusicVk.ordinal(),ItemsList.GroupsWallVk.ordinal(),ItemsList.GroupsPlaylistsVk.ordinal()});

			String[][] titlesArtists = toTitleArrays(currentAudios);
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_vkfriendssaved")) {
			byte[] bytes = messageEvent.getData();
			ownerId = toLong(bytes, 0);
			currentQuery = new String(Arrays.copyOfRange(bytes, 8, bytes.length));
			itemsType = ItemsList.FriendsSavedVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.FriendsVk.ordinal());
			dataMap.putInt("panelItem",3);
			// The same cache lookup as for groups, filtered by the friend's name and by the three
			// friend list types.
			currentAudios = MusicDatabase.getInstance().getCachedTracksByTypeAndTitleVk(currentQuery,
					new int[]{ItemsList.FriendsMusicVk.ordinal(),ItemsList.FriendsWallVk.ordinal(),ItemsList.FriendsPlaylistVk.ordinal()});

			String[][] titlesArtists = toTitleArrays(currentAudios);
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_vkmysaved")) {
			currentQuery = "";
			// Matches cached tracks by type only, the user's music, wall and playlists, with no
			// title filter.
			currentAudios = MusicDatabase.getInstance().getCachedTracksByType(
					new int[]{ItemsList.MyMusicVk.ordinal(),ItemsList.MyWallVk.ordinal(),ItemsList.MyPlaylistsVk.ordinal()});
			itemsType = ItemsList.MySavedVk;
			localItems = false;
			DebugLog.log("mySavedAudios CALLED count of savedTracks = " + currentAudios.size());

			String[][] titlesArtists = toTitleArrays(currentAudios);
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			dataMap.putInt("item", MenuFragment.MenuItems.MyMusicVk.ordinal());
			dataMap.putInt("panelItem",3);
			sendRequest(requestBuild);
		} else if (path.equals("/wrList_vkfriends")) {
			currentQuery = "";
			itemsType = ItemsList.FriendsMusicVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_list");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.FriendsVk.ordinal());

			// Replies with three parallel arrays: the full name, the status and the user id in
			// "ids". The friend requests above read such an id from the first 8 bytes of their
			// payload.
			UsersTask task = new UsersTask(MyApplication.getInstance());
			ArrayList<User> users = task.loadUsers(true);
			if (task.error != null) {
				dataMap.putString("error", task.error);
			} else if (users == null) {
				dataMap.putString("error", "Unknown error");
			} else {
				int size = users.size();
				String[] titles = new String[size];
				String[] artists = new String[size];
				long[] ids = new long[size];
				for (int i = 0; i < size; i++) {
					User user=users.get(i);
					titles[i] = user.first_name + " " + user.last_name;
					artists[i] = user.status;
					ids[i] = user.uid;
				}

				dataMap.putStringArray("titles", titles);
				dataMap.putStringArray("artistes", artists);
				dataMap.putLongArray("ids", ids);
			}
			sendRequest(requestBuild);
		} else if (path.equals("/wrList_vkgroups")) {
			currentQuery = "";
			itemsType = ItemsList.GroupsMusicVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_list");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.GroupsVk.ordinal());

			// The same reply shape as friends, built from group names, statuses and gid values.
			GroupsTask task = new GroupsTask(MyApplication.getInstance());
			ArrayList<Group> users = task.loadGroups(true);
			if (task.error != null) {
				dataMap.putString("error", task.error);
			} else if (users == null) {
				dataMap.putString("error", "Unknown error");
			} else {
				int size = users.size();
				String[] titles = new String[size];
				String[] artists = new String[size];
				long[] ids = new long[size];
				for (int i = 0; i < size; i++) {
					Group user=users.get(i);
					titles[i] = user.name;
					artists[i] = user.status;
					ids[i] = user.gid;
				}

				dataMap.putStringArray("titles", titles);
				dataMap.putStringArray("artistes", artists);
				dataMap.putLongArray("ids", ids);
			}
			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_vksaved")) {
			currentQuery = "";
			ownerId = 0;
			itemsType = ItemsList.SavedVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.SavedVk.ordinal());

			// Sends every cached track with no type filter. ownerId is reset to 0 so a later
			// "/wNload" does not save a stale owner.
			currentAudios = MusicDatabase.getInstance().getAllCachedTracks();
			String[][] titlesArtists = toTitleArrays(currentAudios);
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);

			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_vkrecomended")) {
			currentQuery = "";
			ownerId = 0;
			itemsType = ItemsList.RecomendedVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.ReccomendedVk.ordinal());
			try {
				// Asks VkApi for up to 300 recommendations for the signed-in user.
				currentAudios = VkApi.getInstance().getRecommendations(300, UserSession.getInstance().userId);

				String[][] titlesArtists = toTitleArrays(currentAudios);
				dataMap.putStringArray("titles", titlesArtists[0]);
				dataMap.putStringArray("artistes", titlesArtists[1]);
			} catch (IOException | JSONException e) {
				dataMap.putString("error", e.getMessage());
			}

			sendRequest(requestBuild);
		} else if (path.equals("/wrAudios_vkpopular")) {
			currentQuery = new String(messageEvent.getData());
			// The genre name in the payload is turned into an id through PopularData, stored in
			// ownerId and cast to int for the request, which asks for up to 600 tracks.
			ownerId = PopularData.getGenreId(currentQuery);
			itemsType = ItemsList.PopularVk;
			localItems = false;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.PopularVk.ordinal());
			try {
				currentAudios = VkApi.getInstance().getPopularAudio((int)ownerId, 600);

				String[][] titlesArtists = toTitleArrays(currentAudios);
				dataMap.putStringArray("titles", titlesArtists[0]);
				dataMap.putStringArray("artistes", titlesArtists[1]);
			} catch (IOException | JSONException e) {
				dataMap.putString("error", e.getMessage());
			}

			sendRequest(requestBuild);
		} else if (path.equals("/wrList_folders")) {
			byte[] bytes = messageEvent.getData();
			// An empty payload starts again at the beginning folder. A name is accepted only if
			// the resolved child stays inside that folder; otherwise the request is dropped with
			// no reply and currentFolder is unchanged. For example, with root /a/music, "../x"
			// resolves to /a/x and is refused.
			if (bytes == null || bytes.length == 0)
				currentFolder = AudioFileUtils.getBeginningFolder(false);
			else {
				String folderName = new String(bytes);
				if (!isInsideFolder(new File(currentFolder, folderName), AudioFileUtils.getBeginningFolder(false)))
					return;
				// The child is appended as a plain "/" join, not in canonical form, so
				// currentFolder keeps the path exactly as the watch navigated it.
				currentFolder += "/" + folderName;
			}

			File currentDir = new File(currentFolder);
			ownerId = 0;
			// The folder's own name becomes currentQuery, which "/wNload" saves together with
			// currentFolder.
			currentQuery = currentDir.getName();
			localItems = true;
			itemsType = ItemsList.Folders;
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_list");
			DataMap dataMap = requestBuild.getDataMap();
			dataMap.putInt("item", MenuFragment.MenuItems.Folders.ordinal());

			// Only tracks found in this folder by findTracksInFolder go into currentAudios.
			// Subfolders are listed separately below.
			currentAudios = FoldersFragment.findTracksInFolder(currentDir,"");
			File[] subFolders = currentDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			// listFiles returns null when the path is not a readable directory, and an empty array
			// keeps the loops below valid.
			if (subFolders == null)
				subFolders = new File[0];
			Arrays.sort(subFolders, FoldersFragment.nameComparator);

			ArrayList<String> allDirNames = new ArrayList<>();
			ArrayList<Integer> counts = new ArrayList<>();
			for (int idx = 0; idx < subFolders.length; idx++) {
				// Each subfolder costs one database count, and subfolders with no indexed tracks
				// anywhere below them are hidden.
				int countFiles = countTracks(subFolders[idx].getAbsolutePath());
				if (countFiles > 0) {
					allDirNames.add(subFolders[idx].getName());
					counts.add(countFiles);
				}
			}

			int countDirs = allDirNames.size();
			int countTracks = currentAudios.size();
			// Folders come first and tracks follow in one list. For example, 2 folders and 3
			// tracks give 5 entries, with the tracks at indexes 2 to 4.
			String[] titles = new String[countDirs+countTracks];
			String[] artistes = new String[countDirs+countTracks];
			for (int idx = 0; idx < countDirs; idx++) {
				titles[idx] = allDirNames.get(idx);
				artistes[idx] = "Tracks count: "+counts.get(idx);
			}
			for (int idx = 0; idx < countTracks; idx++) {
				Audio audio = (Audio) currentAudios.get(idx);
				titles[idx+countDirs] = audio.getTitle();
				artistes[idx+countDirs] = audio.getArtist();
			}
			DebugLog.log("OnRequestFolder "+Arrays.toString(titles)+", "+Arrays.toString(artistes)+" lastPath "+currentFolder+" bytes[] "+Arrays.toString(bytes));
			dataMap.putStringArray("titles", titles);
			dataMap.putStringArray("artistes", artistes);
			// "ids" has one zero per folder and no entries for the tracks.
			dataMap.putLongArray("ids",new long[countDirs]);
			sendRequest(requestBuild);
		}
	}

	/**
	 * Canonical paths resolve ".", ".." and symbolic links before the comparison. The
	 * separator-terminated prefix stops a sibling such as /a/music2 from passing for /a/music. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File file, String baseFolder) {
		try {
			String basePath = new File(baseFolder).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Counts indexed tracks in the alltracks table below the given folder.
	 */
	private static int countTracks(String path) {
		SQLiteDatabase db = PlaylistDatabase.getInstance().database;

		// Counts rows whose _data lies under the path, so files in deeper subfolders count
		// too.
		String escaped = path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		String selection = "SELECT count(_data) FROM alltracks WHERE _data LIKE ? ESCAPE '\\' LIMIT 1";
		Cursor cursor = db.rawQuery(selection, new String[]{escaped+"/%"});
		int countTracks = 0;
		if (cursor.moveToFirst()) {
			countTracks = cursor.getInt(0);
		}
		cursor.close();
		DebugLog.log("getCount folder called "+path+" count is "+countTracks);
		return countTracks;
	}

	/**
	 * Reads the album id from the first 8 bytes into secondaryId and loads up to 1000 tracks for
	 * the ownerId left by the last loadAlbums call. Errors go into "error" as in the other network
	 * branches.
	 */
	private void loadAudios(ItemsList itemsList, MenuFragment.MenuItems itemsMenu, MessageEvent messageEvent, boolean reverse) {
		byte[] bytes = messageEvent.getData();
		secondaryId = toLong(bytes, 0);
		itemsType = itemsList;
		localItems = false;
		PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_audios");
		DataMap dataMap = requestBuild.getDataMap();
		dataMap.putInt("item", itemsMenu.ordinal());
		dataMap.putInt("panelItem",2);
		try {
			currentAudios = VkApi.getInstance().getAudio(ownerId, secondaryId, 1000, reverse);

			String[][] titlesArtists = toTitleArrays(currentAudios);
			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
		} catch (IOException | JSONException e) {
			dataMap.putString("error", e.getMessage());
		}

		sendRequest(requestBuild);
	}

	/**
	 * For MyPlaylistsVk the owner is the signed-in user, the payload is not read and currentQuery
	 * is null. Other types read the owner id and then the name from the payload. The reply sends
	 * album titles with their album_id values in "ids", which later come back as the payload of
	 * loadAudios.
	 */
	private void loadAlbums(ItemsList type, MenuFragment.MenuItems menuItems, MessageEvent messageEvent, boolean isGroupPlaylists, boolean isMyPlaylists) {
		byte[] bytes = messageEvent.getData();
		ownerId = type.equals(ItemsList.MyPlaylistsVk)?UserSession.getInstance().userId:toLong(bytes, 0);
		currentQuery = type.equals(ItemsList.MyPlaylistsVk)?null:new String(Arrays.copyOfRange(bytes,8,bytes.length));
		itemsType = type;
		localItems = false;
		PutDataMapRequest requestBuild = PutDataMapRequest.create("/stellio_list");
		DataMap dataMap = requestBuild.getDataMap();
		dataMap.putInt("item", menuItems.ordinal());
		dataMap.putInt("panelItem",2);

		AlbumsTask task = new AlbumsTask(MyApplication.getInstance());
		ArrayList<AudioAlbum> users = task.loadAlbums(isMyPlaylists, ownerId, isGroupPlaylists, isMyPlaylists);
		if (task.error != null) {
			dataMap.putString("error", task.error);
		} else if (users == null) {
			dataMap.putString("error", "Unknown error");
		} else {
			int size = users.size();
			String[] titles = new String[size];
			long[] ids = new long[size];
			for (int i = 0; i < size; i++) {
				AudioAlbum user=users.get(i);
				titles[i] = user.title;
				ids[i] = user.album_id;
			}

			dataMap.putStringArray("titles", titles);
			dataMap.putLongArray("ids", ids);
		}
		sendRequest(requestBuild);
	}

	/**
	 * Puts the request as a data item and deletes it at its URI once the put result arrives.
	 * Deleting keeps the data layer empty at that path, so a later put with identical content is
	 * still delivered as a new change.
	 */
	private void sendRequest(PutDataMapRequest requestBuild) {
		Wearable.DataApi
				.putDataItem(apiClient, requestBuild.asPutDataRequest())
				.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
					@Override
					public void onResult(DataApi.DataItemResult dataItemResult) {
						handlePutResult(dataItemResult);
					}

					public void handlePutResult(DataApi.DataItemResult result) {
						Wearable.DataApi
								.deleteDataItems(apiClient, result.getDataItem().getUri());
					}
				});
	}


	/**
	 * Turns a two-column cursor into parallel arrays, with the integer second column as text. For
	 * example, the row ("Rock", 12) gives "Rock" and "12". Every non-null cursor is closed, and a
	 * null or empty cursor gives two empty arrays.
	 */
	private static String[][] readIntPairs(Cursor cursorId) {
		final String[] titles;
		final String[] artistes;

		if (cursorId != null && cursorId.moveToFirst()) {
			titles = new String[cursorId.getCount()];
			artistes = new String[cursorId.getCount()];

			int idx = 0;
			do {
				titles[idx] = cursorId.getString(0);
				artistes[idx] = String.valueOf(cursorId.getInt(1));
				++idx;
			} while (cursorId.moveToNext());

			cursorId.close();
		} else if (cursorId != null){
			cursorId.close();
			titles = new String[0];
			artistes = new String[0];
		} else {
			titles = new String[0];
			artistes = new String[0];
		}

		return new String[][]{titles,artistes};
	}


	/**
	 * Same as readIntPairs, except the second column is read as a string.
	 */
	private static String[][] readStringPairs(Cursor cursorId) {
		final String[] titles;
		final String[] artistes;

		if (cursorId != null && cursorId.moveToFirst()) {
			titles = new String[cursorId.getCount()];
			artistes = new String[cursorId.getCount()];

			int idx = 0;
			do {
				titles[idx] = cursorId.getString(0);
				artistes[idx] = cursorId.getString(1);
				++idx;
			} while (cursorId.moveToNext());

			cursorId.close();
		} else if (cursorId != null){
			cursorId.close();
			titles = new String[0];
			artistes = new String[0];
		} else {
			titles = new String[0];
			artistes = new String[0];
		}

		return new String[][]{titles,artistes};
	}

	/**
	 * Decodes the first 4 bytes as a big-endian int. The first byte is not masked because its sign
	 * belongs in the top bits; the other three are masked. For example, {0, 0, 1, 44} gives 300
	 * and four 0xff bytes give -1.
	 */
	public static int readInt(byte[] array) {
		return (array[0]<<24) | ((array[1]&0xff)<<16) | ((array[2]&0xff)<<8) | (array[3]&0xff);
	}

	/**
	 * Undoes what the constructor set up: the settings observer, both listeners, then the client
	 * connection.
	 */
	public void disconnect() {
		contentResolver.unregisterContentObserver(settingsObserver);
		Wearable.MessageApi
				.removeListener(apiClient, this);
		Wearable.NodeApi
				.removeListener(apiClient, this);
		apiClient.disconnect();
	}

	public void sendListChange(ArrayList audios, MenuFragment.MenuItems items) {
		// Sends only after the watch has asked for the init state and while nodes are known.
		if (connected && progressRequested && hasConnectedNodes()) {
			String[][] titlesArtists = toTitleArrays(audios);

			PutDataMapRequest requestBuild = PutDataMapRequest.create("/list_change");
			DataMap dataMap = requestBuild.getDataMap();

			dataMap.putStringArray("titles", titlesArtists[0]);
			dataMap.putStringArray("artistes", titlesArtists[1]);
			dataMap.putInt("item", items.ordinal());
			sendRequest(requestBuild);
		}
	}

	public void sendTrackChange(String title, String artist, Bitmap cover, int index, boolean isPlaying) {
		DebugLog.log("onCHangeTrack connected = "+connected+", wearConnected = "+hasConnectedNodes()+", prefTranslateWear = "+translateWear+
				", progressRequested = "+progressRequested);
		// Skipped unless the watch asked for updates or translateWear is set.
		if (connected && hasConnectedNodes() && (translateWear || progressRequested)) {
			if (!apiClient.isConnected()) {
				// A 50 ms blocking connect is attempted when the client has dropped. The result is
				// only logged, and the put below runs either way.
				ConnectionResult result = apiClient.blockingConnect(50, TimeUnit.MILLISECONDS);
				DebugLog.logError("mGoogleApiClient.isConnected FALSE new Connect is success ? "+result.isSuccess());
			}
			PutDataMapRequest requestBuild = PutDataMapRequest.create("/track_change");
			DataMap dataMap = requestBuild.getDataMap();

			dataMap.putString("title", title);
			dataMap.putString("artist", artist);
			dataMap.putInt("index", index);
			dataMap.putBoolean("playing", isPlaying);
			if (cover != null) {
				dataMap.putAsset("image", bitmapToAsset(cover));
			}

			// When only the watch request allowed this send, "skipNotif" is added to the data
			// item.
			if (!translateWear)
				dataMap.putBoolean("skipNotif", true);
			sendRequest(requestBuild);
		}
	}

	/**
	 * Builds parallel title and artist arrays from a list of Audio. A null list gives two empty
	 * arrays, and any element that is not an Audio throws ClassCastException.
	 */
	public static String[][] toTitleArrays(ArrayList audios) {
		if (audios == null) {
			return new String[][]{new String[0], new String[0]};
		} else {
			String[] titles = new String[audios.size()];
			String[] artistes = new String[audios.size()];
			for (int idx = 0; idx < audios.size(); idx++) {
				Audio audio = (Audio) audios.get(idx);
				titles[idx] = audio.getTitle();
				artistes[idx] = audio.getArtist();
			}
			return new String[][]{titles, artistes};
		}
	}

	public void sendPlay() {
		// The payload is the elapsed playback time in seconds, as 4 bytes.
		if (connected)
			sendMessage("/play",toBytes(PlayingService.getElapsedSeconds()));
	}

	public void sendPause() {
		if (connected)
			sendPath("/pause");
	}

	/**
	 * Used as a guard so a payload is not built when no watch would receive it.
	 */
	private boolean hasConnectedNodes() {
		return nodes != null && nodes.size() > 0;
	}

	private void sendPath(String path) {
		sendMessage(path,null);
	}

	/**
	 * Sends one message to each known node without checking the results. With no nodes it only
	 * logs.
	 */
	void sendMessage(String path,byte[] data) {
		 if(nodes != null && nodes.size()>0) {
				for (String nodeId : nodes) {
					Wearable.MessageApi
							.sendMessage(apiClient, nodeId, path, data);
				}
			}else{
				DebugLog.log("sendMessage nodes == null = ? "+(nodes==null));
			}
	}

	/**
	 * The bitmap is encoded as PNG in memory. PNG is lossless, so the quality value 100 does not
	 * change the output.
	 */
	public static Asset bitmapToAsset(Bitmap bitmap) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
		return Asset.createFromBytes(byteStream.toByteArray());
	}
}
