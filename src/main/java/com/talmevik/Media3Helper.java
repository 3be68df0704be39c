/*
 * Wraps one ExoPlayer that is rebuilt for each stream and shown in the given PlayerView. The
 * setters fill the user agent and a shared header map. Each initialize method builds a MediaItem
 * and passes it to play. play releases any earlier player, builds HTTP and DRM data sources from
 * the current headers, then prepares and starts the new player. Headers and the user agent
 * therefore only affect plays started after they are set. The on* methods mirror the activity
 * lifecycle: pause is skipped in picture-in-picture mode. finish remembers the position, so
 * currentTimeMs still answers after release.
 */
package com.talmevik;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManagerProvider;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

/**
 * Plays the player screen's stream with Media3's ExoPlayer. The headers that are set go with every
 * media, subtitle and licence request.
 */
public class Media3Helper {
	
	private final Activity activity;
	private final PlayerView playerView;
	/**
	 * Shared by every play; entries persist between plays and a repeated setter call replaces the
	 * earlier value.
	 */
	private final HashMap<String, String> headers = new HashMap<>();
	private String userAgent;
	private ExoPlayer player;
	/**
	 * Position captured by finish; currentTimeMs returns it while no player exists.
	 */
	private long lastPositionMs;
	
	public Media3Helper(Activity activity, PlayerView playerView) {
		this.activity = activity;
		this.playerView = playerView;
	}
	
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	public void setCookie(String cookie) {
		headers.put("Cookie", cookie);
	}
	
	public void setReferer(String referer) {
		headers.put("Referer", referer);
	}
	
	public void setOrigin(String origin) {
		headers.put("Origin", origin);
	}
	
	public void initializePlayer(String url) {
		play(MediaItem.fromUri(url), 0);
	}
	
	public void initializePlayerWithSubtitles(String url, String subtitleUrl, long startMs) {
		// The default selection flag makes the side-loaded track selected without user action.
		MediaItem.SubtitleConfiguration subtitle = new MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitleUrl))
		.setMimeType(subtitleMimeType(subtitleUrl))
		.setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
		.build();
		play(new MediaItem.Builder().setUri(url).setSubtitleConfigurations(Collections.singletonList(subtitle)).build(), startMs);
	}
	
	/** keys is "kidhex:keyhex"; the ClearKey licence is made here from that pair. */
	public void initializePlayerWithClearKey(String url, String keys, String scheme) {
		// Split on ':'; a value without a colon throws ArrayIndexOutOfBoundsException, and parts
		// after the second are ignored.
		String[] pair = keys.split(":");
		// Builds a ClearKey JSON licence. Both hex values become base64url without padding: kid
		// 0123456789abcdef0123456789abcdef gives ASNFZ4mrze8BI0VniavN7w.
		String licence = "{\"keys\":[{\"kty\":\"oct\",\"k\":\"" + base64Url(pair[1]) + "\",\"kid\":\"" + base64Url(pair[0]) + "\"}],\"type\":\"temporary\"}";
		// The licence travels inline as a data: URI, so no licence server is contacted.
		String licenceUri = "data:application/json;base64," + Base64.encodeToString(licence.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		play(drmItem(url, C.CLEARKEY_UUID, licenceUri), 0);
	}
	
	/** An empty licence address plays the stream without DRM. */
	public void initializePlayerWithLicense(String url, String licenseUrl, String scheme) {
		if (TextUtils.isEmpty(licenseUrl)) {
			initializePlayer(url);
		} else {
			// Util.getDrmUuid turns a name such as widevine, playready or clearkey, or a UUID
			// string, into the scheme UUID.
			play(drmItem(url, Util.getDrmUuid(scheme), licenseUrl), 0);
		}
	}
	
	public void seekBySeconds(int seconds) {
		if (player != null) {
			// seconds is widened to long before multiplying, and the result is clamped at zero
			// only. For example, 3000 ms plus -10 s gives max(0, -7000) = 0. There is no upper
			// clamp.
			player.seekTo(Math.max(0, player.getCurrentPosition() + seconds * 1000L));
		}
	}
	
	public long currentTimeMs() {
		return player != null ? player.getCurrentPosition() : lastPositionMs;
	}
	
	public PlayerView getPlayerView() {
		return playerView;
	}
	
	public void setControllerVisibility(boolean visible) {
		playerView.setUseController(visible);
	}
	
	public void onStart() {
		if (player != null) {
			player.play();
		}
	}
	
	public void onResume() {
		onStart();
	}
	
	public void onPause() {
		// In picture-in-picture the activity is paused but still visible, so playback continues.
		if (player != null && !activity.isInPictureInPictureMode()) {
			player.pause();
		}
	}
	
	/**
	 * Unlike onPause, stop pauses even in picture-in-picture.
	 */
	public void onStop() {
		if (player != null) {
			player.pause();
		}
	}
	
	public void onDestroy() {
		finish();
	}
	
	/** Releases the player; the last position stays readable through currentTimeMs(). */
	public void finish() {
		if (player != null) {
			// Read before release, because a released player no longer reports a useful position.
			lastPositionMs = player.getCurrentPosition();
			// Detaches the view before release so it never holds a released player.
			playerView.setPlayer(null);
			player.release();
			player = null;
		}
	}
	
	private void play(MediaItem item, long startMs) {
		// Every play starts from a fresh ExoPlayer; this also updates lastPositionMs from the old
		// one.
		finish();
		DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
		.setUserAgent(userAgent)
		.setDefaultRequestProperties(headers)
		.setAllowCrossProtocolRedirects(true);
		// DefaultDataSource also reads the data: address that carries a ClearKey licence.
		DataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(activity, http);
		DefaultDrmSessionManagerProvider drm = new DefaultDrmSessionManagerProvider();
		// Licence requests use the same factory, so they carry the same headers and can read data:
		// URIs.
		drm.setDrmHttpDataSourceFactory(dataSourceFactory);
		player = new ExoPlayer.Builder(activity)
		.setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory).setDrmSessionManagerProvider(drm))
		.build();
		// startMs is the initial position in milliseconds; 0 starts at the beginning.
		player.setMediaItem(item, startMs);
		// The view gets the player before prepare, so a CustomPlayerView can apply its start-time
		// seek and wrapper first.
		playerView.setPlayer(player);
		player.prepare();
		player.play();
	}
	
	private static MediaItem drmItem(String url, UUID scheme, String licenceUri) {
		return new MediaItem.Builder()
		.setUri(url)
		.setDrmConfiguration(new MediaItem.DrmConfiguration.Builder(scheme).setLicenseUri(licenceUri).setForceDefaultLicenseUri(true).build())
		.build();
	}
	
	private static String base64Url(String hex) {
		// Hex string to raw bytes, then URL-safe Base64 with no padding or line breaks; a 16-byte
		// key gives 22 characters.
		return Base64.encodeToString(Util.getBytesFromHexString(hex), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
	
	private static String subtitleMimeType(String url) {
		// getPath drops any query string. A null path becomes the string "null" and falls through
		// to VTT. Lowercasing makes ".SRT" match too.
		String path = String.valueOf(Uri.parse(url).getPath()).toLowerCase();
		if (path.endsWith(".srt")) {
			return MimeTypes.APPLICATION_SUBRIP;
		}
		if (path.endsWith(".ass") || path.endsWith(".ssa")) {
			return MimeTypes.TEXT_SSA;
		}
		if (path.endsWith(".ttml") || path.endsWith(".dfxp")) {
			return MimeTypes.APPLICATION_TTML;
		}
		// Any other extension, or none, is treated as WebVTT.
		return MimeTypes.TEXT_VTT;
	}
}
