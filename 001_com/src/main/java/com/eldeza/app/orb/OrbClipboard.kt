/*
 * Reports clipboard text that someone else changed, while ignoring the app's own recent copies.
 * Every read is bracketed by sequence-number checks. observe compares each read with the last one,
 * and copy or copyFiles record an own sample that observe skips once within the expiry window.
 */
package com.eldeza.app.orb

import java.io.File

class OrbClipboard(
    private val read: () -> String = OrbSystemClipboard::read,
    private val write: (String) -> Unit = OrbSystemClipboard::write,
    private val sequence: () -> Long? = OrbSystemClipboard::sequence,
    private val now: () -> Long = { System.nanoTime() },
    private val writeFiles: (List<File>) -> Unit = OrbSystemClipboard::writeFiles
) {
    private data class Sample(val text: String, val sequence: Long?)
    private var previous: Sample? = null
    private var own: Sample? = null
    private var expires = 0L
    // A read counts only when the sequence number is the same before and after it, and after three
    // mismatches the method throws. A null sequence on both sides counts as equal, so such a read
    // is accepted at once.
    private fun readStableSample(): Sample {
        repeat(3) {
            val beforeSequence = sequence()
            val value = read()
            val afterSequence = sequence()
            if (beforeSequence == afterSequence) return Sample(value, afterSequence)
        }
        throw IllegalStateException("剪贴板正在变化")
    }
    fun text(): String = readStableSample().text

    fun prime() { previous = runCatching { readStableSample() }.getOrNull() }
    fun copy(text: String) {
        write(text)
        val sample = readStableSample()
        // own stays null if the clipboard no longer holds the written text, so nothing is
        // suppressed.
        own = sample.takeIf { it.text == text }
        // With the default nanoTime clock, this window is two seconds.
        expires = now() + 2_000_000_000L
    }
    fun copyFiles(files: List<File>) {
        require(files.isNotEmpty())
        writeFiles(files)
        previous = runCatching { readStableSample() }.getOrNull()
        own = previous
        expires = now() + 2_000_000_000L
    }
    fun observe(): String? {
        // A failed read returns null and leaves previous untouched.
        val sample = runCatching { readStableSample() }.getOrNull() ?: return null
        val prior = previous
        previous = sample
        val ownSample = own
        if (ownSample != null && now() >= expires) own = null
        // The first successful observation only sets the baseline. Samples compare by both text
        // and sequence, so copying equal text again still counts as a change.
        if (prior == null || sample == prior) return null
        if (own != null) {
            own = null
            if (sample == ownSample) return null
        }
        return sample.text
    }
}
