/*
 * Pairs line and column numbers; data class equality compares both.
 */
package com.jalretia.xray

internal data class LineCol(val line: Int, val col: Int)
