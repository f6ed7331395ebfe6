/*
 * Keys each string by itself, so eachCount() counts how often each one occurs; for example a, b, a
 * gives a=2, b=1.
 */
package com.GQ.PineapplePeps.util

import kotlin.collections.Grouping

internal class StringGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
