/*
 * Lists the selectable interface languages, each giving its Locale through its own override of the
 * abstract locale property. AUTO returns the device default on every read, while the others return
 * fixed locales, either Locale constants or ones built from a language code. Labels are English
 * names built from the constant name and do not use the passed context.
 */
package org.lansaza.lib.options

import android.annotation.SuppressLint
import android.content.Context
import java.util.Locale
import org.lansaza.lib.utils.LabelProvider

enum class Language : LabelProvider {
    AUTO {
        // The getter calls Locale.getDefault() on each access, so AUTO follows a default that
        // changes after launch; the suppression silences lint's constant-locale warning.
        @get:SuppressLint("ConstantLocale")
        override val locale: Locale
            get() = Locale.getDefault()
    },
    ENGLISH {
        override val locale: Locale
            get() = Locale.ENGLISH
    },
    BULGARIAN {
        override val locale: Locale
            get() = Locale("bg")
    },
    CHINESE {
        override val locale: Locale
            get() = Locale.SIMPLIFIED_CHINESE
    },
    CHINESE_TRADITIONAL {
        override val locale: Locale
            get() = Locale.TRADITIONAL_CHINESE
    },
    CZECH {
        override val locale: Locale
            get() = Locale("cs")
    },
    DUTCH {
        override val locale: Locale
            get() = Locale("nl")
    },
    FRENCH {
        override val locale: Locale
            get() = Locale.FRENCH
    },
    GERMAN {
        override val locale: Locale
            get() = Locale.GERMAN
    },
    HEBREW {
        override val locale: Locale
            get() = Locale("he")
    },
    HUNGARIAN {
        override val locale: Locale
            get() = Locale("hu")
    },
    /**
     * Uses "in", the older ISO 639 code for Indonesian that Java's Locale has traditionally used.
     */
    INDONESIAN {
        override val locale: Locale
            get() = Locale("in")
    },
    ITALIAN {
        override val locale: Locale
            get() = Locale.ITALIAN
    },
    JAPANESE {
        override val locale: Locale
            get() = Locale.JAPANESE
    },
    NORWEGIAN {
        override val locale: Locale
            get() = Locale("no")
    },
    KOREAN {
        override val locale: Locale
            get() = Locale("ko")
    },
    POLISH {
        override val locale: Locale
            get() = Locale("pl")
    },
    PORTOGUESE {
        override val locale: Locale
            get() = Locale("pt")
    },
    ROMANIAN {
        override val locale: Locale
            get() = Locale("ro")
    },
    RUSSIAN {
        override val locale: Locale
            get() = Locale("ru")
    },
    SLOVAK {
        override val locale: Locale
            get() = Locale("sk")
    },
    SWEDISH {
        override val locale: Locale
            get() = Locale("sv")
    },
    SPANISH {
        override val locale: Locale
            get() = Locale("es")
    },
    TURKISH {
        override val locale: Locale
            get() = Locale("tr")
    };

    abstract val locale: Locale

    @SuppressLint("DefaultLocale")
    override fun label(context: Context): String {
        // For example, CHINESE_TRADITIONAL becomes "chinese_traditional", then "chinese
        // traditional", then "Chinese traditional"; Locale.ROOT keeps the case mapping independent
        // of the device language.
        val name = toString().lowercase(Locale.ROOT).replace("_", " ").capitalize(Locale.ROOT)
        // Only this entry replaces the derived name with a fixed one.
        return if (this == PORTOGUESE) {
            "Portuguese"
        } else {
            name
        }
    }
}
