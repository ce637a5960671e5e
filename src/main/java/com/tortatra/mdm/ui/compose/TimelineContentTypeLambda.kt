/*
 * Turns a per-item content-type function into an index-based lookup over a fixed item list.
 */
package com.tortatra.mdm.ui.compose

class TimelineContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
