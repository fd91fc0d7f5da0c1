/*
 * Stateless singleton exposing normalizeBrands as a (String) -> String function value.
 */
package com.jalretia.xray

internal object NormalizeBrandsFunction : (String) -> String {
    override fun invoke(text: String): String = normalizeBrands(text)
}
