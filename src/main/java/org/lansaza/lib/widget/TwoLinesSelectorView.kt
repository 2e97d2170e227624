/*
 * A selectable card with a title line and a text line, inflated into this FrameLayout.
 * Construction reads the styled XML attributes and applies each one through the same public
 * setters callers use later, so XML and code share one path. Every setter looks up its child by id
 * on each call, which works only after inflation.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat
import com.google.android.material.card.MaterialCardView
import org.lansaza.lib.R

class TwoLinesSelectorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    init {
        // Must come before the attributes are read, because every setter below finds its child
        // view by id.
        View.inflate(context, R.layout.k_two_lines_selector_view, this)

        // Attributes absent from the XML fall back to the defaults given in each read.
        context.obtainStyledAttributes(attrs, R.styleable.TwoLinesSelectorView, defStyleAttr, 0).apply {
            setTitle(getString(R.styleable.TwoLinesSelectorView_selectorTitle))
            setTitleAppearance(
                getResourceId(
                    R.styleable.TwoLinesSelectorView_selectorTitleAppearance,
                    android.R.style.TextAppearance_DeviceDefault_Large
                )
            )
            // The color is applied after the appearance, so an explicit color overrides the
            // appearance's color. An unset attribute yields null, which keeps the appearance's
            // color.
            setTitleColor(getColorStateList(R.styleable.TwoLinesSelectorView_selectorTitleColor))

            setText(getString(R.styleable.TwoLinesSelectorView_selectorText))
            setTextAppearance(
                getResourceId(
                    R.styleable.TwoLinesSelectorView_selectorTextAppearance,
                    android.R.style.TextAppearance_DeviceDefault
                )
            )
            setTextColor(getColorStateList(R.styleable.TwoLinesSelectorView_selectorTextColor))
            setCornerRadius(getDimension(R.styleable.TwoLinesSelectorView_selectorCornerRadius, 0f))
            // Without the attribute, the stroke is 1 pixel wide.
            setStrokeWidth(
                getDimensionPixelSize(
                    R.styleable.TwoLinesSelectorView_selectorStrokeWidth,
                    1
                )
            )
            setStrokeColor(getColorStateList(R.styleable.TwoLinesSelectorView_selectorStrokeColor))
            // Goes through the overridden setSelected, so this view and the card are both marked.
            setSelected(getBoolean(R.styleable.TwoLinesSelectorView_selectorSelected, false))
            // Returns the TypedArray for reuse. It must not be read after this call.
            recycle()
        }
    }

    fun setText(text: String?) {
        findViewById<TextView>(R.id.selector_text).text = text
    }

    fun setTitle(text: String?) {
        findViewById<TextView>(R.id.selector_title).text = text
    }

    fun setText(@StringRes resId: Int) {
        findViewById<TextView>(R.id.selector_text).setText(resId)
    }

    fun setTitle(@StringRes resId: Int) {
        findViewById<TextView>(R.id.selector_title).setText(resId)
    }

    fun setCornerRadius(radius: Float) {
        findViewById<MaterialCardView>(R.id.selector_card).radius = radius
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // Mirrored on the card so that state-dependent resources on it, such as a stroke
        // ColorStateList, follow the selection.
        findViewById<MaterialCardView>(R.id.selector_card).isSelected = selected
    }

    fun setStrokeColor(color: ColorStateList?) {
        findViewById<MaterialCardView>(R.id.selector_card).setStrokeColor(color)
    }

    fun setStrokeWidth(width: Int) {
        findViewById<MaterialCardView>(R.id.selector_card).strokeWidth = width
    }

    fun setTextAppearance(@StyleRes resId: Int) {
        TextViewCompat.setTextAppearance(findViewById<TextView>(R.id.selector_text), resId)
    }

    fun setTextColor(color: ColorStateList?) {
        // Null leaves the current color in place rather than clearing it.
        color?.let {
            findViewById<TextView>(R.id.selector_text).setTextColor(it)
        }
    }

    fun setTitleAppearance(@StyleRes resId: Int) {
        TextViewCompat.setTextAppearance(findViewById<TextView>(R.id.selector_title), resId)
    }

    fun setTitleColor(color: ColorStateList?) {
        color?.let {
            findViewById<TextView>(R.id.selector_title).setTextColor(it)
        }
    }

}
