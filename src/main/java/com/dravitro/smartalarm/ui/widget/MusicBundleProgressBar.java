/*
 * Shows "done/total" download progress for a music bundle's tracks with a stop button, visible
 * only while the tracks are downloading and not yet complete. setProgress, setHidden and
 * setMusicBundle all end in updateProgress, which recomputes the bar maximum from the track count
 * and decides visibility each time. Child views are found in onFinishInflate, so the setters must
 * not run before inflation.
 */
package com.dravitro.smartalarm.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitro.smartalarm.constants.DownloadState;
import com.dravitro.smartalarm.googleplay.free.R;
import com.dravitro.smartalarm.provider.domain.MusicBundle;

import java.util.Locale;

public class MusicBundleProgressBar extends RelativeLayout implements View.OnClickListener {
	
	private boolean hidden = false;
	private MusicBundle musicBundle;
	
	private ProgressBar progressBar;
	private TextView progressText;
	private View stopButton;
	
	private OnStopClickListener stopListener;

	public MusicBundleProgressBar(Context context) {
		super(context);
	}
	
	public MusicBundleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MusicBundleProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		progressBar = (ProgressBar) findViewById(R.id.downloading_progress);
		progressText = (TextView) findViewById(R.id.text_progress);
		stopButton = findViewById(R.id.stop_download_button);
		stopButton.setOnClickListener(this);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		stopButton.setOnClickListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		stopButton.setOnClickListener(null);
		// The stop listener is dropped on detach, so callers must set it again after attaching
		// anew.
		stopListener = null;
	}

	public void setOnStopClickListener(OnStopClickListener onStopClickListener) {
		this.stopListener = onStopClickListener;
	}
	
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
		updateProgress();
	}
	
	public void setHidden(boolean hidden) {
		// Redrawing is skipped when the flag does not change.
		if (this.hidden != hidden) {
			this.hidden = hidden;
			updateProgress();
		}
	}
	
	public void setMusicBundle(MusicBundle musicBundle) {
		this.musicBundle = musicBundle;
		updateProgress();
	}
	
	private void updateProgress() {
		if (musicBundle == null || hidden) {
			setVisibility(View.GONE);
		} else {
			// The maximum is reset from the track count on every update. For example, 12 tracks
			// with progress 5 show "5/12", and progress 12 hides the view.
			int max = musicBundle.musicTracksInfo.count;
			progressBar.setMax(max);
			
			// Progress is read back from the bar, so a value set before the bundle is known is
			// kept and shown once the bundle arrives.
			int progress = progressBar.getProgress();
			boolean showProgress = musicBundle.musicTracksInfo.state == DownloadState.DOWNLOADING && progress < max;
			
			if (showProgress) {
				setVisibility(View.VISIBLE);
				String progressTextString = String.format(Locale.getDefault(), "%d/%d", progress, max);
				progressText.setText(progressTextString);
			} else {
				setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (stopListener != null) {
			stopListener.onStopClick();
		}
	}
	
	public interface OnStopClickListener {
		void onStopClick();
	}

}
