/*
 * A row view that combines an icon, title, suffix, description text, a progress bar and an
 * optional switch, check box or radio button, all inflated from one layout into this FrameLayout.
 * Every property and setter looks up its child view by id on each call instead of caching it, so
 * they all depend on the inflation done first in init. The init block reads the IconListItem
 * styled attributes and applies them through the same setters the public API exposes, then
 * attaches one click listener to the content container. A click runs onClickAction and then
 * forwards to any listener set on the item itself, while the Checkable methods read or drive the
 * three controls together.
 */
package org.lansaza.lib.widget

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.Switch
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.ContentLoadingProgressBar
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat

import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.radiobutton.MaterialRadioButton

import org.lansaza.lib.R
import org.lansaza.lib.extensions.capitalizeFirst
import org.lansaza.lib.extensions.getDrawableAttr
import org.lansaza.lib.extensions.getFloatAttr
import org.lansaza.lib.extensions.toTitleCase

/**
 * onClickAction is the first handler run on a content click; setCheckBox(true) and setSwitch(true)
 * overwrite it with toggle(), so a value passed here is replaced if either control is enabled.
 */
@SuppressLint("DefaultLocale")
class IconListItem @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0,
    var onClickAction: (() -> Unit)? = null
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes), Checkable {

    /**
     * Backing flag for isActive, kept on its own because setOnClickListener also changes the
     * content view's clickable state, so that state cannot serve as the record.
     */
    private var active = true
    /**
     * Read from the theme's disabledAlpha on first use only, so a disabled content container fades
     * to the theme's opacity rather than to a fixed value.
     */
    private val disabledAlpha: Float by lazy {
        context.getFloatAttr(android.R.attr.disabledAlpha)
    }

    var title: CharSequence
        get() = findViewById<TextView>(R.id.list_item_title).text
        set(value) {
            findViewById<TextView>(R.id.list_item_title).text = value
        }

    fun setTitle(@StringRes value: Int) {
        findViewById<TextView>(R.id.list_item_title).setText(value)
    }

    var suffix: CharSequence
        get() = findViewById<TextView>(R.id.list_item_suffix).text
        set(value) {
            findViewById<TextView>(R.id.list_item_suffix).apply {
                text = value
                // Blank means empty or whitespace only, so a suffix of "  " hides the view
                // entirely and it takes up no space.
                isGone = value.isBlank()
            }
        }

    var text: CharSequence
        get() = findViewById<TextView>(R.id.list_item_text).text
        set(value) {
            findViewById<TextView>(R.id.list_item_text).text = value
        }

    var descMaxLines: Int
        get() = findViewById<TextView>(R.id.list_item_text).maxLines
        set(value) {
            findViewById<TextView>(R.id.list_item_text).maxLines = value
        }

    var leftControlVisibility: Int
        get() = findViewById<View>(R.id.list_item_control_left).visibility
        set(value) {
            findViewById<View>(R.id.list_item_control_left).visibility = value
        }

    /**
     * Only visibility changes here; the bar's show and hide methods, with their delays, are not
     * used.
     */
    var showProgressBar: Boolean
        get() = findViewById<ContentLoadingProgressBar>(R.id.list_item_progress).isVisible
        set(value) {
            findViewById<ContentLoadingProgressBar>(R.id.list_item_progress).isVisible = value
        }

    var textEnabled: Boolean
        get() = findViewById<TextView>(R.id.list_item_text).isVisible
        set(value) {
            findViewById<TextView>(R.id.list_item_text).isVisible = value
        }

    var isContentEnabled: Boolean
        get() = findViewById<ConstraintLayout>(R.id.list_item_content).isEnabled
        set(value) {
            // Disabling both turns off the container's enabled state and dims it to disabledAlpha;
            // enabling restores full opacity 1.0.
            findViewById<ConstraintLayout>(R.id.list_item_content).apply {
                isEnabled = value
                alpha = if (value) 1.0f else disabledAlpha
            }
        }

    val isCheckBoxVisible: Boolean
        get() = findViewById<MaterialCheckBox>(R.id.list_item_check_box_button).isVisible

    val isRadioButtonVisible: Boolean
        get() = findViewById<MaterialRadioButton>(R.id.list_item_radio_button).isVisible

    val isSwitchVisible: Boolean
        get() = findViewById<Switch>(R.id.list_item_switch).isVisible

    var isActive: Boolean
        get() = active
        set(value) {
            active = value
            findViewById<ConstraintLayout>(R.id.list_item_content).apply {
                isClickable = value
                isFocusable = value
                this.background =
                    if (value) this@IconListItem.context.getDrawableAttr(R.attr.selectableItemBackground) else ColorDrawable(
                        Color.TRANSPARENT
                    )
            }
        }

    init {
        // Inflation comes first because every findViewById below depends on the inflated children.
        View.inflate(context, R.layout.k_icon_list_item, this)
        context.obtainStyledAttributes(attrs, R.styleable.IconListItem, defStyleAttr, defStyleRes)
            .apply {
                (findViewById<TextView>(R.id.list_item_title))?.apply {
                    // -1 marks an unset resource attribute, so a missing appearance leaves the
                    // layout's own style in place.
                    getResourceId(R.styleable.IconListItem_itemTitleAppearance, -1)
                        .takeIf { it != -1 }?.let {
                            setTitleAppearance(it)
                        }
                    getColorStateList(R.styleable.IconListItem_itemTitleColor)?.let {
                        setTextColor(it)
                    }
                    getString(R.styleable.IconListItem_itemTitle)?.let {
                        text = it.capitalizeFirst()
                    }
                }
                (findViewById<TextView>(R.id.list_item_suffix))?.apply {
                    getResourceId(R.styleable.IconListItem_itemSuffixAppearance, -1)
                        .takeIf { it != -1 }?.let {
                            setItemSuffixAppearance(it)
                        }

                    getColorStateList(R.styleable.IconListItem_itemSuffixColor)?.let {
                        setTextColor(it)
                    }
                    getString(R.styleable.IconListItem_itemSuffix)?.let {
                        // The suffix is title-cased, while title and text only get their first
                        // letter capitalized.
                        text = it.toTitleCase()
                    }
                }
                (findViewById<TextView>(R.id.list_item_text))?.apply {
                    getResourceId(R.styleable.IconListItem_itemTextAppearance, -1)
                        .takeIf { it != -1 }?.let {
                            // Qualified so it goes through the item's TextViewCompat-based
                            // setTextAppearance, which styles this same description view, instead
                            // of the TextView's own method.
                            this@IconListItem.setTextAppearance(it)
                        }
                    getColorStateList(R.styleable.IconListItem_itemTextColor)?.let {
                        setTextColor(it)
                    }
                    // Neither property exists on TextView, so these resolve to the item's
                    // textEnabled and descMaxLines; the description is shown by default and wraps
                    // to at most 3 lines unless the attributes say otherwise.
                    textEnabled = getBoolean(R.styleable.IconListItem_itemTextEnabled, true)
                    descMaxLines = getInt(R.styleable.IconListItem_itemTextMaxLines, 3)
                    getString(R.styleable.IconListItem_itemText)?.let {
                        text = it.capitalizeFirst()
                    }
                }
                (findViewById<AppCompatImageView>(R.id.list_item_icon))?.apply {
                    // A size of 0 counts as unset; a non-zero dimension such as 24.5 px is
                    // truncated to 24 and used for both width and height.
                    getDimension(R.styleable.IconListItem_itemIconSize, 0f)
                        .takeIf { it != 0f }
                        ?.toInt()
                        ?.let {
                            layoutParams.width = it
                            layoutParams.height = it
                            // Reassigning the same params object makes the view request a new
                            // layout, so the changed size takes effect.
                            layoutParams = layoutParams
                        }
                    getResourceId(R.styleable.IconListItem_itemIcon, -1)
                        .takeIf { it != -1 }?.let {
                            setImageResource(it)
                        }
                    // Colour 0 counts as unset, so fully transparent cannot be chosen here; any
                    // other colour tints both the icon and the progress bar.
                    getColor(R.styleable.IconListItem_itemIconColor, 0)
                        .takeIf { it != 0 }?.let {
                            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(it))
                            setProgressColor(it)
                        }
                }
                setContentPaddingVertical(
                    getDimension(R.styleable.IconListItem_itemContentPaddingVertical, 0f)
                        .toInt()
                )
                setContentPaddingHorizontal(
                    getDimension(R.styleable.IconListItem_itemContentPaddingHorizontal, 0f)
                        .toInt()
                )
                // itemType 1 shows the radio button, 2 the progress bar, 3 the check box and 4 the
                // switch; 0 or any other value adds no control.
                when (getInt(R.styleable.IconListItem_itemType, 0)) {
                    1 -> setRadioButton(true)
                    2 -> showProgressBar = true
                    3 -> setCheckBox(true)
                    4 -> setSwitch(true)
                }
                if (!getBoolean(R.styleable.IconListItem_itemActive, true)) {
                    isActive = false
                }
                if (getBoolean(R.styleable.IconListItem_itemChecked, false)) {
                    isChecked = true
                }
                recycle()
            }
        findViewById<ConstraintLayout>(R.id.list_item_content).setOnClickListener {
            onContentClicked(
                it
            )
        }
        // The click listener made the content clickable again, so an inactive item is set inactive
        // once more.
        if (!active) isActive = false
    }

    /**
     * The view argument is not read; the item's own action runs first, then any listener set on
     * the IconListItem itself is invoked, so outside code can call setOnClickListener on the item.
     */
    private fun onContentClicked(view: View) {
        onClickAction?.invoke()
        if (hasOnClickListeners()) {
            callOnClick()
        }
    }

    /**
     * Only the first visible control counts, in the order switch, check box, radio button; with
     * none visible the item reports unchecked even if a hidden control holds a checked state.
     */
    override fun isChecked(): Boolean {
        return when {
            isSwitchVisible -> findViewById<Switch>(R.id.list_item_switch).isChecked
            isCheckBoxVisible -> findViewById<MaterialCheckBox>(R.id.list_item_check_box_button).isChecked
            isRadioButtonVisible -> findViewById<MaterialRadioButton>(R.id.list_item_radio_button).isChecked
            else -> false
        }
    }

    /**
     * All three controls are written whether visible or not, so showing a different control later
     * keeps the same checked state.
     */
    override fun setChecked(checked: Boolean) {
        findViewById<Switch>(R.id.list_item_switch).isChecked = checked
        findViewById<MaterialRadioButton>(R.id.list_item_radio_button).isChecked = checked
        findViewById<MaterialCheckBox>(R.id.list_item_check_box_button).isChecked = checked
    }

    /**
     * Each control toggles from its own state, so the three stay in step only if they were in step
     * before.
     */
    override fun toggle() {
        findViewById<Switch>(R.id.list_item_switch).toggle()
        findViewById<MaterialRadioButton>(R.id.list_item_radio_button).toggle()
        findViewById<MaterialCheckBox>(R.id.list_item_check_box_button).toggle()
    }

    /**
     * The flag is copied to title, text and icon so their selector colours follow the row; the
     * suffix is not updated.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        findViewById<TextView>(R.id.list_item_title).isSelected = isSelected
        findViewById<TextView>(R.id.list_item_text).isSelected = isSelected
        findViewById<AppCompatImageView>(R.id.list_item_icon).isSelected = isSelected
    }

    fun setContentPadding(left: Int, top: Int, right: Int, bottom: Int) {
        findViewById<ConstraintLayout>(R.id.list_item_content).setPadding(
            left,
            top,
            right,
            bottom
        )
    }

    /**
     * Every argument is optional, but a null drawableRes clears the current image rather than
     * keeping it, so setIcon(color = c) leaves no icon and only the progress bar tint shows. An
     * animated drawable is started right after it is set.
     */
    fun setIcon(
        @DrawableRes drawableRes: Int? = null,
        @ColorInt color: Int? = null,
        @DimenRes sizeRes: Int? = null
    ) {
        (findViewById<AppCompatImageView>(R.id.list_item_icon))?.apply {
            drawableRes?.let {
                setImageResource(it)
            } ?: setImageDrawable(null)
            color?.let {
                ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(it))
                setProgressColor(it)
            }
            sizeRes?.let {
                val size = resources.getDimension(it).toInt()
                layoutParams.width = size
                layoutParams.height = size
                layoutParams = layoutParams
            }
            drawable?.let {
                if (it is Animatable) {
                    it.start()
                }
            }
        }
    }

    /**
     * Showing the check box replaces onClickAction with toggle(), so a tap anywhere on the row
     * flips it; hiding it leaves the action as it was.
     */
    fun setCheckBox(value: Boolean) {
        findViewById<MaterialCheckBox>(R.id.list_item_check_box_button).isVisible = value
        if (value) {
            onClickAction = {
                toggle()
            }
        }
    }

    /**
     * Left and right get the new value while top and bottom keep the container's current padding;
     * after setContentPaddingVertical(8) and then this with 16, the padding is 16, 8, 16, 8.
     */
    fun setContentPaddingHorizontal(padding: Int) {
        findViewById<ConstraintLayout>(R.id.list_item_content).apply {
            setContentPadding(padding, paddingTop, padding, paddingBottom)
        }
    }

    fun setContentPaddingVertical(padding: Int) {
        findViewById<ConstraintLayout>(R.id.list_item_content).apply {
            setContentPadding(paddingLeft, padding, paddingRight, padding)
        }
    }

    fun setItemSuffixAppearance(@StyleRes styleRes: Int) {
        findViewById<TextView>(R.id.list_item_suffix).apply {
            TextViewCompat.setTextAppearance(this, styleRes)
        }
    }

    /**
     * A null colour leaves the bar's tint unchanged; SRC_ATOP paints the colour over the bar's own
     * pixels while keeping their shape.
     */
    fun setProgressColor(@ColorInt color: Int?) {
        color?.let {
            findViewById<ContentLoadingProgressBar>(R.id.list_item_progress).apply {
                indeterminateTintList = ColorStateList.valueOf(it)
                indeterminateTintMode = PorterDuff.Mode.SRC_ATOP
            }
        }
    }

    /**
     * Unlike setCheckBox and setSwitch, this leaves onClickAction unchanged.
     */
    fun setRadioButton(value: Boolean) {
        findViewById<MaterialRadioButton>(R.id.list_item_radio_button).isVisible = value
    }

    fun setSwitch(value: Boolean) {
        findViewById<Switch>(R.id.list_item_switch).isVisible = value
        if (value) {
            onClickAction = {
                toggle()
            }
        }
    }

    /**
     * Styles the description view, not the title; setTitleAppearance and setItemSuffixAppearance
     * cover the other two text views.
     */
    fun setTextAppearance(@StyleRes styleRes: Int) {
        findViewById<TextView>(R.id.list_item_text).let {
            TextViewCompat.setTextAppearance(it, styleRes)
        }
    }

    /**
     * Sets a single colour on the description, replacing any ColorStateList that itemTextColor
     * applied.
     */
    fun setTextColor(@ColorInt color: Int) {
        findViewById<TextView>(R.id.list_item_text).setTextColor(color)
    }

    fun setTitleAppearance(@StyleRes styleRes: Int) {
        findViewById<TextView>(R.id.list_item_title).let {
            TextViewCompat.setTextAppearance(it, styleRes)
        }
    }

    fun setTitleColor(@ColorInt color: Int) {
        findViewById<TextView>(R.id.list_item_title).setTextColor(color)
    }
}
