/*
 * Reads the weather plugins declared as services in the test app, both from a component name and
 * through a service query with meta-data. Each plugin's fields are checked, and they must survive
 * a JSON round trip through JsonUtils and a Parcel.
 */
package org.lansaza.lib.weather

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Parcel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaza.lib.utils.JsonUtils
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WeatherPluginTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * One list per plugin lets a single assertEquals compare every field; described adds the name,
     * hourly step, extra info and the settings component in short form.
     */
    private fun WeatherPlugin.parceled() = listOf(pkg, service, forecastDays, hourlyForecast, hasChanceOfRain(), hasPrecipitations(), isHidden)

    private fun WeatherPlugin.described() = parceled() + listOf(name, hourlyStep, extraInfo, settingsComponentName?.flattenToShortString())

    @Test
    fun pluginsAreReadFromTheirServicesAndSurviveJsonAndParcels() {
        val pm = app.packageManager
        val darkSky = WeatherPlugin.fromComponent(pm, ComponentName(app.packageName, "org.lansaza.weather.DarkSkyService"))
        assertEquals(listOf("org.lansaza.weather", "org.lansaza.weather.DarkSkyService", 8, 48, true, true, false,
            app.applicationInfo.loadLabel(pm).toString(), 1, "", "org.lansaza.weather/.DarkSkySettingsActivity"), darkSky.described())
        assertEquals("org.lansaza.weather/.DarkSkyService", darkSky.shortComponentName)

        // GET_META_DATA fills each ResolveInfo's service meta-data for fromResolveInfo.
        val resolved = pm.queryIntentServices(Intent("org.lansaza.api.weather.KustomWeatherService").setPackage(app.packageName),
            PackageManager.GET_META_DATA).map { WeatherPlugin.fromResolveInfo(pm, it) }
        assertEquals(darkSky.described(), resolved.single { it.service.endsWith(".DarkSkyService") }.described())
        val hidden = resolved.single { it.isHidden }
        // The hidden plugin is expected to report no forecast days and no hourly forecast, with an
        // hourly step of 1.
        assertEquals(listOf(0, 0, 1), listOf(hidden.forecastDays, hidden.hourlyForecast, hidden.hourlyStep))

        for (plugin in resolved) {
            assertEquals(plugin.described(), WeatherPlugin.fromJson(JsonUtils.toJson(plugin)).described())
            val parcel = Parcel.obtain()
            plugin.writeToParcel(parcel, 0)
            // Rewinds to the start so createFromParcel reads what writeToParcel wrote.
            parcel.setDataPosition(0)
            assertEquals(plugin.described(), WeatherPlugin.CREATOR.createFromParcel(parcel).described())
            parcel.recycle()
        }
        // JSON without a settings entry yields a null settings component, and an empty object
        // reads as not hidden.
        assertNull(WeatherPlugin.fromJson("{\"pkg\":\"p\",\"service\":\".S\"}").settingsComponentName)
        assertFalse(WeatherPlugin.fromJson("{}").isHidden)
    }
}
