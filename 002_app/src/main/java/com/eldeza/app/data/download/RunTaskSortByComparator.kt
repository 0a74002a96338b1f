/*
 * Returns a new list sorted in ascending order by a Long key.
 */
package com.eldeza.app.data.download

internal inline fun <T> Iterable<T>.runTaskSortByLong(crossinline selector: (T) -> Long): List<T> {
    return sortedWith(Comparator { a, b -> selector(a).compareTo(selector(b)) })
}
