/*
 * Screen for one zone of the active multiroom unit: it shows volume, bass, treble and balance bars
 * and a row of input buttons, and sends text commands over the shared comm object when an input is
 * chosen. State comes from GlobalData LiveData fields indexed by userSelectedOutput, so every
 * update and command targets the zone picked before this screen opened. onCreate registers
 * observers, wires the buttons and seek bars and maps input numbers to buttons by model. onResume
 * then opens the UDP or TCP link, labels the buttons and marks the screen visible, and onStop
 * clears that mark. The screen closes itself when the link for the unit's transport drops.
 */
package br.com.ixsarix.multiroom.main

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer

import br.com.ixsarix.multiroom.R
import br.com.ixsarix.multiroom.comm.Action
import br.com.ixsarix.multiroom.comm.TcpCom
import br.com.ixsarix.multiroom.comm.UdpCom
import br.com.ixsarix.multiroom.data.GlobalData

class AdvancedControlActivity : AppCompatActivity() {

    /**
     * Resolved on first use; relies on GlobalData.appContext being the application object of type
     * GlobalData, otherwise the cast throws ClassCastException.
     */
    private val globalData: GlobalData by lazy {
        GlobalData.appContext as GlobalData
    }

    /**
     * Input slots in input-number order (index 0 is input 1), filled in onCreate per model. Labels
     * from the name list are applied through it, and its slot 2 doubles as the test for the
     * 4-input layout, since it holds buttonInput4 only on those models.
     */
    private lateinit var buttonArray: Array<Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advanced_control)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_advanced_control)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // Only UDP units react: a timeout while the active unit uses TCP is ignored. If
        // activeMultiroom is null the comparison is false and the screen stays.
        globalData.flagUdpTimeout.observe(this, Observer { flag ->
            Log.d("Multiroom", "AdvCtrl    -> $this -> flagUdpTimeout.observe($flag)")
            if (flag) {
                if (globalData.activeMultiroom.value?.flagUdp == true) {
                    Log.d("Multiroom", "AdvCtrl    -> $this -> finish")
                    onBackPressed()
                }
            }
        })

        // Mirror of the UDP case for TCP units: losing the connection closes the screen only when
        // flagUdp is exactly false, so a null active unit does not trigger it.
        globalData.flagTcpConnected.observe(this, Observer { flag ->
            Log.d("Multiroom", "UserCtrl   -> $this -> flagTcpConnected.observe($flag)")
            if (!flag) {
                if (globalData.activeMultiroom.value?.flagUdp == false) {
                    Log.d("Multiroom", "UserCtrl   -> $this -> finish")
                    onBackPressed()
                }
            }
        })

        // Runs for each emission of the flag regardless of its value and copies the selected
        // zone's four settings from the per-output arrays into the bars. The !! calls assume those
        // arrays and userSelectedOutput are populated once a GETALL reply arrives.
        globalData.flagGetAllReceived.observe(this, Observer { flag ->
            findViewById<SeekBar>(R.id.seekBarVol).progress = globalData.volume.value!![globalData.userSelectedOutput.value!!]
            findViewById<SeekBar>(R.id.seekBarBass).progress = globalData.bass.value!![globalData.userSelectedOutput.value!!]
            findViewById<SeekBar>(R.id.seekBarTreble).progress = globalData.treble.value!![globalData.userSelectedOutput.value!!]
            findViewById<SeekBar>(R.id.seekBarBal).progress = globalData.balance.value!![globalData.userSelectedOutput.value!!]
        })

        // Dims all six buttons to half opacity, then fully shows the one for the selected zone's
        // current input. This observer first runs once the activity is started, after onCreate has
        // filled buttonArray, so the lateinit reads below are initialized. A value outside 1 to 6
        // leaves every button dimmed.
        globalData.input.observe(this, Observer { array ->
            findViewById<Button>(R.id.buttonInput1).alpha = 0.5f
            findViewById<Button>(R.id.buttonInput2).alpha = 0.5f
            findViewById<Button>(R.id.buttonInput3).alpha = 0.5f
            findViewById<Button>(R.id.buttonInput4).alpha = 0.5f
            findViewById<Button>(R.id.buttonInput5).alpha = 0.5f
            findViewById<Button>(R.id.buttonInput6).alpha = 0.5f
            // On 4-input models buttonInput4/5 stand for inputs 3/4
            when (array[globalData.userSelectedOutput.value!!]) {
                1 -> findViewById<Button>(R.id.buttonInput1).alpha = 1.0f
                2 -> findViewById<Button>(R.id.buttonInput2).alpha = 1.0f
                // Worked case: on a 4-input model the zone reports input 3 and slot 2 is
                // buttonInput4, so buttonInput4 lights; on other models buttonInput3 does.
                3 -> {
                    if (buttonArray[2] == findViewById<Button>(R.id.buttonInput4)) {
                        findViewById<Button>(R.id.buttonInput4).alpha = 1.0f
                    } else {
                        findViewById<Button>(R.id.buttonInput3).alpha = 1.0f
                    }
                }
                4 -> {
                    if (buttonArray[2] == findViewById<Button>(R.id.buttonInput4)) {
                        findViewById<Button>(R.id.buttonInput5).alpha = 1.0f
                    } else {
                        findViewById<Button>(R.id.buttonInput4).alpha = 1.0f
                    }
                }
                5 -> findViewById<Button>(R.id.buttonInput5).alpha = 1.0f
                6 -> findViewById<Button>(R.id.buttonInput6).alpha = 1.0f
            }
        })

        // Each input button sends INPSET with the 1-based zone and the input number, then GETALL
        // to refresh state, which drives the flagGetAllReceived and input observers above. For
        // zone index 0 and this button the command is INPSET 1 1.
        findViewById<Button>(R.id.buttonInput1).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                globalData.comm.cmd(Action.TX, "INPSET ${globalData.userSelectedOutput.value!! + 1} 1", globalData.comm.timeout())
                globalData.comm.cmd(Action.TX, "GETALL",                                                globalData.comm.timeout())
            }
        })

        findViewById<Button>(R.id.buttonInput2).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                globalData.comm.cmd(Action.TX, "INPSET ${globalData.userSelectedOutput.value!! + 1} 2", globalData.comm.timeout())
                globalData.comm.cmd(Action.TX, "GETALL",                                                globalData.comm.timeout())
            }
        })

        findViewById<Button>(R.id.buttonInput3).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                globalData.comm.cmd(Action.TX, "INPSET ${globalData.userSelectedOutput.value!! + 1} 3", globalData.comm.timeout())
                globalData.comm.cmd(Action.TX, "GETALL",                                                globalData.comm.timeout())
            }
        })

        // The input number depends on layout: on a 4-input model this button stands for input 3,
        // so zone index 1 sends INPSET 2 3; otherwise INPSET 2 4.
        findViewById<Button>(R.id.buttonInput4).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                globalData.comm.cmd(Action.TX, "INPSET ${globalData.userSelectedOutput.value!! + 1} ${if (buttonArray[2] == findViewById<Button>(R.id.buttonInput4)) 3 else 4}", globalData.comm.timeout())
                globalData.comm.cmd(Action.TX, "GETALL",                                                                                                                 globalData.comm.timeout())
            }
        })

        // Same mapping as the previous button shifted by one: input 4 on 4-input models, 5
        // elsewhere.
        findViewById<Button>(R.id.buttonInput5).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                globalData.comm.cmd(Action.TX, "INPSET ${globalData.userSelectedOutput.value!! + 1} ${if (buttonArray[2] == findViewById<Button>(R.id.buttonInput4)) 4 else 5}", globalData.comm.timeout())
                globalData.comm.cmd(Action.TX, "GETALL",                                                                                                                 globalData.comm.timeout())
            }
        })

        findViewById<Button>(R.id.buttonInput6).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                globalData.comm.cmd(Action.TX, "INPSET ${globalData.userSelectedOutput.value!! + 1} 6", globalData.comm.timeout())
                globalData.comm.cmd(Action.TX, "GETALL",                                                globalData.comm.timeout())
            }
        })

        // Every slot first holds a placeholder SeekBar so the array is non-null, then the four
        // layout bars replace them by enum ordinal; MAX.ordinal is the slot count.
        advancedCtrlSeekBarArray = Array<SeekBar>(AdvancedCtrlSeekBars.MAX.ordinal) { SeekBar(applicationContext) }
        advancedCtrlSeekBarArray[AdvancedCtrlSeekBars.VOL.ordinal]    = findViewById(R.id.seekBarVol)
        advancedCtrlSeekBarArray[AdvancedCtrlSeekBars.BASS.ordinal]   = findViewById(R.id.seekBarBass)
        advancedCtrlSeekBarArray[AdvancedCtrlSeekBars.TREBLE.ordinal] = findViewById(R.id.seekBarTreble)
        advancedCtrlSeekBarArray[AdvancedCtrlSeekBars.BAL.ordinal]    = findViewById(R.id.seekBarBal)

        // One listener instance is shared by all four bars.
        val listener = SeekBarAdvancedControlChangeListener()
        for (i in 0 until AdvancedCtrlSeekBars.MAX.ordinal) {
            advancedCtrlSeekBarArray[i].setOnSeekBarChangeListener(listener)
        }

        // Placeholders fill every slot before the model decides which layout button backs each
        // input number. getNumberOfInputs is reached through !!, so activeMultiroom must be set
        // before this screen is created.
        buttonArray = Array<Button>(GlobalData.MAX_INPUTS) { Button(this) }
        when(GlobalData.getNumberOfInputs(globalData.activeMultiroom.value!!.model)) {
            // 4 inputs: inputs 3 and 4 go to buttonInput4 and buttonInput5, recolored red and
            // orange, while buttonInput3 and buttonInput6 are hidden but still hold slots 4 and 5,
            // so their labels are set but never shown.
            4 -> {
                buttonArray[0] = findViewById(R.id.buttonInput1)
                buttonArray[1] = findViewById(R.id.buttonInput2)
                buttonArray[2] = findViewById(R.id.buttonInput4)
                buttonArray[3] = findViewById(R.id.buttonInput5)
                buttonArray[4] = findViewById(R.id.buttonInput3)
                buttonArray[5] = findViewById(R.id.buttonInput6)
                findViewById<Button>(R.id.buttonInput4).backgroundTintList = ColorStateList.valueOf(getColor(R.color.inputRed))
                findViewById<Button>(R.id.buttonInput5).backgroundTintList = ColorStateList.valueOf(getColor(R.color.inputOrange))
                findViewById<Button>(R.id.buttonInput3).visibility = View.GONE
                findViewById<Button>(R.id.buttonInput6).visibility = View.GONE
            }
            // 5 inputs: natural order, buttonInput6 hidden, and buttons 4 and 5 drop their weight
            // so their width can be set explicitly.
            5 -> {
                buttonArray[0] = findViewById(R.id.buttonInput1)
                buttonArray[1] = findViewById(R.id.buttonInput2)
                buttonArray[2] = findViewById(R.id.buttonInput3)
                buttonArray[3] = findViewById(R.id.buttonInput4)
                buttonArray[4] = findViewById(R.id.buttonInput5)
                buttonArray[5] = findViewById(R.id.buttonInput6)

                (findViewById<Button>(R.id.buttonInput4).layoutParams as LinearLayout.LayoutParams).width = ViewGroup.LayoutParams.WRAP_CONTENT
                (findViewById<Button>(R.id.buttonInput4).layoutParams as LinearLayout.LayoutParams).weight = 0.0f
                // Assigning layoutParams back to the view makes the width and weight changes take
                // effect through a new layout pass.
                findViewById<Button>(R.id.buttonInput4).layoutParams = findViewById<Button>(R.id.buttonInput4).layoutParams
                (findViewById<Button>(R.id.buttonInput5).layoutParams as LinearLayout.LayoutParams).width = ViewGroup.LayoutParams.WRAP_CONTENT
                (findViewById<Button>(R.id.buttonInput5).layoutParams as LinearLayout.LayoutParams).weight = 0.0f
                findViewById<Button>(R.id.buttonInput5).layoutParams = findViewById<Button>(R.id.buttonInput5).layoutParams

                // Deferred until after layout, since measuredWidth is zero before the first
                // measure. Buttons 4 and 5 then take buttonInput1's width and buttonInput4 is
                // shifted right by buttonInput1's screen x plus half its width; for x 16 and width
                // 200 the left margin becomes 116.
                findViewById<Button>(R.id.buttonInput1).post(object : Runnable {
                    override fun run() {
                        findViewById<Button>(R.id.buttonInput4).width = findViewById<Button>(R.id.buttonInput1).measuredWidth
                        findViewById<Button>(R.id.buttonInput5).width = findViewById<Button>(R.id.buttonInput1).measuredWidth
                        val locationOnScreen = IntArray(2)
                        findViewById<Button>(R.id.buttonInput1).getLocationOnScreen(locationOnScreen)
                        val deltaX = locationOnScreen[0]
                        (findViewById<Button>(R.id.buttonInput4).layoutParams as LinearLayout.LayoutParams).leftMargin = deltaX + findViewById<Button>(R.id.buttonInput1).measuredWidth / 2
                        findViewById<Button>(R.id.buttonInput4).layoutParams = findViewById<Button>(R.id.buttonInput4).layoutParams
                    }
                })

                findViewById<Button>(R.id.buttonInput6).visibility = View.GONE

            }
            else -> {
                // Six or any other count: buttons map one to one to inputs and all stay visible.
                buttonArray[0] = findViewById(R.id.buttonInput1)
                buttonArray[1] = findViewById(R.id.buttonInput2)
                buttonArray[2] = findViewById(R.id.buttonInput3)
                buttonArray[3] = findViewById(R.id.buttonInput4)
                buttonArray[4] = findViewById(R.id.buttonInput5)
                buttonArray[5] = findViewById(R.id.buttonInput6)
            }
        }
    }

    /**
     * The toolbar up arrow acts like the back key.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        Log.d("Multiroom", "AdvCtrl    -> $this -> onResume()")

        // Without Wi-Fi, a UDP unit leaves the screen. connectionStarted stays false, so labels are
        // not set and the screen is not marked visible.
        val connectionStarted: Boolean
        // The transport follows flagUdp of the active unit. A link thread still alive is reused;
        // otherwise a new one is created and started before connect is called, so returning to the
        // screen reconnects without a second running thread.
        if (globalData.activeMultiroom.value?.flagUdp == true) {
            if (!GlobalData.checkWifiConnection()) {
                onBackPressed()
                connectionStarted = false
            } else {
                if ((udpCom == null) || !udpCom!!.isAlive()) {
                    udpCom = UdpCom()
                    udpCom!!.start()
                }
                udpCom?.connect(globalData.activeMultiroom.value!!.url)
                connectionStarted = true
            }
        } else {
            if ((tcpCom == null) || !tcpCom!!.isAlive()) {
                tcpCom = TcpCom()
                tcpCom!!.start()
            }
            // TCP units may listen on a second port; flagSecondPort picks secondTcpPort over the
            // default port.
            val port = if (globalData.activeMultiroom.value!!.flagSecondPort)
                           globalData.activeMultiroom.value!!.secondTcpPort
                       else
                           globalData.activeMultiroom.value!!.port
            tcpCom?.connect(globalData.activeMultiroom.value!!.url, port, false)
            connectionStarted = true
        }

        // Labels come from the name list by input index through buttonArray, so on 4-input models
        // name 3 lands on buttonInput4. The toolbar shows the selected zone's name, and the
        // visible flag is set last.
        if (connectionStarted) {
            val nameList = GlobalData.getNameList()
            for (i in 0 until GlobalData.MAX_INPUTS) {
                buttonArray[i].text = nameList.input[i]
            }
            findViewById<Toolbar>(R.id.toolbar_advanced_control).title = nameList.zone[globalData.userSelectedOutput.value!!]
            globalData.advancedControlActivityVisible.value = true
        }
    }

    override fun onStop() {
        super.onStop()
        // Cleared on every stop, pairing with onResume, so code reading the flag sees the screen
        // as gone even when onResume had left it unset.
        globalData.advancedControlActivityVisible.value = false
        Log.d("Multiroom", "AdvCtrl    -> $this -> onStop()")
    }

}
