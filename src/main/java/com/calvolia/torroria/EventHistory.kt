/*
 * Keeps a named, bounded log of text events and drops the oldest once more than 20 are held; for
 * example, the 21st add removes the first.
 */
package com.calvolia.torroria

class EventHistory(val name: String) {
    private val events = mutableListOf<String>()
    private val maxSize = 20

    fun addToHistory(event: String) {
        events.add(event)
        if (events.size > maxSize) {
            events.removeAt(0)
        }
    }

    fun getHistory(): List<String> {
        return events.toList()
    }
}
