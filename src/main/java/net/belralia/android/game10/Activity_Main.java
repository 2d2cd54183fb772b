/*
 * Hosts the number-grid game screen. A play widget holds the board as a byte array, and a toolbar
 * fragment picks the zoom and the level. Listeners send board events, toolbar actions, swipes and
 * pinches back into this activity. Board state comes from the saved instance Bundle or from
 * Preferences in onCreate, and is written back to Preferences in onPause and on level switches.
 * Sound and vibration flags are cached fields, refreshed from Preferences in onResume and after
 * the score dialog. A banner ad is added in onStart unless a one-shot skip flag is set, and is
 * retried every minute until its first successful load.
 */
package net.belralia.android.game10;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import net.belralia.android.game10.ui.widgets.PlayWidget;
import net.belralia.android.game10.ui.widgets.PopupView;
import net.belralia.android.game10.utils.SVGUtils;
import net.belralia.android.game10free.R;

public class Activity_Main extends FragmentActivity
                                implements DialogFragment_openGooglePlay.DialogListener {
	/**
	 * Package id appended to the store URIs in gotoGooglePlay.
	 */
	private static final String _REF = "net.belralia.android.game10";

	private ScaleGestureDetector 		_sgd;
	private PlayWidget 					_wgt_play 			= null;
	private Fragment_Toolbar			_fmt_toolbar 		= null;
	private PopupView					_popup				= null;
	private ImageView					_btn_close			= null;
	private AdView 						_adview 			= null;	
	private RelativeLayout 				_ly_adview 			= null;	
	private Animation					_anim_popup_gone 	= null;
	/**
	 * Posts the delayed ad retries; created during activity construction, so it runs on the main
	 * thread's looper.
	 */
	private Handler						_handler			= new Handler();
	private SoundPool 					_sound_pool			= null;
	private int							_sound_ok			= -1;
	private int							_sound_cancel		= -1;	
	private Vibrator 					_vibrator 			= null;
	/**
	 * Cached from Preferences in onResume and onScoreDialogClosed; every sound and vibration call
	 * checks these fields instead of reading Preferences.
	 */
	private boolean						_is_sound_on		= true;
	private boolean						_is_vibro_on		= true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		
		_vibrator = ((Vibrator)getSystemService(Context.VIBRATOR_SERVICE));
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Two streams let the ok and cancel sounds overlap; load is asynchronous, so a play before
		// loading finishes can be silent.
		_sound_pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		_sound_ok = _sound_pool.load(this, R.raw.sound_ok, 1);
		_sound_cancel = _sound_pool.load(this, R.raw.sound_cancel, 1);

		_popup = new PopupView(this);
		// Placeholder size in pixels; onCellChanged later resizes it to the cell size.
		_popup.setLayoutParams(new RelativeLayout.LayoutParams(60, 50));
		_popup.setVisibility(View.INVISIBLE);
        RelativeLayout view = (RelativeLayout)findViewById(R.id.container);
        view.addView(_popup);
		_anim_popup_gone = AnimationUtils.loadAnimation(this, R.anim.popup_gone);
        
        _sgd = new ScaleGestureDetector(this, _scale_listener);
        _switchoffQuickScale(_sgd);

        _btn_close = (ImageView)findViewById(R.id.btn_close);
        _wgt_play = (PlayWidget)findViewById(R.id.wgt_play_field);
		_fmt_toolbar = (Fragment_Toolbar)getSupportFragmentManager().
				findFragmentById(R.id.fmt_toolbar);
		_ly_adview = (RelativeLayout)findViewById(R.id.ly_ad);
		
		// Init button close
		SVGUtils.setupSVGImage(this, _btn_close, R.raw.ic_close, R.raw.ic_close);
		_btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_showGPDialog(getString(R.string.open_google_play_question1), true);
			}
		});
		
		// Read preferences and setup listener
		float zoom;
		int level;
		byte[] data;
		Preferences pref = Preferences.getInstance(this);
		// Instance state takes priority over Preferences so a recreated activity restores the
		// unsaved board; the keys must match onSaveInstanceState.
		if(savedInstanceState != null) {
			zoom = savedInstanceState.getFloat("zoom");
			level = savedInstanceState.getInt("level");
			data = savedInstanceState.getByteArray("data");
		} else {
			zoom = pref.getZoom();
			level = pref.getLevel();
			data = pref.getLevelData(level);
		}
		_wgt_play.setZoom(zoom);
		// With no stored board for this level, for example on first play or after completion
		// cleared it, a fresh board is generated.
		_wgt_play.setData((data != null) ? data : _createData(level));
		_wgt_play.setListener(_play_listener);
		_wgt_play.setOnTouchListener(_gesture_listener);

		// Zoom range is 0.3 to 1.0; the highest selectable level comes from the stored unlock
		// level.
		_fmt_toolbar.setupZoom(0.3f, 1.f, zoom);
		_fmt_toolbar.setupLevel(19, pref.getUnlockLevel(), level);
		_fmt_toolbar.setScore(_wgt_play.getProgress());
		_fmt_toolbar.setListener(_toolbar_listener);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the ad view and any pending retry before the sounds are released.
		_removeAdsMob();

		_sound_pool.unload(_sound_ok);
		_sound_pool.unload(_sound_cancel);
		_sound_pool.release();

		// A null pool makes _playSound a no-op for any late callback.
		_sound_pool = null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putByteArray("data", _wgt_play.getData());
		outState.putInt("level", _fmt_toolbar.getLevel());
		outState.putFloat("zoom", _fmt_toolbar.getZoom());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(_adview != null) _adview.pause();
		// Persists board, progress, level and zoom so a cold start in onCreate resumes the same
		// state.
		int level = _fmt_toolbar.getLevel();
		Preferences pref = Preferences.getInstance(this);
		pref.saveLevelData(level, _wgt_play.getData());
		pref.saveProgressForLevel(level, _wgt_play.getProgress());
		pref.saveLevel(level);
		pref.saveZoom(_wgt_play.getZoom());
	}

	@Override
	protected void onResume() {
		super.onResume();
		Preferences pref = Preferences.getInstance(this);
		_is_sound_on = pref.getSoundFlag();
		_is_vibro_on = pref.getVibroFlag();
		if(_adview != null) _adview.resume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Preferences pref = Preferences.getInstance(this);
		// One-shot flag set by gotoGooglePlay when the user leaves for the store: the next start
		// skips ads once and clears the flag, and later starts show ads again.
		boolean hide_ads = pref.getDoNotShowAdsFlag();
		if(hide_ads) {
			pref.saveDoNotShowAdsFlag(false);
		} else {
			_addAdsMob();
		}
	}

	@Override
	public void gotoGooglePlay(DialogFragment dialog, boolean hideAds) {
		// Only the close-button dialog passes true; the locked-level dialog opens the store
		// without touching ads.
		if(hideAds) {
			Preferences.getInstance(this).saveDoNotShowAdsFlag(true);
			_removeAdsMob();
		}
		_showGooglePlayReference(_REF);
	}

    /**
     * Discards the current board and regenerates the level from scratch; nothing is written to
     * Preferences until onPause.
     */
    final void replay() {
    	int level = _fmt_toolbar.getLevel();
		_wgt_play.setData(_createData(level));
    }
    
    /**
     * Re-reads the cached flags so changes stored in Preferences take effect without waiting for
     * onResume.
     */
    final void onScoreDialogClosed() {
		Preferences pref = Preferences.getInstance(this);
		_is_sound_on = pref.getSoundFlag();
		_is_vibro_on = pref.getVibroFlag();
    }

	private final void _showScoreDialog() {
		DialogFragment_score dialog = new DialogFragment_score();
		dialog.setCancelable(true);
		dialog.show(getSupportFragmentManager(), "DIALOG_SCORE");
    }
	
	private final void _showGPDialog(String message, boolean hideAds) {
		DialogFragment_openGooglePlay dialog =
			DialogFragment_openGooglePlay.newInstance(message, hideAds);
		dialog.setCancelable(true);
		dialog.show(getSupportFragmentManager(), "DIALOG_GP");
	}
	
	// Builds the digit sequence of the numbers 1..n that contain no zero digit
	public final byte[] _createData(int level) {
		int count;
		// Count grows by nine per ten levels and is clamped to 9..90. Example: level 19 gives
		// (18/10)*9+9 = 18 numbers, 1..9 and 11..19.
		if(level <= 9) {
			count = 9;
		} else if(level >= 99) {
			count = 90;
		} else {
			count = ((level - 1) / 10) * 9 + 9;
		}
		int[] values = new int[count];
		// Adding i/9 skips every multiple of ten: i=8 gives 9, i=9 gives 11, i=18 gives 21.
		for(int i=0; i<count; i++) values[i] = i + 1 + i / 9;
		// The first nine values have one digit and the rest have two, so the length is 9 +
		// 2*(count-9); for count 18 that is 27 bytes.
		byte[] data = new byte[values.length - 9 + values.length];
		for(int i=0, j=0; i<values.length; i++) {
			if(values[i] > 9) {
				data[j++] = (byte)(values[i] / 10);
			}
			data[j++] = (byte)(values[i] % 10);
		}
		return data;
	}

	// Appends the remaining non-zero cells after the filled part and pads the row with -1
	public final byte[] _rewriteData(byte[] old_data) {
		if (old_data == null) {
			throw new NullPointerException("Parameter 'old_data' can't be null.");
		}
		// Scans up to the first negative byte, the -1 padding; zeros count as filled cells but not
		// as active ones.
		int active_count = 0;
		int filled_count;
		for(filled_count = 0; filled_count < old_data.length; filled_count++) {
			if(old_data[filled_count] < 0) break;
			if(old_data[filled_count] > 0) active_count++;
		}
		// Returns the same array, not a copy, when there is nothing to append.
		if((filled_count == 0) || (active_count == 0)) return old_data; 
		// Rounds up to whole rows of nine. Example: [1,0,3,-1,...] has filled 3 and active 2, so
		// the length is (3+2+8)/9*9 = 9 and the result is [1,0,3,1,3,-1,-1,-1,-1].
		byte[] new_data = new byte[(((filled_count + active_count + 8) / 9) * 9)];
		System.arraycopy(old_data, 0, new_data, 0, filled_count);
		for(int i=0, j=filled_count; i<filled_count; i++) {
			if(old_data[i] != 0) new_data[j++] = old_data[i];
		}
		for(int i=filled_count+active_count; i<new_data.length; i++) {
			new_data[i] = -1;
		}
		return new_data;
	}
	
	private final void _showGooglePlayReference(String packageName) {
		try {
			// Tries the market URI first and falls back to the web page; if neither resolves, the
			// failure is only logged.
			Intent i = new Intent(Intent.ACTION_VIEW,
					 Uri.parse("market://details?id=" + packageName));
			startActivity(i);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			try {
				Intent i = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id="
								+ packageName));
				startActivity(i);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

    private final void _addAdsMob() {
    	// Repeated onStart calls reuse the one existing ad view.
    	if(_adview == null) {
    		_adview = new AdView(this);
    		_adview.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    		_adview.setAdSize(AdSize.SMART_BANNER);
    		_ly_adview.addView(_adview);
    		_adview.setAdListener(new AdListener() {
    			// Once any ad has loaded, later failures keep the last banner visible and start no
    			// retry.
    			private boolean _isFirstReceived = false;
    			@Override
    			public void onAdLoaded() {
    				_isFirstReceived = true;
					_handler.removeCallbacks(_update_ads_task);
    				_ly_adview.setVisibility(View.VISIBLE);
		    		_btn_close.setVisibility(View.VISIBLE);
    			}
    			
    			@Override
    			public void onAdFailedToLoad(int errorCode) {
    				if(_isFirstReceived) return;
    				_ly_adview.setVisibility(View.GONE);
		    		_btn_close.setVisibility(View.GONE);
		    		// Retries in 60 seconds; _update_ads_task checks _adview, so a retry after
		    		// removal does nothing.
		    		_handler.postDelayed(_update_ads_task, 60000);
    			}
    		});
    		// Sends the first request immediately.
    		_update_ads_task.run();
	    }
    }
    
    /**
     * Also works when no ad exists: pending retries are still cleared and the views are left as
     * they are.
     */
    private final void _removeAdsMob() {
		_handler.removeCallbacks(_update_ads_task);
    	if(_adview != null) {
    		_adview.destroy();
    		_ly_adview.removeView(_adview);
    		_adview = null;
    		_ly_adview.setVisibility(View.GONE);
    		_btn_close.setVisibility(View.GONE);
    	}
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private final void _switchoffQuickScale(ScaleGestureDetector sgd) {
    	try {
    		// Quick scale (double-tap then drag) exists only from KitKat; disabling it stops
    		// double taps on the board from zooming.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    			sgd.setQuickScaleEnabled(false);
    		}
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
    }

	private final PlayWidget.IListener _play_listener = new PlayWidget.IListener() {
		@Override
		public void onGoodMove(int sum, int x, int y) {
			_playSound(_sound_ok);
		}
		
		@Override
		public void onBadMove(int sum, int x, int y) {
			_playSound(_sound_cancel);
			// Negative coordinates mean there is no cell position, so only the sound plays.
			if((x < 0) || (y < 0)) return;
			_popup.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams s = (RelativeLayout.LayoutParams)_popup.getLayoutParams();
        	// Centres the popup on x and puts its bottom edge at y, converted from widget to
        	// container coordinates by adding the widget's top.
        	s.leftMargin = x - s.width / 2;
        	s.topMargin = _wgt_play.getTop() + y - s.height;
			_popup.requestLayout();
			_popup.setText(String.valueOf(sum));
			_popup.startAnimation(_anim_popup_gone);
		}
		
		@Override
		public void onCellTouch() {
			if(_is_vibro_on && (_vibrator != null)) _vibrator.vibrate(25);
		}
		
		@Override
		public void onScoreChanged(int total, int filled) {
			if(total == 0) {
				_fmt_toolbar.setScore(0.f);
			} else {
				_fmt_toolbar.setScore(1.f - (float)filled / total);
			}
			// No filled cells left means the level is complete: the stored board is cleared,
			// progress is set to 1 and the score dialog is shown.
			if(filled == 0) {
				Preferences pref = Preferences.getInstance(Activity_Main.this);
				int level = _fmt_toolbar.getLevel();
				pref.addAttemptsCountForLevel(level);
				pref.saveLevelData(level, null);
				pref.saveProgressForLevel(level, 1.f);
				// Completing the highest unlocked level below 49 unlocks the level ten above it.
				// Example: level 29 unlocks 39 and selects it; level 39 unlocks 49 but keeps 39
				// selected, since onLevel refuses levels above 39.
				if((level < 49) && (pref.getUnlockLevel() <= level)) {
					level += 10;
					pref.saveUnlockLevel(level);
					if(level <= 39) {
						_fmt_toolbar.setupLevel(19, level, level);
					} else {
						_fmt_toolbar.setupLevel(19, level, level - 10);
					}
				}
				_showScoreDialog();
			}
		}
		
		@Override
		public void onCellChanged(int cell_width, int cell_height) {
			// Only updates the params; the requestLayout in onBadMove applies them.
			RelativeLayout.LayoutParams s = (RelativeLayout.LayoutParams)_popup.getLayoutParams();
        	s.width = cell_width;
        	s.height = (int)(s.width / PopupView.ASPECT);
		}
		
		private final void _playSound(int id) {
			if(_is_sound_on && (_sound_pool != null)) {
				_sound_pool.play(id, 1, 1, 0, 0, 1);
			}
		}
	};

	private final Fragment_Toolbar.IListener  _toolbar_listener =
			new Fragment_Toolbar.IListener() {
		@Override
		public void onZoom(float zoom, boolean discrete) {
			_wgt_play.setZoom(zoom);
			if(_is_vibro_on && (_vibrator != null) && discrete) {
				_vibrator.vibrate(25);
			}
		}
		
		@Override
		public void onRewrite() {
	    	byte[] old_data = _wgt_play.getData();
	    	// Once the board reaches 90000 bytes, rewriting is refused and the request counts as a
	    	// replay instead.
	    	if(old_data.length < 90000) {
	    		_wgt_play.setData(_rewriteData(old_data));
	    		if(_is_vibro_on && (_vibrator != null)) {
	    			_vibrator.vibrate(25);
	    		}
			} else {
				onReplay();
			}
		}
		
		@Override
		public void onReplay() {
			Preferences pref = Preferences.getInstance(Activity_Main.this);
			int level = _fmt_toolbar.getLevel();
			pref.addAttemptsCountForLevel(level);
			pref.saveLevelData(level, null);
			pref.saveProgressForLevel(level, _wgt_play.getProgress());
			if(_is_vibro_on && (_vibrator != null)) {
				_vibrator.vibrate(25);
			}
			_showScoreDialog();
		}
		
	    @Override
		public boolean onLevel(int old_level, int new_level) {
	    	// Levels above 39 are refused: the store dialog opens and false is returned.
	    	if(new_level > 39) {
	    		_showGPDialog(getString(R.string.open_google_play_question2), false);
	    		return false;
	    	}
	    	Preferences pref = Preferences.getInstance(Activity_Main.this);
	    	// Saves the outgoing level before loading the incoming one, so switching back restores
	    	// it.
	    	pref.saveLevelData(old_level, _wgt_play.getData());
	    	pref.saveProgressForLevel(old_level, _wgt_play.getProgress());
	    	byte[] data = pref.getLevelData(new_level);
			if(data != null) {
				_wgt_play.setData(data);
			} else {
				_wgt_play.setData(_createData(new_level));
			}
			if(_is_vibro_on && (_vibrator != null)) {
				_vibrator.vibrate(25);
			}
			return true;
		}
	};

	private final View.OnTouchListener _gesture_listener = new View.OnTouchListener() {
		private float	_touch_x	= 0;
		private float	_touch_y	= 0;
		private int	_touch_id	= -1;
		private long	_touch_time	= 0;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every event goes to the pinch detector first; the switch below only overrides its
			// return value.
			boolean ret = _sgd.onTouchEvent(event);
			int action = MotionEventCompat.getActionMasked(event);
			switch(action) {
				case MotionEvent.ACTION_DOWN:
					_touch_x		= event.getX();
					_touch_y		= event.getY();
					_touch_time		= event.getEventTime();
					// Remembers which pointer started the gesture, so a gesture ended by a
					// different finger, for example after a pinch, is not read as a swipe.
					_touch_id		= event.getPointerId(event.getActionIndex());
					// Claiming the down event keeps the later events of the gesture coming to this
					// listener.
					ret			= true;
				break;
				
				case MotionEvent.ACTION_OUTSIDE:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					int up_id		= event.getPointerId(event.getActionIndex());
					long up_time	= event.getEventTime();
					long duration	= Math.abs(up_time - _touch_time);
					// A swipe must end within 500 ms, travel at least 80% of the view width and
					// drift less than 20% of its height. Example: on a 1000x1500 view, a rightward
					// 850 px move with 100 px drift rewrites; the same move leftward replays.
					if((up_id == _touch_id) && (duration < 500)) {
						float up_x	= event.getX();
						float up_y	= event.getY();
						int w		= v.getWidth();
						int h		= v.getHeight();
						if(((up_x - _touch_x) >= w * 0.8f)
								&& (Math.abs(up_y - _touch_y) < h * 0.2f)) {
							_toolbar_listener.onRewrite();
						} else if(((_touch_x - up_x) >= w * 0.8f)
								&& (Math.abs(up_y - _touch_y)) < h * 0.2f) {
							_toolbar_listener.onReplay();
						}
					}
					ret = true;
				break;
			}
			return ret;
		}

	};
	
    private final ScaleGestureDetector.SimpleOnScaleGestureListener
    						_scale_listener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		private float _start_zoom = 1.f;
		
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Zoom is anchored to its value when the pinch starts.
			_start_zoom = _fmt_toolbar.getZoom();
			return super.onScaleBegin(detector);
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float factor = detector.getScaleFactor();
			_fmt_toolbar.setZoom(_start_zoom * factor);
			// Returning false leaves the detector accumulating, so getScaleFactor stays relative
			// to the pinch start, which matches the multiplication by _start_zoom.
			return false;
		}
    
    };
    
    private final Runnable	_update_ads_task = new Runnable() {
		@Override
		public void run() {
			if(_adview != null) {
				AdRequest adRequest = new AdRequest.Builder().build();
				_adview.loadAd(adRequest);
			}
		}
	};
}
