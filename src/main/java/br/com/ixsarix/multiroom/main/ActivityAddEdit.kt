/*
 * Runs a dialog-style screen that either adds a multiroom entry by hand or edits one in
 * globalData.multiroomListDataset, depending on the "idx" intent extra. onCreate fills the fields
 * from a working MultiroomData, mr, and then attaches listeners. Each radio click, each port field
 * gaining focus and each edit to the name, URL or TCP port fields calls validateAllFields. That
 * method copies the field values into mr and enables OK only when the whole form is valid. OK
 * calls saveMultiroomData to write mr into the shared list and to disk, raises
 * globalData.flagListChanged and finishes; Cancel leaves the list untouched.
 */
package br.com.ixsarix.multiroom.main

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import br.com.ixsarix.multiroom.R
import br.com.ixsarix.multiroom.data.GlobalData
import br.com.ixsarix.multiroom.data.MultiroomData

import com.google.android.material.textfield.TextInputEditText

class ActivityAddEdit : AppCompatActivity() {
    /**
     * Holds -1 in add mode; otherwise it is the position of the edited entry in
     * multiroomListDataset, and saveMultiroomData reuses it.
     */
    private var multiroomIdx = -1
    /**
     * Both colours are captured once in onCreate, so the enabled look can be restored after the
     * controls are greyed out.
     */
    private var originalButtonColor =-1
    private var originalEditTextColor =-1
    /**
     * Working copy that validateAllFields writes into. In add mode it is a fresh MultiroomData; in
     * edit mode onCreate replaces it.
     */
    private var mr = MultiroomData()
    private val globalData: GlobalData by lazy {GlobalData.appContext as GlobalData}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("Multiroom", "AddEdit    -> ${this} -> onCreate()")
        setContentView(R.layout.activity_add_edit)
        setFinishOnTouchOutside(false)

        // These reads must come before the add-mode branch turns OK grey, or the grey would be
        // saved as the original colour.
        originalButtonColor = findViewById<Button>(R.id.buttonOk).currentTextColor
        originalEditTextColor = findViewById<TextInputEditText>(R.id.editTextPortTcp1).currentTextColor

        multiroomIdx = intent.getIntExtra("idx", -1)
        if (multiroomIdx == -1) {
            // MANUALLY ADD MODE
            setTitle(getString(R.string.add_manually))
            // As for a device found by the TCP scan: no MAC known, and the boot loop loads it.
            mr.mac = "00:00:00:00:00:00"

            // A manually added device has no known model, version or MAC, so that row is hidden.
            findViewById<LinearLayout>(R.id.linearLayoutModVerMac).visibility = View.GONE
            findViewById<RadioButton>(R.id.radioButtonPortUdp).isEnabled = false
            findViewById<TextInputEditText>(R.id.editTextPortUdp).isEnabled = false
            findViewById<RadioButton>(R.id.radioButtonPortUdp).isChecked = false
            findViewById<RadioButton>(R.id.radioButtonPortTcp1).isChecked = true
            findViewById<RadioButton>(R.id.radioButtonPortTcp2).isChecked = false
            findViewById<Button>(R.id.buttonOk).setTextColor(getColor(R.color.disabled_dark_gray))
            // OK starts disabled because the fields are empty, and validateAllFields is the only
            // code that enables it.
            findViewById<Button>(R.id.buttonOk).isEnabled = false

        } else {
            // EDIT MODE
            setTitle(getString(R.string.edit_multiroom))
            // mr is a copy of the list's element, so the writes in validateAllFields reach the
            // list only when OK is pressed.
            mr = globalData.multiroomListDataset.value!![multiroomIdx].copy()

            var modelVer = "${getString(R.string.model)}: ${GlobalData.getModelDesc(mr.model)}"
            if (mr.ver > 0) {
                // The version is kept as an integer in hundredths, so 116 shows as "1.16" and 205
                // as "2.05"; a version of 0 or less shows no version at all.
                val strVer = "%d.%02d".format(mr.ver / 100, mr.ver % 100)
                modelVer = "$modelVer    ${getString(R.string.version)}: $strVer"
            }
            findViewById<TextView>(R.id.textViewModVer).setText(modelVer)

            // The all-zero MAC is the value the add branch assigns, so such entries get no MAC
            // line.
            if (mr.mac == "00:00:00:00:00:00"){
                findViewById<TextView>(R.id.textViewMac).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.textViewMac).setText("MAC: ${mr.mac}")
            }

            findViewById<TextInputEditText>(R.id.editTextName).setText(mr.name)
            findViewById<TextInputEditText>(R.id.editTextUrl).setText(mr.url)
            // A port outside 1024..65534 leaves the field empty, which is the same range
            // validateAllFields accepts.
            if (mr.port >= 1024 && mr.port <= 65534) {
                findViewById<TextInputEditText>(R.id.editTextPortTcp1).setText(mr.port.toString())
            }
            if (mr.secondTcpPort >= 1024 && mr.secondTcpPort <= 65534) {
                findViewById<TextInputEditText>(R.id.editTextPortTcp2).setText(mr.secondTcpPort.toString())
            }

            // UDP is checked before the second-port flag, so if both flags are set, the UDP radio
            // wins.
            if (mr.flagUdp) {
                findViewById<RadioButton>(R.id.radioButtonPortUdp).isChecked = true
            } else if (mr.flagSecondPort) {
                findViewById<RadioButton>(R.id.radioButtonPortTcp2).isChecked = true
            } else {
                findViewById<RadioButton>(R.id.radioButtonPortTcp1).isChecked = true
            }
        }

        // This check runs in both modes. For example, ver 115 forces an entry saved as UDP back to
        // TCP port 1 and disables UDP, while ver 116 leaves UDP available.
        if (mr.ver < 116) { // Verifica se o firmwware é da época das portas TCP
            if (mr.flagUdp) {
                mr.flagUdp = false
                mr.flagSecondPort = false
                findViewById<RadioButton>(R.id.radioButtonPortUdp).isChecked = false
                findViewById<RadioButton>(R.id.radioButtonPortTcp1).isChecked = true
                findViewById<RadioButton>(R.id.radioButtonPortTcp2).isChecked = false
            }
            // These run even when flagUdp was already false, so the UDP choice is always disabled
            // below that version.
            findViewById<RadioButton>(R.id.radioButtonPortUdp).isChecked = false
            findViewById<RadioButton>(R.id.radioButtonPortUdp).isEnabled = false
            findViewById<TextInputEditText>(R.id.editTextPortUdp).isEnabled = false
        }

        // requestFocus moves focus into the matching port field, whose focus listener sets the
        // radios and text colours; validateAllFields then re-checks the form for the new choice.
        findViewById<RadioButton>(R.id.radioButtonPortUdp).setOnClickListener(object : View.OnClickListener{ override fun onClick(v: View?) {
            findViewById<TextInputEditText>(R.id.editTextPortUdp).requestFocus()
            validateAllFields()
        }})
        findViewById<RadioButton>(R.id.radioButtonPortTcp1).setOnClickListener(object : View.OnClickListener{ override fun onClick(v: View?) {
            findViewById<TextInputEditText>(R.id.editTextPortTcp1).requestFocus()
            validateAllFields()
        }})
        findViewById<RadioButton>(R.id.radioButtonPortTcp2).setOnClickListener(object : View.OnClickListener{ override fun onClick(v: View?) {
            findViewById<TextInputEditText>(R.id.editTextPortTcp2).requestFocus()
            validateAllFields()
        }})

        // Forces the UDP field to hold the number_5000 string, so any edit is reverted. The
        // setText call re-enters this watcher, but the text then matches, which stops the loop.
        // This watcher does not call validateAllFields, and no UDP port value is stored in mr.
        findViewById<TextInputEditText>(R.id.editTextPortUdp).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.toString() != getString(R.string.number_5000)) {
                    findViewById<TextInputEditText>(R.id.editTextPortUdp).setText(R.string.number_5000)
                }
            }
        })
        // The three focus listeners keep exactly one port radio checked by hand. The focused field
        // keeps its original text colour, and the other two are drawn grey.
        findViewById<TextInputEditText>(R.id.editTextPortUdp).setOnFocusChangeListener(object : View.OnFocusChangeListener{
            override fun onFocusChange(p0: View, hasFocus: Boolean) {
                if (hasFocus) {
                    findViewById<RadioButton>(R.id.radioButtonPortUdp).isChecked = true
                    findViewById<RadioButton>(R.id.radioButtonPortTcp1).isChecked = false
                    findViewById<RadioButton>(R.id.radioButtonPortTcp2).isChecked = false
                    findViewById<TextInputEditText>(R.id.editTextPortUdp).setTextColor(originalEditTextColor)
                    findViewById<TextInputEditText>(R.id.editTextPortTcp1).setTextColor(getColor(R.color.disabled_dark_gray))
                    findViewById<TextInputEditText>(R.id.editTextPortTcp2).setTextColor(getColor(R.color.disabled_dark_gray))
                    validateAllFields()
                }
            }
        })
        findViewById<TextInputEditText>(R.id.editTextPortTcp1).setOnFocusChangeListener(object : View.OnFocusChangeListener{
            override fun onFocusChange(p0: View, hasFocus: Boolean) {
                if (hasFocus) {
                    findViewById<RadioButton>(R.id.radioButtonPortUdp).isChecked = false
                    findViewById<RadioButton>(R.id.radioButtonPortTcp1).isChecked = true
                    findViewById<RadioButton>(R.id.radioButtonPortTcp2).isChecked = false
                    findViewById<TextInputEditText>(R.id.editTextPortUdp).setTextColor(getColor(R.color.disabled_dark_gray))
                    findViewById<TextInputEditText>(R.id.editTextPortTcp1).setTextColor(originalEditTextColor)
                    findViewById<TextInputEditText>(R.id.editTextPortTcp2).setTextColor(getColor(R.color.disabled_dark_gray))
                    validateAllFields()
                }
            }
        })
        findViewById<TextInputEditText>(R.id.editTextPortTcp2).setOnFocusChangeListener(object : View.OnFocusChangeListener{
            override fun onFocusChange(p0: View, hasFocus: Boolean) {
                if (hasFocus) {
                    findViewById<RadioButton>(R.id.radioButtonPortUdp).isChecked = false
                    findViewById<RadioButton>(R.id.radioButtonPortTcp1).isChecked = false
                    findViewById<RadioButton>(R.id.radioButtonPortTcp2).isChecked = true
                    findViewById<TextInputEditText>(R.id.editTextPortUdp).setTextColor(getColor(R.color.disabled_dark_gray))
                    findViewById<TextInputEditText>(R.id.editTextPortTcp1).setTextColor(getColor(R.color.disabled_dark_gray))
                    findViewById<TextInputEditText>(R.id.editTextPortTcp2).setTextColor(originalEditTextColor)
                    validateAllFields()
                }
            }
        })

        // One watcher is shared by the name, URL and both TCP port fields, so every keystroke in
        // them re-runs the full validation.
        val textWatcherCommon = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {validateAllFields()}
            override fun afterTextChanged(s: Editable?) {}
        }
        findViewById<TextInputEditText>(R.id.editTextName).addTextChangedListener(textWatcherCommon)
        findViewById<TextInputEditText>(R.id.editTextUrl).addTextChangedListener(textWatcherCommon)
        findViewById<TextInputEditText>(R.id.editTextPortTcp1).addTextChangedListener(textWatcherCommon)
        findViewById<TextInputEditText>(R.id.editTextPortTcp2).addTextChangedListener(textWatcherCommon)

        // Cancel discards the edits. In edit mode mr is only a copy, and in add mode it was never
        // added to the list.
        findViewById<Button>(R.id.buttonCancel).setOnClickListener(object : View.OnClickListener{ override fun onClick(v: View?) {
            onBackPressed()
        }})

        // Saving happens before the flag is raised and the activity finishes, so the list already
        // holds mr when the flag is seen.
        findViewById<Button>(R.id.buttonOk).setOnClickListener(object : View.OnClickListener{ override fun onClick(v: View?) {
            saveMultiroomData()
            globalData.flagListChanged = true
            finish()
        }})
    }

    /**
     * These lifecycle overrides only log the transition and then defer to the superclass.
     */
    override fun onStart() {
        super.onStart()
        Log.d("Multiroom", "AddEdit    -> ${this} -> onStart()")
    }

    override fun onResume() {
        super.onResume()
        Log.d("Multiroom", "AddEdit    -> ${this} -> onResume()")
    }

    override fun onRestart() {
        super.onRestart()
        Log.d("Multiroom", "AddEdit    -> ${this} -> onRestart()")
    }

    override fun onPause() {
        super.onPause()
        Log.d("Multiroom", "AddEdit    -> ${this} -> onPause()")
    }

    override fun onStop() {
        super.onStop()
        Log.d("Multiroom", "AddEdit    -> ${this} -> onStop()")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("Multiroom", "AddEdit    -> ${this} -> onDestroy()")
    }

    /**
     * Writes into mr as it checks, even when the form is invalid. This is harmless until
     * saveMultiroomData places mr in the list.
     */
    private fun validateAllFields() {
        var flagAllOk = false

        // Both ports are re-parsed on every call, with -1 as the fallback value. Since -1 is
        // outside the accepted range, a port that falls back to it cannot enable OK.
        mr.port = GlobalData.convertToInt(findViewById<TextInputEditText>(R.id.editTextPortTcp1).text.toString(), -1)
        mr.secondTcpPort = GlobalData.convertToInt(findViewById<TextInputEditText>(R.id.editTextPortTcp2).text.toString(), -1)

        // The name must be non-blank and at most 40 characters; otherwise flagAllOk stays false
        // and OK is disabled.
        if (findViewById<TextInputEditText>(R.id.editTextName).text?.isNotBlank() == true &&
            findViewById<TextInputEditText>(R.id.editTextName).length() <= 40 ){

            mr.name = findViewById<TextInputEditText>(R.id.editTextName).text.toString()

            if (findViewById<TextInputEditText>(R.id.editTextUrl).text?.isNotBlank() == true) {

                mr.url = findViewById<TextInputEditText>(R.id.editTextUrl).text.toString()

                // UDP needs no port check, because its field is locked to a fixed value.
                if(findViewById<RadioButton>(R.id.radioButtonPortUdp).isChecked){
                    mr.flagUdp = true
                    mr.flagSecondPort = false
                    flagAllOk = true

                } else if(findViewById<RadioButton>(R.id.radioButtonPortTcp1).isChecked) {
                    mr.flagUdp = false
                    mr.flagSecondPort = false
                    // The port must be within 1024..65534: "80" fails, "8080" passes and "65535"
                    // fails.
                    flagAllOk = mr.port >= 1024 && mr.port <= 65534

                } else if(findViewById<RadioButton>(R.id.radioButtonPortTcp2).isChecked) {
                    mr.flagUdp = false
                    mr.flagSecondPort = true
                    // If no radio is checked, none of these branches runs and OK stays disabled.
                    flagAllOk = mr.secondTcpPort >= 1024 && mr.secondTcpPort <= 65534
                }
            }
        }

        if (flagAllOk) {
            findViewById<Button>(R.id.buttonOk).setTextColor(originalButtonColor)
            findViewById<Button>(R.id.buttonOk).isEnabled = true
        } else {
            findViewById<Button>(R.id.buttonOk).setTextColor(getColor(R.color.disabled_dark_gray))
            findViewById<Button>(R.id.buttonOk).isEnabled = false
        }
    }

    /**
     * In add mode, mr is appended, and newIdx is the old list size. For example, with 3 entries,
     * mr goes to index 3, is written to disk at 3, and a blank MultiroomData is then written at 4.
     * In edit mode, only the slot at multiroomIdx is replaced and written.
     */
    private fun saveMultiroomData (){
        var newIdx = multiroomIdx
        if (multiroomIdx == -1) {
            newIdx = globalData.multiroomListDataset.value!!.size
            globalData.multiroomListDataset.value?.add(mr)
        } else {
            // Replaces the element with the edited copy, so the change reaches the list only here.
            globalData.multiroomListDataset.value!![multiroomIdx] = mr
        }
        globalData.updateMultiroomDataInDisk(newIdx, mr)
        // The pre-increment makes the blank entry go to the slot just after the new one.
        if (multiroomIdx == -1) globalData.updateMultiroomDataInDisk(++newIdx, MultiroomData())
    }
}
