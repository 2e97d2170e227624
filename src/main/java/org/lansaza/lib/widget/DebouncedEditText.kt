/*
 * A FrameLayout that inflates a text field with a left icon, a clear icon and a progress bar,
 * styles them from XML attributes, and turns typing into debounced background loads. Every text
 * change cancels the pending job and starts a new coroutine in the scope of the attached
 * lifecycle. That coroutine waits debounceTimeMillis, runs the callback's load on the IO
 * dispatcher and hands the result or exception back on the main thread. attach must be called
 * before typing does anything, because without a callback no job is started.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.ColorInt
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.widget.ContentLoadingProgressBar
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lansaza.lib.R
import org.lansaza.lib.extensions.animateVisibility

class DebouncedEditText
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr),
    TextWatcher {
    // Handle to the latest debounce coroutine; the IO and Main coroutines launched inside it are
    // its children, so cancelling it cancels them too.
    private var debounceJob: Job? = null
    private var scope: CoroutineScope? = null
    private var callback: DebouncedEditTextCallback<*>? = null
    // Read when each coroutine reaches its delay, so a change affects later keystrokes. With 500,
    // typing "a" then "ab" 200 ms apart cancels the first job during its wait, and only "ab" is
    // loaded.
    var debounceTimeMillis: Long = 500

    var inputText: CharSequence
        get() = findViewById<AppCompatEditText>(R.id.input_debounced_text).text.toString()
        set(value) {
            findViewById<AppCompatEditText>(R.id.input_debounced_text).setText(value)
        }

    var hint: CharSequence
        get() = findViewById<AppCompatEditText>(R.id.input_debounced_text).hint
        set(value) {
            findViewById<AppCompatEditText>(R.id.input_debounced_text).hint = value
        }

    init {
        inflate(context, R.layout.k_debounced_edit_text, this)
        // The order matters: the text appearance is applied first and sets a primary color from
        // its own text color, so an explicit primary color attribute, applied after it, wins.
        context.obtainStyledAttributes(attrs, R.styleable.DebouncedEditText, defStyleAttr, 0).apply {
            // Set input appearance
            setInputTextAppearance(
                getResourceId(
                    R.styleable.DebouncedEditText_debouncedInputTextAppearance,
                    0,
                ),
            )
            // The text is set before the watcher is added at the end of init, so the initial value
            // never triggers a load.
            inputText = getString(R.styleable.DebouncedEditText_debouncedInputText) ?: ""
            setPrimaryColor(getColor(R.styleable.DebouncedEditText_debouncedInputPrimaryColor, 0))
            setHintColor(getColor(R.styleable.DebouncedEditText_debouncedInputHintColor, 0))
            hint = getString(R.styleable.DebouncedEditText_debouncedInputHint) ?: ""
            setProgressColor(getColor(R.styleable.DebouncedEditText_debouncedInputProgressColor, 0))
            setSecondaryColor(getColor(R.styleable.DebouncedEditText_debouncedInputSecondaryColor, 0))

            // Cleanup
            recycle()
        }

        // Clicking on the clear drawable clears the input
        findViewById<ImageView>(R.id.input_debounced_drawable_clear_text).setOnClickListener {
            // This goes through the watcher, so clearing starts a debounced load with an empty
            // string.
            inputText = ""
        }

        // Add listener
        findViewById<AppCompatEditText>(R.id.input_debounced_text).addTextChangedListener(this)
    }

    fun setHintColor(
        @ColorInt color: Int,
    ) {
        // Zero is treated as "attribute not set", so a fully transparent color of 0 can never be
        // applied through these setters.
        if (color != 0) {
            findViewById<AppCompatEditText>(R.id.input_debounced_text).setHintTextColor(color)
        }
    }

    fun setInputTextAppearance(
        @StyleRes style: Int,
    ) {
        if (style != 0) {
            TextViewCompat.setTextAppearance(
                findViewById(R.id.input_debounced_text),
                style,
            )
            // Copies the appearance's default text color onto the input and the left icon, so the
            // icon tint follows the style.
            setPrimaryColor(findViewById<AppCompatEditText>(R.id.input_debounced_text).textColors.defaultColor)
        }
    }

    fun setPrimaryColor(
        @ColorInt color: Int,
    ) {
        if (color != 0) {
            // Add color to input
            findViewById<AppCompatEditText>(R.id.input_debounced_text).setTextColor(color)

            // Add color to left icon
            findViewById<ImageView>(R.id.input_debounced_drawable_left).let {
                ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(color))
                ImageViewCompat.setImageTintMode(it, PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    fun setProgressColor(
        @ColorInt color: Int,
    ) {
        if (color != 0) {
            // Add color to progress bar
            findViewById<ContentLoadingProgressBar>(R.id.input_debounced_progress_bar).apply {
                indeterminateTintList = ColorStateList.valueOf(color)
                indeterminateTintMode = PorterDuff.Mode.SRC_ATOP
            }
        }
    }

    fun setSecondaryColor(
        @ColorInt color: Int,
    ) {
        if (color != 0) {
            // Add color to right icon
            findViewById<ImageView>(R.id.input_debounced_drawable_clear_text).let {
                ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(color))
                ImageViewCompat.setImageTintMode(it, PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    // Shows the progress bar while busy, otherwise the clear icon when there is text
    private fun updateIndicators(isBusy: Boolean) {
        // The clear icon is hidden while loading and whenever the text is blank; the progress bar
        // is shown only while busy.
        findViewById<View>(R.id.input_debounced_drawable_clear_text).animateVisibility(
            !isBusy && findViewById<AppCompatEditText>(R.id.input_debounced_text).text.toString().isNotBlank(),
        )

        findViewById<View>(R.id.input_debounced_progress_bar).animateVisibility(
            isBusy,
        )
    }

    override fun afterTextChanged(s: Editable?) {
        // NOP
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) {
        // NOP
    }

    override fun onTextChanged(
        text: CharSequence?,
        start: Int,
        lengthBefore: Int,
        lengthAfter: Int,
    ) {
        // Restart the debounce on every change, then load in background and deliver on main
        debounceJob?.cancel()
        // With no callback attached, the job stays null and the change is ignored. The
        // star-projected callback is cast so that the value returned by load can be passed back to
        // onResult of the same object.
        debounceJob =
            callback?.let { cb ->
                @Suppress("UNCHECKED_CAST")
                val typedCallback = cb as DebouncedEditTextCallback<Any?>

                scope?.launch {
                    val input = text?.toString() ?: ""
                    // onStart and the busy indicator fire on every keystroke, before the delay,
                    // even when that keystroke's job is later cancelled.
                    typedCallback.onStart()
                    updateIndicators(true)
                    delay(debounceTimeMillis)
                    // load is a plain blocking call, so it runs on the IO dispatcher. Any
                    // Exception it throws is caught and carried as the result, so the main-thread
                    // step below can send it to onError.
                    launch(Dispatchers.IO) {
                        val res =
                            try {
                                typedCallback.load(input)
                            } catch (e: Exception) {
                                e
                            }
                        // Indicators and callbacks touch views, so the result is delivered on the
                        // main dispatcher.
                        launch(Dispatchers.Main) {
                            updateIndicators(false)
                            if (res is Exception) {
                                typedCallback.onError(res)
                            } else {
                                typedCallback.onResult(res)
                            }
                        }
                    }
                }
            }
    }

    fun attach(
        callback: DebouncedEditTextCallback<*>,
        lifecycle: Lifecycle,
    ) {
        // Cancels any load in flight for the old callback before the callback and scope are
        // replaced.
        debounceJob?.cancel()
        this.callback = callback
        // The lifecycle's coroutine scope is cancelled when the lifecycle is destroyed, which
        // cancels pending debounce jobs with it.
        scope = lifecycle.coroutineScope
    }

    // onStart and onError default to no-ops, so implementers must supply only load, which runs off
    // the main thread, and onResult, which runs on it.
    interface DebouncedEditTextCallback<T> {
        fun onStart() = Unit

        fun load(text: String?): T

        fun onError(error: Throwable) = Unit

        fun onResult(result: T)
    }
}
