/*
 * Handles a language-option tap: it updates the live language code, saves it under "pref_lang"
 * asynchronously through apply(), then hides the language sheet.
 */
package com.jalretia.xray

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class LangOptionClick(
    private val opt: LangOption,
    private val prefs: SharedPreferences,
    private val langCode: MutableState<String>,
    private val showLangSheet: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        langCode.value = opt.code
        prefs.edit().putString("pref_lang", opt.code).apply()
        showLangSheet.value = false
    }
}
