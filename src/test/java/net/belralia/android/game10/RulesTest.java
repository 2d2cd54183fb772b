/*
 * Checks the rules the game rests on directly, on a launched activity and its play field: building
 * and rewriting level data, what setData accepts, neighbour highlighting, removal of emptied rows,
 * preference storage and toolbar clamping. JUnit builds a new instance for each test, so the field
 * initializers give each test a fresh activity. Private field state is read by reflection, so the
 * member names read here must stay in step with PlayWidget.
 */
package net.belralia.android.game10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.widget.TextView;

import net.belralia.android.game10.ui.widgets.PlayWidget;
import net.belralia.android.game10free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules the jobs rest on: building and rewriting fields, pairs, rows, storage, toolbar. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	final Activity_Main activity = Launcher.start().get();
	final PlayWidget field = activity.findViewById(R.id.wgt_play_field);

	@Test
	public void createDataWritesTheDigitsOfTheLevelsNumbers() {
		// Up to level 9 only the single digits 1..9 are written.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, activity._createData(5));
		byte[] middle = activity._createData(55); // 1..9, 11..19, ..., 51..59
		assertEquals(9 + 2 * 45, middle.length);
		// The length is 99, so 95..98 are the last four cells: the digits of 58 and 59.
		assertArrayEquals(new byte[] { 5, 8, 5, 9 }, java.util.Arrays.copyOfRange(middle, 95, 99));
		byte[] top = activity._createData(150); // 1..99 without 10, 20, ..., 90
		assertEquals(9 + 2 * 81, top.length);
		// 150 still ends with 98 and 99, at the last four cells of 171.
		assertArrayEquals(new byte[] { 9, 8, 9, 9 }, java.util.Arrays.copyOfRange(top, 167, 171));
	}

	@Test
	public void rewriteDataAppendsBeforeThePaddingOnly() {
		byte[] cleared = new byte[9];
		// An all-cleared field has nothing to append and comes back as the same array.
		assertSame(cleared, activity._rewriteData(cleared));
		byte[] padded = { 4, 0, 6, -1, -1, -1, -1, -1, -1 };
		// The remaining digits 4 and 6 go where the padding starts, at index 3; they fit, so the
		// length stays 9.
		assertArrayEquals(new byte[] { 4, 0, 6, 4, 6, -1, -1, -1, -1 }, activity._rewriteData(padded));
		byte[] full = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		byte[] grown = activity._rewriteData(full);
		// Without padding there is no room, so the nine digits are appended after the old ones,
		// giving 18.
		assertEquals(18, grown.length);
		assertArrayEquals(full, java.util.Arrays.copyOfRange(grown, 9, 18));
	}

	@Test
	public void setDataRefusesFieldsThatAreNotWholeRows() {
		// 10 cells are not a whole number of 9-cell rows.
		assertThrows(IllegalArgumentException.class, () -> field.setData(new byte[10]));
		assertThrows(NullPointerException.class, () -> field.setData(null));
	}

	@Test
	public void neighboursSkipClearedCellsAndWrapAcrossRowEnds() {
		field.setData(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 5, 4, 3, 2, 1, 9, 8, 7 });
		JobsTest.tap(field, 8);
		// For cell 8, at the end of row 0: nothing is above, so -1; below skips cleared 17 to
		// reach 26; left is 7; to the right the search wraps into row 1, which is all cleared, and
		// lands on 18.
		assertArrayEquals(new int[] { -1, 26, 7, 18 }, (int[])ReflectionHelpers.getField(field, "_highlight_cells"));
	}

	@Test
	public void anEmptiedRowGoesAwayUnlessItHasPadding() {
		field.setData(new byte[] { 2, 2, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		JobsTest.tap(field, 0, 1);
		// Clearing the pair 2 and 2 empties row 0 of zeros, and the row is removed.
		assertEquals(1, (int)ReflectionHelpers.getField(field, "_rows_length"));
		field.setData(new byte[] { 2, 2, -1, -1, -1, -1, -1, -1, -1, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		JobsTest.tap(field, 0, 1);
		// The -1 padding keeps row 0, so two rows remain.
		assertEquals(2, (int)ReflectionHelpers.getField(field, "_rows_length"));
	}

	@Test
	public void preferencesKeepTheBetterProgressAndTheLevelsField() {
		Preferences pref = JobsTest.pref();
		pref.saveProgressForLevel(19, 0.5f);
		pref.saveProgressForLevel(19, 0.25f);
		// A lower progress does not replace a higher one.
		assertEquals(0.5f, pref.getProgressForLevel(19), 0);
		pref.saveProgressForLevel(19, 2f);
		// Values above 1 are stored as 1.
		assertEquals(1f, pref.getProgressForLevel(19), 0);

		byte[] data = { 1, 0, 9, -1, -1, -1, -1, -1, -1 };
		pref.saveLevelData(29, data);
		assertArrayEquals(data, pref.getLevelData(29));
		pref.saveLevelData(29, new byte[0]);
		// An empty array is read back as null.
		assertNull(pref.getLevelData(29));
	}

	@Test
	public void toolbarClampsZoomAndLevel() {
		Fragment_Toolbar toolbar = (Fragment_Toolbar)activity.getSupportFragmentManager().findFragmentById(R.id.fmt_toolbar);
		toolbar.setZoom(5f);
		// Zoom is clamped to 1 at the top and to 0.3 at the bottom.
		assertEquals(1f, field.getZoom(), 0);
		toolbar.incZoom();
		assertEquals(1f, toolbar.getZoom(), 0);
		toolbar.setZoom(0f);
		assertEquals(0.3f, field.getZoom(), 1e-6);

		toolbar.setupLevel(19, 39, 45);
		// The third value, 45, lies above 39 and comes back as 39.
		assertEquals(39, toolbar.getLevel());
		toolbar.setupLevel(19, 39, 25);
		activity.findViewById(R.id.btn_level_dec).performClick();
		// From 25, one decrement lands on the lower value, 19.
		assertEquals("19", ((TextView)activity.findViewById(R.id.tv_level)).getText().toString());
	}
}
