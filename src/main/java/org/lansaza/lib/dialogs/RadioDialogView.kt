package org.lansaza.lib.dialogs

import android.content.Context
import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes

/**
 * Dialog content with a title text, text rows, separators and a list of radio options, laid out in
 * the order they are added. The first option starts selected; [selectedRadioButton] is the index of
 * the selected option in the order the options were added (-1 if none).
 */
class RadioDialogView(context: Context) : RadioGroup(context) {

    private val titleView = TextView(context).apply { visibility = View.GONE }
    private val options = ArrayList<RadioButton>()
    private var accent = 0
    private var horizontalPadding = 0
    private var verticalPadding = 0

    init {
        orientation = LinearLayout.VERTICAL
        addView(titleView)
        applyStyle()
    }

    val selectedRadioButton: Int
        get() = options.indexOfFirst { it.isChecked }

    fun setTitle(@StringRes titleRes: Int): RadioDialogView {
        titleView.setText(titleRes)
        titleView.visibility = View.VISIBLE
        return this
    }

    fun addOption(value: String, label: String): RadioDialogView {
        val button = RadioButton(context)
        button.text = if (value.isEmpty()) label else "$label: $value"
        options.add(button)
        addView(button)
        // Checked through the group once added (and given an id), so that picking another unchecks it.
        if (options.size == 1) check(button.id)
        applyStyle(button)
        return this
    }

    fun newRow(): Row = Row()

    fun style(): Style = Style()

    inner class Row internal constructor() {

        @StringRes
        private var textRes = 0
        private var separator = false

        fun setText(@StringRes textRes: Int): Row {
            this.textRes = textRes
            return this
        }

        fun setSeparator(): Row {
            separator = true
            return this
        }

        fun add(): RadioDialogView {
            if (textRes != 0) {
                addView(TextView(context).apply { setText(textRes) })
            }
            if (separator) {
                addView(View(context).apply {
                    setBackgroundColor(SEPARATOR_COLOR)
                    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, dp(1f))
                })
            }
            applyStyle()
            return this@RadioDialogView
        }
    }

    /**
     * Changes to the look, applied to the whole view (and the rows added later) by [commit].
     */
    inner class Style internal constructor() {

        private var accentColor = accent
        private var horizontal = horizontalPadding
        private var vertical = verticalPadding

        /** Tints the radio buttons with [color]. */
        fun accentColor(@ColorInt color: Int): Style {
            accentColor = color
            return this
        }

        /** The dialog content spacing. */
        fun defaultStyle(): Style {
            horizontal = dp(DEFAULT_HORIZONTAL_PADDING_DP)
            vertical = dp(DEFAULT_VERTICAL_PADDING_DP)
            return this
        }

        fun commit(): RadioDialogView {
            accent = accentColor
            horizontalPadding = horizontal
            verticalPadding = vertical
            applyStyle()
            return this@RadioDialogView
        }
    }

    private fun applyStyle() {
        setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is RadioButton) {
                applyStyle(child)
            } else if (child is TextView) {
                child.setPadding(0, verticalPadding, 0, verticalPadding)
            }
        }
    }

    private fun applyStyle(button: RadioButton) {
        button.setPadding(button.paddingLeft, verticalPadding, button.paddingRight, verticalPadding)
        if (accent != 0) {
            button.buttonTintList = ColorStateList.valueOf(accent)
        }
    }

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    companion object {
        private const val DEFAULT_HORIZONTAL_PADDING_DP = 24f
        private const val DEFAULT_VERTICAL_PADDING_DP = 8f
        private const val SEPARATOR_COLOR = 0x1F000000
    }
}
