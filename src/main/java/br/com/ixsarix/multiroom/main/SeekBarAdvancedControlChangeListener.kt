/*
 * Sends a level or tone command to the device when the user drags one of the advanced control seek
 * bars. It finds the moved bar by identity in advancedCtrlSeekBarArray and skips values equal to
 * the last one recorded. Otherwise it issues a DELETE_CMD and then a TX for that bar's command
 * name, carrying the selected output and the new value.
 */
package br.com.ixsarix.multiroom.main

import android.widget.SeekBar
import br.com.ixsarix.multiroom.comm.Action
import br.com.ixsarix.multiroom.data.GlobalData

class SeekBarAdvancedControlChangeListener : SeekBar.OnSeekBarChangeListener {
    private val globalData: GlobalData by lazy { GlobalData.appContext as GlobalData }
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress changes made by code are ignored, so setting the bars from device state sends
        // nothing back.
        if(fromUser) {
            var idx = -1
            for(i in 0 until AdvancedCtrlSeekBars.MAX.ordinal) {
                if(seekBar === advancedCtrlSeekBarArray[i]) {
                    idx = i
                    break
                }
            }
            // Bars outside the array and repeated values return early, and idx is checked first so
            // a valid index is always used below.
            if((idx == -1) || (progress == advancedCtrlLastSeekBar[idx])) /* Prevent problems */
                return
            if(idx == AdvancedCtrlSeekBars.VOL.ordinal) {
                    // The output is sent one-based: output 0 at progress 20 sends "VOLSET 1 20".
                    // The !! throws if no output is selected.
                    globalData.comm.cmd(Action.DELETE_CMD, "VOLSET", globalData.comm.timeout())
                    globalData.comm.cmd(
                        Action.TX, "VOLSET " + (globalData.userSelectedOutput.value!! + 1) + " " + progress, globalData.comm.timeout()
                    )
            } else if(idx == AdvancedCtrlSeekBars.BASS.ordinal) {
                    globalData.comm.cmd(Action.DELETE_CMD, "BASSSET", globalData.comm.timeout())
                    globalData.comm.cmd(
                        Action.TX, "BASSSET " + (globalData.userSelectedOutput.value!! + 1) + " " + progress, globalData.comm.timeout()
                    )
            } else if(idx == AdvancedCtrlSeekBars.TREBLE.ordinal) {
                    globalData.comm.cmd(Action.DELETE_CMD, "TREBLESET", globalData.comm.timeout())
                    globalData.comm.cmd(
                        Action.TX, "TREBLESET " + (globalData.userSelectedOutput.value!! + 1) + " " + progress, globalData.comm.timeout()
                    )
            } else if(idx == AdvancedCtrlSeekBars.BAL.ordinal) {
                    globalData.comm.cmd(Action.DELETE_CMD, "BALSET", globalData.comm.timeout())
                    globalData.comm.cmd(
                        Action.TX, "BALSET " + (globalData.userSelectedOutput.value!! + 1) + " " + progress, globalData.comm.timeout()
                    )
            }
            // This is recorded only after a command is sent, so the next identical value from this
            // bar is skipped.
            advancedCtrlLastSeekBar[idx] = progress
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
