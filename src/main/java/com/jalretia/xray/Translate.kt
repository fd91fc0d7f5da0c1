/*
 * Loads the per-language string tables from assets and looks texts up, falling back to English and
 * then to the key. normalizeBrands then fixes the spelling of a few names in the result.
 */
package com.jalretia.xray

import android.content.Context
import org.json.JSONObject

/** The languages of assets/strings.json, each with its flag in assets/flags. */
internal val LANGS = listOf(
    LangOption("en", "English", "flags/en.png"),
    LangOption("de", "Deutsch", "flags/de.png"),
)

/** assets/strings.json: language code to key to text. */
fun loadStrings(context: Context): Map<String, Map<String, String>> {
    val root = JSONObject(context.assets.open("strings.json").bufferedReader().use { it.readText() })
    // The JSON is read without a guard, so a missing or malformed strings.json throws here.
    return root.keys().asSequence().associateWith { lang ->
        val o = root.getJSONObject(lang)
        o.keys().asSequence().associateWith { o.getString(it) }
    }
}

/** The current language's text, else the English one, else the key itself. */
fun translate(strings: Map<String, String>, stringsAll: Map<String, Map<String, String>>, key: String): String =
    strings[key] ?: stringsAll["en"]?.get(key) ?: key

private val BRANDS = listOf("Xray", "WireGuard", "IPv4", "IPv6")

/** Spells the brand names as their makers do, whatever case the text uses. */
fun normalizeBrands(text: String): String =
    BRANDS.fold(text) { t, brand -> t.replace(Regex("(?i)\\b$brand\\b"), brand) }
