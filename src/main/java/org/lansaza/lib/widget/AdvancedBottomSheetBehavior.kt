/*
 * A bottom sheet behavior that handles touches only for gestures that start inside anchorView, and
 * reports slide offset changes to slideCallback. Offsets come from onSlide, from state changes
 * (collapsed 0, hidden -1, expanded 1) and from layouts where the parent-child height difference
 * changed. Each change goes through a serialized subject, is delayed 10 ms and is delivered on the
 * main thread. There the callback reads the latest stored offset, not the emitted value.
 * getOffsetPixels turns that same stored offset into a height in pixels.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.kotlin.subscribeBy
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.subjects.Subject
import java.util.concurrent.TimeUnit
import kotlin.math.abs

class AdvancedBottomSheetBehavior<T : View> : BottomSheetBehavior<T> {

    /**
     * Parent height minus child height from the last layout. It stays null until the first layout,
     * so that layout always emits.
     */
    var heightDiff: Int? = null
    var slideCallback: ((offset: Float) -> Unit)? = null

    /**
     * Starts at 1f, so a first offset of exactly 1f is treated as no change and is not emitted.
     */
    private var slideOffset = 1f
    /**
     * toSerialized lets onSlide, state and layout paths call onNext without overlapping emissions.
     */
    private val slideSubject: Subject<Float> = PublishSubject.create<Float>().toSerialized()
    private var disposable: Disposable? = null

    var anchorView: View? = null
    /**
     * Reused on every ACTION_DOWN rather than allocated per event.
     */
    var visibleRect = Rect()
    var isTouchInside: Boolean = false
    private val parentOrigin = IntArray(2)

    constructor() : super() {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        addBottomSheetCallback(object : BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                updateSlideOffset(slideOffset)
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                updateSlideOffset()
            }
        })
        updateSlideOffset()
    }

    private fun updateSlideOffset(value: Float? = null) {
        // An explicit value wins. Without one, dragging and settling states map to null and leave
        // the offset untouched.
        val offset = when {
            value != null -> value
            state == STATE_COLLAPSED -> 0f
            state == STATE_HIDDEN -> -1f
            state == STATE_EXPANDED -> 1f
            else -> null
        }
        offset?.let {
            setSlideOffset(it)
        }
    }

    private fun setSlideOffset(value: Float) {
        if (value != slideOffset) {
            slideOffset = value
            observeSlide()
            slideSubject.onNext(value)
        }
    }

    private fun observeSlide() {
        // Subscribes lazily on the first change, and again if the subscription was disposed, for
        // example after an error ended it.
        if (disposable == null || disposable?.isDisposed == true) {
            disposable = slideSubject
                .delay(10, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {}) {
                    // Reads the field after the delay, so rapid changes can deliver the newest
                    // offset several times.
                    slideCallback?.invoke(slideOffset)
                }
        }
    }

    override fun onInterceptTouchEvent(parent: CoordinatorLayout, child: T, event: MotionEvent): Boolean {
        // Returning false for touches outside the anchor lets the parent and other children get
        // the gesture instead of the sheet.
        return if (isTouchInsideAnchor(parent, event)) {
            super.onInterceptTouchEvent(parent, child, event)
        } else {
            false
        }
    }

    /**
     * ACTION_DOWN decides for the whole gesture, and later events reuse that result. Without an
     * anchor, every event is handled. The event is relative to the parent and the anchor's rect
     * to the window, so the parent's window position is added to the event.
     */
    private fun isTouchInsideAnchor(parent: CoordinatorLayout, event: MotionEvent): Boolean {
        anchorView?.let {
            if (event.action == ACTION_DOWN) {
                it.getGlobalVisibleRect(visibleRect)
                parent.getLocationInWindow(parentOrigin)
                isTouchInside = visibleRect.contains(event.x.toInt() + parentOrigin[0], event.y.toInt() + parentOrigin[1])
                return isTouchInside
            } else if (event.action == ACTION_UP || event.action == ACTION_CANCEL) {
                // The gesture ends here, but this last event still counts
                val wasInside = isTouchInside
                isTouchInside = false
                return wasInside
            }
            return isTouchInside
        }
        return true
    }

    override fun onTouchEvent(parent: CoordinatorLayout, child: T, event: MotionEvent): Boolean {
        return if (isTouchInsideAnchor(parent, event)) {
            super.onTouchEvent(parent, child, event)
        } else {
            false
        }
    }

    override fun onLayoutChild(parent: CoordinatorLayout, child: T, layoutDirection: Int): Boolean {
        // Measured before super lays the child out, using measured sizes rather than final
        // positions.
        val newHeightDiff = parent.measuredHeight - child.measuredHeight
        val layoutResult = super.onLayoutChild(parent, child, layoutDirection)
        val currentHeightDiff = heightDiff
        if (currentHeightDiff == null || newHeightDiff != currentHeightDiff) {
            heightDiff = newHeightDiff
            updateSlideOffset()
            // Emitted explicitly because setSlideOffset skips an unchanged offset, while a height
            // change still needs the callback to rerun.
            slideSubject.onNext(slideOffset)
        }
        return layoutResult
    }

    /**
     * Get the slide offset in current offset pixels following this approach
     * - slideOffset < 0 ? peekHeight->minHeight
     * - slideOffset == 0 ? peekHeight
     * - slideOffset > 0 ? peekHeight->maxHeight
     */
    fun getOffsetPixels(maxHeight: Int): Float {
        // Example: peekHeight 200, maxHeight 1000 and offset 0.5 give 200 + 800 * 0.5 = 600 px.
        // Negative offsets shrink peekHeight toward 0, reached when the sheet is hidden.
        return when {
            // Example: peekHeight 200 and offset -0.5 give 200 * 0.5 = 100 px.
            slideOffset < 0f -> peekHeight * (1 - abs(slideOffset))
            slideOffset == 0.0f -> peekHeight.toFloat()
            else -> peekHeight + (maxHeight - peekHeight) * slideOffset
        }
    }
}
