/*
 * Shows the current track's title and artist with previous, play and next buttons, and relays
 * button presses to connected devices as messages. onCreate reads the title, artist and play state
 * from the launching intent, connects a Wearable API client and registers this activity for
 * messages and peer changes; onDestroy removes both listeners and disconnects. Incoming "/play"
 * and "/pause" messages set the play button's selected state. Button releases go through
 * sendMessage, which fills a set of peer node ids on first use; the peer callbacks then keep that
 * set current. A double tap on the root layout opens MainWearActivity.
 */
package com.elvaza.Stellio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.HashSet;

public class NotifWearActivity extends Activity implements MessageApi.MessageListener,
		NodeApi.NodeListener, View.OnTouchListener {

	private GoogleApiClient mGoogleApiClient;
	private ImageView imagePlay;
	private GestureDetector gestureDetector;
	/**
	 * Stays null until the first sendMessage call, and while it is null onPeerConnected and
	 * onPeerDisconnected ignore peer changes.
	 */
	private HashSet<String> nodes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addApi(Wearable.API)
				.build();
		mGoogleApiClient.connect();
		setContentView(R.layout.rect_activity_my);

		imagePlay = (ImageView) findViewById(R.id.imagePlay);
		imagePlay.setOnTouchListener(this);
		imagePlay.setColorFilter(WearUtils.blackFilter);

		ImageView imageNext = (ImageView) findViewById(R.id.imageNext);
		imageNext.setOnTouchListener(this);
		imageNext.setColorFilter(WearUtils.blackFilter);
		ImageView imagePrevious = (ImageView) findViewById(R.id.imagePrevious);
		imagePrevious.setOnTouchListener(this);
		imagePrevious.setColorFilter(WearUtils.blackFilter);

		// Only double taps are handled here; other gestures fall through to
		// SimpleOnGestureListener's defaults, which return false.
		gestureDetector = new GestureDetector(NotifWearActivity.this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				startActivity(new Intent(NotifWearActivity.this, MainWearActivity.class));
				return true;
			}
		});
		View view = findViewById(R.id.linearRoot);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return NotifWearActivity.this.gestureDetector.onTouchEvent(event);
			}
		});

		// These are the extras StellioWearService puts on the notification's display intent; a
		// missing "playing" extra shows the paused state.
		boolean playing = getIntent().getBooleanExtra("playing", false);
		String title = getIntent().getStringExtra("title");
		String artist = getIntent().getStringExtra("artist");
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		TextView textArtist = (TextView) findViewById(R.id.textArtist);
		textTitle.setText(title);
		textArtist.setText(artist);
		imagePlay.setSelected(playing);

		Wearable.MessageApi.addListener(mGoogleApiClient, this);
		Wearable.NodeApi.addListener(mGoogleApiClient, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Wearable.MessageApi.removeListener(mGoogleApiClient, this);
		Wearable.NodeApi.removeListener(mGoogleApiClient, this);
		mGoogleApiClient.disconnect();
	}

	/**
	 * The view change is posted through runOnUiThread so it runs on the UI thread whichever thread
	 * delivers the message; paths other than "/play" and "/pause" change nothing.
	 */
	@Override
	public void onMessageReceived(MessageEvent messageEvent) {
		final String path = messageEvent.getPath();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ("/play".equals(path)) {
					imagePlay.setSelected(true);
				}
				else if ("/pause".equals(path)) {
					imagePlay.setSelected(false);
				}
			}
		});
	}

	@Override
	public void onPeerConnected(Node node) {
		if (nodes != null){
			nodes.add(node.getId());
		}
	}

	@Override
	public void onPeerDisconnected(Node node) {
		if (nodes != null){
			nodes.remove(node.getId());
		}
	}

	/**
	 * On the first call the set is created empty and the connected nodes are fetched
	 * asynchronously, so this first message goes out only when the callback runs; it adds each
	 * node id and sends to it. Later calls send straight to the cached ids without a new lookup.
	 * The path carries the command and the payload is null.
	 */
	public void sendMessage(final String message) {
		if (nodes == null) {
			nodes = new HashSet<String>();
			Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(new ResultCallback< NodeApi.GetConnectedNodesResult >() {

				@Override
				public void onResult(NodeApi.GetConnectedNodesResult nodeResult) {
					if (nodes != null) {
						for (Node node : nodeResult.getNodes()) {
							String id = node.getId();
							nodes.add(id);
							Wearable.MessageApi.sendMessage(mGoogleApiClient, id, message, null);
						}
					}
				}
			});
		} else {
			for (String node : nodes) {
				Wearable.MessageApi.sendMessage(mGoogleApiClient, node, message, null);
			}
		}
	}

	/**
	 * Always returns true so the view keeps receiving the gesture through ACTION_UP, where the
	 * command is sent. A press makes the button fully opaque and, except for play, scales it to
	 * 1.3x; release, cancel and outside touches restore alpha 0.5 and normal scale, but only a
	 * release sends "/wprevious", "/wplay" or "/wnext".
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (v.getId() != R.id.imagePlay) {
					v.setScaleX(1.3f);
					v.setScaleY(1.3f);
				}
				v.setAlpha(1.0f);
				break;
			case MotionEvent.ACTION_UP:
				switch (v.getId()) {
					case R.id.imagePrevious:
						sendMessage("/wprevious");
						break;
					case R.id.imagePlay:
						sendMessage("/wplay");
						break;
					case R.id.imageNext:
						sendMessage("/wnext");
						break;
				}
				v.setAlpha(0.5f);
				v.setScaleX(1.0f);
				v.setScaleY(1.0f);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				v.setAlpha(0.5f);
				v.setScaleX(1.0f);
				v.setScaleY(1.0f);
				break;
		}
		return true;
	}
}
