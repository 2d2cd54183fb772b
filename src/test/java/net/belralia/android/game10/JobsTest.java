/*
 * Drives the game activity through Robolectric as a player would, one test per job. Each test
 * launches Activity_Main through Launcher.start, which also gives the play field a surface. It
 * then acts through clicks, touch sequences built on the field and preference writes, and checks
 * the toolbar texts, the field's data, dialogs, sounds, vibration and stored preferences. Every
 * input helper ends by idling the main looper, so work the activity posted has run before the
 * assertions. Private state of the field, activity and banner is read by reflection, so those
 * member names must stay as they are.
 */
package net.belralia.android.game10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import net.belralia.android.game10.ui.widgets.PlayWidget;
import net.belralia.android.game10free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

/** One test per job of the game, driven as a player drives it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	ActivityController<Activity_Main> controller;
	Activity_Main activity;
	PlayWidget field;

	/**
	 * Must run before any helper that reads activity or field; tests that restart the activity
	 * call it again after destroying the old controller, so both fields point at the new instance.
	 */
	void start() {
		controller = Launcher.start();
		activity = controller.get();
		field = activity.findViewById(R.id.wgt_play_field);
	}

	/**
	 * Bound to the application context, so values a test saves before start are what the launched
	 * activity reads.
	 */
	static Preferences pref() {
		return Preferences.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Advances the paused main looper by ms, running every message due in that span and moving
	 * SystemClock with it; idle(0) runs only what is already due.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	String text(int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	/**
	 * performClick runs the listener at once; idle(0) then flushes whatever the listener posted,
	 * such as the fragment transactions that show or close dialogs.
	 */
	void click(int id) {
		activity.findViewById(id).performClick();
		idle(0);
	}

	/**
	 * Gives null when no fragment with that tag is attached, which the tests use to check that a
	 * dialog closed.
	 */
	DialogFragment dialog(String tag) {
		return (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	void closeScoreDialog() {
		dialog("DIALOG_SCORE").getView().findViewById(R.id.btn_close).performClick();
		idle(0);
	}

	/** Down at the first point, a move to each next one, up at the last, step ms apart. */
	static void touch(PlayWidget field, long step, float... xy) {
		// Every event shares this down time, which makes them one gesture; each event's time is
		// read again after idle has moved the clock by step.
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			if (i > 0) idle(step);
			// With four values, i=0 gives DOWN and i=2 equals length-2, so UP; with six, the
			// middle pair is a MOVE. A single point gives only a DOWN.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			field.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0));
		}
		idle(0);
	}

	/**
	 * Calls the field's private _getCellBound, which fills r in place; the zoom test expects width
	 * 0 when the surface is too narrow for cells.
	 */
	static Rect bound(PlayWidget field, int cell) {
		Rect r = new Rect();
		ReflectionHelpers.callInstanceMethod(field, "_getCellBound",
				ClassParameter.from(int.class, cell), ClassParameter.from(Rect.class, r));
		return r;
	}

	/**
	 * Each cell gets a down and an up at its centre 20 ms apart, so passing two cells selects them
	 * as a pair, in order.
	 */
	static void tap(PlayWidget field, int... cells) {
		for (int cell : cells) {
			Rect r = bound(field, cell);
			touch(field, 20, r.exactCenterX(), r.exactCenterY(), r.exactCenterX(), r.exactCenterY());
		}
	}

	/**
	 * Runs from 5% to 95% of the width, or back, at half height; the end point is given twice, so
	 * a MOVE reaches the far edge before the UP there.
	 */
	void swipe(boolean right) {
		float w = field.getWidth(), y = field.getHeight() / 2f;
		float from = right ? 0.05f * w : 0.95f * w, to = right ? 0.95f * w : 0.05f * w;
		touch(field, 50, from, y, to, y, to, y);
	}

	/**
	 * Reads the activity's private sound pool so the shadow can report which raw resources were
	 * played.
	 */
	ShadowSoundPool sounds() {
		return shadowOf((SoundPool)ReflectionHelpers.getField(activity, "_sound_pool"));
	}

	/**
	 * Total vibration in milliseconds recorded by the shadow; ShadowVibrator.reset sets it back.
	 */
	long vibrated() {
		return shadowOf((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	@Test
	public void startShowsLevel19WithAFreshField() {
		start();
		assertEquals("19", text(R.id.tv_level));
		assertEquals("0%", text(R.id.tv_score));
		// createData(19) writes 1..9, then the digits of 11..19: 9 + 18 = 27 cells, three rows of
		// nine.
		assertArrayEquals(activity._createData(19), field.getData());
		assertEquals(27, field.getData().length);
	}

	@Test
	public void matchingPairsClearsGoodOnesAndShowsTheSumOfBadOnes() {
		start();
		// 1 and 2 neither match nor sum to ten, so both stay, the popup shows their sum, the
		// cancel sound plays and the vibrator runs 25 ms.
		tap(field, 0, 1); // 1 and 2
		assertEquals(1, field.getData()[0]);
		assertEquals(2, field.getData()[1]);
		ViewGroup container = activity.findViewById(R.id.container);
		// The popup is taken as the container's last child, so it must be added after every other
		// child.
		View popup = container.getChildAt(container.getChildCount() - 1);
		assertEquals(View.VISIBLE, popup.getVisibility());
		assertEquals("3", ReflectionHelpers.getField(popup, "_text"));
		assertTrue(sounds().wasResourcePlayed(R.raw.sound_cancel));
		assertFalse(sounds().wasResourcePlayed(R.raw.sound_ok));
		assertEquals(25, vibrated());

		tap(field, 9, 10); // 1 and 1
		assertEquals(0, field.getData()[9]);
		assertEquals(0, field.getData()[10]);
		// 2 of 27 cells cleared is 7.4%, shown as 7%; after the next pair, 4 of 27 is 14.8%, shown
		// as 15%.
		assertEquals("7%", text(R.id.tv_score));
		assertTrue(sounds().wasResourcePlayed(R.raw.sound_ok));
		tap(field, 8, 17); // 9 above 1
		assertEquals(0, field.getData()[8] + field.getData()[17]);
		assertEquals("15%", text(R.id.tv_score));

		// Tapping the same cell twice leaves no selection, which the field stores as -1.
		tap(field, 2, 2);
		assertEquals(-1, (int)ReflectionHelpers.getField(field, "_active_cell"));
	}

	@Test
	public void draggingScrollsTheField() {
		start();
		// Three rewrites make the field taller than the screen, so it can scroll.
		for (int i = 0; i < 3; i++) click(R.id.btn_rewrite);
		Rect first = bound(field, 0);
		// Cell 9 starts row 1 in the same column as cell 0, so the difference is one row's height.
		int pitch = bound(field, 9).top - first.top;
		float x = first.exactCenterX(), y = first.exactCenterY() + 4 * pitch;
		// Down on row 4, then a move, a second move and the up, all three rows higher.
		touch(field, 200, x, y, x, y - 3 * pitch, x, y - 3 * pitch, x, y - 3 * pitch);
		assertEquals(first.top - 3 * pitch, bound(field, 0).top);
		touch(field, 20, x, y, x, y);
		// With the rows shifted up by three, the same screen point now lies on row 4 + 3 = 7,
		// column 0, so cell 63.
		assertEquals(7 * 9, (int)ReflectionHelpers.getField(field, "_active_cell"));
	}

	@Test
	public void zoomFollowsTheButtonsAndAPinch() {
		pref().saveZoom(0.35f);
		start();
		int width = bound(field, 0).width();
		click(R.id.btn_zoom_out);
		// One step down from the saved 0.35 gives 0.3, and the next click stays there, so 0.3 is
		// the floor.
		assertEquals(0.3f, field.getZoom(), 1e-6);
		assertTrue(bound(field, 0).width() < width);
		click(R.id.btn_zoom_out);
		assertEquals(0.3f, field.getZoom(), 1e-6);
		// A surface too narrow for a cell at this zoom leaves the field without cells, not crashed.
		Launcher.surface(field, 50, 50);
		assertEquals(0, bound(field, 0).width());
		// Gives back a surface sized as the field before the pinch.
		Launcher.surface(activity);

		// Two fingers at x 10 and 200 spread to 310, where the pinch starts, then to 610: twice that span.
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		ids[1].id = 1;
		ids[0].id = 0;
		float[] second = { 200, 310, 610 };
		for (int i = 0; i < second.length; i++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = 10;
			at[1].x = second[i];
			at[0].y = at[1].y = 200;
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
					: MotionEvent.ACTION_MOVE;
			// ACTION_POINTER_DOWN carries the new pointer's index 1 in its index bits; the 2 is
			// the pointer count, matching ids and at.
			field.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// 0.3 times the span ratio 600 / 300 gives 0.6.
		assertEquals(0.6f, field.getZoom(), 1e-6);
		click(R.id.btn_zoom_in);
		assertEquals(0.65f, field.getZoom(), 1e-6);
	}

	@Test
	public void rewriteAppendsTheRemainingDigits() {
		start();
		tap(field, 9, 10);
		click(R.id.btn_rewrite);
		byte[] data = field.getData();
		// The 25 digits still in place are appended after cell 26, filling 27..51, and two -1
		// cells pad the last row: 54 cells, six rows of nine.
		assertEquals(54, data.length);
		assertEquals(1, data[27]); // the first digit again
		assertEquals(9, data[51]); // the last one
		assertEquals(-1, data[52]);
		assertEquals(-1, data[53]);
		swipe(true);
		// A rightward swipe rewrites too: the 52 digits go in where the padding started, filling
		// 52..103, and padding rounds the length up to 108.
		assertEquals(108, field.getData().length);

		controller.pause().stop().destroy();
		// The saved field is 90000 cleared cells; rewrite then counts an attempt and opens the
		// score dialog.
		pref().saveLevelData(19, new byte[90000]);
		start();
		click(R.id.btn_rewrite);
		assertEquals(1, pref().getAttemptsCountForLevel(19));
		assertTrue(dialog("DIALOG_SCORE").isAdded());
	}

	@Test
	public void replayCountsTheAttemptAndStartsOver() {
		start();
		tap(field, 9, 10);
		click(R.id.btn_replay);
		assertEquals(1, pref().getAttemptsCountForLevel(19));
		// Replay stores the progress reached so far: 2 of 27 cells.
		assertEquals(2f / 27, pref().getProgressForLevel(19), 1e-6);
		closeScoreDialog();
		assertNull(dialog("DIALOG_SCORE"));
		assertArrayEquals(activity._createData(19), field.getData());
		// A leftward swipe acts as replay: a second attempt and the score dialog again.
		swipe(false);
		assertEquals(2, pref().getAttemptsCountForLevel(19));
		assertTrue(dialog("DIALOG_SCORE").isAdded());
	}

	@Test
	public void solvingALevelUnlocksTheNextOne() {
		pref().saveLevelData(19, new byte[] { 3, 7, 0, 0, 0, 0, 0, 0, 0 });
		start();
		// 3 and 7 sum to ten and are the last digits left, so progress reaches 1 and level 29
		// unlocks.
		tap(field, 0, 1);
		assertEquals(1f, pref().getProgressForLevel(19), 0);
		assertEquals(1, pref().getAttemptsCountForLevel(19));
		assertEquals(29, pref().getUnlockLevel());
		assertEquals("29", text(R.id.tv_level));
		closeScoreDialog();
		assertArrayEquals(activity._createData(29), field.getData());
	}

	@Test
	public void changingLevelKeepsEachField() {
		pref().saveUnlockLevel(49);
		start();
		tap(field, 9, 10);
		// The copy keeps level 19's cleared pair, so the check after returning does not compare
		// the array with itself.
		byte[] level19 = field.getData().clone();
		click(R.id.btn_level_inc);
		assertEquals("29", text(R.id.tv_level));
		assertArrayEquals(activity._createData(29), field.getData());
		click(R.id.btn_level_dec);
		assertEquals("19", text(R.id.tv_level));
		assertArrayEquals(level19, field.getData());
		assertEquals(2f / 27, pref().getProgressForLevel(19), 1e-6);

		click(R.id.btn_level_inc);
		click(R.id.btn_level_inc);
		// From 19, the first two clicks reach 29 and 39; the third leaves the level at 39 and
		// opens the store question.
		click(R.id.btn_level_inc);
		assertEquals("39", text(R.id.tv_level));
		AlertDialog ask = (AlertDialog)dialog("DIALOG_GP").getDialog();
		assertEquals(activity.getString(R.string.open_google_play_question2), shadowOf(ask).getMessage());
	}

	@Test
	public void scoreDialogListsLevelsAndTogglesSettings() {
		pref().saveUnlockLevel(29);
		pref().saveProgressForLevel(19, 0.456f);
		start();
		click(R.id.btn_replay);
		View dialog = dialog("DIALOG_SCORE").getView();
		ListView list = dialog.findViewById(R.id.lv_scores);
		// The saved 0.456 shows as 46, and the replay counts level 19's one attempt; 39 is above
		// the unlock level 29.
		String[][] rows = { { "19", "46", "1" }, { "29", "0", "0" }, { "39", "closed", "0" }, { "49", "pro", "0" } };
		for (int i = 0; i < rows.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(rows[i][0], ((TextView)row.findViewById(R.id.tv_level)).getText().toString());
			assertEquals(rows[i][1], ((TextView)row.findViewById(R.id.tv_progress)).getText().toString());
			assertEquals(rows[i][2], ((TextView)row.findViewById(R.id.tv_attempts)).getText().toString());
		}
		dialog.findViewById(R.id.btn_sound).performClick();
		assertFalse(pref().getSoundFlag());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.iv_sound_icon).getVisibility());
		dialog.findViewById(R.id.btn_vibro).performClick();
		// Two clicks turn vibration off and back on.
		dialog.findViewById(R.id.btn_vibro).performClick();
		assertTrue(pref().getVibroFlag());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.iv_vibro_icon).getVisibility());
		closeScoreDialog();
		assertNull(dialog("DIALOG_SCORE"));
	}

	@Test
	public void getProOpensTheStoreAndHidesTheAdsOnce() {
		start();
		click(R.id.btn_close);
		AlertDialog ask = (AlertDialog)dialog("DIALOG_GP").getDialog();
		assertEquals(activity.getString(R.string.open_google_play_question1), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("market://details?id=net.belralia.android.game10",
				shadowOf(activity).getNextStartedActivity().getDataString());
		assertEquals(View.GONE, activity.findViewById(R.id.ly_ad).getVisibility());
		assertTrue(pref().getDoNotShowAdsFlag());

		controller.pause().stop().destroy();
		start();
		// On the next start no banner is added and the flag reads false, so it holds for one start
		// only.
		assertEquals(0, ((ViewGroup)activity.findViewById(R.id.ly_ad)).getChildCount());
		assertFalse(pref().getDoNotShowAdsFlag());
	}

	@Test
	public void bannerFollowsTheActivity() {
		start();
		ViewGroup ad = activity.findViewById(R.id.ly_ad);
		AdView banner = (AdView)ad.getChildAt(0);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_close).getVisibility());
		controller.pause();
		// Pausing and resuming the activity is passed on to the banner, and destroying it destroys
		// the banner.
		assertTrue((boolean)ReflectionHelpers.getField(banner, "_paused"));
		controller.resume();
		assertFalse((boolean)ReflectionHelpers.getField(banner, "_paused"));
		controller.pause().stop().destroy();
		assertTrue((boolean)ReflectionHelpers.getField(banner, "_destroyed"));
	}

	@Test
	public void theGameIsKeptAcrossStartsAndTurns() {
		pref().saveUnlockLevel(29);
		start();
		click(R.id.btn_level_inc);
		tap(field, 9, 10);
		click(R.id.btn_zoom_out);
		byte[] data = field.getData().clone();
		controller.pause().stop().destroy();
		start();
		assertEquals("29", text(R.id.tv_level));
		// One zoom step down from the default is 0.95, and it survives the restart along with the
		// level and its field.
		assertEquals(0.95f, field.getZoom(), 1e-6);
		assertArrayEquals(data, field.getData());

		tap(field, 17, 26); // 1 above 9
		data = field.getData().clone();
		assertEquals(0, data[17] + data[26]);
		controller.recreate();
		// recreate builds a new activity, so activity and field must be read again before use.
		activity = controller.get();
		field = activity.findViewById(R.id.wgt_play_field);
		assertEquals("29", text(R.id.tv_level));
		assertEquals(0.95f, field.getZoom(), 1e-6);
		assertArrayEquals(data, field.getData());
	}

	@Test
	public void settingsTakeEffectWhenTheDialogCloses() {
		start();
		click(R.id.btn_replay);
		View dialog = dialog("DIALOG_SCORE").getView();
		dialog.findViewById(R.id.btn_sound).performClick();
		dialog.findViewById(R.id.btn_vibro).performClick();
		closeScoreDialog();
		ShadowVibrator.reset();
		sounds().clearPlayed();
		tap(field, 0, 1);
		assertEquals(0, vibrated());
		assertFalse(sounds().wasResourcePlayed(R.raw.sound_cancel));

		pref().saveSoundFlag(true);
		// Pausing and resuming makes the activity read the sound flag saved straight to
		// preferences.
		controller.pause().resume();
		tap(field, 0, 1);
		assertTrue(sounds().wasResourcePlayed(R.raw.sound_cancel));
	}
}
