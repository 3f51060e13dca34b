package com.soldevik.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.soldevik.R;

import java.lang.reflect.Field;

/**
 * Последовательность анимации:<br/>
 * 0-35 - появление быка,<br/>
 * далее исчезновение: кадры по очереди становятся прозрачными
 * (alpha от 255 до 0) в течение {@link #FADE_OUT_FRAMES} кадров.<br/>
 * Номера кадров начинаются с 0.
 */
public class BullView extends View {
	
	static final String TAG = "BullView";
	
	/**
	 * Извещает об окончании отыгрывания анимации. Добавляется с помощью
	 * {@link BullView#setOnBullViewListener(OnBullViewListener)}.
	 */
	public static interface OnBullViewListener {
		/**
		 * Срабатывает после того как отыграна анимация, заданная с помощью
		 * {@link BullView#startAppearingAnimation(long)} или
		 * {@link BullView#startAppearingDisappearingAnimation(long)}.
		 */
		public void onAnimationFinished();
	}
	
	/**
	 * Constant order must match the integer values of the XML mode attribute, which is used as an
	 * ordinal.
	 */
	private enum Mode {
		STATIC,
		APPEARING,
		APPEARING_DISAPPEARING,
		INDETERMINATE,
	}
	
	/**
	 * Префикс файла изображения по умолчанию.
	 */
	private static final String DEFAULT_ICON_PREFIX = "ic_loading_";
	
	/**
	 * Кадров/сек по умолчанию. Устанавливается при
	 * {@link BullView#startIndeterminateAnimation(int)}.
	 */
	private static final long DEFAULT_FPS = 24;
	
	/**
	 * Кол-во кадров.
	 */
	private static final int FRAMES = 36;
	
	/**
	 * Кол-во кадров, задействованных в появлении. Отсчет начинается с 1.
	 * Для полной анимации появления-исчезновения нужно появлению добавить
	 * исчезновение.
	 */
	public static final int APPEARANCE_FRAMES = FRAMES;
	
	/**
	 * Each frame takes this many steps to fade from 255 to 0. The last frame (index 35) is gone at
	 * disappearance step 37, hence 36 + 3 - 1 = 38 disappearance frames.
	 */
	private static final int FADE_OUT_FRAMES = 3;
	
	/**
	 * Кол-во кадров, задействованных в исчезновении. Отсчет начинается с 1.
	 * Для полной анимации появления-исчезновения нужно появлению добавить
	 * исчезновение.
	 */
	public static final int DISAPPEARANCE_FRAMES = 38;
	
	private Mode mode = Mode.STATIC;
	private SparseArray<Drawable> drs = new SparseArray<Drawable>();
	private String iconPrefix = DEFAULT_ICON_PREFIX;
	private Drawable drawable;
	private OnBullViewListener listener;
	/**
	 * Используется для расчета времени.
	 */
	private long time;
	/**
	 * Кадров/сек.
	 */
	private long fps = DEFAULT_FPS;
	/**
	 * Текущий кадр. Значение -1 означает, что изображение скрыто.
	 */
	private int currentFrame = -1;
	
	public BullView(Context context) {
		this(context, null);
	}
	
	public BullView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BullView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(
					attrs,
					R.styleable.BullView,
					defStyle,
					0);
			
			// 0 - префикс изображений, 1 - режим.
			if (a.hasValue(0)) {
				iconPrefix = a.getString(0);
			} else {
				iconPrefix = DEFAULT_ICON_PREFIX;
			}
			
			int m = a.getInt(1, 0);
			// An attribute value outside 0..3 throws ArrayIndexOutOfBoundsException.
			mode = Mode.values()[m];
			
			// A non-STATIC mode set in XML starts playing from frame 0 at construction time.
			if (mode != Mode.STATIC) {
				currentFrame = 0;
				time = SystemClock.elapsedRealtime();
			}
			
			a.recycle();
		}
		
		// onMeasure and onLayout read this drawable, so it must be loaded here.
		drawable = getFrame(0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int wSpec = MeasureSpec.getMode(widthMeasureSpec);
		int hSpec = MeasureSpec.getMode(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		if (wSpec == MeasureSpec.AT_MOST || wSpec == MeasureSpec.UNSPECIFIED) {
			// wrap_content takes the first frame's intrinsic size.
			width = drawable.getIntrinsicWidth();
		}
		
		if (hSpec == MeasureSpec.AT_MOST || hSpec == MeasureSpec.UNSPECIFIED) {
			height = drawable.getIntrinsicHeight();
		}
		
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		drawable.setBounds(0, 0, right - left, bottom - top);
		// Every frame fills the whole view. This also loads all 36 frames into the cache.
		for (int i = 0; i < BullView.FRAMES; i++) {
			Drawable dr = getFrame(i);
			dr.setBounds(0, 0, getWidth(), getHeight());
		}
	}
	
	/**
	 * Анимация появления изображения от первого кадра и до
	 * последнего ({@link #APPEARANCE_FRAMES}).
	 * @param time время анимации, мс.
	 */
	public void startAppearingAnimation(long time) {
		if (mode == Mode.STATIC) {
			currentFrame = 0;
			// Example: 1500 ms gives 36 * 1000 / 1500 = 24 fps.
			fps = APPEARANCE_FRAMES * 1000L / time;
			mode = Mode.APPEARING;
			// Дата нужна для расчета реального времени.
			this.time = SystemClock.elapsedRealtime();
			 // Вызываем рисование.
			invalidate();
		}
	}
	
	/**
	 * Анимация появления изображения от первого кадра и до
	 * последнего ({@link #APPEARANCE_FRAMES}), затем
	 * исчезновение bull'а до пустого изображения ({@link #DISAPPEARANCE_FRAMES}).
	 * @param time время анимации, мс.
	 */
	public void startAppearingDisappearingAnimation(long time) {
		if (mode == Mode.STATIC) {
			currentFrame = 0;
			// Example: 3700 ms gives (36 + 38) * 1000 / 3700 = 20 fps.
			fps = (APPEARANCE_FRAMES + DISAPPEARANCE_FRAMES) * 1000L / time;
			mode = Mode.APPEARING_DISAPPEARING;
			// Дата нужна для расчета реального времени.
			this.time = SystemClock.elapsedRealtime();
			invalidate();
		}
	}
	
	/**
	 * Бесконечная анимация.
	 * @param loopFrame задает кадр с которого начнется анимация.
	 * Отсчет кадров с нуля.
	 */
	public void startIndeterminateAnimation(int loopFrame) {
		if (mode == Mode.STATIC) {
			// Frames run on from loopFrame and wrap modulo 74, so later laps restart at frame 0.
			currentFrame = loopFrame;
			fps = DEFAULT_FPS;
			mode = Mode.INDETERMINATE;
			time = SystemClock.elapsedRealtime();
			invalidate();
		}
	}
	
	/**
	 * Удаляет изображение.
	 */
	public void stopAnimation() {
		if (mode != Mode.STATIC) {
			mode = Mode.STATIC;
			// -1 makes onDraw draw nothing.
			currentFrame = -1;
			invalidate();
		}
	}
	
	/**
	 * Задает процент отображаемого кадра. 0 - нулевой кадр, 1 - последний.
	 */
	public void setProgress(float value) {
		mode = Mode.STATIC;
		// Example: 0.5 gives frame 18. A value of 1 gives 36, which drawAppearance clamps to 35.
		// Progress switches the view to STATIC without notifying the listener.
		currentFrame = (int)(value * BullView.FRAMES);
		invalidate();
	}
	
	/**
	 * Задает обработчик на извещение об окончании анимации.
	 */
	public void setOnBullViewListener(OnBullViewListener l) {
		listener = l;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (currentFrame == -1) return;
		
		if (mode == Mode.STATIC) {
			drawAppearance(canvas, currentFrame);
		} else {
			// Расчет времени для следующего кадра.
			long frameTime = 1000L / fps;
			long spendData = SystemClock.elapsedRealtime() - time;
			float ln = (float) spendData % frameTime / frameTime;
			// Текущий кадр.
			int frame = (int)(currentFrame + (spendData / frameTime));
			
			if (mode == Mode.INDETERMINATE) {
				frame %= APPEARANCE_FRAMES + DISAPPEARANCE_FRAMES;
			}
			
			if (mode == Mode.APPEARING) {
				if (frame < APPEARANCE_FRAMES) {
					drawFrame(canvas, frame, ln);
				}
				
				// The listener fires from the draw that reaches frame 35, and no more redraws are
				// requested.
				if (frame >= APPEARANCE_FRAMES - 1) {
					mode = Mode.STATIC;
					currentFrame = APPEARANCE_FRAMES - 1;
					notifyAnimationFinished();
				} else {
					invalidate();
				}
			} else if (mode == Mode.APPEARING_DISAPPEARING) {
				drawFrame(canvas, frame, ln);
				// Frames 74 and above draw nothing, so the fade has finished when the listener
				// fires.
				if (frame >= APPEARANCE_FRAMES + DISAPPEARANCE_FRAMES) {
					mode = Mode.STATIC;
					currentFrame = -1;
					notifyAnimationFinished();
				} else {
					invalidate();
				}
			} else if (mode == Mode.INDETERMINATE) {
				drawFrame(canvas, frame, ln);
				invalidate(); // Продолжать рисовать, пока не обнулят currentFrame.
			}
		}
	}
	
	private void notifyAnimationFinished() {
		if (listener != null) {
			listener.onAnimationFinished();
		}
	}
	
	private void drawFrame(Canvas canvas, int frame, float percents) {
		if (frame < APPEARANCE_FRAMES) {
			drawAppearance(canvas, frame);
		} else {
			drawDisappearance(canvas, frame - APPEARANCE_FRAMES, percents);
		}
	}
	
	/**
	 * Frames are layers: frame N draws images 0..N over each other. Alpha is reset because the
	 * same cached drawables are faded in drawDisappearance.
	 */
	private void drawAppearance(Canvas canvas, int frame) {
		for (int i = 0; i <= frame && i < APPEARANCE_FRAMES; i++) {
			Drawable dr = getFrame(i);
			dr.setAlpha(0xFF);
			dr.draw(canvas);
		}
	}
	
	/**
	 * frame counts from the start of disappearance. Images below frame - 2 are not drawn, images
	 * above frame are drawn opaque, and the three in between fade. Example: frame 5 with percents
	 * 0.5 draws image 3 at 42, image 4 at 127 and image 5 at 212.
	 */
	private void drawDisappearance(Canvas canvas, int frame, float percents) {
		for (int i = frame + 1 - FADE_OUT_FRAMES; i < APPEARANCE_FRAMES; i++) {
			if (i < 0) continue;
			
			Drawable dr = getFrame(i);
			if (frame + 1 > i) {
				int alpha = (int)(0xFF * ((i + FADE_OUT_FRAMES - frame - percents) / FADE_OUT_FRAMES));
				dr.setAlpha(alpha);
			} else {
				dr.setAlpha(0xFF);
			}
			dr.draw(canvas);
		}
	}
	
	private Drawable getFrame(int frame) {
		Drawable dr = drs.get(frame);
		
		if (dr != null) return dr;
			
		/* Пытаемся получить ресурс drawable по имени.
		 * Другой способ - использовать функции вида: getValueForDensity(int,
		 * int, TypedValue, boolean), предварительно задав форму
		 * изображения в xml! */
		try {
			// Resource names are 1-based: frame 0 loads iconPrefix + "1". Returns null when no
			// such drawable field exists.
			Field f = R.drawable.class.getField(iconPrefix + (frame + 1));
			int id = f.getInt(null);
			
			dr = this.getResources().getDrawable(id);
			drs.put(frame, dr);
			
			return dr;
		} catch (NoSuchFieldException e) {
		} catch (IllegalAccessException e) {
		} catch (IllegalArgumentException e) {
		}
		
		return null;
	}
	
	/**
	 * Пока что это не было нужно. Оставлено на всякий случай.
	 */
	@Deprecated
	private Drawable cutDrawable(Drawable dr) {
		Bitmap bmp = ((BitmapDrawable)dr).getBitmap();
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
		
		for (int x = 0; x < bmp.getWidth(); x++) {
			for (int y = 0; y < bmp.getHeight(); y++) {
				int color = bmp.getPixel(x, y);
				
				if (color != 0) {
					top = Math.min(top, y);
					left = Math.min(left, x);
				} else {
					if (y > 0 && bmp.getPixel(x, y - 1) != 0) {
						bottom = y - 1;
					}
					
					if (x > 0 && bmp.getPixel(x - 1, y) != 0) {
						right = x - 1;
					}
				}
			}
		}
		
		int width = right - left;
		int height = bottom - top;
		int[] prs = new int[width * height];
		bmp.getPixels(prs, 0, width, left, top, width, height);
		bmp = Bitmap.createBitmap(prs, width, height, bmp.getConfig());
		return new BitmapDrawable(bmp);
	}
}
