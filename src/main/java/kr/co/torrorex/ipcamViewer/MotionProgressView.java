/*
 * Draws a playback timeline with motion markers into an offscreen bitmap on every onDraw, then
 * copies it to the view. In normal mode the top 13% is a progress strip above a divider, and the
 * area below holds alternating bands, a dashed centre line and motion bars scaled to deltaMAX;
 * compact mode keeps only the strip. Callers set the duration with setMax, supply per-second
 * motion values with setMotionData and turn drawing on with enableMotionDraw. setProgress does
 * nothing until a duration is set, and while a touch is held it only applies when asked to apply
 * immediately.
 */
package kr.co.torrorex.ipcamViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class MotionProgressView extends View {

	private Context mContext;

	// Selected Colors
	int centerLineColor, progressColor, dividerColor, graphColor, alterColor;
	DashPathEffect dashPath;

	// Motion member variables
	private  int nThresholdValue;
	private RectF rect;
	private Paint paint;
	private int deltaMIN, deltaMAX, deltaAvg;
	private int total_duration = 0;
	private int current_progress = 0;
	private int mDefinedHeight;
	private HashMap<Integer,Integer>	mMotionMap = null;
	private Canvas backCanvas;
	private boolean 	mbTouchDowned 	= false;
	private boolean 	mbCompactMode 	= false;
	private boolean 	mbEnableMotion 	= false;



	public MotionProgressView(Context context) {
		super(context);

		this.mContext = context;

		initDrawingObject();
	}

	public MotionProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.mContext = context;

		initDrawingObject();
	}

	public MotionProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.mContext = context;

		initDrawingObject();
	}

	public MotionProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
		this.mContext = context;

		initDrawingObject();
	}

	public void setActionDown(boolean down ) { mbTouchDowned = down; }

	public boolean isTouchDown() { return mbTouchDowned; }

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		setMeasuredDimension( widthMeasureSpec, heightMeasureSpec );
	}

	public void setMotionData( HashMap<Integer,Integer> motionMAP, int max, int min, int avg )
	{
		mMotionMap = motionMAP;
		deltaMAX = max;
		deltaMIN = min;
		deltaAvg = avg;
		// The strip marker threshold is the average plus 10% rounded up: avg 50 gives 55, avg 7
		// gives 8. The map is kept by reference, not copied.
		nThresholdValue = deltaAvg + (int)Math.ceil( deltaAvg * 0.1f );

		invalidate();
	}

	private void initDrawingObject()
	{
		mbTouchDowned = false;
		total_duration = 0;
		current_progress = 0;
		mbEnableMotion = false;
		mbCompactMode = false;

		backCanvas = new Canvas();

		dashPath = new DashPathEffect(new float[]{5, 5}, 2);

		rect = new RectF();
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		dividerColor = Color.parseColor("#C4C4C4");
		alterColor = Color.parseColor( "#F6F6EC" );
		progressColor = Color.parseColor("#92A27C");
		graphColor = Color.parseColor( "#C0C9B5" );
		centerLineColor = Color.parseColor( "#C3704C" );

		// 60dp in pixels is the full height; compact mode uses 13% of it.
		mDefinedHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, mContext.getResources().getDisplayMetrics());
	}


	public void setMax(int duration_in_millisecond) { total_duration = duration_in_millisecond;}

	/**
	 * Ignored while total_duration is 0, so setMax must be called first.
	 */
	public void setProgress(int duration_in_millisecond, boolean immediately) {
		if( total_duration > 0 )
		{
			if( mbTouchDowned == false || immediately == true )
			{
				current_progress = duration_in_millisecond;
				invalidate();
			}
		}
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = canvas.getWidth();
		int height = canvas.getHeight();

		// A fresh bitmap is made for each frame and recycled at the end, once it is drawn and
		// detached from backCanvas.
		Bitmap backBitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		backCanvas.setBitmap( backBitmap );

		paint.setColor(Color.WHITE);
		rect.set(0, 0, canvas.getWidth(), canvas.getHeight());
		backCanvas.drawRect(rect, paint);

		// Height 200 gives a strip from 0 to 26 and a data area 174 tall; in compact mode the
		// strip fills the height and dataHeight is 0.
		float dataHeight_start = !mbCompactMode ? height * 0.13f : height;
		float dataHeight = height - dataHeight_start;

		if (!mbCompactMode) {
			paint.setColor(dividerColor);
			paint.setStrokeWidth(2);
			backCanvas.drawLine(0, dataHeight_start, width, dataHeight_start, paint);
		}

		// Alternate Color graph
		if( !mbCompactMode )
		{
			// The data area is split into sevenths and every other one is filled, starting just
			// below the divider.
			float h = (dataHeight / 7f);
			paint.setColor(alterColor);
			for( float y = dataHeight_start + 1; y <= height; y += (h * 2f ) )
			{
				rect.set(0, y, width, y + h );
				backCanvas.drawRect(rect, paint);
			}
		}


		// deltaMAX must be positive because the bar height divides by it.
		if( mbEnableMotion == true && mMotionMap != null && mMotionMap.size() > 0 && deltaMAX > 0 )
		{
			if( !mbCompactMode )
			{
				float center = dataHeight_start + ((height - dataHeight_start) / 2f);
				paint.setColor(centerLineColor);
				paint.setPathEffect( dashPath );
				backCanvas.drawLine(0, center, width, center, paint);
			}

			// The paint is shared across steps, so the dash effect set for the centre line must be
			// cleared before the motion lines.
			paint.setPathEffect( null );
			paint.setStrokeWidth(2);
			for( Map.Entry<Integer,Integer> m : mMotionMap.entrySet() )
			{
				int sec = m.getKey();
				int val = m.getValue();
				// Keys are seconds, held against a millisecond duration: key 30, duration
				// 60000, width 600 gives x = 300.
				float x = ((float)(sec * 1000) / (float)total_duration) * (float)width;

				paint.setColor(progressColor);
				if( val >= nThresholdValue )
					backCanvas.drawLine( x, 0, x, dataHeight_start, paint );

				if ( !mbCompactMode )
				{
					// Values above deltaMAX are clamped: 150 with a max of 100 fills the whole
					// data area.
					val = m.getValue() >= deltaMAX ? deltaMAX : m.getValue();
					float barHeight = ((float)val / (float)deltaMAX) * dataHeight;
					backCanvas.drawLine(x, height, x, height - barHeight, paint);
				}

			}
		}

		if( total_duration > 0 && current_progress > 0 )
		{
			float tx = (((float)current_progress / (float)total_duration) * (float)width);
			// Progress past the duration is clamped to the right edge.
			tx = tx >= width ? width : tx;

			paint.setColor(graphColor);
			// setAlpha comes after setColor because setColor also replaces the alpha.
			paint.setAlpha(180);
			backCanvas.drawRect(0, 0, tx, dataHeight_start, paint);

			if( !mbCompactMode )
			{
				paint.setColor(Color.BLACK);
				paint.setAlpha(50);

				backCanvas.drawRect(0, dataHeight_start, tx, height, paint);
			}
		}

		canvas.drawBitmap(backBitmap, 0, 0,null);

		backCanvas.setBitmap( null );
		backBitmap.recycle();
	}



	public boolean getCompactMode()
	{
		return mbCompactMode;
	}

	public void setCompactMode( boolean compact )
	{
		mbCompactMode = compact;

		// The view must sit inside a LinearLayout; setting the params requests a new layout at the
		// new height.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)getLayoutParams();

		lp.height = compact == true ? (int)Math.ceil(mDefinedHeight * 0.13f ) : mDefinedHeight;

		setLayoutParams( lp );
	}

	public void enableMotionDraw( boolean enable )
	{
		mbEnableMotion = enable;


		invalidate();
	}
}
