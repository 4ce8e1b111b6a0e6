/*
 * Draws a row of stars and fills them from the left in proportion to a rating, and lets the user
 * set that rating by touch unless it is read-only. init reads and clamps the XML attributes,
 * builds a density-scaled star outline once and derives the drawn starPath from it with the scale
 * factor; onMeasure and onDraw both take one star's size from starPath's bounds. The stored rate
 * and the drawn animRate are kept apart: setRate clamps and stores rate, then either copies it to
 * animRate or animates animRate toward it, and onDraw limits the filled pass to animRate. Touches
 * go through onTouch, which maps x to a step-snapped rate and calls setRate.
 */
package ir.ac.zaldato.bookreader.compound;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;

import ir.ac.zaldato.bookreader.R;
import ir.misalia.tools.FontCache;
import ir.misalia.tools.utils.ScreenUtils;

public class MyRateView extends View implements View.OnTouchListener {
	RectF r = new RectF();
	Paint paint;
	Path   basePath=new Path();
	/**
	 * The star actually drawn, which is basePath moved so its bounds start at 0,0 and then
	 * multiplied by scale; because it is always rebuilt from basePath, rescaling never compounds.
	 */
	Path   starPath=new Path();
	String icon = "\uf005";



	int   starCount=5;
	int   gap = ScreenUtils.dpToPxInt(3);
	float scale=1;

	int color=0xffF2D300;
	int disableColor=0xffebebeb;
	float rate=2.5f;
	float max=5f;
	float step=0.5f;
	boolean readOnly=true;

	/**
	 * The value onDraw uses for the fill; it equals rate once any animation ends and is reset to 0
	 * on attach.
	 */
	float animRate=0;
	ValueAnimator animator;

	public MyRateView(Context context) {
		super(context);
		init(null);
	}

	public MyRateView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public MyRateView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}


	/**
	 * With attributes present, values are clamped in a fixed order: max first, then step against
	 * max and 0, then rate against 0 and max. For example, mrv_max=-3 becomes 0.1, and a step of 2
	 * is then cut to 0.1.
	 */
	private void init(AttributeSet attrs){
		if (attrs!=null){
			TypedArray ta =  getContext().obtainStyledAttributes(attrs, R.styleable.MyRateView);
			starCount=ta.getInt(R.styleable.MyRateView_mrv_star_count,starCount);

			scale=ta.getFloat(R.styleable.MyRateView_mrv_scale,scale);
			color=ta.getColor(R.styleable.MyRateView_mrv_color,color);
			disableColor=ta.getColor(R.styleable.MyRateView_mrv_disable_color,disableColor);
			gap= (int) ta.getDimension(R.styleable.MyRateView_mrv_gap,gap);

			rate=ta.getFloat(R.styleable.MyRateView_mrv_rate,rate); 
			max=ta.getFloat(R.styleable.MyRateView_mrv_max,max); 
			step=ta.getFloat(R.styleable.MyRateView_mrv_step,step); 
			readOnly=ta.getBoolean(R.styleable.MyRateView_mrv_read_only,readOnly);

			if (max < 0)max=0.1f;
			if (step>max)step=max;
			if (step < 0)step=0.1f;
			if (rate < 0)rate=0;
			if (rate>max)rate=max;
			if (starCount < 1)starCount=1;
			if (scale < 0.5)scale=0.5f;

			ta.recycle();
		}

		paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(scale);

		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(FontCache.get(getContext(),"fonts/icon_font.ttf" ));


		// densityDpi/160 is the dp-to-pixel factor, for example 3 at 480 dpi, so a point at 22
		// units lands at 66 px before scaling.
		float dpi = getContext().getResources().getDisplayMetrics().densityDpi/ 160f;
		basePath.moveTo(12*dpi, dpi * 17.27f);
		basePath.lineTo( dpi * 18.18f, dpi * 21);
		basePath.rLineTo( dpi * -1.64f, dpi * -7.03f);
		basePath.lineTo( dpi * 22, dpi * 9.24f);
		basePath.rLineTo( dpi * -7.19f, dpi * -.61f);
		basePath.lineTo( dpi * 12, dpi * 2);
		basePath.lineTo( dpi * 9.19f, dpi * 8.63f);
		basePath.lineTo( dpi * 2, dpi * 9.24f);
		basePath.rLineTo( dpi * 5.46f, dpi * 4.73f);
		basePath.lineTo( dpi * 5.82f, dpi * 21);
		basePath.close();

		Matrix scaleMatrix=new Matrix();
		basePath.computeBounds(r,true);
		// Translating by the negative bounds origin before scaling puts the star's top-left at
		// 0,0, so each star drawn at a translated canvas origin has no empty margin.
		scaleMatrix.setTranslate(r.left*-1,r.top*-1);
		scaleMatrix.postScale(scale,scale);
		basePath.transform(scaleMatrix,starPath);


		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
		}

		setOnTouchListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		animRate=0;
		setRate(rate);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		starPath.computeBounds(r,true);
		int h= (int) r.height();
		// One star per count plus the gaps between them; for example, 5 stars of 60 px with a 9 px
		// gap give 300 + 36 = 336 px, and the height is one star.
		int textwidth=((int) r.width()) * starCount + gap*(starCount-1);
		int desiredWidth =  textwidth + getPaddingLeft() + getPaddingRight();
		int desiredHeight = h + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(
				measureDimension(desiredWidth, widthMeasureSpec),
				measureDimension(desiredHeight, heightMeasureSpec)
		);
	}
	private int measureDimension(int desiredSize, int measureSpec) {
		int result;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			result = desiredSize;
			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}

		return result;
	}



	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The save/restore pair undoes the translations of the empty-star pass, so the clip and
		// the filled pass start again from the canvas origin.
		canvas.save();

		int realWidth=getWidth()-getPaddingLeft()-getPaddingRight();

		starPath.computeBounds(r,true);
		float starWidth=r.width();

		canvas.translate(getPaddingLeft(),0);
		for (int i = 0; i < starCount; i++){
			paint.setColor(disableColor);
			canvas.drawPath(starPath,paint);
			canvas.translate(gap+starWidth,0);
		}

		// full stars are drawn clipped to the current rate
		int maxRight = (int) (getPaddingLeft()+animRate*realWidth/max);
		// The clip edge scales animRate over the whole content width, gaps included; for example,
		// width 336, max 5 and animRate 2.5 give 168 px plus left padding.
		Rect clipR   = new Rect(0,0,maxRight,getHeight());
		canvas.restore();
		canvas.clipRect(clipR);

		// Second pass repaints the same stars in color over the empty ones, and the clip cuts them
		// at maxRight, so a star can appear partly filled.
		canvas.translate(getPaddingLeft(),0);
		for (int i = 0; i < starCount; i++){
			paint.setColor(color);
			canvas.drawPath(starPath,paint);
			canvas.translate(gap+starWidth,0);
		}
	}

	/**
	 * get count of drawing stars,not actual rate.
	 *
	 * */
	public int getStarCount() {
		return starCount;
	}
	public void setStarCount(int starCount) {
		if (starCount < 1)starCount=1;
		if (starCount != this.starCount){
			this.starCount = starCount;
			requestLayout();
		}
	}

	/**
	 * gap between drawing stars;
	 */
	public int getGap() {
		return gap;
	}
	public void setGap(int gap) {
		if (this.gap==gap)return;
		this.gap = gap;
		requestLayout();
	}

	/**
	 * if you need big stars you can change this.
	 */
	public float getScale() {
		return scale;
	}
	public void setScale(float  scale) {
		// Scales below 0.5 are raised to 0.5, and starPath is rebuilt from the unscaled basePath,
		// so setting 2 and then 3 gives three times the base size, not six.
		if (scale < 0.5)scale=0.5f;
		if (scale != this.scale){
			Matrix scaleMatrix=new Matrix();
			basePath.computeBounds(r,true);
			scaleMatrix.setTranslate(r.left*-1,r.top*-1);
			scaleMatrix.postScale(scale,scale);
			starPath.reset();
			basePath.transform(scaleMatrix,starPath);

			this.scale = scale;
			requestLayout();
		}



	}

	/**
	 * color of full stars
	 */
	public int getColor() {
		return color;
	}
	public void setColor(int color) {
		if (this.color != color) {
			this.color = color;
			invalidate();
		}
	}

	/**
	 * color of empty stars
	 */
	public int getDisableColor() {
		return disableColor;
	}
	public void setDisableColor(int disableColor) {
		if (this.disableColor != disableColor) {
			this.disableColor = disableColor;
			invalidate();
		}
	}

	/**
	 * actual rate value.
	 *  initial value comes from attrs
	 */
	public float getRate() {
		return rate;
	}
	public void setRate(float rate) {
		setRate(rate,false);
	}
	public void setRate(float rate,boolean useAnim)  {
		if (rate < 0)rate=0;
		if (rate > max)rate=max;
		this.rate = rate;

		// a running animation would overwrite the rate set now
		if (animator != null) animator.cancel();

		// The animation starts from the currently drawn animRate, not the old rate, so a new rate
		// set mid-animation continues from where the fill is; it runs 400 ms and redraws every
		// frame.
		if (useAnim){
			animator = ValueAnimator.ofFloat(animRate, rate);
			animator.setDuration(400);
			animator.setInterpolator(new DecelerateInterpolator());
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					animRate = (float) animation.getAnimatedValue();
					invalidate();
				}
			});
			animator.start();
		}else {
			animRate = rate;
			invalidate();
		}
	}

	/**
	 * max rate value.
	 * initial value comes from attrs
	 */
	public float getMax() {
		return max;
	}
	public void setMax(float max) {
		if (max < 0)max=0.1f;
		if (step>max)step=max;
		if (rate > max)rate=max;

		if (max != this.max) {
			this.max = max;
			invalidate();
		}
	}


	/**
	 * rate increase by this value to max. initial value comes from attrs
	 */
	public float getStep() {
		return step;
	}
	public void setStep(float step) {

		// Clamped as in init: above max becomes max, and below 0 becomes 0.1. No redraw is needed,
		// because step only affects touch snapping.
		if (step>max)step=max;
		if (step < 0)step=0.1f;

		this.step = step;
	}


	/**
	 * if readOnly is true, the user can't change the rate by touch.
	 */
	public boolean isReadOnly() {
		return readOnly;
	}
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		if (isReadOnly())return false;

		int action = motionEvent.getAction();
		float r= calculateRateByX(motionEvent.getX());

		// ACTION_DOWN animates to the touched value, while ACTION_MOVE sets it instantly so
		// dragging tracks the finger; other actions are consumed unchanged.
		switch (action){
			case MotionEvent.ACTION_DOWN:
				setRate(r,true);
				break;
			case MotionEvent.ACTION_MOVE:
				setRate(r,false);
				break;
		}

		// Consuming ACTION_DOWN is what lets this view receive the following MOVE events.
		return true;
	}

	private float calculateRateByX(float x){
		float f=x-getPaddingLeft();
		int width=getWidth()-getPaddingLeft()-getPaddingRight();
		if (f<=0)return 0;
		if (f>=width)return getMax();

		// Example: width 336, max 5, step 0.5 and an offset of 120 give 1.786, doubled to 3.571,
		// rounded to 4, then multiplied by 0.5 to give 2.0. Offsets at or past either edge return
		// 0 or max unsnapped.
		float r= (getMax()* f)/width;
		// snap to the nearest multiple of step
		r=Math.round((1/step)*r)*step;
		return r;
	}






}
