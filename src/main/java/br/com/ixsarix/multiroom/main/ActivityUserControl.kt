/*
 * Top-level seek bar state, with one last-value slot per zone.
 */
package br.com.ixsarix.multiroom.main

import android.widget.SeekBar
import br.com.ixsarix.multiroom.data.GlobalData

var tmrSeekBar: Long = 0
lateinit var userCtrlSeekBarArray: Array<SeekBar>
var userCtrlLastSeekBar = IntArray(GlobalData.MAX_ZONES)
