/*
 * Runs PlayerActivity by hand, driven by system properties, and prints what each screen shows. run
 * loads the optional episodes file into DataHolder, builds the launching intent from extra.*
 * properties, and opens it. It then replays the taps in order on whatever screen is current. open
 * plays the host's role. It destroys a finishing screen, creates the next one from the intent's
 * component, and lets it run. It prints the result, then follows any further started intent, such
 * as WaitActivity handing over to PlayerActivity, until none remain. tap sends a back key, a row
 * click or a view click. It then lets the screen run, opens anything started and prints again. The
 * screen and toasts fields carry state across all these steps.
 */
package com.talmevik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.common.text.Cue;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part that Android does for the player screen. Run by the README's
 * start command (mvn -B test -Dtest=PlayerRun ...); the plain test command leaves it out.
 * Properties: extra.NAME (string extras of the launching Intent), episodes (a JSON file of episode
 * maps), seconds (how long each step runs) and taps (comma separated: a view id name, an episode
 * row number from 1, or back).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerRun {
	
	/**
	 * The screen currently driven; replaced each time open starts another.
	 */
	private ActivityController<? extends Activity> screen;
	/**
	 * How many shown toasts have been printed, so each is counted only once.
	 */
	private int toasts;
	
	@Test
	public void run() throws Exception {
		// Loaded before the launch, because the screen reads DataHolder as it starts; Gson turns
		// JSON numbers in these maps into Double.
		if (System.getProperty("episodes") != null) {
			try (FileReader reader = new FileReader(System.getProperty("episodes"))) {
				DataHolder.setData(new Gson().fromJson(reader, new TypeToken<ArrayList<HashMap<String, Object>>>(){}.getType()));
			}
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class);
		// Every property named extra.X becomes a string extra X; for example -Dextra.url=... gives
		// "url".
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("extra.")) {
				intent.putExtra(name.substring(6), System.getProperty(name));
			}
		}
		open(intent);
		// Blank entries, as from an empty or trailing comma, are skipped.
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (!tap.trim().isEmpty()) {
				tap(tap.trim());
			}
		}
	}
	
	/** Starts the screen, runs it, then starts each screen that it starts, as Android would. */
	private void open(Intent intent) throws Exception {
		while (intent != null) {
			// Only a finishing screen is destroyed; one left open stays alive but is no longer
			// driven.
			if (screen != null && screen.get().isFinishing()) {
				screen.pause().stop().destroy();
			}
			// The intent must name an explicit component, or getComponent returns null and this
			// throws.
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			// Defaults to 3 s per step.
			runFor(Double.parseDouble(System.getProperty("seconds", "3")));
			print();
			// Null ends the loop once the screen has started nothing more.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
	}
	
	private void tap(String tap) throws Exception {
		System.out.println("> tap " + tap);
		Activity activity = screen.get();
		if (tap.equals("back")) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (tap.matches("\\d+")) {
			// Row numbers count from 1, so tap "1" binds position 0.
			row(Integer.parseInt(tap) - 1).itemView.performClick();
		} else {
			// An id name that does not exist finds no view, and the tap is reported as not shown.
			View view = activity.findViewById(activity.getResources().getIdentifier(tap, "id", activity.getPackageName()));
			if (view != null && !view.isShown() && activity instanceof PlayerActivity) {
				// A hidden controller button: a tap on the screen shows the controller first.
				((PlayerActivity) activity).helper.getPlayerView().showController();
			}
			// Still hidden after showing the controller, or on another screen, means there is
			// nothing to click.
			if (view == null || !view.isShown()) {
				System.out.println("  " + tap + " is not shown");
				return;
			}
			view.performClick();
		}
		// Runs work the click posted, so any started intent is recorded before open looks for it.
		ShadowLooper.idleMainLooper();
		open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// If the tap opened another screen, open already ran and printed it.
		if (activity == screen.get()) {
			runFor(1);
			print();
		}
	}
	
	private void runFor(double seconds) throws InterruptedException {
		// 20 steps per second of looper time, each with a 20 ms real sleep; 3 s gives 60 steps.
		for (int step = 0; step < seconds * 20; step++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}
	
	/**
	 * Binds a fresh holder, so any position works without layout.
	 */
	private RecyclerView.ViewHolder row(int position) {
		RecyclerView list = screen.get().findViewById(R.id.recyclerview3);
		RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
		list.getAdapter().bindViewHolder(holder, position);
		return holder;
	}
	
	private void print() {
		Activity activity = screen.get();
		System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
		List<android.widget.Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toasts < shown.size(); toasts++) {
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (activity instanceof PlayerActivity) {
			System.out.println("  title: " + ((TextView) activity.findViewById(R.id.textview7)).getText());
			RecyclerView list = activity.findViewById(R.id.recyclerview3);
			for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
				View itemView = row(i).itemView;
				// The current episode's row is the one with gradient colours set.
				boolean marked = ((GradientDrawable) itemView.getBackground()).getColors() != null;
				System.out.println("  row " + ((TextView) itemView.findViewById(R.id.textview3)).getText() + ": "
				+ ((TextView) itemView.findViewById(R.id.textview2)).getText() + (marked ? "  <- current" : ""));
			}
			Player player = ((PlayerActivity) activity).helper.getPlayerView().getPlayer();
			if (player != null) {
				// Indexed by Player's state constants 1 to 4; index 0 is never used.
				String[] states = { "", "IDLE", "BUFFERING", "READY", "ENDED" };
				System.out.println("  player: " + states[player.getPlaybackState()] + " at " + player.getCurrentPosition() + " ms, "
				+ (player.getCurrentMediaItem() == null ? "no media" : player.getCurrentMediaItem().localConfiguration.uri));
				if (player.getCurrentMediaItem() != null && player.getCurrentMediaItem().localConfiguration.drmConfiguration != null) {
					System.out.println("  drm: " + player.getCurrentMediaItem().localConfiguration.drmConfiguration.scheme + ", licence "
					+ player.getCurrentMediaItem().localConfiguration.drmConfiguration.licenseUri);
				}
				for (Cue cue : player.getCurrentCues().cues) {
					System.out.println("  subtitle: " + cue.text);
				}
				if (player.getPlayerError() != null) {
					System.out.println("  playback error: " + player.getPlayerError().getErrorCodeName() + " " + player.getPlayerError().getMessage());
				}
			} else {
				System.out.println("  player: released");
			}
		} else if (activity.getWindow().getDecorView().findViewById(android.R.id.content) != null) {
			View content = ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
			if (content instanceof TextView) {
				System.out.println("  text: " + ((TextView) content).getText());
			}
		}
	}
}
