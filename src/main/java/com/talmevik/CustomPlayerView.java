/*
 * A PlayerView subclass that sends the controller's previous and next buttons to callbacks instead
 * of to the playlist. setPlayer wraps the given player in a ForwardingPlayer. The wrapper always
 * reports both seek commands as available, so the buttons stay enabled even for a single media
 * item. Its seekToPrevious and seekToNext call the registered listeners. The start time is read
 * only inside setPlayer, so setStartTime must come first. The listeners are read at tap time, so
 * they may be set before or after. firstEpis and lastEpis hide a button, and nothing in this class
 * shows it again.
 */
package com.talmevik;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

/**
 * A PlayerView whose controller's previous and next buttons change the episode through the
 * listeners, and whose player starts at the resume point given by setStartTime.
 */
public class CustomPlayerView extends PlayerView {
	
	public interface OnPrevClickListener {
		void onPrevClicked();
	}
	
	public interface OnNextClickListener {
		void onNextClicked();
	}
	
	private OnPrevClickListener onPrevClickListener;
	private OnNextClickListener onNextClickListener;
	/**
	 * Resume point in milliseconds; zero, the default, or a negative value means no seek is made.
	 */
	private long startTime;
	
	public CustomPlayerView(Context context) {
		super(context);
	}
	
	public CustomPlayerView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CustomPlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	
	public void firstEpis() {
		setShowPreviousButton(false);
	}
	
	public void lastEpis() {
		setShowNextButton(false);
	}
	
	public void setOnPrevClickListener(OnPrevClickListener listener) {
		onPrevClickListener = listener;
	}
	
	public void setOnNextClickListener(OnNextClickListener listener) {
		onNextClickListener = listener;
	}
	
	/** The controller enables previous and next only while the player offers both commands. */
	@Override
	public void setPlayer(@Nullable Player player) {
		if (player == null) {
			super.setPlayer(null);
			return;
		}
		// The seek goes to the unwrapped player before the view gets it.
		if (startTime > 0) {
			player.seekTo(startTime);
		}
		super.setPlayer(new ForwardingPlayer(player) {
			@Override
			public Commands getAvailableCommands() {
				// Adds both commands on top of whatever the wrapped player offers; without this
				// the controller would disable the buttons for a one-item player.
				return super.getAvailableCommands().buildUpon().addAll(COMMAND_SEEK_TO_PREVIOUS, COMMAND_SEEK_TO_NEXT).build();
			}
			
			@Override
			public boolean isCommandAvailable(int command) {
				return command == COMMAND_SEEK_TO_PREVIOUS || command == COMMAND_SEEK_TO_NEXT || super.isCommandAvailable(command);
			}
			
			@Override
			public void seekToPrevious() {
				// The listener field is read on each tap, so a listener set after setPlayer still
				// takes effect; with none set, the player's own previous behaviour runs.
				if (onPrevClickListener != null) {
					onPrevClickListener.onPrevClicked();
				} else {
					super.seekToPrevious();
				}
			}
			
			@Override
			public void seekToNext() {
				if (onNextClickListener != null) {
					onNextClickListener.onNextClicked();
				} else {
					super.seekToNext();
				}
			}
		});
	}
}
