/*
 * Toolbar fragment with zoom, replay, rewrite and level-step buttons plus level and score labels,
 * forwarding each action to a single IListener set through setListener. It keeps its own level and
 * zoom, each clamped to a range given by setupLevel and setupZoom. Level changes are proposed to
 * the listener and applied only if it returns true. Zoom changes are applied first and then
 * reported. setupLevel, setupZoom and setScore touch the views, so onCreateView must have run
 * before they are called, and listener calls are skipped while no listener is set.
 */
package net.belralia.android.game10;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.belralia.android.game10.utils.SVGUtils;
import net.belralia.android.game10free.R;

public class Fragment_Toolbar extends Fragment
{
	public interface IListener
	{
		public void onReplay();
		public void onRewrite();
		public boolean onLevel(final int old_level, final int new_level);
		/**
		 * discrete is true for button steps and false when set through setZoom.
		 */
		public void onZoom(float zoom, boolean discrete);
	}

	// <UI Elements>
	private ImageView _btn_zoom_in = null;
	private ImageView _btn_zoom_out = null;
	private ImageView _btn_replay = null;
	private ImageView _btn_rewrite = null;
	private ImageView _btn_level_dec = null;
	private ImageView _btn_level_inc = null;

	private TextView _tv_score = null;
	private TextView _tv_level = null;
	// </UI Elements>

	// <Other data>
	private int _level_min = 19;
	private int _level_max = 49;
	private int _level = _level_min;
	
	/**
	 * Default zoom range; _zoom starts at the maximum until setupZoom is called.
	 */
	private float _zoom_min = 0.3f;
	private float _zoom_max = 1.0f;
	private float _zoom = _zoom_max;
	// </Other data>
	
	// <Listener>
	private IListener _listener = null;
	// </Listener>
	
	public Fragment_Toolbar()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_toolbar, null);

		_btn_zoom_in = (ImageView)v.findViewById(R.id.btn_zoom_in);
		_btn_zoom_out = (ImageView)v.findViewById(R.id.btn_zoom_out);
		_btn_replay = (ImageView)v.findViewById(R.id.btn_replay);
		_btn_rewrite = (ImageView)v.findViewById(R.id.btn_rewrite);
		_btn_level_dec = (ImageView)v.findViewById(R.id.btn_level_dec);
		_btn_level_inc = (ImageView)v.findViewById(R.id.btn_level_inc);
		
		_tv_score = (TextView)v.findViewById(R.id.tv_score);
		_tv_level = (TextView)v.findViewById(R.id.tv_level);

		_setupUI(inflater.getContext());
		
		_btn_zoom_in.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				incZoom();
			}
		});
		_btn_zoom_out.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				decZoom();
			}
		});
		_btn_replay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (_listener != null)
				{
					_listener.onReplay();
				}
			}
		});
		_btn_rewrite.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (_listener != null)
				{
					_listener.onRewrite();
				}
			}
		});
		_btn_level_dec.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Steps down by 10 and clamps to the minimum: with a minimum of 19, level 25 gives
				// 15, which is clamped to 19. The listener receives the old and new level and may
				// refuse the change; with no listener set, the click does nothing.
				int level = _level - 10;
				level = level < _level_min ? _level_min : level;
				if (_listener != null)
				{
					if (_listener.onLevel(_level, level))
					{
						_level = level;
						_tv_level.setText(String.valueOf(_level));

						// A disabled view ignores clicks, so turning the buttons off at the bounds
						// stops further steps; at the minimum the decrease button goes off.
						_btn_level_dec.setEnabled(_level > _level_min);
						_btn_level_inc.setEnabled(_level < _level_max);
					}
				}
			}
		});
		_btn_level_inc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Works like the decrease step but upward: with a maximum of 49, level 39 gives
				// 49, and 45 would give 55, which is clamped to 49.
				int level = _level + 10;
				level = level > _level_max ? _level_max : level;
				if (_listener != null)
				{
					if (_listener.onLevel(_level, level))
					{
						_level = level;
						_tv_level.setText(String.valueOf(_level));

						_btn_level_dec.setEnabled(_level > _level_min);
						_btn_level_inc.setEnabled(_level < _level_max);
					}
				}
			}
		});

		_updateUI();
		
		return v;
	}
	
	// <Listener>
	public void setListener(IListener listener)
	{
		_listener = listener;
	}
	// </Listener>
	
	// <Setup data>
	public void setupLevel(final int level_min, final int level_max, final int level)
	{
		_level_min = level_min;
		_level_max = level_max;
		
		// Out-of-range levels are clamped rather than rejected, so setupLevel(19, 49, 60) stores
		// 49. No listener is notified.
		_level = level < level_min ? level_min : (level > level_max ? level_max : level);
		
		_updateUI();
	}
	
	public void setupZoom(final float zoom_min, final float zoom_max, final float zoom)
	{ 
		_zoom_min = zoom_min;
		_zoom_max = zoom_max;
		
		// Clamps like setupLevel and does not notify the listener; _updateUI refreshes only the
		// level views.
		_zoom = zoom < zoom_min ? zoom_min : (zoom > zoom_max ? zoom_max : zoom);
		
		_updateUI();
	}
	// </Setup data>
	
	// <Public methods>
	public void incZoom()
	{
		// Notifies only when the zoom actually moves. The step is 0.05 and any overshoot is
		// clamped, so from 0.98 the next value is 1.0 instead of 1.03.
		if (_zoom < _zoom_max)
		{
			_zoom += 0.05f;
			_zoom = _zoom > _zoom_max ? _zoom_max : _zoom;
			if (_listener != null)
			{
				_listener.onZoom(_zoom, true);
			}
		}
	}
	
	public void decZoom()
	{
		// Mirrors incZoom: from 0.32 a step gives 0.27, which is clamped to 0.3, and at 0.3
		// nothing happens.
		if (_zoom > _zoom_min)
		{
			_zoom -= 0.05f;
			_zoom = _zoom < _zoom_min ? _zoom_min : _zoom;
			if (_listener != null)
			{
				_listener.onZoom(_zoom, true);
			}
		}
	}
	
	/**
	 * Clamps the value and always notifies the listener, even when the value is unchanged, with
	 * discrete false.
	 */
	public void setZoom(final float zoom)
	{
		_zoom = zoom < _zoom_min ? _zoom_min : (zoom > _zoom_max ? _zoom_max : zoom);
		if (_listener != null)
		{
			_listener.onZoom(_zoom, false);
		}
	}
	
	public void setScore(final float score)
	{
		String percent = "0%";
		
		// Scores at or below 0.01 read 0% and scores at or above 1 read 100%. In between, the
		// value is rounded to a whole percent: 0.456 gives 45.6 + 0.5 = 46.1, shown as 46%.
		if (score <= 0.01f)
		{
			percent = "0%";
		}
		else if (score >= 1.0f)
		{
			percent = "100%";
		}
		else
		{
			percent = String.valueOf((int)(100 * score + 0.5f)) + "%";
		}
		_tv_score.setText(percent);
	}
	// </Public methods>
	
	// <Public properties>
	public int getLevel()
	{
		return _level;
	}
	
	public float getZoom()
	{
		return _zoom;
	}
	// </Public properties>
	
	// <Private methods>
	private final void _updateUI()
	{
		// Needs the views created in onCreateView. Zoom state has no display here.
		_tv_level.setText(String.valueOf(_level));

		_btn_level_dec.setEnabled(_level > _level_min);
		_btn_level_inc.setEnabled(_level < _level_max);
	}
	
	private final void _setupUI(final Context c)
	{
		SVGUtils.setupSVGImage(c, _btn_zoom_in, R.raw.ic_zoom_in_enabled, R.raw.ic_zoom_in_disabled);
		SVGUtils.setupSVGImage(c, _btn_zoom_out, R.raw.ic_zoom_out_enabled, R.raw.ic_zoom_out_disabled);
		SVGUtils.setupSVGImage(c, _btn_replay, R.raw.ic_replay_enabled, R.raw.ic_replay_disabled);
		SVGUtils.setupSVGImage(c, _btn_rewrite, R.raw.ic_rewrite_enabled, R.raw.ic_rewrite_disabled);
		SVGUtils.setupSVGImage(c, _btn_level_dec, R.raw.ic_previous_level_enabled, R.raw.ic_previous_level_disabled);
		SVGUtils.setupSVGImage(c, _btn_level_inc, R.raw.ic_next_level_enabled, R.raw.ic_next_level_disabled);
	}
	// </Private methods>

}
