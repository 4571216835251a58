package com.Syvovel.canto.passaros.brasileiros.tiziu.ziuti.bird1234567;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

@SuppressWarnings({"SuspiciousMethodCalls", "UnusedDeclaration"})
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    @SuppressWarnings("unused")
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    // Output arrays reused on every move to avoid allocating per event; index 1 holds the vertical
    // value.
    private final int[] scrollOffset;
    private final int[] scrollConsumed;
    // Y of the previous event in this view's coordinates, corrected for how far the parent has
    // moved the view.
    private       int   lastMotionY;
    private NestedScrollingChildHelper childHelper;
    // Total Y distance the parent has moved this view during the current gesture; reset on
    // ACTION_DOWN.
    private int           nestedOffsetY;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollOffset = new int[2];
        scrollConsumed = new int[2];
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scrollOffset = new int[2];
        scrollConsumed = new int[2];
        initChildHelper();
    }

    private void initChildHelper() {
        // The helper must exist before setNestedScrollingEnabled runs, because that method
        // forwards to it.
        childHelper = new NestedScrollingChildHelper(this);
        // Enable nested scrolling through the helper
        setNestedScrollingEnabled(true);
    }

    /**
     * Dispatch a fling to a nested scrolling parent.
     * <p>
     * <p>This method should be used to indicate that a nested scrolling child has detected
     * suitable conditions for a fling. Generally this means that a touch scroll has ended with a
     * {@link android.view.VelocityTracker velocity} in the direction of scrolling that meets or exceeds
     * the {@link android.view.ViewConfiguration#getScaledMinimumFlingVelocity() minimum fling velocity}
     * along a scrollable axis.</p>
     * <p>
     * <p>If a nested scrolling child view would normally fling but it is at the edge of
     * its own content, it can use this method to delegate the fling to its nested scrolling
     * parent instead. The parent may optionally consume the fling or observe a child fling.</p>
     *
     * @param velocityX X velocity in pixels per second
     * @param velocityY Y velocity in pixels per second
     * @param consumed  true if the child consumed the fling, false otherwise
     * @return true if the nested scrolling parent consumed or otherwise reacted to the fling
     */
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    /**
     * Dispatch a fling to a nested scrolling parent before it is processed by this view.
     * <p>
     * <p>Nested pre-fling events are to nested fling events what nested pre-scroll events
     * are to nested scroll events.</p>
     * <p>
     * <p>This method should be used to indicate that a nested scrolling child has detected
     * suitable conditions for a fling. Generally this means that
     * {@link android.view.ViewConfiguration#getScaledMinimumFlingVelocity()} is exceeded.
     * The child view should refrain from consuming the fling or showing a fling effect if
     * the nested scrolling parent does so.</p>
     *
     * @param velocityX X velocity in pixels per second
     * @param velocityY Y velocity in pixels per second
     * @return true if the nested scrolling parent consumed or otherwise reacted to the fling
     * @see #dispatchNestedFling(float, float, boolean)
     */
    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * Dispatch one step of a nested scroll in progress before this view consumes any portion of it.
     * <p>
     * <p>Nested pre-scroll events are dispatched before the child view consumes the scroll.
     * {@code dispatchNestedPreScroll} is called by a nested scrolling child when it has received
     * scroll events in an {@link android.view.MotionEvent#ACTION_MOVE} event but
     * before the child view consumes the scroll offset described.</p>
     *
     * @param dx     Horizontal scroll distance in pixels
     * @param dy     Vertical scroll distance in pixels
     * @param result Output. The child component should do work to consume the indicated
     *               scroll distance and pass the consumed portion as an output parameter. (result[0] = dx, result[1] = dy);
     * @return true if the parent consumed some or all of the scroll delta
     * @see #dispatchNestedScroll(int, int, int, int, int[])
     * @see #startNestedScroll(int)
     */
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] result, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, result, offsetInWindow);
    }

    /**
     * Dispatch one step of a nested scroll in progress.
     * <p>
     * <p>Returns true if the parent scrolls, false otherwise.</p>
     *
     * @param dxConsumed  Horizontal scroll distance in pixels consumed by this view
     * @param dyConsumed  Vertical scroll distance in pixels consumed by this view
     * @param dxUnconsumed Horizontal scroll distance in pixels not consumed by this view
     * @param dyUnconsumed Vertical scroll distance in pixels not consumed by this view
     * @return true if the parent scrolled some or all of the scroll delta passed to it or indicated no scroll in some directions.
     * @see #startNestedScroll(int)
     * @see #dispatchNestedPreScroll(int, int, int[], int[])
     */
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed,
                dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    /**
     * Returns true if the nested scrolling child is attached to a nested scrolling parent for the current scroll event.
     * This value will only be valid for a period of time after an initial call to {@link #startNestedScroll(int)}.
     * Clients can use this method to avoid performing additional work to compute the aggregate delta for nested scrolling if they know that no one will consume it.
     *
     * @return true if the nested scrolling child view is currently attached to a
     * nested scrolling parent
     * @see #startNestedScroll(int)
     */
    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    /**
     * Returns true if nested scrolling is enabled for this view.
     * <p>
     * <p>If nested scrolling is enabled and this View class implementation supports it, this view will act as a nested scrolling child view when applicable, forwarding data about the scroll operation in progress to a compatible and cooperating nested scrolling parent.</p>
     *
     * @return true if nested scrolling is enabled
     * @see #setNestedScrollingEnabled(boolean)
     */
    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    /*
     * Forwards vertical touch scrolling to a nested scrolling parent
     * before and after the web view handles it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean returnValue = false;

        // Copied before the offset below is applied. During a move, only this copy is shifted by
        // the parent's offset.
        final MotionEvent vtev = MotionEvent.obtain(event);

        final int action = event.getActionMasked();

        // Each new gesture starts with no accumulated parent offset.
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }

        // Raw y is read before the shift, so deltas are measured in the view's own coordinates.
        final int y = (int) event.getY();
        // Adds the accumulated parent movement to the event that super receives for down, up and
        // cancel.
        event.offsetLocation(0, nestedOffsetY);

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                lastMotionY = y;
                // Start a nested scroll.
                startNestedScroll(SCROLL_AXIS_VERTICAL);

                returnValue = super.onTouchEvent(event);
                break;

            // Any pointer change ends the nested scroll, so a second finger is not tracked for
            // nesting.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // End the nested scroll.
                stopNestedScroll();

                returnValue = super.onTouchEvent(event);
                break;

            case MotionEvent.ACTION_MOVE:

                // Positive when the finger moves up. For example, lastMotionY 500 and y 470 give
                // deltaY 30, which scrolls the content down.
                int deltaY = lastMotionY - y;

                // Nested Pre Scroll
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // The parent took part of the delta first. For example, deltaY 30 with 10
                    // consumed leaves 20 for this view.
                    deltaY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                int oldY = getScrollY();
                // Folds in the distance the parent moved the view, so the next move does not count
                // it again as finger travel.
                lastMotionY = y - scrollOffset[1];
                // Clamped only at the top edge, and the remainder goes to the parent. For example,
                // oldY 5 and deltaY -20 give newScrollY 0, dyConsumed -5 and dyUnconsumed -15.
                final int newScrollY = Math.max(0, oldY + deltaY);
                final int dyConsumed = newScrollY - oldY;
                final int dyUnconsumed = deltaY - dyConsumed;

                // Nested Scroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    // The parent moved the view again, so the same corrections as after the
                    // pre-scroll apply.
                    lastMotionY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }

                returnValue = super.onTouchEvent(vtev);

                // Recycle the copied event
                vtev.recycle();
                break;

            default:
                break;
        }

        // Actions in the default branch never reach WebView and report false.
        return returnValue;
    }

    /**
     * Enable or disable nested scrolling for this view.
     *
     * <p>If this property is set to true the view will be permitted to initiate nested
     * scrolling operations with a compatible parent view in the current hierarchy. If this
     * view does not implement nested scrolling this will have no effect. Disabling nested scrolling while a nested scroll is in progress has the effect of {@link #stopNestedScroll() stopping} the nested scroll.</p>
     *
     * @param enabled true to enable nested scrolling, false to disable
     * @see #isNestedScrollingEnabled()
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    /**
     * Begin a nestable scroll operation along the given axes.
     *
     * <p>This method should be called by a View implementing nested scrolling
     * when it wants to initiate a new nested scroll operation, in response to a
     * {@link MotionEvent#ACTION_DOWN} or similar initiating event.</p>
     *
     * @param axes Flags consisting of a combination of
     *             {@link android.view.View#SCROLL_AXIS_HORIZONTAL}
     *             and/or {@link android.view.View#SCROLL_AXIS_VERTICAL}.
     * @return true if a cooperative parent was found and nested scrolling has been enabled for the current gesture.
     * @see #stopNestedScroll()
     * @see #dispatchNestedPreScroll(int, int, int[], int[])
     * @see #dispatchNestedScroll(int, int, int, int, int[])
     */
    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    /**
     * Stop a nested scroll in progress.
     *
     * <p>Calling this method when a nested scroll has not previously been started has no effect.</p>
     *
     * @see #startNestedScroll(int)
     */
    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
