/*
 * Builds a bottom-sheet menu: it inflates a header, an item list and a progress view, styles the
 * header from XML attributes, and turns each added MenuItem into a row view. Item styling (text
 * appearance, colors, padding, divider color) lives in private fields that MenuItem subclasses
 * read inside createView, so it affects only rows added after it is set. Taps on IconItem and
 * SwitchItem rows go to the shared itemClickAction, while BottomSheetMenuItemAction rows run their
 * own action with the menu. dismiss only invokes dismissAction, and setLoading swaps the content
 * for the progress view.
 */
package org.lansaza.lib.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import org.lansaza.lib.R
import org.lansaza.lib.extensions.dpToPx
import org.lansaza.lib.extensions.resolveText

@SuppressLint("DefaultLocale")
class BottomSheetMenu @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    @StyleRes
    private var textAppearance: Int = 0

    /**
     * Read by IconItem and BottomSheetMenuItemAction rows when addItem builds them.
     */
    @StyleRes
    private var itemTextAppearance: Int = 0

    /**
     * Used both as the icon tint and as the title color of each row.
     */
    @ColorInt
    private var itemTextColor: Int = Color.WHITE

    @StyleRes
    private var itemTextSuffixAppearance: Int = 0

    @ColorInt
    private var textColor: Int = Color.LTGRAY

    /**
     * Applied to both sides of every row, divider rows included.
     */
    private var itemContentPaddingVertical: Int = 0
    private var itemContentPaddingHorizontal: Int = 0
    /**
     * Receives the tapped IconItem or SwitchItem; BottomSheetMenuItemAction rows never call it.
     */
    var itemClickAction: ((IconItem) -> Unit)? = null
    /**
     * Run by dismiss(); the menu itself hides nothing.
     */
    var dismissAction: (() -> Unit)? = null

    @ColorInt
    private var dividerColor: Int = Color.LTGRAY

    init {
        // Must come before the attribute block, because every title setter looks its view up by id
        // and does nothing if it is absent.
        View.inflate(context, R.layout.k_menu_bottom_sheet, this)
        context.obtainStyledAttributes(attrs, R.styleable.BottomSheetMenu, defStyleAttr, defStyleRes).run {
            setTitleEnabled(getBoolean(R.styleable.BottomSheetMenu_menuTitleEnabled, true))
            setTitleAppearance(getResourceId(R.styleable.BottomSheetMenu_menuTitleAppearance, 0))
            // The default 0 makes setTitleColor keep the layout's color, whereas the subtitle
            // default WHITE below is always applied.
            setTitleColor(getColor(R.styleable.BottomSheetMenu_menuTitleColor, 0))
            // A missing attribute gives 0, which still overwrites the title's top and bottom
            // padding.
            setTitlePaddingVertical(getDimensionPixelSize(R.styleable.BottomSheetMenu_menuTitlePaddingVertical, 0))
            setTitlePaddingHorizontal(getDimensionPixelSize(R.styleable.BottomSheetMenu_menuTitlePaddingHorizontal, 0))
            setTitle(getString(R.styleable.BottomSheetMenu_menuTitle))
            setSubTitleAppearance(getResourceId(R.styleable.BottomSheetMenu_menuSubTitleAppearance, 0))
            setSubTitleColor(getColor(R.styleable.BottomSheetMenu_menuSubTitleColor, Color.WHITE))
            setSubTitle(getString(R.styleable.BottomSheetMenu_menuSubTitle))
            itemTextAppearance = getResourceId(R.styleable.BottomSheetMenu_menuItemAppearance, 0)
            itemTextSuffixAppearance = getResourceId(R.styleable.BottomSheetMenu_menuItemSuffixAppearance, 0)
            itemTextColor = getColor(R.styleable.BottomSheetMenu_menuItemColor, Color.WHITE)
            itemContentPaddingVertical = getDimensionPixelSize(R.styleable.BottomSheetMenu_menuItemPaddingVertical, 0)
            itemContentPaddingHorizontal = getDimensionPixelSize(R.styleable.BottomSheetMenu_menuItemPaddingHorizontal, 0)
            // A missing attribute keeps the light-gray field default.
            dividerColor = getColor(R.styleable.BottomSheetMenu_menuDividerColor, dividerColor)
            // The TypedArray must not be read after recycle, so every value is copied out first.
            recycle()
        }
    }

    fun setDividerColor(@ColorInt color: Int) {
        dividerColor = color
    }

    fun setItemContentPaddingHorizontal(value: Int) {
        itemContentPaddingHorizontal = value
    }

    fun setItemContentPaddingVertical(value: Int) {
        itemContentPaddingVertical = value
    }

    fun setItemTextAppearance(@StyleRes resId: Int) {
        itemTextAppearance = resId
    }

    fun setItemTextColor(@ColorInt color: Int) {
        itemTextColor = color
    }

    fun setItemTextSuffixAppearance(@StyleRes resId: Int) {
        itemTextSuffixAppearance = resId
    }

    /**
     * The row is built now from the current styling fields; if the item container is missing, the
     * item is dropped.
     */
    fun addItem(item: MenuItem) {
        findViewById<LinearLayout>(R.id.bottom_sheet_menu_items)?.addView(item.createView(context, this),
            itemLayoutParams)
    }

    fun dismiss() {
        dismissAction?.invoke()
    }

    // Shows the progress indicator in place of the menu content while loading
    fun setLoading(value: Boolean) {
        // For example, setLoading(true) makes content GONE and progress VISIBLE; false reverses
        // both.
        findViewById<View>(R.id.bottom_sheet_menu_content)?.visibility = if (value) View.GONE else View.VISIBLE
        findViewById<View>(R.id.bottom_sheet_menu_progress)?.visibility = if (value) View.VISIBLE else View.GONE
    }

    fun setSubTitle(text: String?) {
        findViewById<AppCompatTextView>(R.id.bottom_sheet_menu_subtitle)?.text = text
    }

    fun setSubTitleAppearance(@StyleRes resId: Int) {
        // 0 means no style, so the subtitle keeps its current appearance.
        resId.takeIf { it != 0 }?.let {
            findViewById<AppCompatTextView>(R.id.bottom_sheet_menu_subtitle)?.run {
                TextViewCompat.setTextAppearance(this, it)
            }
        }
    }

    fun setSubTitleColor(@ColorInt color: Int) {
        findViewById<AppCompatTextView>(R.id.bottom_sheet_menu_subtitle)?.setTextColor(color)
    }

    fun setTitle(text: String?) {
        findViewById<AppCompatTextView>(R.id.bottom_sheet_menu_title)?.text = text
    }

    fun setTitleAppearance(@StyleRes resId: Int) {
        resId.takeIf { it != 0 }?.let {
            findViewById<AppCompatTextView>(R.id.bottom_sheet_menu_title)?.run {
                TextViewCompat.setTextAppearance(this, resId)
            }
        }
    }

    fun setTitleColor(@ColorInt color: Int) {
        // 0 (fully transparent) counts as unset, so a transparent title can't be set here.
        color.takeIf { it != 0 }?.let {
            findViewById<AppCompatTextView>(R.id.bottom_sheet_menu_title)?.setTextColor(it)
        }
    }

    fun setTitleEnabled(enabled: Boolean) {
        // Title and subtitle are always shown or hidden together.
        val visibility = if (enabled) View.VISIBLE else View.GONE
        findViewById<View>(R.id.bottom_sheet_menu_title)?.visibility = visibility
        findViewById<View>(R.id.bottom_sheet_menu_subtitle)?.visibility = visibility
    }

    fun setTitlePaddingHorizontal(padding: Int) {
        findViewById<AppCompatTextView>(R.id.bottom_sheet_menu_title)?.run {
            // Left and right are set, not start and end: padding 16 gives the title (16, top, 0,
            // bottom) and the subtitle (0, top, 16, bottom), clearing the title's right and the
            // subtitle's left padding.
            setPadding(padding, paddingTop, 0, paddingBottom)
        }
        findViewById<AppCompatTextView>(R.id.bottom_sheet_menu_subtitle)?.run {
            setPadding(0, paddingTop, padding, paddingBottom)
        }

    }

    fun setTitlePaddingVertical(padding: Int) {
        findViewById<AppCompatTextView>(R.id.bottom_sheet_menu_title)?.run {
            // Only the title changes, getting the same value above and below; the subtitle keeps
            // its padding.
            setPadding(paddingLeft, padding, paddingRight, padding)
        }
    }

    /**
     * Each call must return a new view; the menu is passed so rows can read its private styling
     * fields.
     */
    abstract class MenuItem {
        abstract fun createView(
            context: Context,
            menu: BottomSheetMenu
        ): View
    }

    class DividerItem : MenuItem() {
        override fun createView(
            context: Context,
            menu: BottomSheetMenu
        ): View {
            return DividerListItem(context).apply {
                // A 16 dp minimum height around a 1 dp line, both converted with dpToPx.
                minimumHeight = 16.dpToPx().toInt()
                setDividerHeight(1.dpToPx())
                setDividerColor(menu.dividerColor)
                setPadding(menu.itemContentPaddingHorizontal,
                    menu.itemContentPaddingVertical,
                    menu.itemContentPaddingHorizontal,
                    menu.itemContentPaddingVertical)
            }
        }
    }

    /**
     * itemId is not read while building the row; it is only carried for the click listener.
     */
    open class IconItem(
        @DrawableRes val iconResId: Int,
        @StringRes val textResId: Int? = null,
        val text: String? = null,
        @StringRes val descResId: Int? = null,
        val desc: CharSequence? = null,
        @IdRes val itemId: Int = 0
    ) : MenuItem() {
        override fun createView(
            context: Context,
            menu: BottomSheetMenu
        ): View = IconListItem(context).apply {
            // Turned off first, then recomputed below, so the description shows only when
            // descResId or desc is given.
            textEnabled = false
            title = context.resolveText(textResId, this@IconItem.text)
            setIcon(iconResId, color = menu.itemTextColor)
            setTitleAppearance(menu.itemTextAppearance)
            setItemSuffixAppearance(menu.itemTextSuffixAppearance)
            setTitleColor(menu.itemTextColor)
            setContentPaddingVertical(menu.itemContentPaddingVertical)
            setContentPaddingHorizontal(menu.itemContentPaddingHorizontal)
            textEnabled = descResId != null || desc != null
            descResId?.let { text = context.getString(it) }
            // Runs after the resource lookup, so desc wins when both are set.
            desc?.let { text = it }
            // Passes this IconItem, so a listener can tell rows apart by identity or itemId.
            onClickAction = { menu.itemClickAction?.invoke(this@IconItem) }
        }
    }

    /**
     * isChecked is read once, when the row is built.
     */
    data class BottomSheetMenuItemAction(
        @DrawableRes val iconResId: Int? = null,
        @StringRes val textResId: Int? = null,
        val text: CharSequence? = null,
        @StringRes val descResId: Int? = null,
        val desc: CharSequence? = null,
        val suffix: CharSequence? = null,
        val isRadioButton: Boolean = false,
        val isCheckBox: Boolean = false,
        var isChecked: Boolean = false,
        val action: ((BottomSheetMenu) -> Unit)? = null
    ) : MenuItem() {
        override fun createView(
            context: Context,
            menu: BottomSheetMenu
        ): View = IconListItem(context).apply {
            textEnabled = false
            title = context.resolveText(textResId, this@BottomSheetMenuItemAction.text)
            // A null suffix becomes an empty string.
            suffix = this@BottomSheetMenuItemAction.suffix ?: ""
            setIcon(iconResId, color = menu.itemTextColor)
            setTitleAppearance(menu.itemTextAppearance)
            setTextAppearance(menu.textAppearance)
            setItemSuffixAppearance(menu.itemTextSuffixAppearance)
            setTitleColor(menu.itemTextColor)
            setTextColor(menu.textColor)
            // The description is styled by the menu's textAppearance and textColor fields set just
            // above.
            textEnabled = descResId != null || desc != null
            descResId?.let { text = context.getString(it) }
            desc?.let { text = it }
            setContentPaddingVertical(menu.itemContentPaddingVertical)
            setContentPaddingHorizontal(menu.itemContentPaddingHorizontal)
            // The action gets the menu, so it can call dismiss or setLoading.
            onClickAction = { action?.invoke(menu) }
            setRadioButton(isRadioButton)
            setCheckBox(isCheckBox)
            // Applied after the radio-button and checkbox modes are chosen.
            setChecked(this@BottomSheetMenuItemAction.isChecked)
        }
    }

    class SwitchItem(
        @DrawableRes iconResId: Int,
        @StringRes textResId: Int? = null,
        text: String? = null,
        @IdRes id: Int = 0,
        val checked: Boolean = false
    ) : IconItem(iconResId, textResId = textResId, text = text, itemId = id) {
        /**
         * Reuses the IconItem row and then reconfigures it; the cast holds because
         * IconItem.createView builds an IconListItem.
         */
        override fun createView(
            context: Context,
            menu: BottomSheetMenu
        ): View = super.createView(context, menu).also {
            (it as IconListItem).run {
                setSwitch(true)
                setChecked(checked)
                // SwitchItem passes no description, so this keeps the description hidden.
                textEnabled = false
                // Replaces the IconItem click handler: toggle runs before the shared listener, and
                // the checked property keeps its constructor value.
                onClickAction = {
                    toggle()
                    menu.itemClickAction?.invoke(this@SwitchItem)
                }
            }
        }
    }

    /**
     * A getter, so each added row gets its own full-width, wrap-content params.
     */
    private val itemLayoutParams: LayoutParams
        get() = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
}
