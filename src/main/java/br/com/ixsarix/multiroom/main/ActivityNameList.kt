/*
 * Lets the user edit and save the names of the six inputs and six zones of the active multiroom
 * device. onResume first opens a UDP or TCP connection to that device and then searches
 * globalData.nameList for its entry, matching by MAC or by URL. It fills the text fields from that
 * entry and hides the fields the device model does not have. It also sets a shared visibility
 * flag, which onStop clears. onBackPressed, also reached through the toolbar's up arrow, copies
 * the fields back into the list at nameListIdx and writes them to shared preferences under keys
 * such as NL03_zone2.
 */
package br.com.ixsarix.multiroom.main

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import br.com.ixsarix.multiroom.R
import br.com.ixsarix.multiroom.comm.TcpCom
import br.com.ixsarix.multiroom.comm.UdpCom
import br.com.ixsarix.multiroom.data.GlobalData
import br.com.ixsarix.multiroom.data.NameList
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class ActivityNameList : AppCompatActivity() {

    /**
     * Built on first use by casting the shared application context. It assumes that context is a
     * GlobalData.
     */
    private val globalData: GlobalData by lazy {
        GlobalData.appContext as GlobalData
    }

    /**
     * Position in globalData.nameList of the entry being edited. It is -1 until the first lookup
     * in onResume, and onBackPressed checks for that value.
     */
    private var nameListIdx = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView, so the layout is inflated
        // with it.
        this.setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_name_list)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_name_list)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

    }

    /**
     * Up navigation goes through onBackPressed, so leaving by the toolbar arrow also saves the
     * fields.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onResume() {
        super.onResume()
        Log.d("Multiroom", "NameList   -> $this -> onResume()")
        var connectionStarted = true
        if (globalData.activeMultiroom.value?.flagUdp == true) {
            // The UDP mode needs Wi-Fi. Without it the screen closes at once, and connectionStarted
            // skips filling the fields.
            if (!GlobalData.checkWifiConnection()) {
                connectionStarted = false
                // On a later resume without Wi-Fi, nameListIdx still holds the index from the
                // previous lookup. This call then saves the fields that are still on screen.
                onBackPressed()
            } else {
                // The shared UDP instance is replaced and started only when it is null or no
                // longer alive. Otherwise the running one is reused and only reconnected.
                if(udpCom == null || !udpCom!!.isAlive()) {
                    udpCom = UdpCom()
                    udpCom?.start()
                }
                udpCom?.connect(globalData.activeMultiroom.value!!.url)
            }
        } else {
            if(tcpCom == null || !tcpCom!!.isAlive()) {
                tcpCom = TcpCom()
                tcpCom?.start()
            }
            // Takes the device's main port, or secondTcpPort when flagSecondPort is set.
            var port = globalData.activeMultiroom.value!!.port
            if(globalData.activeMultiroom.value!!.flagSecondPort){
                port = globalData.activeMultiroom.value!!.secondTcpPort
            }
            tcpCom?.connect(globalData.activeMultiroom.value!!.url, port, false)
        }
        if (connectionStarted) {
            nameListIdx = 0
            // Find the entry of the active device: by MAC when both MACs are known, otherwise by URL.
            // If none matches, an empty entry is shown and nameListIdx points past the end of the list.
            var nameList = NameList()
            for(nl in globalData.nameList) {
                // A MAC that is blank or all zeros counts as unknown. The URL branch is used only
                // when at least one of the two MACs is unknown, so an entry with a different known
                // MAC never falls back to a URL match.
                if((nl.mac.isNotBlank() && nl.mac != "00:00:00:00:00:00") && (globalData.activeMultiroom.value!!.mac.isNotBlank() && globalData.activeMultiroom.value!!.mac != "00:00:00:00:00:00")) {
                    if(nl.mac == globalData.activeMultiroom.value!!.mac) {
                        nameList = nl
                        break
                    }
                }
                else if((nl.url.isNotBlank()) && (globalData.activeMultiroom.value!!.url.isNotBlank())) {
                    if(nl.url == globalData.activeMultiroom.value!!.url) {
                        nameList = nl
                        break
                    }
                }
                // This runs only for entries that do not match. After a match at position 2,
                // nameListIdx is 2. With 5 entries and no match, it ends at 5.
                nameListIdx++
            }
            // This indexes input and zone slots 0 to 5, so each NameList must hold at least six of
            // each.
            findViewById<TextInputEditText>(R.id.editTextInput1).setText(nameList.input[0])
            findViewById<TextInputEditText>(R.id.editTextInput2).setText(nameList.input[1])
            findViewById<TextInputEditText>(R.id.editTextInput3).setText(nameList.input[2])
            findViewById<TextInputEditText>(R.id.editTextInput4).setText(nameList.input[3])
            findViewById<TextInputEditText>(R.id.editTextInput5).setText(nameList.input[4])
            findViewById<TextInputEditText>(R.id.editTextInput6).setText(nameList.input[5])
            findViewById<TextInputEditText>(R.id.editTextZone1).setText(nameList.zone[0])
            findViewById<TextInputEditText>(R.id.editTextZone2).setText(nameList.zone[1])
            findViewById<TextInputEditText>(R.id.editTextZone3).setText(nameList.zone[2])
            findViewById<TextInputEditText>(R.id.editTextZone4).setText(nameList.zone[3])
            findViewById<TextInputEditText>(R.id.editTextZone5).setText(nameList.zone[4])
            findViewById<TextInputEditText>(R.id.editTextZone6).setText(nameList.zone[5])
            // Fields above the model's count are set to GONE, not INVISIBLE, so they take no
            // space. For example, with 4 inputs, Input5 and Input6 are hidden.
            var inputs = GlobalData.getNumberOfInputs(globalData.activeMultiroom.value!!.model)
            findViewById<TextInputLayout>(R.id.textInputLayoutInput1).visibility = if(inputs>=1) View.VISIBLE else View.GONE
            findViewById<TextInputLayout>(R.id.textInputLayoutInput2).visibility = if(inputs>=2) View.VISIBLE else View.GONE
            findViewById<TextInputLayout>(R.id.textInputLayoutInput3).visibility = if(inputs>=3) View.VISIBLE else View.GONE
            findViewById<TextInputLayout>(R.id.textInputLayoutInput4).visibility = if(inputs>=4) View.VISIBLE else View.GONE
            findViewById<TextInputLayout>(R.id.textInputLayoutInput5).visibility = if(inputs>=5) View.VISIBLE else View.GONE
            findViewById<TextInputLayout>(R.id.textInputLayoutInput6).visibility = if(inputs>=6) View.VISIBLE else View.GONE
            var zones = GlobalData.getNumberOfZones(globalData.activeMultiroom.value!!.model)
            findViewById<TextInputLayout>(R.id.textInputLayoutZone1).visibility = if(zones>=1) View.VISIBLE else View.GONE
            findViewById<TextInputLayout>(R.id.textInputLayoutZone2).visibility = if(zones>=2) View.VISIBLE else View.GONE
            findViewById<TextInputLayout>(R.id.textInputLayoutZone3).visibility = if(zones>=3) View.VISIBLE else View.GONE
            findViewById<TextInputLayout>(R.id.textInputLayoutZone4).visibility = if(zones>=4) View.VISIBLE else View.GONE
            findViewById<TextInputLayout>(R.id.textInputLayoutZone5).visibility = if(zones>=5) View.VISIBLE else View.GONE
            findViewById<TextInputLayout>(R.id.textInputLayoutZone6).visibility = if(zones>=6) View.VISIBLE else View.GONE
            // Set only after the fields are filled. onStop clears it again.
            globalData.nameListActivityVisible.value = true
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d("Multiroom", "NameList   -> $this -> onStop()")
        // Cleared in onStop, not onPause, so the flag stays true while the screen is partly
        // covered.
        globalData.nameListActivityVisible.value = false
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Save the name list entry of the active device
        if(nameListIdx < 0) {
            // This is still -1 when onResume closed the screen before the lookup ran, as on the
            // first resume without Wi-Fi. Nothing was shown, so nothing is saved.
            return
        }
        // Indices above 31 are saved at 31, so the keys written run from NL00 to NL31.
        if(nameListIdx > 31) {
            nameListIdx = 31
        }
        // Update shared preferences data
        val sharedPreferencesEditor = GlobalData.sharedPreferences.edit()
        // When no entry matched, nameListIdx equals the list size. One empty NameList is appended
        // so the index exists, for example growing a list of 5 to 6 for index 5.
        while(globalData.nameList.size <= nameListIdx) {
            globalData.nameList.add(NameList())
        }
        globalData.nameList[nameListIdx].mac = globalData.activeMultiroom.value!!.mac
        // The index is zero-padded to two digits, so index 3 gives the key NL03_mac.
        sharedPreferencesEditor.putString(String.format("NL%02d_mac", nameListIdx), globalData.nameList[nameListIdx].mac)
        globalData.nameList[nameListIdx].url = globalData.activeMultiroom.value!!.url
        sharedPreferencesEditor.putString(String.format("NL%02d_url", nameListIdx), globalData.nameList[nameListIdx].url)
        // Each field is stored both in the in-memory entry and in the editor, under the same slot
        // number plus one. For example, input[0] goes to NL03_input1.
        globalData.nameList[nameListIdx].input[0] = findViewById<TextInputEditText>(R.id.editTextInput1).text.toString()
        sharedPreferencesEditor.putString(String.format("NL%02d_input1", nameListIdx), globalData.nameList[nameListIdx].input[0])
        globalData.nameList[nameListIdx].input[1] = findViewById<TextInputEditText>(R.id.editTextInput2).text.toString()
        sharedPreferencesEditor.putString(String.format("NL%02d_input2", nameListIdx), globalData.nameList[nameListIdx].input[1])
        globalData.nameList[nameListIdx].input[2] = findViewById<TextInputEditText>(R.id.editTextInput3).text.toString()
        sharedPreferencesEditor.putString(String.format("NL%02d_input3", nameListIdx), globalData.nameList[nameListIdx].input[2])
        globalData.nameList[nameListIdx].input[3] = findViewById<TextInputEditText>(R.id.editTextInput4).text.toString()
        sharedPreferencesEditor.putString(String.format("NL%02d_input4", nameListIdx), globalData.nameList[nameListIdx].input[3])
        globalData.nameList[nameListIdx].input[4] = findViewById<TextInputEditText>(R.id.editTextInput5).text.toString()
        sharedPreferencesEditor.putString(String.format("NL%02d_input5", nameListIdx), globalData.nameList[nameListIdx].input[4])
        globalData.nameList[nameListIdx].input[5] = findViewById<TextInputEditText>(R.id.editTextInput6).text.toString()
        sharedPreferencesEditor.putString(String.format("NL%02d_input6", nameListIdx), globalData.nameList[nameListIdx].input[5])
        globalData.nameList[nameListIdx].zone[0] = findViewById<TextInputEditText>(R.id.editTextZone1).text.toString()
        sharedPreferencesEditor.putString(String.format("NL%02d_zone1", nameListIdx), globalData.nameList[nameListIdx].zone[0])
        globalData.nameList[nameListIdx].zone[1] = findViewById<TextInputEditText>(R.id.editTextZone2).text.toString()
        sharedPreferencesEditor.putString(String.format("NL%02d_zone2", nameListIdx), globalData.nameList[nameListIdx].zone[1])
        globalData.nameList[nameListIdx].zone[2] = findViewById<TextInputEditText>(R.id.editTextZone3).text.toString()
        sharedPreferencesEditor.putString(String.format("NL%02d_zone3", nameListIdx), globalData.nameList[nameListIdx].zone[2])
        globalData.nameList[nameListIdx].zone[3] = findViewById<TextInputEditText>(R.id.editTextZone4).text.toString()
        sharedPreferencesEditor.putString(String.format("NL%02d_zone4", nameListIdx), globalData.nameList[nameListIdx].zone[3])
        globalData.nameList[nameListIdx].zone[4] = findViewById<TextInputEditText>(R.id.editTextZone5).text.toString()
        sharedPreferencesEditor.putString(String.format("NL%02d_zone5", nameListIdx), globalData.nameList[nameListIdx].zone[4])
        globalData.nameList[nameListIdx].zone[5] = findViewById<TextInputEditText>(R.id.editTextZone6).text.toString()
        sharedPreferencesEditor.putString(String.format("NL%02d_zone6", nameListIdx), globalData.nameList[nameListIdx].zone[5])
        // apply writes to disk asynchronously, while the in-memory nameList has already been
        // updated above.
        sharedPreferencesEditor.apply()
    }
}
