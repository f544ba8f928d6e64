/*
 * Orders app entries alphabetically by their label, ignoring letter case.
 */
package com.telsalor.proxy.lite

import java.util.Comparator
import kotlin.comparisons.compareValues

internal class AppLabelComparator : Comparator<MainActivity.AppEntry> {
    /**
     * Both labels are lowercased first, so "apple" sorts before "Banana"; a plain comparison would
     * put uppercase first.
     */
    override fun compare(left: MainActivity.AppEntry, right: MainActivity.AppEntry): Int = compareValues(left.label.lowercase(), right.label.lowercase())
}
