/*
 * Builds each of the library's custom views the way a layout would, with `inflate` passing string
 * attribute values through the inflater, and drives them with synthetic touches, text and state
 * changes. Results are printed one line per part through `report`. All timing goes through
 * `settle`, which advances Robolectric's main-looper clock, so posted and delayed work runs only
 * when a step idles the looper. A view must either be placed in the activity with `shown` or given
 * a size with `sized` before `tapOn` or `drawn` are used, because both read its width and height.
 * Native graphics mode makes pixels read from drawn bitmaps reflect real rendering.
 */
package org.lansaza.example

import android.app.ProgressDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mikepenz.iconics.Iconics
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.app.ShowSnackBarRunnable
import org.lansaza.lib.R
import org.lansaza.lib.dialogs.ProgressTask
import org.lansaza.lib.icons.KTypeface
import org.lansaza.lib.widget.AdvancedBottomSheetBehavior
import org.lansaza.lib.widget.AdvancedViewPager
import org.lansaza.lib.widget.AutoNotifier
import org.lansaza.lib.widget.BottomSheetMenu
import org.lansaza.lib.widget.CheckableIconActionCard
import org.lansaza.lib.widget.CheckerboardDrawable
import org.lansaza.lib.widget.ColorPickerWheelView
import org.lansaza.lib.widget.ColorSliderView
import org.lansaza.lib.widget.DebouncedEditText
import org.lansaza.lib.widget.DividerListItem
import org.lansaza.lib.widget.ElasticSliderView
import org.lansaza.lib.widget.IconListItem
import org.lansaza.lib.widget.ListDividerView
import org.lansaza.lib.widget.LoopVideoView
import org.lansaza.lib.widget.PositionDecoration
import org.lansaza.lib.widget.SelectionEditText
import org.lansaza.lib.widget.TextSearchView
import org.lansaza.lib.widget.TwoLinesSelectorView
import org.lansaza.lib.widgets.SwitchIconListItem
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The library's example, run under Robolectric: its parts are built as the program builds them
 * (the custom views from their XML attributes in an activity), fed input, and what they report is
 * printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LibraryExample {

    @Test
    fun run() {
        views()
        utilities()
    }
}

/**
 * One activity serves every view, and each call to `shown` replaces the previous content, so a
 * view's results must be read before the next one is shown.
 */
private fun views() {
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    println("== Views (each inflated from its XML attributes in an activity)")

    // Every tapped item's text is appended to `picked`, so the report shows the click order.
    val menu = inflate<BottomSheetMenu>(activity, R.attr.menuTitle to "Share", R.attr.menuSubTitle to "3 apps")
    val picked = mutableListOf<CharSequence?>()
    menu.itemClickAction = { picked += it.text }
    menu.addItem(BottomSheetMenu.IconItem(android.R.drawable.ic_menu_share, text = "Open"))
    menu.addItem(BottomSheetMenu.DividerItem())
    menu.addItem(BottomSheetMenu.SwitchItem(android.R.drawable.ic_menu_share, text = "Sync"))
    // Rows follow `addItem` order: index 0 is Open, 1 is the divider and 2 is Sync, so only the
    // two rows with content are tapped.
    val rows = shown(activity, menu).findViewById<LinearLayout>(R.id.bottom_sheet_menu_items)!!
    listOf(0, 2).forEach { tapOn(rows.getChildAt(it).findViewById(R.id.list_item_content)!!) }
    menu.setLoading(true)
    report("BottomSheetMenu", "title ${textOf(menu, R.id.bottom_sheet_menu_title)} / ${textOf(menu, R.id.bottom_sheet_menu_subtitle)}, " +
        "${rows.childCount} rows, taps -> $picked, Sync on ${(rows.getChildAt(2) as IconListItem).isChecked}, " +
        "loading shows progress ${menu.findViewById<View>(R.id.bottom_sheet_menu_progress)!!.visibility == View.VISIBLE}")

    // Attribute values are strings, as in XML: `cardMode` "1" and `cardActive` "false" are parsed
    // by the view itself.
    val card = inflate<CheckableIconActionCard>(activity, R.attr.cardTitle to "wi-fi only", R.attr.cardText to "saves data",
        R.attr.cardMode to "1", R.attr.cardActive to "false")
    // Read before the tap so the report can show the checked state changing.
    val before = card.isChecked
    tapOn(shown(activity, card).findViewById(R.id.card_content)!!)
    report("CheckableIconActionCard", "\"${card.title}\" / \"${card.text}\", switch shown ${card.isCheckBoxVisible}, " +
        "active ${card.isActive}, tap: checked $before -> ${card.isChecked}")

    // At 300 by 300 px the centre is (150, 150), so the first drag touches 135 px straight below
    // it. The second drag starts at the centre and ends 70 px right and 70 px up. The report reads
    // the first three recorded colours.
    val wheel = sized(inflate<ColorPickerWheelView>(activity, R.attr.colorPickerColor to "#ff0000",
        R.attr.colorPickerWheelSize to "30px", R.attr.colorPickerSatValCirclePadding to "10px"), 300, 300)
    val colors = mutableListOf<String>()
    wheel.colorChangedCallback = { colors += "hue %.0f sat %.2f val %.2f".format(it.hue, it.saturation, it.value) }
    drag(wheel, 150f to 285f)
    drag(wheel, 150f to 150f, 220f to 80f)
    report("ColorPickerWheelView", "ring below centre -> ${colors[0]}; inner centre -> ${colors[1]}; inner top right -> ${colors[2]}")

    // At 360 px wide, touches at 90 and 270 sit at a quarter and three quarters of the track. The
    // track pixel sampled at 180 is the midpoint.
    val slider = sized(inflate<ColorSliderView>(activity, R.attr.sliderColorMode to "1", R.attr.sliderSize to "20px"), 360, 24)
    val positions = mutableListOf<Float>()
    slider.positionChangedCallback = { positions += it }
    drag(slider, 90f to 10f, 270f to 10f)
    val bitmap = drawn(slider)
    report("ColorSliderView", "hue mode, touches at 90 and 270 of 360 px -> positions $positions; track colour " +
        "at 90 px ${hex(bitmap.getPixel(90, 10))}, at 180 px ${hex(bitmap.getPixel(180, 10))}")

    val input = inflate<DebouncedEditText>(activity, R.attr.debouncedInputHint to "City")
    shown(activity, input)
    val loaded = mutableListOf<String>()
    input.attach(object : DebouncedEditText.DebouncedEditTextCallback<String> {
        override fun load(text: String?) = "loaded \"$text\""
        override fun onResult(result: String) { loaded += result }
    }, activity.lifecycle)
    // The three texts are set with no looper time between them. `early` counts results after 499
    // ms, and one more millisecond then reaches the 500 ms mark.
    listOf("l", "li", "lim").forEach { input.inputText = it }
    settle(499)
    val early = loaded.size
    settle(1)
    val end = System.currentTimeMillis() + 15_000
    // Idles the looper for up to 15 s of wall-clock time, sleeping 5 ms between tries, until a
    // result arrives. If none comes, `loaded` stays empty and the report prints [].
    while (loaded.isEmpty() && System.currentTimeMillis() < end) { settle(); Thread.sleep(5) }
    report("DebouncedEditText", "hint ${input.hint}, typed l, li, lim: ${early} results before 500 ms, then $loaded")

    // Each view is sampled at its centre pixel: (50, 5) for the 100 by 10 horizontal line and (5,
    // 50) for the 10 by 100 vertical one.
    val divider = sized(inflate<DividerListItem>(activity, R.attr.dividerColor to "#ff0000", R.attr.dividerHeight to "2px"), 100, 10)
    val vertical = sized(inflate<ListDividerView>(activity, R.attr.dividerColor to "#0000ff", R.attr.dividerOrientation to "1",
        R.attr.dividerHeight to "2px"), 10, 100)
    report("DividerListItem", "horizontal line, centre pixel ${hex(drawn(divider).getPixel(50, 5))}")
    report("ListDividerView", "vertical line, centre pixel ${hex(drawn(vertical).getPixel(5, 50))}")

    val elastic = sized(inflate<ElasticSliderView>(activity, R.attr.elasticSlideCenterStrokeSize to "8px"), 200, 40)
    val slides = mutableListOf<Int>()
    elastic.onSlideCallback = { direction, _ -> slides += direction }
    // All three events share one down time so they form a single gesture. The pointer moves 70 px
    // right of 100, and `settle(1000)` holds it there for one second of looper time before the
    // finger lifts.
    val down = SystemClock.uptimeMillis()
    elastic.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100f, 20f, down))
    elastic.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 170f, 20f, down))
    settle(1000)
    elastic.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 170f, 20f, down))
    // A single-point drag is a down and an up at x = 10, left of the 100 px centre.
    drag(elastic, 10f to 20f)
    report("ElasticSliderView", "drag 70 px right held 1 s, then a tap left -> slides $slides")

    val item = inflate<IconListItem>(activity, R.attr.itemTitle to "network", R.attr.itemSuffix to "pro plan",
        R.attr.itemText to "wi-fi only", R.attr.itemType to "3")
    tapOn(shown(activity, item).findViewById(R.id.list_item_content)!!)
    // The second tap happens after the item is made inactive.
    item.isActive = false
    tapOn(item.findViewById(R.id.list_item_content)!!)
    report("IconListItem", "\"${item.title}\" \"${item.suffix}\" \"${item.text}\", check box ${item.isCheckBoxVisible}, " +
        "tap -> checked ${item.isChecked}, then inactive tap -> checked ${item.isChecked}")

    val video = inflate<LoopVideoView>(activity, R.attr.videoUri to "raw://intro")
    report("LoopVideoView", "raw://intro -> ${shadowOf(video).videoURIString}")

    // The decoration records "position/count" on every offset request and adds a 4 px bottom gap
    // to every row except the last. `distinct()` removes repeats from later layout passes.
    val list = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity) }
    val decorated = mutableListOf<String>()
    list.addItemDecoration(PositionDecoration { position, count, outRect, _ ->
        decorated += "$position/$count"
        if (position < count - 1) outRect.bottom = 4
    })
    val cities = Cities()
    list.adapter = cities
    shown(activity, list)
    cities.show(listOf("Oslo", "Lima", "Rome"))
    // Each list change is followed by `settle()` so the layout that asks for offsets runs before
    // the next list is shown.
    settle()
    cities.show(listOf("Oslo", "Rome", "Kyiv"))
    settle()
    report("PositionDecoration", "offsets asked for ${decorated.distinct()}")
    report("AutoNotifier", "[] -> [Oslo, Lima, Rome] -> [Oslo, Rome, Kyiv]: ${cities.events}")

    val edit = inflate<SelectionEditText>(activity)
    val selections = mutableListOf<String>()
    edit.setSelectionListener { start, end -> selections += "$start..$end" }
    edit.setText("sunny")
    edit.setSelection(1, 4)
    // Only the last two recorded selections are reported, which drops any produced earlier by
    // `setText`.
    report("SelectionEditText", "\"sunny\", select 1..4 -> ${selections.takeLast(2)}")

    val search = inflate<TextSearchView>(activity)
    val queries = mutableListOf<String?>()
    search.textListener = { queries += it }
    // The view is expanded first, then "rain" is set and submitted, and the close button is
    // clicked twice. Every text callback lands in `queries`.
    search.isIconified = false
    search.setQuery("rain", true)
    search.findViewById<View>(androidx.appcompat.R.id.search_close_btn)!!.let { it.performClick(); it.performClick() }
    report("TextSearchView", "type and submit \"rain\", close twice -> $queries")

    val selector = inflate<TwoLinesSelectorView>(activity, R.attr.selectorTitle to "Units", R.attr.selectorText to "Metric",
        R.attr.selectorSelected to "true")
    report("TwoLinesSelectorView", "\"${textOf(selector, R.id.selector_title)}\" / \"${textOf(selector, R.id.selector_text)}\", " +
        "selected ${selector.isSelected}, card selected ${selector.findViewById<View>(R.id.selector_card)!!.isSelected}")

    val pager = inflate<AdvancedViewPager>(activity, R.attr.swipeable to "false")
    val pages = mutableListOf<Int>()
    pager.onPageSelected = { pages += it }
    pager.adapter = Pages(3)
    shown(activity, pager)
    // With 3 pages (0 to 2), three `goToNextPage` calls each get one second of looper time for the
    // scroll to finish. The `onTouchEvent` return value shows whether a swipe gesture is taken.
    repeat(3) { pager.goToNextPage(); settle(1000) }
    report("widget.AdvancedViewPager", "3 pages, next 3 times -> selected $pages, swipe handled " +
        "${pager.onTouchEvent(event(MotionEvent.ACTION_DOWN, 5f, 5f, SystemClock.uptimeMillis()))}")
    // Fully qualified to pick the `lib.widgets` pager, not the imported `lib.widget` one of the
    // same name.
    val plainPager = inflate<org.lansaza.lib.widgets.AdvancedViewPager>(activity)
    plainPager.adapter = Pages(2)
    plainPager.currentItem = 1
    report("widgets.AdvancedViewPager", "2 pages, current ${plainPager.currentItem}, swipe handled " +
        "${plainPager.onTouchEvent(event(MotionEvent.ACTION_DOWN, 5f, 5f, SystemClock.uptimeMillis()))}")

    // Built directly from an attribute set rather than inflated. It is attached to a child that
    // fills the coordinator, since -1 is MATCH_PARENT.
    val behavior = AdvancedBottomSheetBehavior<View>(activity, attrsOf(R.attr.behavior_peekHeight to "120px",
        R.attr.behavior_hideable to "true"))
    shown(activity, CoordinatorLayout(activity).apply {
        addView(View(activity), CoordinatorLayout.LayoutParams(-1, -1).also { it.behavior = behavior })
    })
    // For each state, the behaviour is set, given one second to settle, and then asked for its
    // offset within a 600 px height.
    val heights = listOf(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.STATE_HIDDEN)
        .map { behavior.state = it; settle(1000); behavior.getOffsetPixels(600).toInt() }
    report("AdvancedBottomSheetBehavior", "peek 120 px of 600: collapsed, expanded, hidden -> $heights px")

    val checkerboard = CheckerboardDrawable().apply { cellSize = 4; setBounds(0, 0, 16, 16) }
    val board = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).also { checkerboard.draw(Canvas(it)) }
    // With 4 px cells on 16 px there are 4 by 4 cells. Each cell is sampled at its (col*4+1,
    // row*4+1) pixel and marked L when it matches cell (0, 0), otherwise D, so each row string
    // starts with L.
    report("CheckerboardDrawable", "4 px cells, first two rows: " + (0..1).joinToString(" / ") { row ->
        (0..3).joinToString("") { if (board.getPixel(it * 4 + 1, row * 4 + 1) == board.getPixel(1, 1)) "L" else "D" } })

    val switch = inflate<SwitchIconListItem>(activity)
    tapOn(shown(activity, switch))
    report("widgets.SwitchIconListItem", "tap -> checked ${switch.isChecked}")

    switch.post(ShowSnackBarRunnable(switch, "Saved"))
    // 100 ms of looper time lets the posted runnable run. If no snackbar text view exists, the
    // report shows null.
    settle(100)
    report("ShowSnackBarRunnable", "posted \"Saved\" -> snackbar shows " +
        "\"${activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text}\"")

    println("== Icon font and progress tasks")
    Iconics.init(activity)
    Iconics.registerFont(KTypeface)
    val icon = KTypeface.getIcon("kst_logo")
    // `===` checks that lookup by the "kst" key returns the registered object itself.
    report("KTypeface", "Iconics finds \"kst\": ${Iconics.findFont(activity, "kst") === KTypeface}, icon ${icon.formattedName} = " +
        "'${icon.character}', font from asset ${KTypeface.getTypeface(activity) != Typeface.DEFAULT}")
    val task = object : ProgressTask<Int, Unit, Int>(activity, org.lansaza.weather.R.string.app_name) {
        override fun doInBackground(vararg params: Int?) = params.sumOf { it ?: 0 }
    }.execute(2, 3, 4)
    // The dialog is captured right after `execute`, before the background sum is awaited.
    val dialog = ShadowDialog.getLatestDialog() as ProgressDialog
    val showing = dialog.isShowing
    // `get()` blocks until the background work returns 2 + 3 + 4 = 9. The following `settle()`
    // runs the main-thread completion before the dialog is checked again.
    val sum = task.get()
    settle()
    report("ProgressTask", "sum of 2, 3, 4 = $sum, dialog \"${shadowOf(dialog).title}\" shown $showing, then shown ${dialog.isShowing}")
}

/**
 * Adapter whose only observer records insert and remove ranges as text. Changes and moves are not
 * recorded.
 */
private class Cities : RecyclerView.Adapter<RecyclerView.ViewHolder>(), AutoNotifier {
    private var items = listOf<String>()
    val events = mutableListOf<String>()

    init {
        registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { events += "insert $start+$count" }
            override fun onItemRangeRemoved(start: Int, count: Int) { events += "remove $start+$count" }
        })
    }

    /**
     * `items` is replaced before `autoNotify`, so `getItemCount` already returns the new size when
     * notifications reach the observer.
     */
    fun show(newItems: List<String>) {
        val old = items
        items = newItems
        autoNotify(old, newItems, { a, b -> a == b })
    }

    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { (holder.itemView as TextView).text = items[position] }
}

/**
 * Each page is a TextView added to the container and also returned as its key, which is why
 * `isViewFromObject` compares by identity.
 */
private class Pages(private val count: Int) : PagerAdapter() {
    override fun getCount() = count
    override fun isViewFromObject(view: View, item: Any) = view === item
    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        TextView(container.context).apply { text = "page $position"; container.addView(this) }
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView(item as View)
}

/**
 * Turns attribute id and string value pairs into an AttributeSet, as an XML tag's attributes would
 * be.
 */
private fun attrsOf(vararg attrs: Pair<Int, String>) =
    Robolectric.buildAttributeSet().apply { attrs.forEach { addAttribute(it.first, it.second) } }.build()

/** Builds the view as a layout does: the inflater calls its XML constructor with the attributes. */
private inline fun <reified V : View> inflate(activity: AppCompatActivity, vararg attrs: Pair<Int, String>): V =
    LayoutInflater.from(activity).createView(activity, V::class.java.name, null, attrsOf(*attrs)) as V

/**
 * After replacing the content, the looper is idled so that work posted while attaching runs before
 * the caller reads the view.
 */
private fun <V : View> shown(activity: AppCompatActivity, view: V): V = view.also { activity.setContentView(it); settle() }

/**
 * Measures with exact specs and lays out at the origin. Views never shown need this so that
 * `drawn` and touch coordinates see a real size.
 */
private fun <V : View> sized(view: V, width: Int, height: Int): V = view.apply {
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(0, 0, width, height)
}

/**
 * `Bitmap.createBitmap` rejects a zero width or height, so the view must be sized or shown first.
 */
private fun drawn(view: View) = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

/**
 * The event time is now, and the down time is passed in so several events can belong to one
 * gesture.
 */
private fun event(action: Int, x: Float, y: Float, downTime: Long) =
    MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0)

/** A touch going down at the first point, through the others, and up at the last. */
private fun drag(view: View, vararg points: Pair<Float, Float>) {
    // Given one point, the gesture is a down and an up at the same place, which is how `tapOn`
    // works.
    val down = SystemClock.uptimeMillis()
    points.forEachIndexed { i, (x, y) ->
        view.dispatchTouchEvent(event(if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, down))
    }
    view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, points.last().first, points.last().second, down))
    settle()
}

/**
 * Targets the view's centre. An unlaid view has zero size, so the tap lands at (0, 0).
 */
private fun tapOn(view: View) = drag(view, view.width / 2f to view.height / 2f)

/**
 * Advances the paused main looper's clock by `millis` and runs the tasks that fall due. With 0,
 * only already-due tasks run.
 */
private fun settle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

private fun textOf(view: View, id: Int) = view.findViewById<TextView>(id)!!.text

/**
 * Prints all eight ARGB digits, so opaque red 0xffff0000 appears as #ffff0000.
 */
private fun hex(color: Int) = "#%08x".format(color)

/**
 * Left-aligns the name in 28 columns so the results line up.
 */
private fun report(name: String, text: String) = println(String.format("%-28s %s", name, text))
