/*
 * Shared top-level state for the advanced-control seek bars.
 */
package br.com.ixsarix.multiroom.main

import android.widget.SeekBar

lateinit var advancedCtrlSeekBarArray: Array<SeekBar>
/**
 * Holds one zero-initialized slot for each enum entry declared before MAX.
 */
var advancedCtrlLastSeekBar: IntArray = IntArray(AdvancedCtrlSeekBars.MAX.ordinal)
