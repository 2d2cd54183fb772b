/*
 * Draws a scrollable grid of 9-cell rows from a byte array and lets the user clear pairs of digits
 * by tapping them. Taps and drags go through a GestureDetector that moves a Scroller or records
 * the pressed cell; on release the pressed cell becomes active or is matched against one of its
 * four highlighted neighbours. A match zeroes both cells, hides rows left with no digits, and
 * reports score and position through IListener. Every state change calls _update, which posts one
 * draw task that paints the SurfaceView's canvas. Drawing and hit testing need the sizes set in
 * _recalculateDimensions, which runs when the surface changes and when the zoom changes.
 */
package net.belralia.android.game10.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Scroller;

import net.belralia.android.game10free.R;

public class PlayWidget extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Callbacks to the host; onScoreChanged gets the total playable cells and how many still hold
	 * a digit.
	 */
	public interface IListener {
		public void onScoreChanged(int total, int filled);
		public void onCellChanged(int width, int height);
		public void onCellTouch();
		public void onGoodMove(int sum, int x, int y);
		public void onBadMove(int sum, int x, int y);
	}
	
	private IListener _listener = null;
	private GestureDetector _gesture_detector = null;
	private Scroller _scroller;
	/**
	 * Glyph per cell value; _draw indexes it with value & 0x0F, so values up to 15 have a glyph.
	 */
	private final static String[] _digits = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F" };
	
	private final GestureDetector.OnGestureListener _gesture_detector_listener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A new touch stops any running fling, so the grid holds still under the finger.
			_scroller.forceFinished(true);
			_pressed_cell = _intersectCell((int)e.getX(), (int)e.getY());
			_update();
			return true;
		}
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Dragging cancels the press, so a scroll never ends in a cell tap.
			_pressed_cell = -1;
			_scroller.computeScrollOffset();
			int curY = _scroller.getCurrY();

			// Clamps the step so the scroll stays within [_scroll_y_min, _scroll_y_max]; e.g. curY
			// 90, max 100 and distance 25 gives a step of 10.
			if (curY + distanceY >= _scroll_y_max) {
				distanceY = _scroll_y_max - curY;
			} else if (curY + distanceY <= _scroll_y_min) {
				distanceY = _scroll_y_min - curY;
			}

			// A 25 ms animation from the current position, which _update keeps redrawing until it
			// finishes.
			_scroller.startScroll(0, curY, 0, (int) distanceY, 25);
			_update();
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			_pressed_cell = -1;
			_scroller.computeScrollOffset();
			int curY = _scroller.getCurrY();

			// Velocity is negated because scroll Y grows as the finger moves up; the fling is
			// bounded to 0.._scroll_y_max.
			_scroller.fling(0, curY, 0, (int) -velocityY, 0, 0, 0, _scroll_y_max);
			_update();
			return true;
		}
	};
	
	/**
	 * Index into _data of the selected cell, or -1 for none.
	 */
	private int _active_cell = -1;
	private int _pressed_cell = -1;
	/**
	 * Nearest cell with a digit above, below, before and after the active cell, in that order; -1
	 * where there is none.
	 */
	private int[] _highlight_cells = new int[] { -1, -1, -1, -1 }; 
	
	private Bitmap	_bg_cell_empty,
					_bg_cell_filled,
					_bg_cell_filled_pressed,
					_bg_cell_active,
					_bg_cell_active_pressed,
					_bg_cell_highlight,
					_bg_cell_highlight_pressed;

	private int _scroll_y_min 	= 0;
	private int _scroll_y_max 	= 0;
	
	private int _padding_left	= 10,
				_padding_right	= 10,
				_padding_top	= 20,
				_padding_bottom	= 10,
				_padding_row	= 5,
				_padding_cell	= 5;

	private float _zoom = 1.0f;
	
	private int _width 	= 0, 	
				_height	= 0,
				_width_median 	//median
						= 0;
	
	private int _row_w	= 0, 
				_row_h	= 0,
				_cell_w = 0, 
				_cell_h = 0;

	/**
	 * One byte per cell, 9 per row: above 0 is a digit, 0 is a cleared cell, below 0 is a cell not
	 * yet in play and is not drawn.
	 */
	private byte[] _data	= new byte[0];
	
	private int _filled = 0;
	private int _total 	= 0;
	/**
	 * Indices of the rows still shown, in order; only the first _rows_length entries count.
	 */
	private int[] _rows	= new int[0];
	private int _rows_length = 0;

	private final Rect _rect = new Rect(); 
	/**
	 * True while a draw task is posted and not yet run, so repeated _update calls paint once.
	 */
	private boolean _is_invalidate = false;
	private boolean _is_surface_created = false;
	
	private Paint	_paint_bg = null,
					_paint_text_cell_filled = null;
	
	private final Rect _text_bounds = new Rect();
	
	public PlayWidget(Context context) {
		super(context);
		_constructor(context);
	}
	public PlayWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		_constructor(context);
	}
	public PlayWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_constructor(context);
	}
	
	public final void setListener(IListener listener) {
		_listener = listener;
	}
	
	/**
	 * Replaces the board and rebuilds the counters and the list of shown rows, then clears the
	 * selection and redraws.
	 */
	public final void setData(byte[] data) {
		if (data == null) { throw new NullPointerException("Parameter 'data' can't be null."); }
		if ((data.length % 9) != 0) { throw new IllegalArgumentException("'data.length' should be multiple of 9."); }
		
		_data = data;
		_filled = 0;
		_total = _data.length;
		_rows_length = 0;
		_rows = new int[(data.length + 8) / 9];
	
		// Trailing negative cells do not count toward the total; zero cells before them still do.
		while (_total > 0 && _data[_total - 1] < 0) { _total--; }
		
		for (int i = 0; i < _rows.length; i++) {
			int filled = _checkRow(i);
			_filled += filled;
			// A row stays shown if it has a digit or a cell not yet in play; rows of zeros only
			// are hidden.
			if (filled > 0 || _isIncomplete(i)) {
				_rows[_rows_length++] = i;
			}
		}
	
		if (_listener != null) {
			_listener.onScoreChanged(_total, _filled);
		}
		
		_setActiveCell(-1);
		_recalculateScroll();
		_update();
	}
	
	public final byte[] getData() {
		return _data;
	}
	
	public final int getTotalCells() {
		return _total;
	}
	
	public final int getFilledCells() {
		return _filled;
	}
	
	/**
	 * Share of the board already cleared; e.g. total 27 with 9 filled gives 1 - 9/27 ≈ 0.67, kept
	 * in 0..1.
	 */
	public final float getProgress() {
		float progress = 0.0f;
		
		if (_total != 0) {
			progress = 1.0f - (float)_filled / _total; 
			if (progress < 0.0f) {
				progress = 0.0f;
			} else if (progress > 1.0f) {
				progress = 1.0f;
			}
		}
		
		return progress;
	}
	
	/**
	 * Zoom is held in 0.3..1.0; with a live surface the scroll position is kept as a fraction of
	 * the old extent and reapplied after the sizes are recomputed.
	 */
	public final void setZoom(float zoom) {
		if (zoom < 0.3f) { zoom = 0.3f; } else if (zoom > 1.0f) { zoom = 1.0f; }
		_zoom = zoom;
		
		if (_is_surface_created) {
			_scroller.computeScrollOffset();
			float old_offset = (float)_scroller.getCurrY() / ((_row_w + _padding_row) * _rows.length);
			_recalculateDimensions(_width, _height);
			_setScroll((int)((_row_w + _padding_row) * _rows.length * old_offset));			
		}
		
		_update();
	}
	
	public final float getZoom() {
		return _zoom;
	}	
	
	@Override
	public void surfaceCreated(SurfaceHolder sh) {
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder sh) {
		_is_surface_created = false;
	}

	
	@Override
	public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
		// Sizes and bitmaps are only known from here; before the first call cell sizes are 0 and
		// _draw paints the background only.
		_is_surface_created = true;
		_recalculateDimensions(width, height);
		_update();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = super.dispatchTouchEvent(ev);
		boolean detected = _gesture_detector.onTouchEvent(ev);
		
		// Only a release the detector did not handle, such as a plain tap, turns the pressed cell
		// into a cell press.
		if (!detected && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
			if (_pressed_cell != -1) {
				_onCellPressed(_pressed_cell);
			}
			_pressed_cell = -1;
			_update();
		}
		
		return handled || detected;
	}
	
	/**
	 * Selects, deselects or tries a pair: a press on a highlighted neighbour of the active cell is
	 * checked as a pair, and the selection is cleared either way.
	 */
	private final void _onCellPressed(int index) {
		if (_listener != null) { _listener.onCellTouch(); }
		
		if (_active_cell != -1) {
			if (_highlight_cells[0] == index ||
				_highlight_cells[1] == index ||
				_highlight_cells[2] == index ||
				_highlight_cells[3] == index) { //try to check pair
				_checkPair(_active_cell, index);
				_setActiveCell(-1);
			} else if (_active_cell == index) { //click on active cell - de-select
				_setActiveCell(-1);
			} else {
				_setActiveCell(index);
			}
		} else {
			//select new active
			_setActiveCell(index);
		}
	}
	
	/**
	 * Sets the selection and finds its four neighbours; empty or not-yet-played cells get no
	 * neighbours.
	 */
	private final void _setActiveCell(int index) {
		_active_cell = index;
		_highlight_cells[0] = -1;
		_highlight_cells[1] = -1;
		_highlight_cells[2] = -1;
		_highlight_cells[3] = -1;
		
		if (_active_cell != -1 && _data[_active_cell] > 0) {
			// Steps of 9 walk the same column; zero and negative cells are skipped, so a neighbour
			// can be several rows away.
			for (int i = _active_cell - 9; i >= 0; i -= 9) { if (_data[i] > 0) { _highlight_cells[0] = i; break; } }
			for (int i = _active_cell + 9; i < _data.length; i += 9) { if (_data[i] > 0) { _highlight_cells[1] = i; break; } }
			// Steps of 1 walk in reading order and cross row ends, so the cell before the first
			// cell in a row is the last cell of the row above.
			for (int i = _active_cell - 1; i >= 0; i--) { if (_data[i] > 0) { _highlight_cells[2] = i; break; } }
			for (int i = _active_cell + 1; i < _data.length; i++) { if (_data[i] > 0) { _highlight_cells[3] = i; break; } }
		}
	}
	
	/**
	 * Both cells must hold digits; otherwise nothing happens and no listener call is made.
	 */
	private final void _checkPair(int first, int second) {
		if (first < 0 || second < 0) { return; }
		if (first < 0 || first >= _data.length) { return; }
		if (second < 0 || second >= _data.length) { return; }
		
		byte v1 = _data[first];
		byte v2 = _data[second];
		
		if (v1 <= 0 || v2 <= 0) { return; }
		
		// Digits match if equal or if they sum to 10, e.g. 3 and 7 or 4 and 4; onGoodMove gets the
		// sum, or 0 for equal digits.
		if (v1 == v2 || (v1 + v2) == 10) { //good 
			_data[first] = 0;
			_data[second] = 0;
			_filled -= 2;
			
			// Each touched row is checked separately; when both cells share a row, the second
			// check finds it already removed and _removeRow leaves the list unchanged.
			int row = first / 9;
			if (_checkRow(row) == 0 && !_isIncomplete(row)) {
				_removeRow(row);
			}
			
			row = second / 9;
			if (_checkRow(row) == 0 && !_isIncomplete(row)) {
				_removeRow(row);
			}
			
			if (_listener != null) {
				// If the second cell's row was just removed it is no longer found, and -1, -1 is
				// reported instead of a position.
				if (_getCellBound(second, _rect)) {
					_listener.onGoodMove(v1 != v2 ? (v1 + v2) : 0, (_rect.right + _rect.left) / 2, _rect.top);
				} else {
					_listener.onGoodMove(v1 != v2 ? (v1 + v2) : 0, -1, -1);
				}
				_listener.onScoreChanged(_total, _filled);	
			}
		} else {
			if (_listener != null) {
				if (_getCellBound(second, _rect)) {
					_listener.onBadMove(v1 + v2, (_rect.right + _rect.left) / 2, _rect.top);
				} else {
					_listener.onBadMove(v1 + v2, -1, -1);
				}
			}
		}
		
		_update();
	}
	
	/**
	 * Counts cells with a digit in the given row.
	 */
	private final int _checkRow(int row) {
		int from = row * 9;
		int filled = 0;
		
		for (int i = from; i < from + 9; i++) {
			if (_data[i] > 0) {
				filled++;
			}
		}
		
		return filled;
	}
	
	/**
	 * True if the row holds any cell not yet in play.
	 */
	private final boolean _isIncomplete(int row) {
		int from = row * 9;
		
		for (int i = from; i < from + 9; i++) {
			if (_data[i] < 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Removes the row from the shown list in place, keeping order, then clamps the scroll to the
	 * shorter content.
	 */
	private final void _removeRow(int row) {
		int j = 0;
		for (int i = 0; i < _rows_length; i++) {
			if (_rows[i] != row) {
				_rows[j++] = _rows[i];
			}
		}
		_rows_length = j;
		
		_recalculateScroll();
		_update();
	}
	
	/**
	 * Paints the background, then only the shown rows from the first one the scroll offset reaches
	 * down to the bottom edge of the view.
	 */
	private final void _draw(Canvas canvas) {
		canvas.drawRect(0, 0, _width, _height, _paint_bg);
		
		if (_cell_w < 1 || _cell_h < 1) { return; }
		
		_scroller.computeScrollOffset();

		int y_offset = _scroller.getCurrY() - _padding_top;
		if (y_offset < 0) { y_offset = 0; }
		// Rows are _row_h + _padding_row apart; e.g. stride 50 and scroll offset 120 start at row
		// 2, drawn 20 px above the top padding.
		int first_visible = y_offset / (_row_h + _padding_row);
		int row_top = _padding_top + (_row_h + _padding_row) * first_visible - _scroller.getCurrY();
		int row_left = _width_median - _row_w / 2;
		float text_offset_x = _cell_w / 2.0f;
		// Text is drawn from its baseline, so the baseline sits half the spare height above the
		// cell bottom, using the bounds of "9" measured at the current text size.
		float text_offset_y = (_cell_h - _text_bounds.height()) / 2.0f;
		
		for (int i = first_visible; i < _rows_length && row_top <= _height; i++, row_top += _row_h + _padding_row) {
			_rect.top = row_top;
			_rect.bottom = _rect.top + _cell_h;
			
			for (int j = 0; j < 9; j++) {
				_rect.left = (_cell_w + _padding_cell) * j + row_left;
				_rect.right = _rect.left + _cell_w;
				int cell = _rows[i] * 9 + j; 
				byte value = _data[cell];
				
				if (value > 0) {
					if (cell == _active_cell) {
						if (cell == _pressed_cell) {
							canvas.drawBitmap(_bg_cell_active_pressed, _rect.left, _rect.top, null);
						} else {
							canvas.drawBitmap(_bg_cell_active, _rect.left, _rect.top, null);
						}
						
						// Active, highlighted and plain cells differ only in background; the
						// pressed variant shows while the finger is down.
						canvas.drawText(_digits[value & 0x0F], _rect.left + text_offset_x, _rect.bottom - text_offset_y, _paint_text_cell_filled);
					} else if (cell == _highlight_cells[0] || 
							cell == _highlight_cells[1] || 
							cell == _highlight_cells[2] || 
							cell == _highlight_cells[3]) {
						
						if (cell == _pressed_cell) {
							canvas.drawBitmap(_bg_cell_highlight_pressed, _rect.left, _rect.top, null);
						} else {
							canvas.drawBitmap(_bg_cell_highlight, _rect.left, _rect.top, null);
						}
						canvas.drawText(_digits[value & 0x0F], _rect.left + text_offset_x, _rect.bottom - text_offset_y, _paint_text_cell_filled);
					} else {
						if (cell == _pressed_cell) {
							canvas.drawBitmap(_bg_cell_filled_pressed, _rect.left, _rect.top, null);
						} else {
							canvas.drawBitmap(_bg_cell_filled, _rect.left, _rect.top, null);
						}
						
						canvas.drawText(_digits[value & 0x0F], _rect.left + text_offset_x, _rect.bottom - text_offset_y, _paint_text_cell_filled);
					}
				} else if (value == 0) {
					// Cleared cells draw an empty background; cells not yet in play are left
					// blank.
					canvas.drawBitmap(_bg_cell_empty, _rect.left, _rect.top, null);
				}
			}
		}
	}
	
	/**
	 * Maps a view point to a cell index or -1, undoing the centred row offset and the scroll.
	 */
	private final int _intersectCell(int x, int y) {
		_scroller.computeScrollOffset();
		
		int w = 9 * _cell_w + 8 * _padding_cell;
		int h = _rows_length * _cell_h + (_rows_length - 1) * _padding_row;
		int tx = x - (_width_median - w / 2);
		int ty = y - _padding_top + _scroller.getCurrY();
		
		if (tx < 0 || tx > w || ty < 0 || ty > h) { return -1; }
		
		// A point in the gap after a cell maps to that cell; e.g. cell 30 and padding 3 give col 0
		// for tx 31.
		int row = ty / (_cell_h + _padding_row);
		int col = tx / (_cell_w + _padding_cell);
		
		if (row < 0 || row >= _rows_length || col < 0 || col > 8) { return -1; }
		
		return _rows[row] * 9 + col; 
	}

	/**
	 * Fills bound with the on-screen rectangle of the cell, found by its position in the shown
	 * rows; false if its row is not shown.
	 */
	private final boolean _getCellBound(int cell, Rect bound) {
		int row = cell / 9;
		int col = cell % 9;
		
		for (int i = 0; i < _rows_length; i++) {
			if (_rows[i] != row) {
				continue;
			}
			
			_scroller.computeScrollOffset();
			
			bound.top = i * (_cell_h + _padding_row) + _padding_top - _scroller.getCurrY();
			bound.bottom = bound.top + _cell_h;
			bound.left = _width_median - _row_w / 2 + (_cell_w + _padding_cell) * col;
			bound.right = bound.left + _cell_w;
			
			return true;
		}
		
		return false;
	}
	
	
	
	private final Runnable _draw_task = new Runnable() {
		@Override
		public void run() {
			// Cleared before drawing, so an _update during this frame posts another one.
			_is_invalidate = false;
			
			final SurfaceHolder holder = getHolder();
			Canvas canvas = null;
			
			try {
				canvas = holder.lockCanvas(null);
				if (canvas != null) {
					_draw(canvas);
				}
			} finally {
				if (canvas != null) {
					holder.unlockCanvasAndPost(canvas);
				}				
			}
		}
	};
	
	private final Runnable _update_request = new Runnable() {
		@Override
		public void run() {
			_update();
		}
	};
	
	/**
	 * While the Scroller is still moving, it calls itself again every 15 ms to animate the scroll.
	 */
	private final void _update() {
		_scroller.computeScrollOffset();
		if (!_scroller.isFinished()) {
			postDelayed(_update_request, 15);
		}
		
		if (!_is_invalidate) {
			_is_invalidate = true;
			post(_draw_task);
		}
	}
	
	/**
	 * Derives paddings, cell size and scroll range from the view size and zoom, and redraws the
	 * cell bitmaps at that size.
	 */
	private final void _recalculateDimensions(int w, int h) {
		_width = w;
		_height = h;

		// Gaps are 1% of the width at the current zoom, at least 1 px.
		int i = (int) (w * 0.01f * _zoom);
		_padding_cell = i < 1 ? 1 : i;
		_padding_row = i < 1 ? 1 : i;
		
		int work_w = w - _padding_left - _padding_right;
		int work_h = h - _padding_top - _padding_bottom;
		
		if (work_w < 1) { work_w = 0; }
		_width_median = _padding_left + work_w / 2;

		_row_w = (int) (work_w * _zoom);
		
		// Worked sizes: width 480, side paddings 10, zoom 1 give gaps 4, _row_w 460, cell
		// (460-32)/9 = 47 and _row_w rebuilt as 455, so the rounding is kept out of the row width.
		_cell_w = (_row_w - 8 * _padding_cell) / 9;
		_cell_h = _cell_w;
		_row_h = _cell_h;
		_row_w = 9 * _cell_w + 8 * _padding_cell;
		
		_cell_w = _cell_w < 1 ? 0 : _cell_w;
		_cell_h = _cell_h < 1 ? 0 : _cell_h;
		_row_w = _row_w < 1 ? 0 : _row_w;
		_row_h = _row_h < 1 ? 0 : _row_h;
		
		// The old bitmap is recycled before its replacement; _loadDrawable gives null when the
		// cell size is below 1.
		if (_bg_cell_empty != null) { _bg_cell_empty.recycle(); }
		_bg_cell_empty = _loadDrawable(_cell_w, _cell_h, R.drawable.bg_cell_empty);
		
		if (_bg_cell_filled != null) { _bg_cell_filled.recycle(); }
		_bg_cell_filled = _loadDrawable(_cell_w, _cell_h, R.drawable.bg_cell_filled);
		
		if (_bg_cell_filled_pressed != null) { _bg_cell_filled_pressed.recycle(); }
		_bg_cell_filled_pressed = _loadDrawable(_cell_w, _cell_h, R.drawable.bg_cell_filled_pressed);

		if (_bg_cell_active != null) { _bg_cell_active.recycle(); }
		_bg_cell_active = _loadDrawable(_cell_w, _cell_h, R.drawable.bg_cell_active);
		
		if (_bg_cell_active_pressed != null) { _bg_cell_active_pressed.recycle(); }
		_bg_cell_active_pressed = _loadDrawable(_cell_w, _cell_h, R.drawable.bg_cell_active_pressed);

		if (_bg_cell_highlight != null) { _bg_cell_highlight.recycle(); }
		_bg_cell_highlight = _loadDrawable(_cell_w, _cell_h, R.drawable.bg_cell_highlight);

		if (_bg_cell_highlight_pressed != null) { _bg_cell_highlight_pressed.recycle(); }
		_bg_cell_highlight_pressed = _loadDrawable(_cell_w, _cell_h, R.drawable.bg_cell_highlight_pressed);

		// Digit size follows the cell width; the bounds of "9" are measured for vertical centring
		// in _draw.
		_paint_text_cell_filled.setTextSize(_cell_w);
		_paint_text_cell_filled.getTextBounds("9", 0, 1, _text_bounds);
		
		_recalculateScroll();
		
		if (_listener != null) { 
			_listener.onCellChanged(_cell_w, _cell_h); 
		}
	}
	
	private final void _recalculateScroll() {
		// Scroll range is the height of the shown rows plus paddings minus the view height, never
		// below 0.
		_scroll_y_max = _rows_length * (_padding_row + _row_h) + _padding_top + _padding_bottom - _height;
		_scroll_y_max = _scroll_y_max < 0 ? 0 : _scroll_y_max;
		
		_scroller.computeScrollOffset();
		// If the content shrank below the current position, the scroller jumps straight to the new
		// end.
		if (_scroller.getCurrY() > _scroll_y_max) {
			_scroller.setFinalY(_scroll_y_max);
			_scroller.abortAnimation();
		}
	}
	
	/**
	 * Jumps to the clamped position with no animation.
	 */
	private final void _setScroll(int pos) {
		if (pos < 0) {
			pos = 0;
		} else if (pos > _scroll_y_max) {
			pos = _scroll_y_max;
		}
		
		_scroller.setFinalY(pos);
		_scroller.abortAnimation();
	}
	
	private final void _constructor(Context context) {
		_padding_top = _padding_right = _padding_left = _padding_bottom = (int)getResources().getDimension(R.dimen.play_widget_padding);
		// Top padding is twice the common resource padding.
		_padding_top = _padding_bottom * 2;
		
		getHolder().setFormat(PixelFormat.RGBA_8888);
		getHolder().addCallback(this);
		
		_scroller = new Scroller(context);
		_gesture_detector = new GestureDetector(context, _gesture_detector_listener);

		_paint_bg = new Paint();
		_paint_bg.setStyle(Paint.Style.FILL);
		_paint_bg.setAntiAlias(true);
		_paint_bg.setColor(Color.BLACK);
		
		_paint_text_cell_filled = new Paint();
		_paint_text_cell_filled.setColor(context.getResources().getColor(R.color.text_cell_filled));
		_paint_text_cell_filled.setTextAlign(Paint.Align.CENTER);
		_paint_text_cell_filled.setAntiAlias(true);
	}

	/**
	 * Renders the drawable into a new width×height bitmap; null when the size is below 1.
	 */
	private final Bitmap _loadDrawable(int width, int height, int resID) {
		Drawable res = getResources().getDrawable(resID);
		if (res == null || width < 1 || height < 1) {
			return null;
		}
		
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		res.setBounds(0, 0, width, height);
		res.draw(canvas);
		
		return bmp;
	}
}
