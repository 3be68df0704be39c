/*
 * Robolectric tests drive PlayerActivity through real launching intents. A local HttpServer on a
 * free port serves a silent WAV, or a one-cue WebVTT file for .vtt paths, and records each
 * request's headers by raw path. Each test starts with empty records and an empty DataHolder list.
 * run and runUntil advance the main looper in 50 ms steps while sleeping briefly in real time, so
 * ExoPlayer's playback thread can progress. row binds an adapter row directly, without layout.
 * started pops intents the activity launched, so tests can follow them into WaitActivity or the
 * next PlayerActivity.
 */
package com.talmevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The player screen, run as PlayerActivity launched by an Intent, with media served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	
	private static HttpServer server;
	private static String base;
	/**
	 * Latest headers per raw path, so a space is seen as %20. Server threads write and the test
	 * thread reads, hence the concurrent map.
	 */
	private static final Map<String, Headers> requests = new ConcurrentHashMap<>();
	
	@BeforeClass
	public static void serve() throws Exception {
		// 20 s of silent 8 kHz mono 16-bit PCM as a WAV; any path ending in .vtt gets a subtitle file.
		ByteBuffer wav = ByteBuffer.allocate(44 + 320000).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size is 36 + data length; the fmt chunk is 16 bytes, format 1 (PCM), one channel.
		wav.put("RIFF".getBytes()).putInt(36 + 320000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
		.putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(320000);
		// One cue covers the whole 20 s, so "Hello" shows at any position.
		byte[] vtt = "WEBVTT\n\n00:00.000 --> 00:20.000\nHello\n".getBytes(StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One handler for every path: anything not ending in .vtt, including a licence path, gets
		// the WAV.
		server.createContext("/", exchange -> {
			requests.put(exchange.getRequestURI().getRawPath(), exchange.getRequestHeaders());
			byte[] body = exchange.getRequestURI().getPath().endsWith(".vtt") ? vtt : wav.array();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}
	
	@AfterClass
	public static void stop() {
		server.stop(0);
	}
	
	@Before
	public void reset() {
		requests.clear();
		// DataHolder is static, so a list left by one test would leak into the next.
		DataHolder.setData(new ArrayList<>());
	}
	
	/**
	 * Extras come as name, value pairs; an odd count throws. setup runs create, start and resume.
	 */
	private static ActivityController<PlayerActivity> launch(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(PlayerActivity.class, intent).setup();
	}
	
	/**
	 * Each step advances looper time 50 ms and sleeps 20 ms for real. ms below 50 does nothing,
	 * and a remainder under 50 is dropped.
	 */
	private static void run(int ms) throws InterruptedException {
		for (int step = 0; step < ms / 50; step++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}
	
	/**
	 * At most 100 steps, i.e. 5 s of looper time. It returns quietly on timeout, and the
	 * assertions that follow report the failure.
	 */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int step = 0; step < 100 && !done.getAsBoolean(); step++) {
			run(50);
		}
	}
	
	/**
	 * Goes through the view, so it returns whatever player the view holds, and null once the
	 * helper has released it.
	 */
	private static Player player(PlayerActivity activity) {
		return activity.helper.getPlayerView().getPlayer();
	}
	
	/**
	 * Removes and returns the next started intent, or null if there is none.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
	
	private static ArrayList<HashMap<String, Object>> episodes(int count) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			HashMap<String, Object> episode = new HashMap<>();
			episode.put("link", base + "/e" + i + ".wav");
			episode.put("title", "E" + i);
			list.add(episode);
		}
		return list;
	}
	
	/**
	 * Binding a fresh holder works for any position, whether or not the list has laid that row
	 * out.
	 */
	private static View row(PlayerActivity activity, int position) {
		RecyclerView list = activity.findViewById(R.id.recyclerview3);
		RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
		list.getAdapter().bindViewHolder(holder, position);
		return holder.itemView;
	}
	
	/**
	 * Sends down and up, then idles so work posted by the back handling runs.
	 */
	private static void back(PlayerActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowLooper.idleMainLooper();
	}
	
	@Test
	public void playsFixedAddressWithTitleInFont() throws Exception {
		// Robolectric's AudioTrack takes audio as fast as it is written. Paced at ten times real
		// time, the 20 s file is still playing, not ended, when the checks below run.
		ShadowAudioTrack.addAudioDataListener((track, audio, format) -> LockSupport.parkNanos(audio.length * 6250L));
		// Surrounding spaces and an inner space: the request must arrive as /a%20b.wav.
		PlayerActivity activity = launch("url", " " + base + "/a b.wav ", "title", "Demo", "pos", "0").get();
		runUntil(() -> player(activity).getCurrentPosition() > 0);
		TextView title = activity.findViewById(R.id.textview7);
		assertEquals("Demo", title.getText().toString());
		assertNotNull(title.getTypeface());
		assertTrue(requests.containsKey("/a%20b.wav"));
		assertEquals(Player.STATE_READY, player(activity).getPlaybackState());
		assertTrue(player(activity).getCurrentPosition() > 0);
	}
	
	@Test
	public void emptyOrMissingAddressClosesWithToast() {
		// Both an empty and an absent url close the screen with the same toast.
		assertTrue(launch("url", "", "pos", "0").get().isFinishing());
		assertEquals("Empty", ShadowToast.getTextOfLatestToast());
		// Without the reset, the first toast would satisfy the second check.
		ShadowToast.reset();
		assertTrue(launch("pos", "0").get().isFinishing());
		assertEquals("Empty", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void sendsHeadersOnMediaRequests() throws Exception {
		// The agent, coo, ref and org extras must arrive as User-Agent, Cookie, Referer and
		// Origin.
		launch("url", base + "/h.wav", "pos", "0", "agent", "Agent/1", "coo", "c=1", "ref", "http://r/", "org", "http://o");
		runUntil(() -> requests.containsKey("/h.wav"));
		Headers headers = requests.get("/h.wav");
		assertEquals("Agent/1", headers.getFirst("User-Agent"));
		assertEquals("c=1", headers.getFirst("Cookie"));
		assertEquals("http://r/", headers.getFirst("Referer"));
		assertEquals("http://o", headers.getFirst("Origin"));
	}
	
	@Test
	public void drmExtraChoosesClearKeyLicenceOrNone() {
		// A hex pair with a colon selects the inline ClearKey licence.
		MediaItem.DrmConfiguration drm = player(launch("url", base + "/a.wav", "pos", "0",
		"drm", "0123456789abcdef0123456789abcdef:fedcba9876543210fedcba9876543210").get()).getCurrentMediaItem().localConfiguration.drmConfiguration;
		assertEquals(C.CLEARKEY_UUID, drm.scheme);
		String licence = new String(Base64.decode(drm.licenseUri.toString().split(",")[1], Base64.DEFAULT), StandardCharsets.UTF_8);
		// Both 16-byte values come out as 22 base64url characters with no padding; the key's 0xfe
		// 0xdc bytes yield the URL-safe "_" at its start.
		assertTrue(licence, licence.contains("\"k\":\"_ty6mHZUMhD-3LqYdlQyEA\",\"kid\":\"ASNFZ4mrze8BI0VniavN7w\""));
		
		// A drm value that is not a pair is used as a Widevine licence address.
		drm = player(launch("url", base + "/a.wav", "pos", "0", "drm", base + "/licence").get()).getCurrentMediaItem().localConfiguration.drmConfiguration;
		assertEquals(C.WIDEVINE_UUID, drm.scheme);
		assertEquals(base + "/licence", drm.licenseUri.toString());
		
		// An empty drm value plays without DRM configuration.
		assertNull(player(launch("url", base + "/a.wav", "pos", "0", "drm", "").get()).getCurrentMediaItem().localConfiguration.drmConfiguration);
	}
	
	@Test
	public void subtitleIsSideLoadedAndPlaybackStartsAtStartTime() throws Exception {
		PlayerActivity activity = launch("url", base + "/a.wav", "subtitle", base + "/s.vtt", "starttime", "4000", "pos", "0").get();
		// Waiting for a cue also proves the subtitle file was fetched and parsed.
		runUntil(() -> !player(activity).getCurrentCues().cues.isEmpty());
		assertTrue(requests.containsKey("/s.vtt"));
		assertTrue(player(activity).getCurrentPosition() >= 4000);
		assertEquals("Hello", player(activity).getCurrentCues().cues.get(0).text.toString());
	}
	
	@Test
	public void pauseStoresResumePointThatTheNextLaunchStartsAt() {
		// Positions are read before the main looper runs again, so they are exact, however far the
		// playback thread has got: the seek before pause, and the next launch's start after create.
		ActivityController<PlayerActivity> first = launch("url", base + "/a.wav", "pos", "0", "eKey", "s1e2");
		// The seek lands before pause, so the stored position is exactly 5000.
		player(first.get()).seekTo(5000);
		first.pause().stop().destroy();
		// Stored in preferences file "sh" under the eKey value plus "/pos", as a string.
		assertEquals("5000", RuntimeEnvironment.getApplication().getSharedPreferences("sh", Context.MODE_PRIVATE).getString("s1e2/pos", "0"));
		// Reusing the same intent, with create only, shows the stored point is read back as the
		// start.
		assertEquals(5000, player(Robolectric.buildActivity(PlayerActivity.class, first.getIntent()).create().get()).getCurrentPosition());
	}
	
	@Test
	public void episodeRowsAreNumberedWithCurrentMarked() {
		DataHolder.setData(episodes(3));
		// pos is the current episode's zero-based index; here the second row should be marked.
		PlayerActivity activity = launch("url", base + "/e1.wav", "pos", "1").get();
		for (int i = 0; i < 3; i++) {
			// textview3 holds the 1-based number and textview2 the title.
			assertEquals(String.valueOf(i + 1), ((TextView) row(activity, i).findViewById(R.id.textview3)).getText().toString());
			assertEquals("E" + i, ((TextView) row(activity, i).findViewById(R.id.textview2)).getText().toString());
			// Only the marked row's background has gradient colours set.
			assertEquals(i == 1, ((GradientDrawable) row(activity, i).getBackground()).getColors() != null);
		}
	}
	
	@Test
	public void rowTapOpensEpisodeThroughWaitActivity() throws Exception {
		ArrayList<HashMap<String, Object>> episodes = episodes(2);
		// Row-specific values are keyed with the row number in front; a blank agent must not
		// become an ag1 extra.
		episodes.get(1).put("1coo", "c=2");
		episodes.get(1).put("1ag", " ");
		DataHolder.setData(episodes);
		PlayerActivity activity = launch("url", base + "/e0.wav", "pos", "0").get();
		row(activity, 1).performClick();
		assertTrue(activity.isFinishing());
		Intent wait = started();
		assertFalse(wait.hasExtra("ag1"));
		// WaitActivity relays the intent on to PlayerActivity, which started then pops.
		Robolectric.buildActivity(WaitActivity.class, wait).setup();
		PlayerActivity next = Robolectric.buildActivity(PlayerActivity.class, started()).setup().get();
		runUntil(() -> requests.containsKey("/e1.wav"));
		assertEquals(base + "/e1.wav", player(next).getCurrentMediaItem().localConfiguration.uri.toString());
		assertEquals("E1", ((TextView) next.findViewById(R.id.textview7)).getText().toString());
		// The tapped row's index becomes the next screen's pos.
		assertEquals("1", next.getIntent().getStringExtra("pos"));
		// The row's cookie, not the first screen's, goes with the new stream request.
		assertEquals("c=2", requests.get("/e1.wav").getFirst("Cookie"));
	}
	
	@Test
	public void todAndWebEntriesOpenThePlayerOnTheirLink() {
		ArrayList<HashMap<String, Object>> episodes = episodes(2);
		// Rows flagged web or tod skip WaitActivity: PlayerActivity is started directly with a url
		// extra, and the row's drm value is carried.
		episodes.get(0).put("web", "1");
		episodes.get(1).put("tod", "1");
		episodes.get(1).put("1drm", "0a0b:0c0d");
		DataHolder.setData(episodes);
		PlayerActivity activity = launch("url", base + "/e0.wav", "pos", "0").get();
		row(activity, 1).performClick();
		assertTrue(activity.isFinishing());
		Intent next = started();
		assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(base + "/e1.wav", next.getStringExtra("url"));
		assertEquals("0a0b:0c0d", next.getStringExtra("drm"));
		row(launch("url", base + "/e1.wav", "pos", "1").get(), 0).performClick();
		assertEquals(base + "/e0.wav", started().getStringExtra("url"));
	}
	
	@Test
	public void controllerPrevNextChangeEpisodeAndHideAtTheEnds() {
		DataHolder.setData(episodes(2));
		PlayerActivity first = launch("url", base + "/e0.wav", "pos", "0").get();
		// The first episode hides the previous button.
		assertFalse(first.findViewById(R.id.exo_prev).isShown());
		first.findViewById(R.id.exo_next).performClick();
		// The next button goes through WaitActivity, hence the uri extra.
		assertEquals(base + "/e1.wav", started().getStringExtra("uri"));
		
		PlayerActivity last = launch("url", base + "/e1.wav", "pos", "1").get();
		assertFalse(last.findViewById(R.id.exo_next).isShown());
		last.findViewById(R.id.exo_prev).performClick();
		assertEquals(base + "/e0.wav", started().getStringExtra("uri"));
	}
	
	@Test
	public void changeEpisPastEitherEndShowsErrorAndStays() {
		DataHolder.setData(episodes(2));
		PlayerActivity activity = launch("url", base + "/e0.wav", "pos", "0").get();
		// With two episodes, -1 and 2 are both outside 0..1; each must toast and start nothing.
		for (double pos : new double[] { -1, 2 }) {
			ShadowToast.reset();
			activity._changeEpis(episodes(2), pos);
			assertEquals("خطا", ShadowToast.getTextOfLatestToast());
			assertNull(started());
			assertFalse(activity.isFinishing());
		}
	}
	
	@Test
	public void leftZoneDoubleTapSeeksBackNotBeforeZeroAndSingleTapTogglesController() throws Exception {
		// Starting at 15 s leaves room for one full 10 s backward seek.
		PlayerActivity activity = launch("url", base + "/a.wav", "pos", "0", "starttime", "15000").get();
		run(500);
		View prev = activity.findViewById(R.id.prev);
		long before = player(activity).getCurrentPosition();
		prev.performClick();
		prev.performClick();
		// Two clicks make a double tap; 200 ms allows for playback moving between reads.
		assertEquals(before - 10000, player(activity).getCurrentPosition(), 200);
		prev.performClick();
		prev.performClick();
		// From about 5 s, another 10 s back clamps at zero.
		assertEquals(0, player(activity).getCurrentPosition(), 200);
		
		PlayerView view = activity.helper.getPlayerView();
		view.hideController();
		// One tap alone must toggle the controller once the double-tap wait has passed without a
		// second tap.
		prev.performClick();
		Thread.sleep(500);
		runUntil(view::isControllerFullyVisible);
		assertTrue(view.isControllerFullyVisible());
	}
	
	@Test
	public void qualitySlotOpensThatStreamAndMissingSlotDoesNothing() {
		PlayerActivity activity = launch("url", base + "/a.wav", "pos", "0", "title", "T", "eKey", "k",
		"q1", base + "/q1.wav", "q2", base + "/q2.wav", "nq2", "HD", "coo2", "c=q2", "ag2", "UA2", "drm2", base + "/licence").get();
		// No q3 extra, so nothing is started and the screen stays open.
		activity._changeQuality("3");
		assertNull(started());
		assertFalse(activity.isFinishing());
		// Slot 2's q2, coo2, ag2 and drm2 become uri, coo, agent and drm; other extras such as q1,
		// eKey and title are carried over.
		activity._changeQuality("2");
		Intent intent = started();
		assertEquals(base + "/q2.wav", intent.getStringExtra("uri"));
		assertEquals("c=q2", intent.getStringExtra("coo"));
		assertEquals("UA2", intent.getStringExtra("agent"));
		assertEquals(base + "/licence", intent.getStringExtra("drm"));
		assertEquals(base + "/q1.wav", intent.getStringExtra("q1"));
		assertEquals("k", intent.getStringExtra("eKey"));
		assertEquals("T", intent.getStringExtra("title"));
	}
	
	@Test
	public void titleFollowsControllerAndBackHidesItBeforeTwoPressesClose() throws Exception {
		PlayerActivity activity = launch("url", base + "/a.wav", "pos", "0").get();
		// Lets playback settle before the controller is shown.
		run(1000);
		View title = activity.findViewById(R.id.title);
		activity.helper.getPlayerView().showController();
		run(500);
		assertEquals(View.VISIBLE, title.getVisibility());
		// With the controller showing, the first back only hides it and the title, without a
		// toast.
		back(activity);
		run(500);
		assertEquals(View.GONE, title.getVisibility());
		assertNull(ShadowToast.getLatestToast());
		// The next back warns with a toast, and one more closes the screen.
		back(activity);
		assertEquals("اضغط مرة أخرى للخروج", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void pictureInPictureHidesControllerAndTitleAndKeepsPlaying() throws Exception {
		ActivityController<PlayerActivity> controller = launch("url", base + "/a.wav", "pos", "0");
		PlayerActivity activity = controller.get();
		activity.pipMod();
		assertTrue(activity.isInPictureInPictureMode());
		// The mode-change callback is called by hand here.
		activity.onPictureInPictureModeChanged(true, new Configuration());
		assertFalse(activity.helper.getPlayerView().getUseController());
		assertEquals(View.GONE, activity.findViewById(R.id.title).getVisibility());
		controller.pause();
		// Pausing in picture-in-picture leaves playWhenReady true.
		assertTrue(player(activity).getPlayWhenReady());
		activity.onPictureInPictureModeChanged(false, new Configuration());
		assertTrue(activity.helper.getPlayerView().getUseController());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.title).getVisibility());
	}
	
	@Test
	public void vpnOnDefaultNetworkClosesScreenAndTheGuardStopsAtDestroy() throws Exception {
		ActivityController<PlayerActivity> controller = launch("url", base + "/a.wav", "pos", "0");
		PlayerActivity activity = controller.get();
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
		shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
		shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
		// Android delivers default network callbacks on its connectivity thread.
		ExecutorService connectivityThread = Executors.newSingleThreadExecutor();
		for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
			// Wi-Fi must leave the screen open; VPN must close it.
			connectivityThread.submit(() -> callback.onCapabilitiesChanged(manager.getActiveNetwork(), wifi)).get();
			ShadowLooper.idleMainLooper();
			assertFalse(activity.isFinishing());
			connectivityThread.submit(() -> callback.onCapabilitiesChanged(manager.getActiveNetwork(), vpn)).get();
		}
		connectivityThread.shutdown();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		// Closing also released the player.
		assertNull(player(activity));
		controller.pause().stop().destroy();
		assertTrue(shadowOf(manager).getNetworkCallbacks().isEmpty());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Zero means nothing remains scheduled on the main looper, so any repeating check stopped
		// at destroy.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
	
	@Test
	public void errorOpensErrorScreen() {
		PlayerActivity activity = launch("url", base + "/a.wav", "pos", "0").get();
		// _error closes the screen and opens NotatwaniActivity.
		activity._error();
		assertTrue(activity.isFinishing());
		assertEquals(NotatwaniActivity.class.getName(), started().getComponent().getClassName());
	}
	
	@Test
	public void lifecyclePausesResumesAndReleasesOnFinish() throws Exception {
		ActivityController<PlayerActivity> controller = launch("url", base + "/a.wav", "pos", "0");
		PlayerActivity activity = controller.get();
		run(500);
		controller.pause();
		// Outside picture-in-picture, pause stops playback.
		assertFalse(player(activity).getPlayWhenReady());
		controller.resume();
		assertTrue(player(activity).getPlayWhenReady());
		// finish alone releases the player, before any destroy.
		activity.finish();
		assertNull(player(activity));
		controller.pause().stop().destroy();
	}
}
