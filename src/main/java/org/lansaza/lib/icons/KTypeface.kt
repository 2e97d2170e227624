/*
 * Exposes a one-icon font to the Iconics library. The Icon enum supplies each glyph's character,
 * and KTypeface reports the font's metadata. KTypeface builds the name-to-character map lazily and
 * loads the font file from assets once, caching the result.
 */
package org.lansaza.lib.icons

import android.content.Context
import android.graphics.Typeface
import com.mikepenz.iconics.typeface.IIcon
import com.mikepenz.iconics.typeface.ITypeface
import java.util.LinkedList

object KTypeface : ITypeface {

    private const val fontFileName: String = "kustom-font-v1.0.0.ttf"

    /**
     * Built once on first access from the enum constants, so getIconCount() and getCharacters()
     * cover every Icon.
     */
    private val iconMap: Lazy<HashMap<String, Char>> = lazy {
        HashMap<String, Char>().apply {
            Icon.values().forEach { put(it.name, it.character) }
        }
    }

    /**
     * Stays null until getTypeface first loads the asset successfully, so a failed load is retried
     * on the next call.
     */
    private var cachedTypeface: Typeface? = null

    override fun getLicense(): String = "Acme License"

    override fun getIcon(key: String): IIcon = Icon.valueOf(key)

    override fun getUrl(): String = "https://acme.example/"

    override fun getAuthor(): String = "Acme Industries"

    override fun getMappingPrefix(): String = "kst"

    override fun getLicenseUrl(): String = "https://acme.example/license"

    override fun getDescription(): String {
        return "Acme Icon Fonts"
    }

    override fun getIconCount(): Int = iconMap.value.size

    override fun getFontName(): String = "Acme Icons"

    /**
     * Builds a new list from the enum on every call, so changes a caller makes to it are not
     * shared.
     */
    override fun getIcons(): MutableCollection<String> {
        val list = LinkedList<String>()
        for (icon in Icon.values()) {
            list.add(icon.name)
        }
        return list
    }

    override fun getCharacters(): HashMap<String, Char> = iconMap.value

    override fun getVersion(): String = "1.0.0"

    override fun getTypeface(context: Context): Typeface {
        if (cachedTypeface == null) {
            try {
                cachedTypeface = Typeface.createFromAsset(context.assets, "iconics/" + this.fontFileName)
            } catch (e: Exception) {
                // Falls back to the system default typeface without caching it, so the asset is
                // tried again later.
                return Typeface.DEFAULT
            }
        }
        return cachedTypeface!!
    }

    /**
     * character is the glyph's code in the font file, and the constant's name is the key used by
     * getIcon and iconMap.
     */
    enum class Icon(internal var character: Char) : IIcon {
        kst_logo('K');

        override fun getCharacter(): Char {
            return character
        }

        override fun getName(): String {
            return name
        }

        override fun getFormattedName(): String {
            return "{$name}"
        }

        override fun getTypeface(): ITypeface {
            return KTypeface
        }
    }
}
