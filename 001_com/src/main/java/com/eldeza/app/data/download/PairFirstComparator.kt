/*
 * Orders pairs by their Long first element and ignores the second value.
 */
package com.eldeza.app.data.download

/** 按 Pair.first 排序的比较器 */
private class PairFirstComparator<T> : Comparator<Pair<Long, T>> {
    override fun compare(a: Pair<Long, T>, b: Pair<Long, T>): Int =
        compareValues(a.first, b.first)
}
