/*
 * Shows a dialog listing a fixed set of levels with each level's stored best progress and attempt
 * count, plus two toggles for the sound and vibration flags. onCreateView binds the views and
 * builds a _ListAdapter over the level array and a Preferences instance. It then reads the unlock
 * level into _unlock_level, which getView consults when each row is bound. The toggle listeners
 * write straight to Preferences and show the new value with a checkmark icon. onCreateDialog
 * strips the title and background from the dialog window, and onDestroy hands control back to a
 * hosting Activity_Main.
 */
package net.belralia.android.game10;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import net.belralia.android.game10.utils.SVGUtils;
import net.belralia.android.game10free.R;

public class DialogFragment_score extends DialogFragment
{
	/**
	 * Caches a row's three text views. It is stored as the row's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	private final class _Holder
	{
		TextView _tv_level = null;
		TextView _tv_progress = null;
		TextView _tv_attempts = null;
	}

	final class _ListAdapter extends BaseAdapter
	{
		/**
		 * Level numbers, one per row. A position indexes straight into this array, and getItem
		 * returns the boxed level.
		 */
		final int[] data;
		
		private final Preferences _pref;
		
		_ListAdapter(final int[] data, final Preferences pref)
		{
			this.data = data;
			
			_pref = pref;
		}

		@Override
		public int getCount()
		{
			return data.length;
		}

		@Override
		public Object getItem(int position)
		{
			return data[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses convertView when the list recycles a row, and picks one of three displays per
		 * level. Above 39 it shows the pro label, above _unlock_level the closed label, and
		 * otherwise the stored progress and attempts. _unlock_level is read from the outer field
		 * at bind time, so rows bound after onCreateView assigns it see the stored value.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			_Holder h = null;
			if (v == null)
			{
				v = getActivity().getLayoutInflater().inflate(R.layout.list_row_score, null);

				h = new _Holder();
				
				h._tv_level = (TextView)v.findViewById(R.id.tv_level);
				h._tv_progress = (TextView)v.findViewById(R.id.tv_progress);
				h._tv_attempts = (TextView)v.findViewById(R.id.tv_attempts);
				
				v.setTag(h);
			}
			else
			{
				h = (_Holder)v.getTag();
			}

			int level = data[position];
			
			h._tv_level.setText(String.valueOf(level));
			if (level > 39)
			{
				h._tv_progress.setText(R.string.pro);
				h._tv_attempts.setText("0");
			}
			else if (level > _unlock_level)
			{
				h._tv_progress.setText(R.string.closed);
				h._tv_attempts.setText("0");
			}
			else
			{
				// Stored progress is a fraction from 0 to 1, shown as a rounded percentage: 0.734
				// gives 73.4 + 0.5 = 73.9, cast to 73.
				int progress = (int)((100.0f * _pref.getProgressForLevel(level) + 0.5f));
				int attempts = _pref.getAttemptsCountForLevel(level);
				h._tv_progress.setText(String.valueOf(progress));
				h._tv_attempts.setText(String.valueOf(attempts));
			}

			return v;
		}
	}
	
	// <UI elements>
	private ListView _lv_scores = null;
	private ImageView _btn_close = null;
	/**
	 * Initial value only; onCreateView replaces it with the stored unlock level.
	 */
	private int _unlock_level = 19;
	private View _btn_sound = null;
	private View _btn_vibro = null;
	private ImageView _iv_sound_icon = null;
	private ImageView _iv_vibro_icon = null;
	private TextView _tv_sound_text = null;
	private TextView _tv_vibro_text = null;
	// </UI elements>

	public DialogFragment_score()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.dialog_fragment_score, null);

		_lv_scores = (ListView)v.findViewById(R.id.lv_scores);
		_btn_close = (ImageView)v.findViewById(R.id.btn_close);
		_btn_sound = v.findViewById(R.id.btn_sound);
		_btn_vibro = v.findViewById(R.id.btn_vibro);
		_iv_sound_icon = (ImageView)v.findViewById(R.id.iv_sound_icon);
		_iv_vibro_icon = (ImageView)v.findViewById(R.id.iv_vibro_icon);
		_tv_sound_text = (TextView)v.findViewById(R.id.tv_sound_text);
		_tv_vibro_text = (TextView)v.findViewById(R.id.tv_vibro_text);

		// setup list
		final Preferences pref = Preferences.getInstance(inflater.getContext());
		_ListAdapter adapter = new _ListAdapter(new int[] { 19, 29, 39, 49, 59, 69, 79, 89, 99 }, pref);
		// Adds an empty, selectable footer before setAdapter, because older ListView versions
		// reject footers added after an adapter is set.
		_lv_scores.addFooterView(new View(inflater.getContext()), null, true);
		_lv_scores.setAdapter(adapter);

		_unlock_level = pref.getUnlockLevel();

		SVGUtils.setupSVGImage(inflater.getContext(), _btn_close, R.raw.ic_close, R.raw.ic_close);
		_btn_close.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	
		// One typeface loaded from assets is shared by the sound and vibration labels.
		Typeface font = Typeface.createFromAsset(inflater.getContext().getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		
		SVGUtils.setupSVGImage(inflater.getContext(), _iv_sound_icon, R.raw.ic_check, R.raw.ic_check);
		// INVISIBLE, unlike GONE, keeps the checkmark's space in the layout while hidden.
		_iv_sound_icon.setVisibility(pref.getSoundFlag() ? View.VISIBLE : View.INVISIBLE);
		_tv_sound_text.setTypeface(font);
		_btn_sound.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggles from the stored value, not from the icon's state, so a flag that was
				// never saved starts from its default of true.
				boolean flag = !pref.getSoundFlag();
				pref.saveSoundFlag(flag);

				_iv_sound_icon.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
			}
		});
	
		SVGUtils.setupSVGImage(inflater.getContext(), _iv_vibro_icon, R.raw.ic_check, R.raw.ic_check);
		_iv_vibro_icon.setVisibility(pref.getVibroFlag() ? View.VISIBLE : View.INVISIBLE);
		_tv_vibro_text.setTypeface(font);
		_btn_vibro.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean flag = !pref.getVibroFlag();
				pref.saveVibroFlag(flag);

				_iv_vibro_icon.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
			}
		});

		return v;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Dialog d = super.onCreateDialog(savedInstanceState);

		// requestFeature must run before the window gets content, so it is applied here to the
		// freshly created dialog rather than after onCreateView.
		d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setBackgroundDrawableResource(R.color.transparent);

		return d;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		FragmentActivity a = getActivity();
		// Only an Activity_Main host is notified, with replay called before onScoreDialogClosed.
		if (a != null && a instanceof Activity_Main)
		{
			((Activity_Main)a).replay();
			((Activity_Main)a).onScoreDialogClosed();
		}
	}

}
