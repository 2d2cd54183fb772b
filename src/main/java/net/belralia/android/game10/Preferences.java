/*
 * Wraps one private SharedPreferences file holding the game's settings and per-level results, with
 * a typed getter and saver for each setting. Every save writes through a single Editor created in
 * the constructor and commits synchronously. Per-level entries use keys built from a prefix and
 * the level number, and most of these methods raise the level to at least 1 before building the
 * key. getInstance is the only way to get an instance and creates a new one on each call, all
 * backed by the same named file.
 */
package net.belralia.android.game10;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class Preferences
{	
	private static final String APP_SHARED_PREFS = "net.belralia.android.game10.free" + ".preferences";
	
	private final SharedPreferences _prefs;
	/**
	 * One editor is reused for every save. Each put is followed by commit, so the value is written
	 * to storage before the save method returns.
	 */
	private final SharedPreferences.Editor _editor;
	
	private Preferences(Context context)
	{
		this._prefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
		this._editor = this._prefs.edit();
	}

	public void saveSoundFlag(boolean sound)
	{
		_editor.putBoolean("sound_flag", sound);
		_editor.commit();
	}
	
	public boolean getSoundFlag()
	{
		return _prefs.getBoolean("sound_flag", true);
	}
	
	public void saveVibroFlag(boolean vibro)
	{
		_editor.putBoolean("vibro_flag", vibro);
		_editor.commit();
	}
	
	public boolean getVibroFlag()
	{
		return _prefs.getBoolean("vibro_flag", true);
	}
	
	public void saveZoom(float zoom)
	{
		// Uses the same 0.3 to 1.0 range as the toolbar's default zoom limits: 1.4 is saved as 1.0
		// and 0.1 as 0.3.
		float real_zoom = 0.3f;
		if (zoom < 0.3f)
		{
			real_zoom = 0.3f;
		}
		else if (zoom > 1.0f)
		{
			real_zoom = 1.0f;
		}
		else
		{
			real_zoom = zoom;
		}

		_editor.putFloat("zoom", real_zoom);
		_editor.commit();
	}
	
	public float getZoom()
	{
		return _prefs.getFloat("zoom", 1.0f);
	}
	
	public void saveLevel(int level)
	{
		// Levels below 1 are stored as 1; there is no upper bound.
		int real_level = level < 1 ? 1 : level;
		_editor.putInt("level", real_level);
		_editor.commit();
	}
	
	public int getLevel()
	{
		// Returns 19 when nothing is stored, the same as the default unlock level.
		return _prefs.getInt("level", 19);
	}
	
	public void saveUnlockLevel(int level)
	{
		int real_level = level < 1 ? 1 : level;
		_editor.putInt("unlock_level", real_level);
		_editor.commit();
	}
	
	public int getUnlockLevel()
	{
		return _prefs.getInt("unlock_level", 19);
	}
	
	public void saveDoNotShowAdsFlag(boolean flag)
	{
		_editor.putBoolean("do_not_show_ads", flag);
		_editor.commit();
	}

	/**
	 * Если возвращает "истина", то рекламу не показывать.
	 */
	public boolean getDoNotShowAdsFlag()
	{
		return _prefs.getBoolean("do_not_show_ads", false);
	}

	public void saveProgressForLevel(final int level, final float progress)
	{
		int n = level < 1 ? 1 : level;
		// Progress is a fraction clamped to 0..1, so 1.3 becomes 1.0.
		float f = progress < 0.0f ? 0.0f : (progress > 1.0f ? 1.0f : progress);
		
		// only a better result is stored
		float old_progress = getProgressForLevel(n);
		// An equal or lower value is dropped: with 0.6 stored, saving 0.5 or 0.6 writes nothing.
		if (old_progress >= f)
		{
			return;
		}
		
		_editor.putFloat("progress_" + String.valueOf(n), f);
		_editor.commit();
	}
	
	public float getProgressForLevel(final int level)
	{
		int n = level < 1 ? 1 : level;
		return _prefs.getFloat("progress_" + String.valueOf(n), 0.0f);
	}
	
	public void addAttemptsCountForLevel(final int level)
	{
		int n = level < 1 ? 1 : level;
		
		// Reads the count, adds one and writes it back; a level with no entry goes from 0 to 1.
		int old_value = getAttemptsCountForLevel(n);
		
		_editor.putInt("tries_" + String.valueOf(n), old_value + 1);
		_editor.commit();
	}
	
	public int getAttemptsCountForLevel(final int level)
	{
		int n = level < 1 ? 1 : level;
		return _prefs.getInt("tries_" + String.valueOf(n), 0);
	}

	public void saveLevelData(final int level, final byte[] data)
	{
		int n = level < 1 ? 1 : level;
		
		// Null or empty data removes the key, so a later getLevelData returns null.
		if (data != null && data.length > 0)
		{
			_editor.putString("data_" + String.valueOf(n), Base64.encodeToString(data, Base64.DEFAULT));
		}
		else
		{
			_editor.remove("data_" + String.valueOf(n));
		}
		
		_editor.commit();
	}
	
	public byte[] getLevelData(final int level)
	{
		byte[] buffer = null;
		// The key uses the level as given, without the raise to 1 that the other per-level methods
		// apply.
		String s = _prefs.getString("data_" + String.valueOf(level), null);
		if (s != null && s.length() != 0)
		{
			try
			{
				// Malformed Base64 makes decode throw IllegalArgumentException, which is caught
				// here. The method therefore returns null for absent, empty or undecodable data.
				buffer = Base64.decode(s, Base64.DEFAULT);
			}
			catch(IllegalArgumentException ex)
			{
				ex.printStackTrace();
			}
		}
		
		return buffer;
	}
	
	public static Preferences getInstance(Context context)
	{
		if (context == null)
		{
			throw new NullPointerException("Parameter 'context' can't be null.");
		}
		return new Preferences(context);
	}

}
