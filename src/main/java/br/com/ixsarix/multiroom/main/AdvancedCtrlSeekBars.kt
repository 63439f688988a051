/*
 * Indexes the advanced control seek bars; the ordinal of MAX is their count.
 */
package br.com.ixsarix.multiroom.main

enum class AdvancedCtrlSeekBars {
    VOL,
    BASS,
    TREBLE,
    BAL,
    MAX
}
