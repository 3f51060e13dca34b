package com.soldevik.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.AccessibilityDelegateCompat;
import android.support.v4.view.KeyEventCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewGroupCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.soldevik.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Особенность данного класса в том, что потомки находятся на одном месте (в
 * отличие от DrawerLayout), но методами {@link #open(int)} и {@link #close()}
 * можно показывать и скрывать подходящее представление.<br>
 * <br>Главное преимущество - простота работы.<br>
 */
public class ContentLayout extends ViewGroup {
	
	static final String TAG = "ContentLayout";
	
	/**
	 * Обработчик изменения позиции нижнего меню.
	 */
	public interface OnContentLayoutListener {
		public void onContentClosed();
		public void onContentOpened(int id);
		/**
		 * @param slideOffset 1, если нижнее меню открыто, 0, если закрыто.
		 */
		public void onContentPositionChanged(float slideOffset);
	}
	
	/**
	 * Closed position of a child is top == contentHeight; open is top == 0.
	 */
	private class ContentDragCallback extends ViewDragHelper.Callback {
		
		@Override
		public void onViewDragStateChanged(int state) {
			if (state == ViewDragHelper.STATE_IDLE) {
				View view = findViewById(openedViewId);
				
				// Closing is reported only once dragging has stopped at the closed position.
				if (view != null && view.getTop() == contentHeight) {
					notifyClosed();
					openedViewId = 0;
				}
			}
		}
		
		@Override
		public int getOrderedChildIndex(int index) {
			int len = getChildCount();
			for (int i = 0; i < len; i++) {
				if (getChildAt(i).getId() == openedViewId) {
					/* Открытое представление всегда считается верхним,
					 * чтобы захватывалось именно оно. */
					return i;
				}
			}
			
			return index;
		}
		
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			// Any child may be captured; the flag becomes onTouchEvent's return value.
			captured = true;
			return true;
		}
		
		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			/* Ограничиваем свободный сдвиг вниз на 10 едениц. Это создает
			 * упругость в диалоге. */
			return Math.max(0, Math.min(top, contentHeight + 10));
		}
		
		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel) {
			float offset = (float) releasedChild.getTop() / contentHeight;
			// A downward fling closes the view and an upward fling opens it. Without vertical
			// speed it closes past halfway: top 500 of 900 gives 0.56, so it closes.
			int finalTop = yvel > 0 || yvel == 0 && offset > 0.5f ? contentHeight : 0;
			dragger.settleCapturedViewAt(releasedChild.getLeft(), finalTop);
			invalidate();
		}
		
		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
			for (int i = 0; i < listeners.size(); i++) {
				// Ниже верхней границы футера представление считается закрытым.
				float offset = top < contentHeight ? 1 - (float) top / contentHeight : 0;
				listeners.get(i).onContentPositionChanged(offset);
			}
		}
	}
	
	/**
	 * Флаг является ли нашим потомком View, который обрабатывает события.
	 * Значение возвращается методом
	 * {@link #onTouchEvent(MotionEvent)}
	 */
	private boolean captured = false;
	/**
	 * True from ACTION_DOWN to ACTION_UP/CANCEL of a gesture passed in through
	 * processTransferredTouchEvent.
	 */
	private boolean inProcessTransferredEvents;
	private List<OnContentLayoutListener> listeners = new ArrayList<OnContentLayoutListener>();
	/**
	 * Определяет какой View является сейчас открытым.
	 */
	private int openedViewId = 0;
	/**
	 * См. {@link #onLayout(boolean, int, int, int, int)}.
	 */
	private boolean inLayout;
	private ContentDragCallback draggerCallback;
	private ViewDragHelper dragger;
	/**
	 * Кол-во пикселей, выделенных под лейаут для кнопок.
	 */
	private int footerHeight = DEFAULT_FOOTER_HEIGHT;
	/**
	 * Устанавливается в {@link #onMeasure(int, int)}.
	 */
	private int contentHeight;
	/**
	 * Set when a real touch starts during a passed-in gesture; its events are swallowed up to its
	 * ACTION_UP or ACTION_CANCEL.
	 */
	private boolean skipRealTouchEvents;
	private static final int DEFAULT_FOOTER_HEIGHT = 150;
	
	public ContentLayout(Context context) {
		this(context, null);
	}

	public ContentLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ContentLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(
					attrs,
					R.styleable.ContentLayout,
					defStyle,
					0);
			// 0 - высота футера.
			footerHeight = (int)a.getDimension(0, DEFAULT_FOOTER_HEIGHT);
			a.recycle();
		}
		
		draggerCallback = new ContentDragCallback();
		dragger = ViewDragHelper.create(this, draggerCallback);
		setFocusableInTouchMode(true);
		ViewCompat.setAccessibilityDelegate(this, new AccessibilityDelegateCompat());
		ViewGroupCompat.setMotionEventSplittingEnabled(this, false);
		requestFocus();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
	            getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		
		// Example: height 1000 with a 150 px footer gives 850. Every child is measured to exactly
		// width × contentHeight.
		contentHeight = getMeasuredHeight() - footerHeight;
		int widthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
		measureChildren(widthSpec, heightSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		inLayout = true;
		final int width = right - left;
		final int childCount = getChildCount();
		
		for (int i = 0; i < childCount; i++) {
			final View child = getChildAt(i);
			
			if (child.getVisibility() == GONE) continue;
			
			if (openedViewId == child.getId()) {
				// The opened child keeps its current top, so a layout pass does not undo a drag or
				// slide.
				child.layout(0, child.getTop(), width,
						child.getTop() + child.getMeasuredHeight());
			} else {
				child.layout(0, contentHeight, width,
						contentHeight + child.getMeasuredHeight());
			}
		}
		
		inLayout = false;
	}
	
	@Override
	public void requestLayout() {
		// Во время раскладки потомков запросы на перераскладку игнорируются.
		if (inLayout) return;
		
		super.requestLayout();
	}
	
	/**
	 * Перехватывает касание, если его нужно отдать {@link ViewDragHelper},
	 * а также все касания во время обработки переданных событий.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While a passed-in gesture is running, children get no real touches.
		if (inProcessTransferredEvents) {
			return true;
		}
		
		final boolean interceptForDrag = dragger.shouldInterceptTouchEvent(ev);
		
		final int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			captured = false;
		}
		
		return interceptForDrag;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		
		/* Если нажатие началось во время обработки переданных событий,
		 * собственные события пропускаются до ACTION_UP или ACTION_CANCEL. */
		if (skipRealTouchEvents && (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL)) {
			skipRealTouchEvents = false;
			return true;
		}
		
		if (inProcessTransferredEvents && action == MotionEvent.ACTION_DOWN) {
			skipRealTouchEvents = true;
		}
		
		if (skipRealTouchEvents) return true;
		
		if (action == MotionEvent.ACTION_DOWN) {
			// Новый жест: сбрасываем захват.
			captured = false;
		}
		
		dragger.processTouchEvent(event);
		
		// По окончании жеста захват сбрасывается.
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			captured = false;
			return true;
		}
		
		// false when the helper captured no child on ACTION_DOWN, so the rest of the gesture is
		// not delivered here.
		return captured;
	}
	
	/**
	 * Обрабатывает событие касания, переданное от другого представления.
	 */
	public void processTransferredTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			inProcessTransferredEvents = true;
		}
		
		dragger.processTouchEvent(event);
		
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			inProcessTransferredEvents = false;
			
			// Repeats the closed check in case the gesture ends with the helper already idle.
			if (dragger.getViewDragState() == ViewDragHelper.STATE_IDLE) {
				View view = findViewById(openedViewId);
				if (view != null && view.getTop() == contentHeight) {
					notifyClosed();
					openedViewId = 0;
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Отслеживаем нажатие "назад", чтобы закрыть открытое представление в onKeyUp.
		if (keyCode == KeyEvent.KEYCODE_BACK && openedViewId != 0) {
			// Tracking is required for onKeyUp to receive the back press.
			KeyEventCompat.startTracking(event);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Если представление открыто проглатываем нажатие.
			View view = findViewById(openedViewId);
			if (view != null) {
				close();
			}
			// Back is consumed only when an opened view exists.
			return view != null;
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void computeScroll() {
		// Runs the settle animation started by smoothSlideViewTo one frame at a time.
		if (dragger.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(ContentLayout.this);
		}
	}
	
	public void addOnContentLayoutListener(OnContentLayoutListener listener) {
		listeners.add(listener);
	}
	
	public void removeOnContentLayoutListener(OnContentLayoutListener listener) {
		listeners.remove(listener);
	}
	
	public boolean isClosed(int id) {
		View child = findViewById(id);
		return child.getTop() == contentHeight;
	}
	
	@Deprecated
	boolean isAllContentClosed() {
		return openedViewId == 0 || isClosed(openedViewId);
	}
	
	@Deprecated
	int getOpenedViewId() {
		return openedViewId == 0 || isClosed(openedViewId) ? 0 : openedViewId;
	}
	
	/**
	 * Показывает представление.
	 * @param id идентификатор R.id представления, которое нужно показать.
	 */
	public void open(int id) {
		// Listeners are told of the opening at once, before the slide finishes.
		openedViewId = id;
		View child = findViewById(id);
		dragger.smoothSlideViewTo(child, child.getLeft(), 0);
		invalidate();
		notifyOpened(id);
	}
	
	/**
	 * Отмечает представление открытым без анимации сдвига и извещает
	 * слушателей об открытии.
	 * @param id идентификатор R.id представления, которое появляется.
	 */
	void startSwipe(int id) {
		// Later layouts and touch capture treat this child as opened; its position is left to the
		// caller.
		openedViewId = id;
		notifyOpened(id);
	}
	
	void close() {
		View child = findViewById(openedViewId);
		if (child == null) {
			throw new IllegalStateException("openedViewId is " + openedViewId 
					+ " when close() is called. Maybe you use incorrect id");
		}
		// Listeners learn of the close only when the drag goes idle at contentHeight.
		dragger.smoothSlideViewTo(child, child.getLeft(), contentHeight);
		invalidate();
	}
	
	private void notifyClosed() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onContentClosed();
		}
	}
	
	private void notifyOpened(int id) {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onContentOpened(id);
		}
	}
}
