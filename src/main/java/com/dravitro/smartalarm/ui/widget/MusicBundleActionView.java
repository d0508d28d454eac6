/*
 * Shows one action button for a music bundle, choosing its label and background from the bundle's
 * purchase and download state, and passes taps to an OnActionListener. Each setter and
 * onAttachedToWindow call updateState, which maps the inputs to an ActionState and then redraws
 * through updateViews. Until the view is attached and both the bundle and the feature manager are
 * set, the state stays NONE. The button and progress child views are looked up in onFinishInflate,
 * so the layout must supply both ids before the view is attached.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitro.smartalarm.app.MarketProducts2;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.MusicBundle;

public class MusicBundleActionView extends LinearLayout implements View.OnClickListener {
	
	/**
	 * Display states derived from the bundle; NONE means the inputs are not ready and leaves the
	 * button hidden.
	 */
	private enum ActionState {
		NONE,
		PAID_REQUIRED,
		DOWNLOAD,
		DOWNLOADING,
		DOWNLOAD_WAITING,
		DELETE,
		DELETING
	}
	
	public interface OnActionListener {
		void onDownloadAction();
		void onPurchase();
	}
	
	private ActionState state = ActionState.NONE;
	private OnActionListener actionListener;
	
	/**
	 * Set on attach and cleared on detach; isReady requires it, so setters called while detached
	 * yield NONE.
	 */
	private boolean attached;
	/**
	 * When the tracks report DOWNLOADING, this flag separates an active download (DOWNLOADING)
	 * from a queued one (DOWNLOAD_WAITING).
	 */
	private boolean refreshing;
	private MarketProducts2 featureManager;
	private MusicBundle musicBundle;
	
	private TextView actionButton;
	private View progressView;

	public MusicBundleActionView(Context context) {
		super(context);
	}
	
	public MusicBundleActionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MusicBundleActionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		actionButton = (TextView) findViewById(R.id.music_bundle_action_button);
		progressView = findViewById(R.id.music_bundle_action_progress);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!attached) {
			attached = true;
		}
		// The click listener is registered again on every attach because onDetachedFromWindow
		// removes it.
		actionButton.setOnClickListener(this);
		updateState();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (attached) {
			attached = false;
		}
		actionButton.setOnClickListener(null);
	}
	
	@Override
	public void onClick(View v) {
		if (actionListener != null && v.getId() == R.id.music_bundle_action_button) {
			// NONE ignores taps and PAID_REQUIRED asks for a purchase. Every other state, DELETE
			// and the waiting states included, goes to onDownloadAction, which must decide what to
			// do from the bundle itself.
			switch (state) {
			case NONE:
				break;
			case PAID_REQUIRED:
				actionListener.onPurchase();
				break;
			default:
				actionListener.onDownloadAction();
				break;
			}
		}
	}

	public void setOnActionListener(OnActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void setFeatureManager(MarketProducts2 featureManager) {
		this.featureManager = featureManager;
		updateState();
	}
	
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		updateState();
	}
	
	public void setMusicBundle(MusicBundle musicBundle) {
		this.musicBundle = musicBundle;
		updateState();
	}
	
	private void updateState() {
		if (!isInEditMode()) {
			if (!isReady()) {
				state = ActionState.NONE;
			} else if (featureManager.isBundleUnavailable(musicBundle)) {
				state = ActionState.PAID_REQUIRED;
			} else {
				switch (musicBundle.musicTracksInfo.state) {
				case NONE:
					state = ActionState.DOWNLOAD;
					break;
				case DOWNLOADING:
					if (refreshing) {
						state = ActionState.DOWNLOADING;
					} else {
						state = ActionState.DOWNLOAD_WAITING;
					}
					break;
				case DELETING:
					state = ActionState.DELETING;
					break;
				case DOWNLOADED:
					state = ActionState.DELETE;
					break;
				// An unknown track state is logged and the previous ActionState is kept.
				default:
					Log.e(null, null, new IllegalStateException("Unknown FileState: " + musicBundle.musicTracksInfo.state));
					break;
				}
			}
			updateViews();
		}
	}
	
	private void updateViews() {
		// Both children are reset to GONE first so each state turns on only what it needs; NONE
		// ends with no visible child.
		boolean hide = false;
		
		progressView.setVisibility(View.GONE);
		actionButton.setVisibility(View.GONE);
		
		switch (state) {
		case PAID_REQUIRED:
			setButton(R.string.buy, R.drawable.btn_orange_bg);
			break;
		case DOWNLOAD:
			setButton(R.string.download, R.drawable.btn_orange_bg);
			break;
		case DOWNLOADING:
			// In this state the whole view is set GONE at the end, even though the progress view
			// and stop button are made visible.
			hide = true;
			progressView.setVisibility(View.VISIBLE);
			setButton(R.string.stop, R.drawable.btn_orange_bg);
			break;
		case DOWNLOAD_WAITING:
			setButton(R.string.wait, R.drawable.btn_orange_bg);
			break;
		case DELETE:
			setButton(R.string.delete, R.drawable.btn_gray_bg);
			break;
		case DELETING:
			progressView.setVisibility(View.VISIBLE);
			setButton(R.string.wait, R.drawable.btn_orange_bg);
			break;
		}
		
		setVisibility(hide ? View.GONE : View.VISIBLE);
	}
	
	private void setButton(int textId, int backgroundId) {
		actionButton.setText(textId);
		actionButton.setBackgroundResource(backgroundId);
		actionButton.setVisibility(View.VISIBLE);
	}
	
	private boolean isReady() {
		return attached && musicBundle != null && featureManager != null;
	}

}
