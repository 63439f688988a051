/*
 * Turns user drags on the per-zone volume seek bars into VOLSET commands: the bar's position in
 * userCtrlSeekBarArray picks the zone, a DELETE_CMD for VOLSET goes out before each new TX, and
 * userCtrlLastSeekBar stops an unchanged value from being resent. Both touch start and touch stop
 * store the current time in tmrSeekBar.
 */
package br.com.ixsarix.multiroom.main

import android.widget.SeekBar
import br.com.ixsarix.multiroom.comm.Action
import br.com.ixsarix.multiroom.data.GlobalData

class SeekBarZoneChangeListener() : SeekBar.OnSeekBarChangeListener
{
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean)
    {
        var index = -1

        //only process user actions
        if (!fromUser) return

        //encontra o índice da seekbar que mudou o estado
        for (i in 0 until GlobalData.MAX_ZONES)
        {
            if (seekBar == userCtrlSeekBarArray[i])
            {
                index = i
                break
            }
        }

        // A bar that is not in userCtrlSeekBarArray sends nothing.
        if (index == -1) return

        if (progress != userCtrlLastSeekBar[index])
        {
            val data = GlobalData.appContext as GlobalData

            data.comm.cmd( action = Action.DELETE_CMD,
                              strCmd = "VOLSET",
                              parTimeout = data.comm.timeout())

            // Zones are sent one-based, so index 2 at progress 40 sends "VOLSET 3 40".
            data.comm.cmd( action = Action.TX,
                              strCmd = "VOLSET" + " " + (index + 1) + " " + progress,
                              parTimeout = data.comm.timeout())

            userCtrlLastSeekBar[index] = progress
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar)
    {
        tmrSeekBar = System.currentTimeMillis()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar)
    {
        tmrSeekBar = System.currentTimeMillis()
    }
}
