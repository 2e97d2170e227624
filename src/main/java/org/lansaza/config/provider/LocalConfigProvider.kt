/*
 * Keeps a flat string key/value configuration as one JSON object in the app-private config
 * directory and serves it, along with files in other private directories, through a content
 * provider; the companion object holds the client calls that build the matching content URIs.
 * Reads and inserts use an in-memory JsonObject loaded once from prefs.json, falling back to
 * prefs.json.backup and then to an empty object. Each insert that changes a value notifies
 * observers of the URI and pushes the key into a subject. That subject's pipeline backs up the old
 * file, rewrites the whole object through a temporary file on the I/O scheduler, then broadcasts
 * ACTION_CONFIG_CHANGED to the app's own package on the main thread. Changing the object and
 * serializing it both happen under one lock.
 */
package org.lansaza.config.provider

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.os.Process
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.apache.commons.lang3.StringUtils
import org.lansaza.lib.KLog
import org.lansaza.lib.utils.ErrorReporter
import org.lansaza.lib.utils.JsonUtils

class LocalConfigProvider : ContentProvider() {

    /**
     * Guards the shared config object: insert adds properties, the writer serializes it and the
     * dump query iterates it, each while holding this lock.
     */
    private val lock = Any()

    private val gson: Gson by lazy {
        GsonBuilder()
            .disableHtmlEscaping()
            .create()
    }

    /**
     * Carries the key of each changed value from insert to the write pipeline built in init;
     * toSerialized lets onNext be called from several binder threads at once.
     */
    private val configChanges = PublishSubject.create<String>().toSerialized()
    private val writeDisposable: Disposable

    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    /**
     * Loaded on the first insert or query, once the provider has a context; lazy's default
     * synchronized mode means concurrent first callers read the file only once.
     */
    private val config: JsonObject by lazy {
        loadJsonConfig(context!!, configFile)
    }

    /**
     * getDir returns the directory and creates it if missing; file URIs whose first segment is
     * config reach this same directory, because CONFIG_DIR and CONFIG_SEGMENT are equal.
     */
    private val configFile: File by lazy {
        context!!.getDir(CONFIG_DIR, Context.MODE_PRIVATE).let { File(it, CONFIG_FILE_NAME) }
    }


    /**
     * Runs at construction, before onCreate; the pipeline touches context, configFile and config
     * only when the first key arrives.
     */
    init {
        writeDisposable = configChanges
            .serialize().observeOn(Schedulers.io())

            // Backing-up current config before writing new values
            .map {
                // Each emitted key rewrites the whole object. The file currently on disk is first
                // copied to prefs.json.backup, so loadJsonConfig can fall back to it if the new
                // prefs.json cannot be parsed.
                val backup = backupFile(configFile)
                if (configFile.exists()) {
                    configFile.copyTo(backup, overwrite = true)
                }

                // The JSON is written to a .tmp sibling and then renamed over prefs.json, so
                // prefs.json itself is never opened for a partial write.
                val tmp = File(configFile.absolutePath + ".tmp")
                // Serializing under the lock keeps insert from adding properties while Gson walks
                // the object.
                synchronized(lock) {
                    val jsonString = gson.toJson(config)
                    tmp.writeText(jsonString)
                }
                tmp.renameTo(configFile)

                return@map it
            }
            // A failed write is reported and the chain subscribes again, so later changes are still
            // written and broadcast.
            .retry { e ->
                KLog.errorWithException(TAG, "Unable to write config to disk!!", e)
                ErrorReporter.crashlyticsHelper.handleSilentException(context!!, e)
                true
            }
            // Notify listeners on the main thread
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                // Runs only after the write step for this key has finished; setPackage limits
                // delivery to receivers in this app's package.
                val intent = Intent()
                intent.setPackage(context!!.packageName)
                intent.action = ACTION_CONFIG_CHANGED
                context!!.sendBroadcast(intent)
                return@map it
            }
            .subscribe(
                { KLog.verbose(TAG, "Config stored, key %s changed", it) },
                {
                    KLog.errorWithException(TAG, "Unable to write config to disk!!", it)
                    ErrorReporter.crashlyticsHelper.handleSilentException(context!!, it)
                }
            )

    }

    // Deletes the file addressed by the given URI, selection is ignored.
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        try {
            val file = resolveFile(context!!, uri, false)
            // Returns 1 only when the file existed and was removed; a URI that is not dir/file, or
            // that escapes its directory, makes resolveFile throw and yields 0.
            if (file.exists() && file.delete()) {
                return 1
            }
        } catch (ignored: FileNotFoundException) {
        }
        return 0
    }

    // Every URI of the provider is served as JSON.
    override fun getType(uri: Uri): String? {
        return "application/json"
    }

    // Stores the given values in the config, notifying changed keys.
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Only the bare config URI stores values; any other URI is ignored, and null is always
        // returned instead of a row URI. A null values argument fails on the !!.
        if (uriMatcher.match(uri) == MATCH_CONFIG) {
            for (key in values!!.keySet()) {
                val newValue = values.getAsString(key)
                // A missing key and a stored JSON null both count as null, and StringUtils.equals
                // treats two nulls as equal. Example: current "a" and new "a" count as unchanged,
                // so there is no notification and no write.
                val currentValue = config.get(key)?.takeIf { it !is JsonNull }?.asString
                val hasChanged = !StringUtils.equals(newValue, currentValue)

                // The property is added even when it is unchanged; only a change triggers
                // notifyChange and a disk write for this key.
                synchronized(lock) {
                    config.addProperty(key, newValue)
                }

                if (hasChanged) {
                    // Notification happens once per changed key, so an insert that changes three
                    // keys gives three notifications and three full rewrites.
                    context?.contentResolver?.notifyChange(uri, null)
                    configChanges.onNext(key)
                }
            }
        }
        return null
    }

    // As soon as the provider is being instantiated this method is called.
    override fun onCreate(): Boolean {
        // The authority is the package name plus .config, the same string buildAuthority gives the
        // client helpers.
        val authority = buildAuthority(context!!)
        KLog.info(TAG, "onCreate: " + configFile.absolutePath)
        // Only info, config, config/<key> and dump are registered; file URIs of the form dir/file
        // are not matched here and reach openFile and delete through resolveFile.
        uriMatcher.addURI(authority, INFO_PATH, MATCH_INFO)
        uriMatcher.addURI(authority, String.format("%s", CONFIG_SEGMENT), MATCH_CONFIG)
        uriMatcher.addURI(authority, String.format("%s/*", CONFIG_SEGMENT), MATCH_CONFIG_KEY)
        uriMatcher.addURI(authority, DUMP_PATH, MATCH_DUMP)
        return true
    }

    // A request to return a file descriptor to the cache data for a provided URI by a client.
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        // Mode "w" creates the directory and file if needed and truncates the file. Any other
        // mode, including "rw" or "wt", opens read-only, so a missing file then fails with
        // FileNotFoundException.
        val file = resolveFile(context!!, uri, "w" == mode)
        return if ("w" == mode) {
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_TRUNCATE)
        } else ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    // A request to retrieve data out of the provider by a client.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        return when (uriMatcher.match(uri)) {
            MATCH_INFO -> {
                // Reports the provider's process id, so a client can tell which process hosts the
                // provider.
                val matrixCursor = MatrixCursor(arrayOf("pid"))
                matrixCursor.addRow(arrayOf<Any>(Process.myPid()))
                matrixCursor
            }
            MATCH_CONFIG_KEY -> {
                // Leading and trailing characters up to and including space are trimmed, so
                // config/%20name looks up the key name.
                val key = uri.lastPathSegment!!.trim { it <= ' ' }
                val value = config.get(key)?.takeIf { it !is JsonNull }?.asString
                // A missing key or a JSON null gives a null cursor, which getConfigString2 turns
                // into its default value.
                return if (value != null) {
                    val matrixCursor = MatrixCursor(arrayOf("value"))
                    matrixCursor.addRow(arrayOf(value))
                    matrixCursor
                } else {
                    null
                }

            }
            MATCH_DUMP -> {
                val matrixCursor = MatrixCursor(arrayOf("key", "value"))
                val keys = config.keySet()
                synchronized(lock) {
                    // Each cell holds the JsonElement itself, or "" for a missing element;
                    // MatrixCursor returns objects through toString, so a string value comes out
                    // in JSON form, quotes included.
                    keys?.forEach { matrixCursor.addRow(arrayOf<Any>(it, config.get(it) ?: "")) }
                }
                matrixCursor
            }
            else -> {
                null
            }
        }
    }

    // Updates are not supported.
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        return 0
    }

    companion object ConfigHelper {

        /**
         * Wraps the row of an info query, reading the pid from column 0.
         */
        class InfoRow(c: Cursor) {
            val pid: Int

            init {
                pid = c.getInt(0)
            }
        }

        fun configUri(context: Context): Uri {
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(buildAuthority(context))
                .appendPath(CONFIG_SEGMENT)
                .build()
        }

        /**
         * Reads prefs.json directly in the caller's process, bypassing the provider, so values not
         * yet written to disk are missing; any failure, such as a missing file, returns "{}".
         */
        fun readConfig2(context: Context) : String{
            val configFile = File( context.getDir(CONFIG_DIR, Context.MODE_PRIVATE), CONFIG_FILE_NAME)
            try {
                return JsonUtils.formatJson(FileInputStream(configFile).bufferedReader().use { it.readText() })
            } catch (e: Exception){
                KLog.warning(TAG, "Unable to read config: " + e.message)
            }
            return "{}"
        }

        fun getConfigString2(context: Context, key: String, defaultValue: String?): String? {
            // Queries config/<key> through the provider. A null cursor, an empty cursor or an
            // exception all yield defaultValue; only the exception is reported.
            val uri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(buildAuthority(context))
                .appendPath(CONFIG_SEGMENT)
                .appendPath(key)
                .build()

            try {
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    return if (cursor.count > 0) {
                        cursor.moveToFirst()
                        cursor.getString(0)
                    } else {
                        defaultValue
                    }
                }
            } catch (e: Exception) {
                KLog.warning(TAG, "Unable to query config provider: " + e.message)
                ErrorReporter.crashlyticsHelper.handleSilentException(context,RuntimeException("getConfigString($key)", e))
                return defaultValue
            }
            return defaultValue
        }

        fun setConfigString2(context: Context, key: String, value: String?) {
            val uri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(buildAuthority(context))
                .appendPath(CONFIG_SEGMENT)
                .build()

            val values = ContentValues()
            // Null is stored as an empty string, so a later getConfigString2 returns "" rather
            // than the caller's default.
            values.put(key, value ?: "")
            try {
                context.contentResolver.insert(uri, values)
            } catch (e: Exception) {
                KLog.warning(TAG, "Unable to query internal cache provider: " + e.message)
                ErrorReporter.crashlyticsHelper.handleSilentException(context,RuntimeException("setConfigString($key,$value)", e))
            }

        }

        fun openCacheStream(context: Context, dirName: String, fileName: String): InputStream? {
            try {
                // Goes through the provider's openFile in read mode; returns null on failure and
                // reports only errors other than a missing file.
                val pfdUri = buildUri(context, dirName, fileName)
                return context.contentResolver.openInputStream(pfdUri)
            } catch (e: IOException) {
                KLog.debug(TAG, "Cache open: $dirName/$fileName (${e.message})")
                if (e !is FileNotFoundException) {
                    ErrorReporter.crashlyticsHelper.handleSilentException(context, RuntimeException("openCache($dirName,$fileName)", e))
                }
            }
            return null
        }

        fun readCache(context: Context, dirName: String, fileName: String): String {
            try {
                // Returns the whole file as text, or "" when it is missing or unreadable, so an
                // empty file and a missing one look the same.
                openCacheStream(context, dirName, fileName)?.bufferedReader()?.use { return it.readText() }
            } catch (e: IOException) {
                KLog.debug(TAG, "Config read: $dirName/$fileName (${e.message})")
                if (e !is FileNotFoundException){
                    ErrorReporter.crashlyticsHelper.handleSilentException(context, RuntimeException("readConfig($dirName,$fileName)", e))
                }
            }
            return ""
        }

        fun openCacheOutput(context: Context, dirName: String, fileName: String): OutputStream? {
            try {
                val pfdUri = buildUri(context, dirName, fileName)
                // Mode "w" makes openFile create and truncate the target, so the stream replaces
                // the file's contents.
                return context.contentResolver.openOutputStream(pfdUri, "w")
            } catch (e: IOException) {
                KLog.errorWithException(TAG, "Cache write failed: $dirName/$fileName", e)
            }
            return null
        }

        private fun writeCache(context: Context, dirName: String, fileName: String, data: String): Boolean {
            try {
                // A null stream is turned into an IOException, so both kinds of failure are logged
                // and reported alike; true means the bytes were written and the stream closed.
                val stream = openCacheOutput(context, dirName, fileName)
                    ?: throw IOException("Cannot write: $fileName")
                // use closes the stream, flushing the buffer, also when the write throws.
                BufferedOutputStream(stream).use { fout -> fout.write(data.toByteArray()) }
                return true
            } catch (e: IOException) {
                KLog.errorWithException(TAG, "Cache write failed: $dirName/$fileName", e)
                ErrorReporter.crashlyticsHelper.handleSilentException(context, RuntimeException("writeConfig($dirName,$fileName)", e))
            }
            return false
        }

        fun deleteFile(context: Context, dirName: String, fileName: String): Int {
            val uri = buildUri(context, dirName, fileName)
            // Returns the provider's delete result: 1 if the file was removed, otherwise 0.
            return context.contentResolver.delete(uri,null, null)
        }


        fun backupFile(configFile: File): File {
            // Example: .../prefs.json gives .../prefs.json.backup in the same directory.
            return File(configFile.absolutePath + ".backup")
        }

        fun queryInfo(context: Context): InfoRow? {
            val uri = Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(buildAuthority(context))
                .appendPath(INFO_PATH)
                .build()

            try {
                // Returns the provider's pid row, or null when the query gives no cursor or no
                // row, or throws.
                context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.count > 0) {
                        cursor.moveToFirst()
                        return InfoRow(cursor)
                    }
                }
            } catch (e: Exception) {
                KLog.warning(TAG, "Unable to query config provider: " + e.message)
            }
            return null
        }

        fun lastModified(context: Context, dirName: String, fileName: String): Long {
            val uri = buildUri(context, dirName, fileName)
            try {
                // Resolves the file in the caller's process instead of through the provider; -1
                // means the file is missing or its name was rejected by resolveFile.
                val file = resolveFile(context, uri, false)
                if (file.exists()) {
                    return file.lastModified()
                }
            } catch (_: Exception) {
            }
            return -1
        }

        private fun buildUri(context: Context, dirName: String, fileName: String): Uri {
            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(buildAuthority(context))
                .appendPath(dirName)
                .appendPath(fileName)
                .build()
        }

        private fun buildAuthority(context: Context)
            : String {
            // Example: package a.b gives authority a.b.config.
            return String.format("%s.%s", context.packageName, CONFIG_SEGMENT)
        }

        @Throws(FileNotFoundException::class)
        private fun resolveFile(context: Context, uri: Uri, create: Boolean): File {
            val segments = uri.pathSegments
            // File URIs need exactly a dir segment and a file segment; anything else, such as a
            // single-segment config URI, is reported as not found.
            if (segments.size != 2) {
                throw FileNotFoundException("Wrong number of parameters")
            }
            // getDir creates the private directory if missing, so even a read or delete of a
            // missing file creates its directory.
            val dir = context.getDir(segments[0], Context.MODE_PRIVATE)
            val file = File(dir, segments[1])
            try {
                if (!file.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    throw FileNotFoundException("Invalid file name")
                }
                if (create && !file.parentFile.exists()) {
                    file.parentFile.mkdirs()
                }
                if (create && !file.exists()) {
                    file.createNewFile()
                }
                return file
            } catch (e: IOException) {
                // I/O errors from canonicalization or file creation are rethrown as
                // FileNotFoundException, the exception openFile declares.
                throw FileNotFoundException(e.message)
            }
        }

        private fun loadJsonConfig(context: Context, configFile: File): JsonObject {
            var result: JsonObject
            KLog.info(TAG, "Reloading configuration from disk")
            // Tries prefs.json, then prefs.json.backup, then an empty object; the backup is only
            // tried when prefs.json exists but fails to parse, not when it is missing.
            if (configFile.exists()) {
                try {
                    result = parseConfigFile(configFile)
                } catch (e: Exception) {
                    KLog.errorWithException(TAG, "Unable to read config, trying backup", e)
                    ErrorReporter.crashlyticsHelper.handleSilentException(context,e)
                    val backupFile = backupFile(configFile)
                    if (backupFile.exists()) {
                        try {
                            result = parseConfigFile(backupFile)
                        } catch (e2: Exception) {
                            KLog.errorWithException(TAG, "Unable to read backup!", e2)
                            ErrorReporter.crashlyticsHelper.handleSilentException(context,e2)
                            result = JsonObject()
                        }

                    } else {
                        KLog.info(TAG, "No backup on disk, creating from scratch")
                        result = JsonObject()
                    }

                }

            } else {
                KLog.info(TAG, "No configuration on disk, creating from scratch")
                result = JsonObject()
            }
            return result
        }

        @Throws(IllegalArgumentException::class, JsonParseException::class, IOException::class)
        private fun parseConfigFile(file: File): JsonObject {
            val jsonString = file.readText()
            // A null parse result is turned into an exception so that loadJsonConfig falls through
            // to the backup.
            return JsonUtils.fromJson(jsonString, JsonObject::class.java)
                ?: throw IllegalArgumentException("Config has been read but still null, data was: '$jsonString'")
        }

        private val TAG: String = KLog.tagFor(LocalConfigProvider::class.java)

        /**
         * Same value as CONFIG_SEGMENT, so config URIs and the config file's directory share the
         * name config.
         */
        private const val CONFIG_DIR = "config"

        const val INFO_PATH = "info"

        const val CONFIG_PATH = "config"
        const val DUMP_PATH = "dump"
        const val CONFIG_SEGMENT = "config"
        const val CONFIG_FILE_NAME = "prefs.json"

        /**
         * Codes returned by uriMatcher for the patterns registered in onCreate.
         */
        private const val MATCH_INFO = 1
        private const val MATCH_CONFIG_KEY = 2
        private const val MATCH_CONFIG = 3
        private const val MATCH_DUMP = 4

        /**
         * Action of the broadcast sent after each config write.
         */
        const val ACTION_CONFIG_CHANGED = "org.lansaza.actions.ACTION_CONF_CHANGED"

    }

}
