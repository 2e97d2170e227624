/*
 * Builds a card from an inflated layout holding a title, a description, an icon and a switch, and
 * keeps almost no state of its own: the getters and setters look the child view up by id and read
 * or write it directly. The init block applies the XML attributes through the same setters a
 * caller can use, then routes clicks on the content layout through onCardClicked. In switch mode a
 * click toggles the switch before any click listener set on the card runs, so that listener sees
 * the new checked state.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.ImageViewCompat
import androidx.core.widget.TextViewCompat
import com.google.android.material.switchmaterial.SwitchMaterial
import org.lansaza.lib.R
import org.lansaza.lib.extensions.capitalizeFirst
import org.lansaza.lib.extensions.getDrawableAttr

/**
 * Custom [androidx.cardview.widget.CardView] to display a switch, text and an icon.
 */
class CheckableIconActionCard @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr), Checkable {

    /**
     * Mirrors the last value passed to setActive; it starts true, and the init block sets it false
     * only when cardActive is false.
     */
    private var active = true

    /**
     * Runs first on each click of the content layout; setCheckBox(true) sets it to toggle, and
     * setCheckBox(false) leaves whatever was already there.
     */
    var onClickAction: (() -> Unit)? = null

    val text: CharSequence
        get() = findViewById<TextView>(R.id.card_desc).text

    val textMaxLines: Int
        get() = findViewById<TextView>(R.id.card_desc).maxLines

    val title: CharSequence
        get() = findViewById<TextView>(R.id.card_text).text

    override fun isChecked(): Boolean =
        findViewById<SwitchMaterial>(R.id.card_switch).isChecked

    val isActive: Boolean
        get() = active

    val isCheckBoxVisible: Boolean
        get() = findViewById<SwitchMaterial>(R.id.card_switch).visibility == View.VISIBLE

    init {
        // Inflation must come first, since every findViewById below and in the getters and setters
        // expects the layout's children attached to this card.
        View.inflate(context, R.layout.k_checkable_icon_action_card, this)
        context.obtainStyledAttributes(attrs, R.styleable.CheckableIconActionCard)
            .apply {
                findViewById<TextView>(R.id.card_text)?.also {

                    // -1 marks the attribute as unset, so no appearance is applied and the
                    // layout's own style stays.
                    val titleAppearance = getResourceId(
                        R.styleable.CheckableIconActionCard_cardTitleAppearance,
                        -1
                    )
                    if (titleAppearance != -1) {
                        // The appearance is applied before the explicit color, so a cardTitleColor
                        // overrides the appearance's text color.
                        setTitleAppearance(titleAppearance)
                    }

                    // 0 is the unset default, so a color whose ARGB value is 0 is treated as not
                    // given and the current color stays.
                    val titleColor = getColor(R.styleable.CheckableIconActionCard_cardTitleColor, 0)
                    if (titleColor != 0) {
                        it.setTextColor(titleColor)
                    }

                    getString(R.styleable.CheckableIconActionCard_cardTitle)?.also { title ->
                        it.text = title.capitalizeFirst()
                    }
                }

                findViewById<TextView>(R.id.card_desc)?.also {
                    val textAppearance = getResourceId(
                        R.styleable.CheckableIconActionCard_cardTextAppearance,
                        -1
                    )
                    if (textAppearance != -1) {
                        setTextAppearance(textAppearance)
                    }

                    val textColor = getColor(R.styleable.CheckableIconActionCard_cardTextColor, 0)
                    if (textColor != 0) {
                        it.setTextColor(textColor)
                    }

                    // Falls back to 3 lines when cardTextMaxLines is absent.
                    setTextMaxLines(getInt(R.styleable.CheckableIconActionCard_cardTextMaxLines, 3))

                    getString(R.styleable.CheckableIconActionCard_cardText)?.also { text ->
                        it.text = text.capitalizeFirst()
                    }
                }

                findViewById<AppCompatImageView>(R.id.card_icon)?.also {

                    // A dimension of 0 keeps the layout's size; otherwise the value is cut to
                    // whole pixels, 24.6 becoming 24, and used for both width and height.
                    getDimension(R.styleable.CheckableIconActionCard_cardIconSize, 0f)
                        .takeIf { size -> size != 0f }
                        ?.let { size ->
                            val sizePixel = size.toInt()
                            it.layoutParams = it.layoutParams.apply {
                                height = sizePixel
                                width = sizePixel
                            }
                        }

                    getResourceId(R.styleable.CheckableIconActionCard_cardIcon, -1)
                        .takeIf { iconId -> iconId != -1 }
                        ?.let(it::setImageResource)

                    // The color is wrapped in a single-state ColorStateList, so the icon is tinted
                    // the same in every state.
                    getColor(R.styleable.CheckableIconActionCard_cardIconColor, 0)
                        .takeIf { color -> color != 0 }
                        ?.let(ColorStateList::valueOf)
                        ?.let { color -> ImageViewCompat.setImageTintList(it, color) }
                }

                // Only mode 1 changes anything: it shows the switch and makes clicks toggle it;
                // any other value leaves the switch as the layout has it.
                val cardMode = getInt(R.styleable.CheckableIconActionCard_cardMode, 0)
                if (cardMode == 1) {
                    setCheckBox(true)
                }

                val cardIsActive = getBoolean(R.styleable.CheckableIconActionCard_cardActive, true)
                if (!cardIsActive) {
                    setActive(false)
                }

                // Writes through setChecked to the switch; false is the default and is never
                // written.
                val cardIsChecked = getBoolean(R.styleable.CheckableIconActionCard_cardChecked, false)
                if (cardIsChecked) {
                    isChecked = true
                }

                // Recycles the typed array once every attribute has been read; it must not be used
                // after this.
                recycle()
            }
        // The listener sits on the content layout rather than the card, so clicks reach
        // onCardClicked, which forwards them to listeners set on the card.
        findViewById<ConstraintLayout>(R.id.card_content).setOnClickListener {
            onCardClicked(this, it)
        }
    }

    private fun onCardClicked(card: CheckableIconActionCard, @Suppress("UNUSED_PARAMETER") view: View) {
        card.onClickAction?.invoke()
        // callOnClick runs only when the card has its own listener and always after onClickAction,
        // so in switch mode that listener sees the toggled state.
        if (card.hasOnClickListeners()) {
            card.callOnClick()
        }
    }

    /**
     * Every argument defaults to null: a null resource clears the drawable, while a null color or
     * size leaves the current tint or size, so setIcon() alone removes the icon; an Animatable
     * drawable is started at the end.
     */
    fun setIcon(@DrawableRes toResource: Int? = null, @ColorInt color: Int? = null, @DimenRes size: Int? = null) {
        findViewById<AppCompatImageView>(R.id.card_icon)?.also {
            toResource?.also { id -> it.setImageResource(id) } ?: run { it.setImageDrawable(null) }
            color?.also { iconColor -> ImageViewCompat.setImageTintList(it, ColorStateList.valueOf(iconColor)) }
            size?.also { idDimen ->
                val pixelSize = resources.getDimension(idDimen).toInt()
                it.layoutParams = it.layoutParams.apply {
                    height = pixelSize
                    width = pixelSize
                }
            }
            (it.drawable as? Animatable)?.start()
        }
    }

    /**
     * Turning the card off swaps the content background for transparent, dropping the selectable
     * ripple; turning it on restores the theme's selectableItemBackground.
     */
    fun setActive(value: Boolean) {
        active = value
        isClickable = value
        isFocusable = value
        val drawable = if (!value) {
            ColorDrawable(Color.TRANSPARENT)
        } else {
            context.getDrawableAttr(R.attr.selectableItemBackground)
        }
        findViewById<ConstraintLayout>(R.id.card_content).background = drawable
    }

    fun setCheckBox(value: Boolean) {
        // GONE rather than INVISIBLE, so a hidden switch takes no space in the layout.
        findViewById<SwitchMaterial>(R.id.card_switch).visibility = if (value) View.VISIBLE else View.GONE
        if (value) {
            onClickAction = ::toggle
        }
    }

    override fun setChecked(value: Boolean) {
        findViewById<SwitchMaterial>(R.id.card_switch).isChecked = value
    }

    fun setText(value: CharSequence) {
        findViewById<TextView>(R.id.card_desc).text = value
    }

    fun setTextAppearance(@StyleRes res: Int) {
        TextViewCompat.setTextAppearance(findViewById(R.id.card_desc), res)
    }

    fun setTextMaxLines(value: Int) {
        findViewById<TextView>(R.id.card_desc).maxLines = value
    }

    fun setTitle(@StringRes value: Int) {
        findViewById<TextView>(R.id.card_text).setText(value)
    }

    fun setTitle(value: CharSequence) {
        findViewById<TextView>(R.id.card_text).text = value
    }

    fun setTitleAppearance(@StyleRes res: Int) {
        TextViewCompat.setTextAppearance(findViewById(R.id.card_text), res)
    }

    /**
     * Uses the switch's own toggle, which is also what onClickAction runs in switch mode.
     */
    override fun toggle() {
        findViewById<SwitchMaterial>(R.id.card_switch).toggle()
    }
}
