/*
 * Default content-type lookup that gives every item a null type.
 */
package com.jalretia.xray

internal class LangOptionItemsDefaultContentType : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? = null
}
