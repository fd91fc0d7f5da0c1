/*
 * Maps a list index to the key derived from that list item.
 */
package com.jalretia.xray

internal class LangOptionItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = key(items[i])
}
