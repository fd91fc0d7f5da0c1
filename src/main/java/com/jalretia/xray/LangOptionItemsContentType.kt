/*
 * Maps a list index to the content type of that list item.
 */
package com.jalretia.xray

internal class LangOptionItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? = contentType(items[i])
}
