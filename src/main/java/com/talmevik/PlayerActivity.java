/*
 * Plays a stream full screen from the launching intent's URL, DRM, header and subtitle extras,
 * shows an episode list beside the player, and closes the screen when a VPN is detected. onCreate
 * binds the views, then initializeLogic does several things in order: it starts the VPN guard and
 * poll, reads a start position (saved under eKey + "/pos" or passed as starttime), builds the
 * Media3Helper, fills the episode list from DataHolder through _ui, and picks one helper
 * initializer by which extras are present. Lifecycle callbacks forward to the helper, and onPause
 * saves the current position back under the same key. Changing episode or quality builds a new
 * intent, starts this screen or WaitActivity, and finishes this one.
 */
package com.talmevik;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class PlayerActivity extends AppCompatActivity {
	
	/**
	 * Start position as text. It stays empty when there is no saved position and no starttime
	 * extra, which leaves starttime at 0.
	 */
	private String starttimeStr = "";
	/**
	 * Set by the first tap on prev. It is cleared by a second tap within 300 ms or by the delayed
	 * runnable, and both run on the main thread.
	 */
	private boolean isDoubleClick = false;
	
	public static M3U8Entry data;
	
	/**
	 * Holder for the quality row being built in _ui. A new map is made for each slot, so each list
	 * entry is a separate object.
	 */
	private HashMap<String, Object> map = new HashMap<>();
	/**
	 * True while the controller, and with it the title bar, is showing. onBackPressed uses it to
	 * hide the controls instead of starting the exit sequence.
	 */
	private boolean isShowChannels = false;
	
	private ArrayList<HashMap<String, Object>> items = new ArrayList<>();
	/**
	 * Episode rows read by their link and title keys. Filled in initializeLogic from a Gson copy
	 * of the DataHolder list.
	 */
	private ArrayList<HashMap<String, Object>> epis = new ArrayList<>();
	/**
	 * Quality rows built in _ui. Each holds "nq" and "q" taken from the extras nqN and qN for
	 * slots 1 to 5.
	 */
	private ArrayList<HashMap<String, Object>> qualities = new ArrayList<>();
	
	private RelativeLayout frame;
	private CustomPlayerView playerView;
	private LinearLayout title;
	private ImageView imageview3;
	private TextView textview1;
	private TextView textview7;
	private LinearLayout frame_layout2;
	private LinearLayout rigth_sat;
	private LinearLayout prev;
	private LinearLayout next;
	private TextView textview8;
	private RecyclerView recyclerview3;
	private SharedPreferences sh;
	
	/**
	 * Outgoing intent reused by _changeEpis, _changeQuality and _error. It starts empty, so it
	 * carries only the extras those methods put into it, not the current intent's.
	 */
	private Intent intent = new Intent();
	
	/**
	 * Arms the second back press. A delayed runnable resets it after 2000 ms.
	 */
	private boolean isBackPressedOnce = false;
	/**
	 * Kept so onDestroy can unregister the same callback that _registerVpnGuard registered.
	 */
	private ConnectivityManager.NetworkCallback networkCallback;
	/**
	 * Index in epis of the row whose link equals the url extra. It stays 0 if no row matches, and
	 * that row is scrolled to and focused whenever the list is shown.
	 */
	int position;
	public Media3Helper helper ;
	/**
	 * Start position given to the player view. When it comes from a saved preference, it is a
	 * value that onPause wrote from helper.currentTimeMs().
	 */
	long starttime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.player);
		initialize(savedInstanceState);
		MobileAds.initialize(this);
		// An empty list is set as the test device IDs, so the ads request configuration marks no
		// device as a test device.
		List < String > testDeviceId = Arrays.asList();
		RequestConfiguration configuration = new RequestConfiguration.Builder()
		.setTestDeviceIds(testDeviceId)
		.build();
		MobileAds.setRequestConfiguration(configuration);
		// Must run after initialize, because it uses the bound views and sh.
		initializeLogic();
	}
	
	private void initialize(Bundle savedInstanceState) {
		frame = findViewById(R.id.frame);
		playerView = findViewById(R.id.playerView);
		title = findViewById(R.id.title);
		imageview3 = findViewById(R.id.imageview3);
		textview1 = findViewById(R.id.textview1);
		textview7 = findViewById(R.id.textview7);
		frame_layout2 = findViewById(R.id.frame_layout2);
		rigth_sat = findViewById(R.id.rigth_sat);
		prev = findViewById(R.id.prev);
		next = findViewById(R.id.next);
		textview8 = findViewById(R.id.textview8);
		recyclerview3 = findViewById(R.id.recyclerview3);
		// Private preferences file that holds saved playback positions keyed by eKey + "/pos".
		sh = getSharedPreferences("sh", Activity.MODE_PRIVATE);
		// Both callbacks only defer to the base class, so scrolling triggers nothing extra here.
		recyclerview3.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
			
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});
	}
	
	private void initializeLogic() {
		// Registered first, so a VPN reported later finishes the screen even while the player is
		// still being set up.
		_registerVpnGuard();
		title.setBackgroundColor(0x50000000);
		
		
		// This one main-looper handler drives both the VPN poll and the 300 ms delay for prev
		// taps.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Polls every 100 ms on the main looper for as long as isVpnInterfaceUp() returns false
				// and the screen is not destroyed, and finishes the screen the first time it returns
				// true.
				if (isVpnInterfaceUp()) {
					finish();
				} else if (!isDestroyed()) {
					handler.postDelayed(this, 100);
				}
			}
		});
		
		starttime = 0;
		
		// A saved position under eKey + "/pos" is read only when an eKey extra exists; otherwise
		// the starttime extra is used. Example: eKey "show1" reads the key "show1/pos".
		if (getIntent().hasExtra("eKey")) { 
			if (sh.contains(getIntent().getStringExtra("eKey").concat("/pos"))) {starttimeStr = sh.getString(getIntent().getStringExtra("eKey").concat("/pos"), "");
			}
		} else {
			if (getIntent().hasExtra("starttime")) {starttimeStr = getIntent().getStringExtra("starttime");
			}
		}
		
		// The text must be a whole number: "90500" gives 90500, while null or empty gives 0.
		if (starttimeStr != null && !starttimeStr.isEmpty()) {starttime = Long.parseLong(starttimeStr);
		} else {
			starttime = 0;
		}
		
		
		// Built before the view checks below, because the prev double tap and every initializer go
		// through this helper.
		helper = new Media3Helper(this, playerView);
		playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
		// Holds whenever the view was found, since the field is already typed as CustomPlayerView.
		if (playerView instanceof CustomPlayerView) {
			playerView.setStartTime(starttime);
			
			// Round-trips the DataHolder list through Gson, so epis is made of new map objects
			// separate from the held list. Gson reads untyped numbers back as Double.
			epis = new Gson().fromJson(new Gson().toJson(_getEpis()), new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType());
			// _ui must run after epis is set, because it builds the adapter from epis and searches
			// it for position.
			_ui();
			// The pos extra is parsed as a double. With 5 episodes, pos 4 or more calls lastEpis,
			// and pos 0 or less calls firstEpis.
			if (Double.parseDouble(getIntent().getStringExtra("pos")) >= epis.size() - 1) {playerView.lastEpis();
			}
			if (Double.parseDouble(getIntent().getStringExtra("pos")) <= 0) {playerView.firstEpis();
			}
			
			prev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					// A second tap within 300 ms seeks back 10 s. A single tap is only passed on
					// to the player view once the 300 ms delay has passed on the main thread.
					if (isDoubleClick) {
						helper.seekBySeconds(-10);
						isDoubleClick = false;
					} else {
						isDoubleClick = true;
						
						handler.postDelayed(new Runnable() {
							public void run() {
								
								if (isDoubleClick) {
									//one click
									playerView.performClick();
								}
								
								isDoubleClick = false;
							}
						}, 300);
					}
				}
			});
			
			
			// Previous and next shift pos by one and pass the full epis list to _changeEpis. For
			// example, pos "3" leads to index 2 or 4.
			playerView.setOnPrevClickListener(new  CustomPlayerView.OnPrevClickListener() {
				@Override
				public void onPrevClicked() {
					_changeEpis(epis, Double.parseDouble(getIntent().getStringExtra("pos")) - 1);
				}
			});
			
			
			playerView.setOnNextClickListener(new  CustomPlayerView.OnNextClickListener() {
				@Override
				public void onNextClicked() {
					_changeEpis(epis, Double.parseDouble(getIntent().getStringExtra("pos")) + 1);
				}
			});

		}

		// When the controls appear, the row is focused inside post, because findViewByPosition
		// returns null until the scrolled row is laid out. Exceptions are caught so the title
		// toggle still works.
		helper.getPlayerView().setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
			if (visibility == View.VISIBLE) {
				title.setVisibility(View.VISIBLE);
				isShowChannels = true;
				try {
					recyclerview3.getLayoutManager().scrollToPosition(position);
					recyclerview3.post(() -> {
						View selectedView = recyclerview3.getLayoutManager().findViewByPosition(position);
						if (selectedView != null) {
							selectedView.requestFocus();
						}
					});
				} catch (Exception e) { }
			} else {
				title.setVisibility(View.GONE);
				isShowChannels = false;
			}
		});


		
		// Each header extra is set on the helper before any of the initializers below is called.
		if (getIntent().hasExtra("agent")) {
			helper.setUserAgent(getIntent().getStringExtra("agent"));
		}
		
		if (getIntent().hasExtra("coo")) {
			helper.setCookie(getIntent().getStringExtra("coo"));
		}
		
		if (getIntent().hasExtra("ref")) {
			helper.setReferer(getIntent().getStringExtra("ref"));
		}
		
		if (getIntent().hasExtra("org")) {
			helper.setOrigin(getIntent().getStringExtra("org"));
		}
		
		
		// A url together with a subtitle starts with subtitles at the resolved start time and
		// skips the DRM branch below.
		if (getIntent().hasExtra("subtitle") && getIntent().hasExtra("url")) {
			String url = getIntent().getStringExtra("url");
			String subtitleUrl = getIntent().getStringExtra("subtitle");
			helper.initializePlayerWithSubtitles(url, subtitleUrl, starttime);
			return;
		} 
		
		// With a url, the drm extra chooses between a clear key and a license path, and the method
		// returns in every case.
		if (getIntent().hasExtra("url")) {
			String url = "";
			String drm = "";
			
			if (getIntent().getStringExtra("url") != null) {
				url = AndroidUtilities.fixUrl(getIntent().getStringExtra("url"));
			}
			
			if (getIntent().getStringExtra("drm") != null) {
				drm = getIntent().getStringExtra("drm");
			} else {
				drm = "";
			}

			if (!TextUtils.isEmpty(getIntent().getStringExtra("drm"))) {
				drm = getIntent().getStringExtra("drm");
			}

			if (!TextUtils.isEmpty(url)) {
				// A drm value with a colon but no http(s) scheme is treated as a clear key pair,
				// such as "abc:def". Anything else, including an empty string or a license URL,
				// goes to the license path.
				if (drm.contains(":") && !drm.contains("http://") &&
					!drm.contains("https://")) {
					helper.initializePlayerWithClearKey(url, drm, "widevine");
				} else {
					helper.initializePlayerWithLicense(url, drm, "widevine");
				}
				
				
			} else {
				SketchwareUtil.showMessage(getApplicationContext(), "Empty");
				finish();
			}
			return;
		} else {
			// This branch runs only when there is no url extra, so url stays empty and the screen
			// shows a message and finishes.
			String url = "";
			if (getIntent().getStringExtra("url") != null) {
				url = getIntent().getStringExtra("url");
			}
			
		if (!TextUtils.isEmpty(url)) {
				if (getIntent().hasExtra("subtitle")) {
					String mediaUrlSubtitle = getIntent().getStringExtra("subtitle");
					helper.initializePlayerWithSubtitles(url, mediaUrlSubtitle, 0);
				} else {
					helper.initializePlayer(url);
				}
			} else {
				SketchwareUtil.showMessage(getApplicationContext(), "Empty");
				finish();
			}
		}
	}
	
	/**
	 * Enters picture-in-picture at a 16:9 ratio on API 26 and later. On older releases nothing
	 * happens.
	 */
	public void pipMod() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PictureInPictureParams.Builder pipBuilder = new PictureInPictureParams.Builder();
			Rational aspectRatio = new Rational(16, 9);  // عرض 16 وارتفاع 9
			pipBuilder.setAspectRatio(aspectRatio);
			enterPictureInPictureMode(pipBuilder.build());
		}
	}

	
	@Override
	public void onStart() {
		super.onStart();
		// Replaces the transition with the platform fade in and fade out.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		try {
			if (helper != null) {
				helper.onStart();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Checked again on every start, so coming back while a VPN interface is up closes the
		// screen.
		if (isVpnInterfaceUp()) {finish();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		try {
			if (helper != null) {
				helper.onResume();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			if (helper != null) {
				helper.onPause();
				// Saves the position as text under eKey + "/pos" with commit, which writes
				// synchronously. The next launch with the same eKey reads it back in
				// initializeLogic.
				if (getIntent().hasExtra("eKey")) {sh.edit().putString(getIntent().getStringExtra("eKey").concat("/pos"), String.valueOf(helper.currentTimeMs())).commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		try {
			if (helper != null) {
				helper.onStop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
		try {
			if (helper != null) {
				helper.onDestroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onBackPressed() {
		// While the controls are showing, back only toggles them through a click on the player
		// view.
		if (isShowChannels) {
			playerView.performClick();
			return;
		}
		if (isBackPressedOnce) {
			// finishAffinity also closes the activities below this one in the same task, not only
			// this screen.
			finishAffinity();
		} else {
			isBackPressedOnce = true;
			// The first press only arms the exit and shows a short toast. A second press within
			// 2000 ms exits.
			Toast.makeText(this, "اضغط مرة أخرى للخروج", Toast.LENGTH_SHORT).show();

			// إعادة التعيين بعد ثانيتين
			new Handler().postDelayed(() -> isBackPressedOnce = false, 2000);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Runs on every path that closes the screen, including both VPN checks and episode or
		// quality changes.
		helper.finish();
	}
	
	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

		// اخفاء عناصر التحكم عند الدخول في PiP
		helper.setControllerVisibility(!isInPictureInPictureMode);
		// The title bar follows PiP mode, so it comes back when the window returns to full size.
		title.setVisibility(isInPictureInPictureMode ? View.GONE : View.VISIBLE);
	}
	
	public void _MenuItem() {}
	
	public void _ui() {
		// Hides the navigation bar with sticky immersive mode, goes full screen, uses the display
		// cutout on API 28 and later, and paints both system bars black.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		getWindow().setNavigationBarColor(0xFF000000);
		getWindow().setStatusBarColor(0xFF000000);
		textview7.setText(getIntent().getStringExtra("title"));
		// The title font is loaded from the bundled asset fonts/any.ttf.
		textview7.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/any.ttf"), Typeface.BOLD);
		// Only slots that have a qN extra add a row. For example, extras q1 and q3 give two rows.
		for (int _slot = 1; _slot <= 5; _slot++) {
			if (getIntent().hasExtra("q".concat(String.valueOf(_slot)))) {
				map = new HashMap<>();
				map.put("nq", getIntent().getStringExtra("nq".concat(String.valueOf(_slot))));
				map.put("q", getIntent().getStringExtra("q".concat(String.valueOf(_slot))));
				qualities.add(map);
			}
		}
		
		
		
		// The anonymous GradientDrawable subclass sets corner radius and color in a single
		// expression.
		rigth_sat.setBackground(new GradientDrawable() { public GradientDrawable getIns(int a, int b) { this.setCornerRadius(a); this.setColor(b); return this; } }.getIns(25, 0xFF004D40));
		rigth_sat.setElevation(40);
		recyclerview3.setBackground(new GradientDrawable() { public GradientDrawable getIns(int a, int b) { this.setCornerRadius(a); this.setColor(b); return this; } }.getIns(5, 0xFF00695C));
		recyclerview3.setLayoutManager(new LinearLayoutManager(this));
		recyclerview3.setAdapter(new Recyclerview3Adapter(epis));
		// Later matches overwrite earlier ones, so if two rows share a link, the last index is
		// used.
		for(int i = 0; i < epis.size(); i++) {
			if (epis.get(i).get("link").toString().equals(getIntent().getStringExtra("url"))) {
				position = i;
			}
		}
		recyclerview3.getLayoutManager().scrollToPosition(position);
		recyclerview3.post(() -> {
			View selectedView = recyclerview3.getLayoutManager().findViewByPosition(position);
			if (selectedView != null) {
				selectedView.requestFocus();
			}
		});
	}
	
	
	public void _registerVpnGuard() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// The callback arrives on the connectivity thread and hands finish() to the main thread
		// whenever the default network reports a VPN transport, until onDestroy unregisters it.
		cm.registerDefaultNetworkCallback(networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
				if (networkCapabilities != null &&
					networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
					runOnUiThread(() -> finish());
				}
			}
		});
	}
	
	public void _isVpnInterfaceUp() {}
	
	/**
	 * Returns true as soon as the name being checked contains tun, ppp or pptp. It returns false
	 * when no name matches or when listing the interfaces throws.
	 */
	public boolean isVpnInterfaceUp() {
		try {
			List < NetworkInterface > interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()) ;
			String interfaceName = "";
			for (NetworkInterface networkInterface : interfaces) {
				if (networkInterface.isUp()) {
					// The name is updated only for interfaces that are up, so a down interface is
					// tested under the name of the last up interface before it.
					interfaceName = networkInterface.getName();
				}
				Log.d("DEBUG", "IFACE NAME: " + interfaceName);
				if (interfaceName .contains("tun") || interfaceName . contains("ppp") || interfaceName . contains("pptp") ) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Saves the list back to DataHolder, then routes by the chosen row. Rows with tod or web
	 * restart this screen with url set; other rows go to WaitActivity with uri and slot extras. A
	 * row without a link returns without leaving. An index out of range, such as -1, throws inside
	 * the try and only shows a message.
	 */
	public void _changeEpis(final ArrayList<HashMap<String, Object>> _items, final double _pos) {
		try {
			
			_saveEpis(_items);
			// pos is truncated to a whole number, so 2.0 becomes "2", which initializeLogic parses
			// back with parseDouble.
			intent.putExtra("pos", String.valueOf((long)(_pos)));
			if (_items.get((int)_pos).containsKey("title")) {
				intent.putExtra("title", _items.get((int)_pos).get("title").toString());
			}
			if (_items.get((int)_pos).containsKey("link")) {
				if (_items.get((int)_pos).containsKey("tod")) {
					intent.putExtra("drm", _items.get((int)_pos).get("1drm").toString());
					intent.putExtra("url", _items.get((int)_pos).get("link").toString()); 
					// These entries already carry "url", which the player reads directly.
					intent.setClass(getApplicationContext(), PlayerActivity.class);
					startActivity(intent);
					finish();
					return;
				}
				
				if (_items.get((int)_pos).containsKey("web")) {
					intent.putExtra("url", _items.get((int)_pos).get("link").toString());
					intent.setClass(getApplicationContext(), PlayerActivity.class);
					startActivity(intent);
					finish();
					return;
				}
				// Clears agent and drm so values left from an earlier call on the reused intent do
				// not carry over.
				intent.removeExtra("agent");
				intent.removeExtra("drm");
				intent.putExtra("uri", _items.get((int)_pos).get("link").toString());
				intent.putExtra("title", _items.get((int)_pos).get("title").toString());
				// For each slot N, a key such as "2coo" in the row becomes both "coo2" and the
				// plain "coo". The plain key ends up holding the highest slot that has a value.
				for (int _slot = 1; _slot <= 5; _slot++) {
					if (_items.get((int)_pos).containsKey(String.valueOf(_slot).concat("coo"))) {
						intent.putExtra("coo".concat(String.valueOf(_slot)), _items.get((int)_pos).get(String.valueOf(_slot).concat("coo")).toString());
						intent.putExtra("coo", _items.get((int)_pos).get(String.valueOf(_slot).concat("coo")).toString());
					}
					if (_items.get((int)_pos).containsKey(String.valueOf(_slot).concat("ref"))) {
						intent.putExtra("ref".concat(String.valueOf(_slot)), _items.get((int)_pos).get(String.valueOf(_slot).concat("ref")).toString());
						intent.putExtra("ref", _items.get((int)_pos).get(String.valueOf(_slot).concat("ref")).toString());
					}
					if (_items.get((int)_pos).containsKey(String.valueOf(_slot).concat("org"))) {
						intent.putExtra("org".concat(String.valueOf(_slot)), _items.get((int)_pos).get(String.valueOf(_slot).concat("org")).toString());
						intent.putExtra("org", _items.get((int)_pos).get(String.valueOf(_slot).concat("org")).toString());
					}
					if (_items.get((int)_pos).containsKey(String.valueOf(_slot).concat("drm"))) {
						intent.putExtra("drm".concat(String.valueOf(_slot)), _items.get((int)_pos).get(String.valueOf(_slot).concat("drm")).toString());
						intent.putExtra("drm", _items.get((int)_pos).get(String.valueOf(_slot).concat("drm")).toString());
					}
					if (_items.get((int)_pos).containsKey(String.valueOf(_slot).concat("q"))) {
						intent.putExtra("q".concat(String.valueOf(_slot)), _items.get((int)_pos).get(String.valueOf(_slot).concat("q")).toString());
						intent.putExtra("nq".concat(String.valueOf(_slot)), _items.get((int)_pos).get(String.valueOf(_slot).concat("nq")).toString());
					}
					if (_items.get((int)_pos).containsKey(String.valueOf(_slot).concat("ag"))) {
						// An agent is copied only when it is not blank after trimming.
						if (!_items.get((int)_pos).get(String.valueOf(_slot).concat("ag")).toString().trim().equals("")) {
							intent.putExtra("ag".concat(String.valueOf(_slot)), _items.get((int)_pos).get(String.valueOf(_slot).concat("ag")).toString());
						}
					}
				}
			} else {
				return;
			}
			// Rows without tod or web go through WaitActivity rather than straight back to this
			// screen.
			intent.setClass(getApplicationContext(), WaitActivity.class);
			startActivity(intent);
			finish();
		} catch (Exception e) {
			SketchwareUtil.showMessage(getApplicationContext(), "خطا");
		}
	}
	
	
	public ArrayList<HashMap<String, Object>> _getEpis() {
		// Returns whatever list DataHolder currently holds. _saveEpis writes to that same holder.
		return DataHolder.getData();
	}
	
	
	/**
	 * Rebuilds the intent for quality slot _num and does nothing if qN is absent. For example, "2"
	 * maps q2, coo2, ref2, org2, ag2 and drm2 to uri, coo, ref, org, agent and drm. It keeps eKey,
	 * title, pos and subtitle, and copies the non-blank slot extras so the next screen can switch
	 * quality again.
	 */
	public void _changeQuality(final String _num) {
		intent.removeExtra("agent");
		if (getIntent().hasExtra("q".concat(_num))) {
			intent.putExtra("uri", getIntent().getStringExtra("q".concat(_num)));
			if (getIntent().hasExtra("coo".concat(_num))) {intent.putExtra("coo", getIntent().getStringExtra("coo".concat(_num)));
			}
			if (getIntent().hasExtra("ref".concat(_num))) {intent.putExtra("ref", getIntent().getStringExtra("ref".concat(_num)));
			}
			if (getIntent().hasExtra("org".concat(_num))) {intent.putExtra("org", getIntent().getStringExtra("org".concat(_num)));
			}
			if (getIntent().hasExtra("ag".concat(_num))) {
				intent.putExtra("agent", getIntent().getStringExtra("ag".concat(_num)));
			}
			if (getIntent().hasExtra("drm".concat(_num))) {intent.putExtra("drm", getIntent().getStringExtra("drm".concat(_num)));
			}
			
			if (getIntent().hasExtra("eKey")) {intent.putExtra("eKey", getIntent().getStringExtra("eKey"));
			}
			if (getIntent().hasExtra("title")) {intent.putExtra("title", getIntent().getStringExtra("title"));
			}
			if (getIntent().hasExtra("pos")) {intent.putExtra("pos", getIntent().getStringExtra("pos"));
			}
			if (getIntent().hasExtra("subtitle")) {intent.putExtra("subtitle", getIntent().getStringExtra("subtitle"));
			}
			
			// The slot extras for cookies, referers, origins and DRM are carried over only when
			// they are not blank.
			String[] coos = { "coo1", "coo2", "coo3", "coo4", "coo5" };
			for (String key : coos) {
				String value = getIntent().getStringExtra(key);
				if (value != null && !value.trim().isEmpty()) {
					intent.putExtra(key, value);
				}
			}

			String[] refs = { "ref1", "ref2", "ref3", "ref4", "ref5" };
			for (String key : refs) {
				String value = getIntent().getStringExtra(key);
				if (value != null && !value.trim().isEmpty()) {
					intent.putExtra(key, value);
				}
			}

			String[] orgs = { "org1", "org2", "org3", "org4", "org5" };
			for (String key : orgs) {
				String value = getIntent().getStringExtra(key);
				if (value != null && !value.trim().isEmpty()) {
					intent.putExtra(key, value);
				}
			}

			String[] drms = { "drm1", "drm2", "drm3", "drm4", "drm5" };
			for (String key : drms) {
				String value = getIntent().getStringExtra(key);
				if (value != null && !value.trim().isEmpty()) {
					intent.putExtra(key, value);
				}
			}

			// nqN and agN are carried over only together with a non-blank qN.
			for (int i = 1; i <= 5; i++) {
				String qKey = "q" + i;
				String qValue = getIntent().getStringExtra(qKey);
				if (qValue != null && !qValue.trim().isEmpty()) {
					intent.putExtra(qKey, qValue);

					String nqKey = "nq" + i;
					String nqValue = getIntent().getStringExtra(nqKey);
					if (nqValue != null) {
						intent.putExtra(nqKey, nqValue);
					}

					String agKey = "ag" + i;
					String agValue = getIntent().getStringExtra(agKey);
					if (agValue != null) {
						intent.putExtra(agKey, agValue);
					}
				}
			}

			intent.setClass(getApplicationContext(), WaitActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	
	public void _saveEpis(final ArrayList<HashMap<String, Object>> _items) {
		// Stores the list for the next screen, which reads it back through _getEpis.
		DataHolder.setData(_items);
	}
	
	
	public void _error() {
		// Opens NotatwaniActivity with the shared intent and closes this screen.
		intent.setClass(getApplicationContext(), NotatwaniActivity.class);
		startActivity(intent);
		finish();
	}
	
	
	@Deprecated
	public void showMessage(String _s) {
		Toast.makeText(getApplicationContext(), _s, Toast.LENGTH_SHORT).show();
	}
	
	@Deprecated
	public int getLocationX(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[0];
	}
	
	@Deprecated
	public int getLocationY(View _v) {
		int _location[] = new int[2];
		_v.getLocationInWindow(_location);
		return _location[1];
	}
	
	@Deprecated
	public int getRandom(int _min, int _max) {
		Random random = new Random();
		// Returns a value from _min to _max inclusive. For example, 3 and 5 give 3, 4 or 5.
		return random.nextInt(_max - _min + 1) + _min;
	}
	
	@Deprecated
	public ArrayList<Double> getCheckedItemPositionsToArray(ListView _list) {
		ArrayList<Double> _result = new ArrayList<Double>();
		SparseBooleanArray _arr = _list.getCheckedItemPositions();
		// Keeps only the positions whose checked flag is true and returns them as doubles.
		for (int _iIdx = 0; _iIdx < _arr.size(); _iIdx++) {
			if (_arr.valueAt(_iIdx))
			_result.add((double)_arr.keyAt(_iIdx));
		}
		return _result;
	}
	
	@Deprecated
	public float getDip(int _input) {
		// Converts dp to pixels with the current display density. For example, 10 dp at density
		// 2.0 gives 20.0.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, _input, getResources().getDisplayMetrics());
	}
	
	@Deprecated
	public int getDisplayWidthPixels() {
		return getResources().getDisplayMetrics().widthPixels;
	}
	
	@Deprecated
	public int getDisplayHeightPixels() {
		return getResources().getDisplayMetrics().heightPixels;
	}
	
	/**
	 * Adapter for the episode list. It holds the epis list passed in by _ui.
	 */
	public class Recyclerview3Adapter extends RecyclerView.Adapter<Recyclerview3Adapter.ViewHolder> {
		
		ArrayList<HashMap<String, Object>> _data;
		
		public Recyclerview3Adapter(ArrayList<HashMap<String, Object>> _arr) {
			_data = _arr;
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup _v, int _position) {
			LayoutInflater _inflater = getLayoutInflater();
			// The row is inflated without a parent, so the explicit layout params are what make it
			// match the list width.
			View _v1 = _inflater.inflate(R.layout.cha, null);
			RecyclerView.LayoutParams _lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			_v1.setLayoutParams(_lp);
			return new ViewHolder(_v1);
		}
		
		@Override
		public void onBindViewHolder(ViewHolder _holder, final int _position) {
			View _view = _holder.itemView;

			LinearLayout linear1 = _view.findViewById(R.id.linear1);
			TextView textview1 = _view.findViewById(R.id.textview1);
			TextView textview2 = _view.findViewById(R.id.textview2);
			TextView textview3 = _view.findViewById(R.id.textview3);

			// Every row is given the plain background first, so a recycled row does not keep the
			// highlight.
			linear1.setBackground(new GradientDrawable() {
				public GradientDrawable getIns(int a, int b) {
					setCornerRadius(a);
					setColor(b);
					return this;
				}
			}.getIns(4, 0xFF004D40));

			// Highlights with a gradient the row whose link equals the url this screen was opened
			// with.
			if (_data.get(_position).get("link").toString().equals(getIntent().getStringExtra("url"))) {
				GradientDrawable gd = new GradientDrawable(
					GradientDrawable.Orientation.BOTTOM_TOP,
					new int[]{ 0xFF00BFA5, 0xFF1DE9B6 });
				gd.setCornerRadii(new float[]{ 5, 5, 5, 5, 5, 5, 5, 5 });
				linear1.setBackground(gd);
			}

			// Shows a 1-based number, so the first row shows "1".
			textview3.setText(String.valueOf(_position + 1));
			textview2.setText(_data.get(_position).get("title").toString());

			linear1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View _v) {
					// Passes the row index, as a double, to _changeEpis together with the
					// activity's epis, which is the same list this adapter holds.
					_changeEpis(epis, _position);
				}
			});
		}
		
		@Override
		public int getItemCount() {
			return _data.size();
		}
		
		public class ViewHolder extends RecyclerView.ViewHolder {
			public ViewHolder(View v) {
				super(v);
			}
		}
	}
}
