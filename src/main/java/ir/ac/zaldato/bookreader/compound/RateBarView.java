/*
 * Draws one horizontal row with a title on the left, a rounded track with a filled part, and the
 * progress as a percentage text on the right. progress is treated as a value out of 100.
 * setProgress stores it and animates currentAnimProgress toward it, and onDraw takes both the fill
 * width and the percentage text from currentAnimProgress, so the number counts along with the bar.
 * init reserves barRightOffset from the widest percentage text, so the track stops short of that
 * text.
 */
package ir.ac.zaldato.bookreader.compound;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import ir.ac.zaldato.bookreader.R;
import ir.misalia.tools.FontCache;
import ir.misalia.tools.utils.ScreenUtils;
import ir.misalia.tools.utils.TextUtils;

public class RateBarView extends View {

	int radius;

	Paint paint;
	Paint textPaint;
	Paint starPaint;
	/**
	 * Target value out of 100; currentAnimProgress is what gets drawn, and it trails this value
	 * while an animation runs.
	 */
	int progress=0;
	private int currentAnimProgress=0;
	int backColor=0xffF2F2F2;
	int progressColor=0xff818C50;
	int barHeight=ScreenUtils.dpToPxInt(5);

	int starColor=0xffEBBC00;
	int textColor=0xff777777;

	float textSize=ScreenUtils.dpToPxInt(14);
	float starSize=ScreenUtils.dpToPxInt(18);

	String title="۲";
	String progressTxt="";
	int barRightOffset=0;
	int elementPadding=ScreenUtils.dpToPxInt(6);

	public RateBarView(Context context) {
		super(context);
		init(null);
	}

	public RateBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public RateBarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(attrs);
	}

	private void init(AttributeSet attrs){
		if (attrs!=null) {
			TypedArray ta =  getContext().obtainStyledAttributes(attrs, R.styleable.RateBarView);
			progress=ta.getInt(R.styleable.RateBarView_rb_progress,progress);
			currentAnimProgress=progress;
			backColor =ta.getColor(R.styleable.RateBarView_rb_back_color, backColor);
			progressColor =ta.getColor(R.styleable.RateBarView_rb_progress_color, progressColor);
			barHeight =(int) ta.getDimension(R.styleable.RateBarView_rb_bar_height, barHeight);

			// Star color falls back to the progress color when no star color attribute is set.
			starColor =progressColor;
			starColor =ta.getColor(R.styleable.RateBarView_rb_star_color, starColor);
			textColor =ta.getColor(R.styleable.RateBarView_rb_text_color, textColor);

			textSize=ta.getDimension(R.styleable.RateBarView_rb_text_size, textSize);
			starSize=ta.getDimension(R.styleable.RateBarView_rb_star_size, starSize);

			// When an attribute set is given, a missing title becomes empty, so the field's
			// initial title survives only for views built in code.
			String t =ta.getString(R.styleable.RateBarView_rb_title);
			if (t !=null ){
				title =t;
			}else {
				title="";
			}

			ta.recycle();
		}

		radius=ScreenUtils.dpToPxInt(4);

		paint=new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		textPaint =new Paint();
		textPaint.setTypeface(FontCache.get(getContext(),"fonts/IRANSansMobile_Light.ttf" ));
		textPaint.setTextSize(textSize);
		textPaint.setAntiAlias(true);
		textPaint.setColor(textColor);

		starPaint =new Paint();
		starPaint.setTypeface(FontCache.get(getContext(),"fonts/icon_font.ttf"));
		starPaint.setTextSize(starSize);
		starPaint.setAntiAlias(true);
		starPaint.setColor(starColor);

		// reserve room on the right for the widest percentage text
		textPaint.getTextBounds("۱۰۰ ٪",0,5,r);
		// Example: a 40 px wide text and 6 dp of padding at density 2 keep 52 px free at the right
		// end of the track.
		barRightOffset=r.width()+ elementPadding;
	}

	/**
	 * Shared scratch bounds for all text measurements; as a field initializer it is created before
	 * any constructor body calls init, which already uses it.
	 */
	Rect r=new Rect();
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		starPaint.getTextBounds("\uf005",0,1,r);
		// Height is the tallest of the bar, the star glyph and the text line.
		int h=Math.max(barHeight,r.height());
		int w=r.width();
		// The length title.length()+5 covers the whole joined string, since the percentage sample
		// is five characters long.
		textPaint.getTextBounds(title +"۱۰۰ ٪",0, title.length()+5,r);
		h=Math.max(r.height(),h);
		w+=r.width();

		// Three element paddings plus a fixed 50 px leave some track visible at the desired width.
		w+=elementPadding+elementPadding+elementPadding+50;

		int textwidth=w;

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


		int width=getWidth();

		int ypos;
		int xpos=0;


		int cY=getHeight()/2;
		textPaint.getTextBounds(title,0, title.length(),r);
		// Subtracting the bounds' centre from the view's middle gives a baseline that centres the
		// glyphs vertically; for example, cY 20 with bounds from -14 to 4 gives a baseline of 25.
		ypos =(int)(cY-r.exactCenterY());

		int starWidth=0;

		int titleWidth=r.width();
		//title
		canvas.drawText(title,xpos+getPaddingLeft()+starWidth+ elementPadding,ypos,textPaint);


		// percentage text
		progressTxt= TextUtils.toPersianNumeric(currentAnimProgress)+" ٪";
		textPaint.getTextBounds(progressTxt,0, progressTxt.length(),r);
		ypos =(int)(cY-r.exactCenterY());
		// Right-aligned by subtracting the measured text width from the right padding edge.
		canvas.drawText(progressTxt, getWidth()-getPaddingRight()-r.width(),ypos,textPaint);


		// The track starts after the left padding, the title and two paddings, and ends
		// barRightOffset before the right padding.
		xpos=xpos+getPaddingLeft()+titleWidth+starWidth+ elementPadding + elementPadding;
		ypos=cY-barHeight /2;
		RectF back=new RectF(xpos,ypos,width-getPaddingRight()- barRightOffset,barHeight +ypos);
		paint.setColor(backColor);
		canvas.drawRoundRect(back,radius,radius,paint);


		// Fill width is the animated value over 100 of the track width; for example, 35 on a 200
		// px track fills 70 px.
		RectF prog=new RectF(xpos,ypos,xpos+currentAnimProgress*back.width()/100f,barHeight +ypos);
		paint.setColor(progressColor);
		canvas.drawRoundRect(prog,radius,radius,paint);


	}

	public void setProgress(int progress) {
		this.progress = progress;
		progressTxt= TextUtils.toPersianNumeric(progress)+" ٪";
		// Animates from whatever value is drawn now, over 300 ms, redrawing on each frame.
		ValueAnimator animator = ValueAnimator.ofInt(currentAnimProgress, progress);
		animator.setDuration(300);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				currentAnimProgress= (int) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	public void setTitle(String title) {
		this.title = title;
		// The title's width enters onMeasure, so a new layout is requested rather than just a
		// redraw.
		requestLayout();
	}

	public int getProgress() {
		return progress;
	}

	public int getBackColor() {
		return backColor;
	}

	public void setBackColor(int backColor) {
		this.backColor = backColor;
		invalidate();
	}

	public int getProgressColor() {
		return progressColor;
	}

	public void setProgressColor(int progressColor) {
		this.progressColor = progressColor;
		invalidate();
	}

	public int getBarHeight() {
		return barHeight;
	}

	public void setBarHeight(int barHeight) {
		this.barHeight = barHeight;
		// Only a bar taller than the current view needs a new layout; otherwise a redraw is
		// enough.
		if (barHeight > getHeight()) {
			requestLayout();
		}else {
			invalidate();
		}
	}


	public void setBarHeightInDP(int barHeight) {
		setBarHeight(ScreenUtils.dpToPxInt(barHeight));
	}

	public int getStarColor() {
		return starColor;
	}

	public void setStarColor(int starColor) {
		this.starColor = starColor;
		invalidate();
	}

	public int getTextColor() {
		return textColor;
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		textPaint.setColor(textColor);
		invalidate();
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
		// The paint is updated at once, because measuring and drawing read the text size from
		// textPaint, not from the field.
		textPaint.setTextSize(textSize);
		requestLayout();
	}
	public void setTextSizeInDP(float textSize) {
		setTextSize(ScreenUtils.dpToPx(textSize));
	}
	public void setTextSizeInSP(float textSize) {
		setTextSize(ScreenUtils.spToPx(textSize));
	}

	public float getStarSize() {
		return starSize;
	}

	public void setStarSize(float starSize) {
		this.starSize = starSize;
		starPaint.setTextSize(starSize);
		requestLayout();
	}
	public void setStarSizeInDP(float starSize) {
		setStarSize(ScreenUtils.dpToPx(starSize))	;
	}
	public void setStarSizeInSP(float starSize) {
		setStarSize(ScreenUtils.spToPx(starSize))	;
	}

	public String getTitle() {
		return title;
	}
}
