package br.com.ixsarix.multiroom.main

import android.widget.SeekBar

private lateinit var advancedCtrlSeekBarArray: Array<SeekBar>
/**
 * One slot per AdvancedCtrlSeekBars entry ordered before MAX; MAX gets no slot.
 */
private var advancedCtrlLastSeekBar: IntArray = IntArray(AdvancedCtrlSeekBars.MAX.ordinal)
