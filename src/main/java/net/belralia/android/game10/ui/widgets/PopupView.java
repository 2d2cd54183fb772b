/*
 * Draws a two-part callout: a left four-sided shape filled with one colour holding a sigma sign,
 * and a right five-sided shape with a bottom point holding caller-set text. The outlines are
 * stored as fractions of width and height, and onLayout scales them into pixel paths and also sets
 * font sizes and text anchors, so onDraw only paints. Every constructor builds the Paints through
 * _setupView before any layout uses them. setText only stores the string and does not request a
 * redraw.
 */
package net.belralia.android.game10.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import net.belralia.android.game10free.R;

/**
 * Виджет для отображения суммы
 * 
 * 1.2 - соотношение ширины к высоте
 */
public class PopupView extends View {

	// Формы выноски
	private Path leftPath       = new Path();
	private Path rightPath      = new Path();
	
	/**
	 * Stay null until _setupView runs in the constructor, and onLayout and onDraw use them without
	 * checks.
	 */
	private Paint leftPaint     = null;
	private Paint rightPaint    = null;
	private Paint leftTextPaint = null;
	private Paint rightTextPaint = null;
	
	// Координаты текста
	private PointF leftTextPos    = new PointF(0,0);
	private PointF rightTextPos   = new PointF(0,0);
	
	// Текст в правой части
	private String _text = "";
	
	
	/**
	 * 1.2 - соотношение ширины к высоте
	 */
	public static final float ASPECT = 1.2f;
	
	// Точки контуров в долях ширины и высоты (x, y)
	private static final float LEFT_PATH_POINTS[] = {
		0,0,
		0.33333334f,0,
		0.33333334f,0.8666667f,
		0,0.6f
	};
	
	/**
	 * The edge from (1/3, 0) to (1/3, 0.8667) is shared with the left shape, so the two shapes
	 * meet with no gap. For a 120x100 view the vertices are (40,0), (120,0), (120,60), (60,100)
	 * and (40,86.7), and (60,100) is the bottom tip.
	 */
	private static final float RIGHT_PATH_POINTS[] = {
		0.33333334f,0,
		1,0,
		1,0.6f,
		0.5f,1,
		0.33333334f,0.8666667f,
	};
	
	public PopupView(Context context) {
		super(context);
		_setupView(context);
	}
	
	public PopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_setupView(context);
	}
	
	public PopupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_setupView(context);
	}

	/**
	 * Установка текста
	 */
	public void setText(String text) {
		// Rejecting null keeps drawText in onDraw from receiving null. An empty string is accepted
		// and draws no text.
		if (text == null) {
			throw new NullPointerException("Parameter 'text' can't be null.");
		}
		_text = text;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		float width  = right - left;
		float height = bottom - top;
		
		leftPath.setFillType(Path.FillType.EVEN_ODD);
		leftPath.reset();
		leftPath.moveTo(
			LEFT_PATH_POINTS[0] * width,
			LEFT_PATH_POINTS[1] * height
		);		
		// Pair 0 was used by moveTo, so the loop starts at vertex 1. The left table has 4
		// vertices, so i runs from 1 to 3.
		for (int i = 1; i < LEFT_PATH_POINTS.length / 2; i++) {
			leftPath.lineTo(
				LEFT_PATH_POINTS[i * 2] * width,
				LEFT_PATH_POINTS[i * 2 + 1] * height
			);			
		}
		leftPath.close();

		rightPath.setFillType(Path.FillType.EVEN_ODD);
		rightPath.reset();
		rightPath.moveTo(
			RIGHT_PATH_POINTS[0] * width,
			RIGHT_PATH_POINTS[1] * height
		);		
		for (int i = 1; i < RIGHT_PATH_POINTS.length / 2; i++) {
			rightPath.lineTo(
				RIGHT_PATH_POINTS[i * 2] * width,
				RIGHT_PATH_POINTS[i * 2 + 1] * height
			);			
		}
		rightPath.close();
		
		// Размеры шрифта
		leftTextPaint.setTextSize(width / 3);
		// Both fonts are a third of the width, so a 120 px wide view gets 40 px text.
		rightTextPaint.setTextSize(width / 3);
		
		// координаты текста в стрелках
		leftTextPos.x = width * 0.1666666667f;
		// x = 1/6 is the centre of the left part's 0 to 1/3 span, which matters because the text
		// is centre-aligned. y is used as the text baseline, so the glyphs sit above mid-height.
		leftTextPos.y = height * 0.5f;
		
		rightTextPos.x = width * 0.6666666667f;
		rightTextPos.y = height * 0.5f;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(leftPath != null) {
	        canvas.drawPath(leftPath, leftPaint);
	    }
	    if(rightPath != null) {
	        canvas.drawPath(rightPath, rightPaint);
	    }
	    canvas.drawText("\u03A3", leftTextPos.x, leftTextPos.y, leftTextPaint);
	    canvas.drawText(_text, rightTextPos.x, rightTextPos.y, rightTextPaint);
	}

	/**
	 * Настройка стилей и отображения содержимого
	 */
	private final void _setupView(Context context) {
		leftPaint = new Paint();
        // With FILL_AND_STROKE, a stroke width of 0 adds a hairline outline around the fill.
        leftPaint.setStrokeWidth(0);
        leftPaint.setColor(context.getResources().getColor(R.color.blue));
        leftPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        leftPaint.setAntiAlias(true);
        
        rightPaint = new Paint();
        rightPaint.setStrokeWidth(0);
        rightPaint.setColor(context.getResources().getColor(R.color.white));
        rightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        rightPaint.setAntiAlias(true);
        
        leftTextPaint = new Paint();
        leftTextPaint.setColor(context.getResources().getColor(R.color.text_white));
        leftTextPaint.setTextAlign(Paint.Align.CENTER);
        leftTextPaint.setAntiAlias(true);
        
        rightTextPaint = new Paint();
        rightTextPaint.setColor(context.getResources().getColor(R.color.text_red));
        rightTextPaint.setTextAlign(Paint.Align.CENTER);
        rightTextPaint.setAntiAlias(true);
	}
}
