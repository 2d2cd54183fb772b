// Stand-in for the ad service's banner view: the ad service is not rebuilt here. It fetches no
// ad, shows the word "Ad" as a plain banner and reports every load as loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private AdListener _listener = null;
	private boolean _paused = false;
	private boolean _destroyed = false;

	public AdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(0xFF000000);
		setBackgroundColor(0xFFFFEB3B);
		setMinHeight((int)(50 * context.getResources().getDisplayMetrics().density));
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener listener) {
		_listener = listener;
	}

	/**
	 * Reports the load on the main thread, as the ad service does; a destroyed banner loads nothing.
	 */
	public void loadAd(AdRequest request) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if (!_destroyed && _listener != null) {
					_listener.onAdLoaded();
				}
			}
		});
	}

	public void pause() {
		_paused = true;
	}

	public void resume() {
		_paused = false;
	}

	public void destroy() {
		_destroyed = true;
		_handler.removeCallbacksAndMessages(null);
	}
}
