/*
 * Runs the library's utilities one after another under Robolectric and prints each result through
 * line, as a name padded to a column and a value. The remote config part must run in order: a
 * temporary properties file is filled with values made by encodeSeeded, its path and the seed are
 * put in system properties before FirebaseConfig.init and the fetch, and the main looper is idled
 * before anything is read back. Later steps read what earlier ones left behind in ShadowLog, the
 * FirebaseCrashlytics instance and the system properties.
 */
package org.lansaza.example

import android.content.ComponentName
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.os.Parcel
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Base64
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.lansaza.config.ApiLevel
import org.lansaza.config.variants.AppVariant
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.TAG
import org.lansaza.lib.extensions.countryFlagEmoji
import org.lansaza.lib.extensions.decodeBase64
import org.lansaza.lib.extensions.detectUnicodeTextType
import org.lansaza.lib.extensions.encodeBase64
import org.lansaza.lib.extensions.kmhToMs
import org.lansaza.lib.extensions.md5Hash
import org.lansaza.lib.extensions.safeSubSequence
import org.lansaza.lib.extensions.scan
import org.lansaza.lib.extensions.setClickSpan
import org.lansaza.lib.extensions.setColorSpan
import org.lansaza.lib.extensions.stripNonAscii
import org.lansaza.lib.extensions.toSpannable
import org.lansaza.lib.extensions.toTitleCase
import org.lansaza.lib.firebase.AnalyticsEventHelper
import org.lansaza.lib.firebase.CrashlyticsHelper
import org.lansaza.lib.options.DayOfWeek
import org.lansaza.lib.options.Language
import org.lansaza.lib.options.RefreshRate
import org.lansaza.lib.options.TapFeedback
import org.lansaza.lib.options.Theme
import org.lansaza.lib.options.WidgetOrientation
import org.lansaza.lib.options.WidgetUpdateMode
import org.lansaza.lib.remoteconfig.FeaturedConfig
import org.lansaza.lib.remoteconfig.FirebaseConfig
import org.lansaza.lib.remoteconfig.KeyRotator
import org.lansaza.lib.remoteconfig.RemoteConfigHelper
import org.lansaza.lib.remoteconfig.XmlDefaultsConfig
import org.lansaza.lib.utils.AESHelper
import org.lansaza.lib.utils.Compression
import org.lansaza.lib.utils.CompressionHelper
import org.lansaza.lib.utils.IdGenerator
import org.lansaza.lib.utils.JsonUtils
import org.lansaza.lib.utils.LazyValue
import org.lansaza.lib.utils.PackageHelper
import org.lansaza.lib.utils.SingletonHolder
import org.lansaza.lib.utils.UnitHelper
import org.lansaza.lib.weather.WeatherPlugin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The example's own seed (the environment's, when one is set there) and its encoding of a value. */
private val seed: String get() = System.getenv("REMOTE_CONFIG_SEED") ?: "example-seed-16b"

private fun aesEncrypt(text: String, key: String): String {
    // NoPadding makes the cipher refuse input whose length is not a multiple of 16 bytes, and the
    // key must be 16, 24 or 32 bytes long for AES.
    val cipher = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES")) }
    // Rounds the length up to a multiple of 16 with trailing spaces: 14 characters become (14 +
    // 15) / 16 * 16 = 16, while 16 stay 16 and 0 stay 0.
    return Base64.encodeToString(cipher.doFinal(text.padEnd((text.length + 15) / 16 * 16, ' ').toByteArray()), Base64.NO_WRAP)
}

/**
 * Compresses, Base64-encodes, encrypts with seed, then drops the trailing '=' padding and reverses
 * the text. The steps run in that order, and seed must have an AES key length.
 */
private fun encodeSeeded(plain: String) =
    aesEncrypt(Base64.encodeToString(Compression.compress(plain), Base64.NO_WRAP), seed).trimEnd('=').reversed()

/**
 * %-22s pads the name with spaces to 22 characters, so the values line up in one column.
 */
private fun line(name: String, value: Any?) = println(String.format("%-22s %s", name, value))

/** Calls the library's utilities as an app would and prints what they give. */
fun utilities() {
    val app = RuntimeEnvironment.getApplication()
    val looper = shadowOf(Looper.getMainLooper())
    println("== Utilities")

    KLog.init("KLOG", "KWTR", Log.VERBOSE)
    line("KLog tags", KLog.tagFor(AnalyticsEventHelper::class.java) + " / " + app.TAG)
    KLog.warning("Example", "caller info")
    // last() throws if nothing was logged under the tag, so this relies on the warning just above.
    line("KLog warning", ShadowLog.getLogsForTag("Example").last().msg)
    line("crash log", FirebaseCrashlytics.getInstance().logs.last())

    // Remote config: the example's own values, served from its own source file
    val source = File.createTempFile("example-remote-config", ".properties").apply { deleteOnExit() }
    // Each value is written as one key=value line, in the properties form that the file's name
    // suggests.
    source.writeText(listOf(
        "data_alt_one_rnd=" + encodeSeeded("r0,r1,r2,r3,r4,r5"),
        "data_alt_one_main=" + encodeSeeded("main0"),
        "featured_kwgt=" + """{"entries":[{"pkg":"com.example.pro","pro":1,"title":"Pro"},{"pkg":"com.example.free","title":"Free"}]}""".encodeBase64(),
        "min_release_example=42").joinToString("\n"))
    // Both properties are set before FirebaseConfig.init and the fetch, so the values are in place
    // when those calls run.
    System.setProperty("REMOTE_CONFIG_SOURCE", source.path)
    System.setProperty("REMOTE_CONFIG_SEED", seed)
    FirebaseConfig.init(app)
    org.lansaza.lib.firebase.RemoteConfigHelper.fetchConfig(true)
    // Runs the work the fetch posted to the main looper, so the reads below see the fetched
    // values.
    looper.idle()
    line("last update", RemoteConfigHelper.getLastUpdateTime() > 0)
    line("min release", RemoteConfigHelper.getMinRelease("example"))
    val keys = KeyRotator.Builder()
        .addGroupWithOffsets("data_alt_one_rnd", "rnd1", 1, 0)
        .addGroupWithOffsets("data_alt_one_rnd", "rnd2", 1, 1)
        .addGroup("data_alt_one_main", "app")
        .build()
    // Starts with the peeked key, then appends each consumed key until consumeNext gives null. The
    // break inside the elvis ends the while loop.
    val rotation = mutableListOf("${keys.groupId}:${keys.peekNext()}")
    while (true) rotation += keys.consumeNext(true)?.let { "${keys.groupId}:$it" } ?: break
    line("key rotation", rotation)
    keys.clear()
    line("after clear", "${keys.groupId}:${keys.peekNext()}")
    // !! throws here if no config is found for the key.
    val featured = FeaturedConfig.getConfig("featured_kwgt")!!.items
    line("featured", featured.map { "${it.title}${if (it.isPro()) " (pro)" else ""}" })
    line("can show", listOf("com.example.free", "com.example.pro", app.packageName).map { FeaturedConfig.canShowPackage(app, it) })
    val defaults = object : XmlDefaultsConfig() {}.apply { init(app) }
    line("xml defaults", "${defaults.values.size} set, translation_provider='${defaults.getString("translation_provider")}'")

    AnalyticsEventHelper(app, "provider_update").setItemId("ex").setTransactionKey("abcd1234efgh", "App").setSuccess(true).logEvent()
    line("analytics", ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.last { it.startsWith("event") })
    val crash = object : CrashlyticsHelper() {
        override fun getExtras(context: Context) = mapOf("example_extra" to "1")
    }
    // The default handler in place before init is put back right after it, so the process keeps
    // its earlier handler whatever init sets.
    val handler = Thread.getDefaultUncaughtExceptionHandler()
    crash.init(app, true, false)
    Thread.setDefaultUncaughtExceptionHandler(handler)
    crash.handleSilentException(app, IllegalStateException("example"))
    // last() throws if no exception was recorded, so this depends on handleSilentException above.
    line("silent report", "${FirebaseCrashlytics.getInstance().recordedExceptions.last().message}, keys " +
            FirebaseCrashlytics.getInstance().customKeys.keys)

    line("20 C", "%.1f F".format(UnitHelper.celsiusToFahrenheit(20.0)))
    line("10 m/s", "%.1f km/h, %.1f mph; 36 km/h = %.1f m/s".format(UnitHelper.msToKmh(10.0), UnitHelper.msToMph(10.0), kmhToMs(36.0)))
    line("1013 hPa", "%.2f inHg".format(UnitHelper.hpaToInHg(1013.0)))
    val hsv = FloatArray(3).also { UnitHelper.rgbToHsv(UnitHelper.parseColor("336699"), it) }
    line("colour 336699", "hsv ${hsv.toList()} back ${UnitHelper.colorToArgbHex(UnitHelper.hsvToRgb(255, hsv))}")
    line("bad colour", UnitHelper.colorToRgbHex(UnitHelper.parseColorOrDefault("nope", Color.BLUE)))
    // 5L shl 20 is 5 × 1,048,576 = 5,242,880 bytes, next to 512 and 1536.
    line("sizes", listOf(512L, 1536L, 5L shl 20).map { UnitHelper.formatSize(it, UnitHelper.SizeUnit.AUTO) })
    line("decimal", UnitHelper.formatDecimal(Math.PI))
    line("Paris-London", "%.1f km".format(UnitHelper.haversineDistance(48.8566, 51.5074, 2.3522, -0.1278)))
    line("10 dp", "${UnitHelper.dpToPx(10f, app)} px")

    line("strings", listOf("hello big world".toTitleCase(), " Héllo ".stripNonAscii(), "hello".safeSubSequence(1, 99),
        "héllo".encodeBase64().decodeBase64(), "abc".md5Hash(), "Привет".detectUnicodeTextType(), java.util.Locale.FRANCE.countryFlagEmoji()))
    // The colour span covers indices 0 to 3, "Tap", and the click span starts at 4 with an end of
    // 99, past the text's 8 characters.
    val spannable = "Tap here".toSpannable().setColorSpan(Color.RED, 0, 3).setClickSpan(4, 99) {}
    line("spans", listOf(ForegroundColorSpan::class.java, ClickableSpan::class.java)
        .map { type -> spannable.getSpans(0, spannable.length, type).map { "${spannable.getSpanStart(it)}-${spannable.getSpanEnd(it)}" } })
    // value1 to value9 take 6 characters each (54), value10 to value50 take 7 each (287), and 49
    // commas join them, so the text is 390 characters.
    val text = (1..50).joinToString(",") { "value$it" }
    val packed = Compression.compress(text)
    // true only when both Compression.decompress and CompressionHelper.inflate give back the
    // original text.
    line("compression", "${text.length} -> ${packed.size} bytes, back ${Compression.decompress(packed) == text && CompressionHelper.inflate(packed) == text}")
    // The 14-character message is padded to 16 bytes by aesEncrypt, and the key is 16 characters,
    // a valid AES key length.
    line("AES round trip", AESHelper.decrypt(aesEncrypt("secret message", "example-key-0016"), "example-key-0016"))
    // Writes two entries, the second one in a folder, each holding a single byte of value 1. use
    // closes the zip stream, which finishes the archive before toByteArray reads it.
    val zip = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { z -> listOf("a.txt", "b/c.txt").forEach { z.putNextEntry(ZipEntry(it)); z.write(1); z.closeEntry() } }
    }
    line("zip entries", ZipInputStream(ByteArrayInputStream(zip.toByteArray())).use { it.scan().map { e -> e.name }.toList() })
    line("ids", listOf(IdGenerator.nextId(), IdGenerator.nextId()))
    val lazy = LazyValue<String, Int> { "made from $it" }
    val holder = object : SingletonHolder<String, Int>({ "single $it" }) {}
    // Asks each holder for the keys 1 and 2 in turn.
    line("lazy/singleton", listOf(lazy.getValue(1), lazy.getValue(2), holder.getInstance(1), holder.getInstance(2)))
    line("packages", "own version ${PackageHelper.getVersionCode(app, app.packageName)}, suite ${PackageHelper.getSuiteVersionCode(app)}," +
            " installed ${PackageHelper.isPackageInstalled(app, app.packageName)}")

    // The component sits in the app's own package.
    val plugin = WeatherPlugin.fromComponent(app.packageManager, ComponentName(app.packageName, "org.lansaza.weather.DarkSkyService"))
    val json = JsonUtils.toJson(plugin)
    line("plugin JSON", json.replace(Regex("\\s+"), " "))
    // The read position is rewound to 0 after writing, so createFromParcel reads from the start.
    // The parcel is recycled only after it has been read.
    val parcel = Parcel.obtain().apply { plugin.writeToParcel(this, 0); setDataPosition(0) }
    val back = WeatherPlugin.CREATOR.createFromParcel(parcel).also { parcel.recycle() }
    line("plugin parcel", "${back.shortComponentName} days=${back.forecastDays} hours=${back.hourlyForecast} rain=${back.hasChanceOfRain()}")
    line("plugin settings", plugin.settingsComponentName?.flattenToShortString())

    // The options are for a widget that is visible and charging.
    val visible = WidgetUpdateMode.WidgetUpdateModeOptions(visible = true, charging = true)
    line("update mode timings", WidgetUpdateMode.values().map { "$it ${it.getMinDrawInterval(visible)}/${it.getDefaultDrawDelay(visible)}" })
    line("day offsets", DayOfWeek.values().map { "${it.label(app)} ${it.dayOfWeekOffset}" } + "first ${DayOfWeek.firstDay}")
    line("languages", listOf(Language.AUTO, Language.CHINESE_TRADITIONAL, Language.PORTOGUESE).map { "${it.label(app)} ${it.locale}" })
    line("refresh rates", RefreshRate.values().map { "$it ${it.maxRefreshMillis}/${it.watchInteractiveRefreshMillis}" })
    line("themes dark", Theme.values().filter { it.isDark })
    line("orientation", WidgetOrientation.values().map { "${it.label(app)}=${it.getOrientation(app)}" })
    TapFeedback.VIBRATE.execute(app)
    // isVibrating reflects the VIBRATE feedback run just above.
    line("tap feedback", TapFeedback.values().map { it.label(app) } + "vibrated ${shadowOf(app.getSystemService(android.os.Vibrator::class.java)).isVibrating}")
    line("variants", listOf(AppVariant.getWidgetsVariant(), PresetVariant.getWallpapersVariant()))
    line("api 26/29/30", listOf(ApiLevel.isApi26, ApiLevel.isApi29, ApiLevel.isApi30))
}
