/*
 * Reads PackageInfo through the package manager and caches it per package name in a map guarded by
 * synchronized blocks. Version codes come from that lookup. getSuiteVersionCode scans a fixed
 * package list and scales the highest code down. Only successful lookups are cached, and a package
 * found missing loses its cached entry.
 */
package org.lansaza.lib.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.util.HashMap
import org.lansaza.lib.KLog

object PackageHelper {

    private val logTag = KLog.tagFor(PackageHelper::class.java)

    /**
     * Scan order does not matter, since only the maximum is kept.
     */
    private val knownPackages = arrayOf(
            "org.lansaza.wallpaper",
            "org.lansaza.widget",
            "org.lansaza.lockscreen",
            "org.lansaza.watch")

    private val stringCache = HashMap<String, String>()
    /**
     * Guarded by synchronizing on itself; every value stored is non-null.
     */
    private val packageInfoCache = HashMap<String, PackageInfo>()

    @JvmStatic
    @JvmOverloads
    fun getVersionCode(context: Context, packageName: String, refresh: Boolean = false): Int {
        val packageInfo = getPackageInfo(context, packageName, refresh)
        // A missing or unreadable package counts as version 0.
        return if (packageInfo == null) 0 else packageInfo.versionCode
    }

    @JvmStatic
    fun getSuiteVersionCode(context: Context): Int {
        var ret = 0
        for (knownPackage in knownPackages) {
            if (isPackageInstalled(context, knownPackage)) {
                // Each installed package is read with refresh true, so a changed install is seen.
                ret = Math.max(ret, getVersionCode(context, knownPackage, true))
            }
        }
        // Integer division drops the lowest six digits: 12034567 gives 12; any code below 1000000,
        // or no package installed, gives 0.
        return ret / 1000000
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        try {
            // Bypasses the cache; any exception other than NameNotFoundException is logged and
            // also counts as not installed.
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        } catch (e: Exception) {
            KLog.errorWithException(logTag, "Unable to search pkg", e)
            return false
        }

    }

    @JvmStatic
    @JvmOverloads
    fun getPackageInfo(context: Context, packageName: String, refresh: Boolean = false): PackageInfo? {
        // A cached hit returns without a lookup, and because only non-null values are stored, a
        // hit is never null.
        if (!refresh) {
            synchronized(packageInfoCache) {
                if (packageInfoCache.containsKey(packageName)) {
                    return packageInfoCache[packageName]
                }
            }
        }
        var ret: PackageInfo?
        try {
            ret = context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            synchronized(packageInfoCache) {
                // A package that is gone drops its stale entry, so later calls without refresh
                // query again.
                packageInfoCache.remove(packageName)
            }
            ret = null
        } catch (e: Exception) {
            // Other failures return null but leave any cached entry in place.
            KLog.warning(logTag, "Unable to read version info: " + e.message)
            ret = null
        }

        // Two concurrent callers may both query; the later put wins.
        if (ret != null) {
            synchronized(packageInfoCache) {
                packageInfoCache.put(packageName, ret)
            }
        }
        return ret
    }
}
