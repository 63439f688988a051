/*
 * Shows a control screen for a multiroom audio device with six rows, each holding a zone label, an
 * input label, a volume seek bar, a mute button and a submenu button. It observes LiveData fields
 * on the shared GlobalData application object (power, mute, input, volume and connection flags)
 * and redraws the rows whenever they change. Button taps send text commands such as "PWRON",
 * "PWROFF" and "MUTETOG n" through globalData.comm. onResume opens a UDP or a TCP link depending
 * on the active multiroom's flagUdp. Connection failures and the home menu item send the user back
 * to MainActivity after clearing activeMultiroomIdx, while powerState and flagTcpConnect carry
 * state between the observers and the click handlers.
 */
package br.com.ixsarix.multiroom.main

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import br.com.ixsarix.multiroom.R
import br.com.ixsarix.multiroom.comm.Action
import br.com.ixsarix.multiroom.comm.TcpCom
import br.com.ixsarix.multiroom.comm.UdpCom
import br.com.ixsarix.multiroom.data.GlobalData

import kotlin.system.exitProcess

class UserControlActivity : AppCompatActivity() {

    /**
     * Cast of the application context to GlobalData, done on first use in onCreate; every observer
     * and command in this screen goes through this one object.
     */
    private val globalData: GlobalData by lazy { GlobalData.appContext as GlobalData }

    private lateinit var textViewZoneArray: Array<TextView>
    private lateinit var textViewInputArray: Array<TextView>
    private lateinit var imageButtonSubmenuArray: Array<ImageButton>
    private lateinit var imageButtonSpeakerArray: Array<ImageButton>

    /**
     * Captured in onCreate from the zone 1 label before any observer recolors it, so
     * updateVolumeControls can restore the theme color after showing the gray disabled color.
     */
    private lateinit var defaultTextColors: ColorStateList

    /**
     * Mirrors globalData.powerOn through its observer, but the power button also flips it locally,
     * so a second tap sends the opposite command even before the device reports the new state.
     */
    private var powerState = false // PowerOff

    /**
     * Becomes true once the TCP observer sees a connected value outside a disconnect; a later
     * false value then counts as a dropped link and closes the screen. It is cleared in onStop and
     * returnToMainActivity, so a stop or a deliberate disconnect is not taken for a failure.
     */
    private var flagTcpConnect = false
    /**
     * Set in onRestart and cleared in onResume. While it is set, the TCP observer ignores values,
     * because LiveData redelivers the last stored value when the activity is started again, and a
     * stale false must not close the screen.
     */
    private var flagRestart = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so the views inflated by setContentView use
        // it.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        Log.d("Multiroom", "UserCtrl   -> $this -> onCreate()")
        setContentView(R.layout.activity_user_control)
        // The five view arrays are index-aligned: index zone is the same row in each of them. The
        // loops below run zone up to GlobalData.MAX_ZONES, so each array has to hold at least that
        // many entries; each holds six.
        textViewZoneArray =
            arrayOf(
                findViewById(R.id.textViewZone1),
                findViewById(R.id.textViewZone2),
                findViewById(R.id.textViewZone3),
                findViewById(R.id.textViewZone4),
                findViewById(R.id.textViewZone5),
                findViewById(R.id.textViewZone6)
            )
        textViewInputArray =
            arrayOf(
                findViewById(R.id.textViewInput1),
                findViewById(R.id.textViewInput2),
                findViewById(R.id.textViewInput3),
                findViewById(R.id.textViewInput4),
                findViewById(R.id.textViewInput5),
                findViewById(R.id.textViewInput6)
            )
        imageButtonSubmenuArray =
            arrayOf(
                findViewById(R.id.imageButtonSubmenu1),
                findViewById(R.id.imageButtonSubmenu2),
                findViewById(R.id.imageButtonSubmenu3),
                findViewById(R.id.imageButtonSubmenu4),
                findViewById(R.id.imageButtonSubmenu5),
                findViewById(R.id.imageButtonSubmenu6)
            )
        userCtrlSeekBarArray =
            arrayOf(
                findViewById(R.id.seekBarZone1),
                findViewById(R.id.seekBarZone2),
                findViewById(R.id.seekBarZone3),
                findViewById(R.id.seekBarZone4),
                findViewById(R.id.seekBarZone5),
                findViewById(R.id.seekBarZone6)
            )
        imageButtonSpeakerArray =
            arrayOf(
                findViewById(R.id.imageButtonSpeaker1),
                findViewById(R.id.imageButtonSpeaker2),
                findViewById(R.id.imageButtonSpeaker3),
                findViewById(R.id.imageButtonSpeaker4),
                findViewById(R.id.imageButtonSpeaker5),
                findViewById(R.id.imageButtonSpeaker6)
            )
        //Toolbar Superior Personalizada
        setSupportActionBar(findViewById(R.id.toolbar_user_control))
        // Read before any observer can change the color, so this is the layout's own text color.
        defaultTextColors = findViewById<TextView>(R.id.textViewZone1).textColors
        for (zone in 0 until GlobalData.MAX_ZONES) {
            // Placeholder labels such as zone 1, zone 2; the input observer and updateVisibility
            // replace them with names from GlobalData.getNameList().
            textViewZoneArray[zone].text = "${getString(R.string.zone)} ${zone + 1}"
        }
        for (zone in 0 until GlobalData.MAX_ZONES) {
            textViewInputArray[zone].text = "(${getString(R.string.input)} ${zone + 1})"
        }

        // While the full state has not been received, the power button is disabled and the
        // progress bar is shown; once it is true, the rows are re-laid out for the device model
        // and the seek bars are synced to the stored volumes.
        globalData.flagGetAllReceived
            .observe(
                this,
                Observer {
                    findViewById<ImageButton>(R.id.imageButtonPower).isEnabled = it
                    findViewById<ProgressBar>(R.id.progressBarConnecting).visibility = if (it) View.GONE else View.VISIBLE
                    updateVisibility()
                    for (zone in 0 until GlobalData.MAX_ZONES) {
                        // Relies on volume already holding a value; an unset value throws here.
                        userCtrlSeekBarArray[zone].progress =
                            globalData.volume.value!![zone]
                    }
                }
            )
        globalData.activeMultiroom
            .observe(
                this,
                Observer { multiroom ->
                    findViewById<Toolbar>(R.id.toolbar_user_control).title = multiroom.name
                }
            )
        globalData.flagUdpTimeout
            .observe(
                this,
                // Caso precise abandonar a UserControlActivity por falha de comunicação UDP:
                Observer {
                    Log.d("Multiroom", "UserCtrl   -> $this -> flagUdpTimeout.observe($it)")
                    if (it) {
                        Log.d("Multiroom", "UserCtrl   -> $this -> finish")
                        // The flag is posted back to false before leaving, because LiveData keeps
                        // the last value and any later observer would otherwise receive true at
                        // once and leave too.
                        globalData.flagUdpTimeout.postValue(false)
                        globalData.activeMultiroomIdx = -1
                        Toast.makeText(
                            this@UserControlActivity,
                            getString(R.string.connect_failure),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        // Reset so that, when the user next opens a multiroom, the power button
                        // starts disabled and the progress bar visible until new data arrives.
                        globalData.flagGetAllReceived.postValue(
                            false
                        )
                        val intent = Intent(
                            this@UserControlActivity,
                            MainActivity::class.java
                        )
                        startActivity(intent)
                        finish()
                    }
                }
            )
        // Caso precise abandonar a UserControlActivity por falha de comunicação TCP:
        globalData.flagTcpConnected
            .observe(
                this,
                Observer {
                    Log.d("Multiroom", "UserCtrl   -> $this -> flagTcpConnected.observe($it) - flagRestart=$flagRestart")
                    // Skipped between onRestart and onResume, so the value redelivered on restart
                    // is ignored.
                    if (!flagRestart) {
                        // A null tcpCom counts as neither connecting nor disconnecting.
                        val connecting = tcpCom?.connecting() ?: false
                        val disconnecting = tcpCom?.disconnecting() ?: false
                        // interrompe UserControlActivity apenas se não está iniciando, reiniciando
                        // ou encerrando a comunicação TCP
                        if (flagTcpConnect && !it || globalData.activeMultiroom.value?.let { it.flagUdp == false && !connecting && !disconnecting } == true) {
                            Log.d("Multiroom", "UserCtrl   -> $this -> finish")
                            // Unlike returnToMainActivity, this path neither disconnects the links
                            // nor saves the cleared index to shared preferences.
                            globalData.activeMultiroomIdx = -1
                            Toast.makeText(this@UserControlActivity, getString(R.string.connect_failure), Toast.LENGTH_SHORT).show()
                            globalData.flagGetAllReceived.postValue(false)
                            val intent = Intent(
                                this@UserControlActivity,
                                MainActivity::class.java
                            )
                            startActivity(intent)
                            finish()                        }
                        // Records a link only when it is up and not being torn down. Example:
                        // it=true and disconnecting=false gives true, while it=true and
                        // disconnecting=true gives false, so the false that follows a disconnect
                        // does not trigger the first exit clause.
                        flagTcpConnect = !disconnecting && it
                        Log.d("Multiroom", "UserCtrl   -> $this -> TCP disconnecting = $disconnecting")
                        Log.d("Multiroom", "UserCtrl   -> $this -> flagTcpConnect = $flagTcpConnect")
                    }
                }
            )
        // Every power change swaps the power icon and then reapplies the enabled and gray states
        // of all rows.
        globalData.powerOn // control power state
            .observe(
                this,
                Observer { active ->
                    powerState = active
                    if (powerState) {
                        findViewById<ImageButton>(R.id.imageButtonPower)
                            .setImageResource(R.drawable.img_button_power_on)
                    } else {
                        findViewById<ImageButton>(R.id.imageButtonPower)
                            .setImageResource(R.drawable.img_button_power_off)
                    }
                    updateVolumeControls()
                }
            )
        // Each element of the list is the mute flag of one zone. The seek bar enabling set here is
        // redone right after by updateVolumeControls, which also looks at power, so while the
        // device is off the bars end up disabled and the icons gray.
        globalData.mute // control mute state
            .observe(
                this,
                Observer {
                    for (zone in 0 until GlobalData.MAX_ZONES) {
                        if (it!![zone]) {
                            imageButtonSpeakerArray[zone]
                                .setImageResource(R.drawable.ic_speaker_mute)
                            userCtrlSeekBarArray[zone].isEnabled = false
                        } else {
                            imageButtonSpeakerArray[zone]
                                .setImageResource(R.drawable.ic_speaker)
                            userCtrlSeekBarArray[zone].isEnabled = true
                        }
                    }
                    updateVolumeControls()
                }
            )
        globalData.input
            .observe(
                this,
                Observer {
                    val nameList =
                        GlobalData.getNameList()
                    for (zone in 0 until GlobalData.MAX_ZONES) {
                        val zoneText = nameList.zone[zone]
                        // An input of 0 shows no label; input n uses nameList.input[n - 1].
                        // Example: input 3 shows the third name in parentheses.
                        val inputText = if (it[zone] > 0) "(${nameList.input[it[zone] - 1]})" else ""
                            textViewZoneArray[zone].text = zoneText
                            textViewInputArray[zone].text = inputText
                            textViewInputArray[zone].setTextColor(inputColor(it[zone]))
                    }
                }
            )
        // Configura ação para ImageButton de ligar/desligar
        findViewById<ImageButton>(R.id.imageButtonPower)
            .setOnClickListener {
                // The icon changes at once, before the device answers, and the powerOn observer
                // later sets it from the reported state.
                if (powerState) { // Envia comando para desligar
                    findViewById<ImageButton>(R.id.imageButtonPower)
                        .setImageResource(R.drawable.img_button_power_off)
                    globalData.comm.cmd(Action.TX, "PWROFF", globalData.comm.timeout())
                    powerState = false // Desligado
                } else { // Envia comando para ligar
                    findViewById<ImageButton>(R.id.imageButtonPower)
                        .setImageResource(R.drawable.img_button_power_on)
                    globalData.comm.cmd(Action.TX, "PWRON", globalData.comm.timeout())
                    powerState = true // Ligado
                }
                // From API 26 on, VibrationEffect is used; older versions fall back to the
                // deprecated vibrate(long), giving the same 100 ms pulse.
                val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    vibrator.vibrate(100)
                }
            }
        // Configura ações para os ImageButtons individuais
        for (zone in 0 until GlobalData.MAX_ZONES) {
            // All rows share the same handlers, which find the row by comparing the clicked view
            // with the arrays.
            imageButtonSpeakerArray[zone].setOnClickListener { view -> imageButtonSpeakerClick(view) }
            imageButtonSubmenuArray[zone].setOnClickListener { view ->
                imageButtonSubMenuClick(
                    view
                )
            }
        }
        // Configura ação para SeekBars para mudança de volume
        val listener =
            SeekBarZoneChangeListener()
        for (zone in 0 until GlobalData.MAX_ZONES) {
            userCtrlSeekBarArray[zone].setOnSeekBarChangeListener(listener)
        }
    }

    /**
     * Searches the speaker buttons for the clicked view; if none matches, zone stays -1 and
     * nothing is sent. The command uses a 1-based zone, so index 2 sends "MUTETOG 3". The icon is
     * not changed here; it follows when the mute LiveData is updated.
     */
    private fun imageButtonSpeakerClick(view: View) {
        var zone = -1
        for (button in 0 until GlobalData.MAX_ZONES) {
            if (view == imageButtonSpeakerArray[button]) {
                zone = button
                break
            }
        }
        // Se botão de zona correto foi encontrado
        if (zone != -1) {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(100)
            }
            globalData.comm.cmd(Action.TX, "MUTETOG ${zone + 1}", globalData.comm.timeout())
        }
    }

    /**
     * Posts the zero-based row index (unlike the 1-based mute command) as the selected output,
     * then opens AdvancedControlActivity; if the view is not found, nothing happens.
     */
    private fun imageButtonSubMenuClick(view: View) {
        var output = -1
        for (button in 0 until GlobalData.MAX_ZONES) {
            if (view == imageButtonSubmenuArray[button]) {
                output = button
                break
            }
        }
        if (output != -1) {
            globalData.userSelectedOutput.postValue(output)
            val intent = Intent(this, AdvancedControlActivity::class.java)
            startActivity(intent)
        }
    }

// App carregando
    override fun onStart() {
        super.onStart()
        Log.d("Multiroom", "UserCtrl   -> $this -> onStart()")
    }

    // App sendo exibido
    override fun onResume() {
        super.onResume()
        Log.d("Multiroom", "UserCtrl   -> $this -> onResume()")
        // Cleared here because onStart, where LiveData redelivers stored values, has already run
        // by the time onResume is called.
        flagRestart = false
        val multiroom = globalData.activeMultiroom.value
        // A null multiroom falls into the TCP branch, which needs activeMultiroom to be non-null
        // through !!.
        if (multiroom != null && multiroom.flagUdp) { // inicia a conexão UDP
            // Without Wi-Fi, the UDP link is not attempted and the user is sent back to
            // MainActivity.
            if (!GlobalData.checkWifiConnection()) {
                returnToMainActivity()
            } else {
                // Reuses the existing UdpCom while isAlive is true; otherwise, including when
                // udpCom is null, a new one is created and started before connect is called.
                if (udpCom?.isAlive != true) {
                    udpCom = UdpCom()
                    udpCom?.start()
                }
                udpCom?.connect(globalData.activeMultiroom.value!!.url)
            }
        } else { // inicia a conexão TCP
            if (tcpCom?.isAlive != true) {
                tcpCom = TcpCom()
                tcpCom?.start()
            }
            val activeMultiroom = globalData.activeMultiroom.value!!
            // The second TCP port is used only when flagSecondPort is set on the multiroom.
            val port = if (activeMultiroom.flagSecondPort) activeMultiroom.secondTcpPort else activeMultiroom.port
            tcpCom?.connect(activeMultiroom.url, port, false)
        }
        updateVisibility()
        // Reset to false in onStop, so other code can tell whether this screen is in front.
        globalData.userControlActivityVisible.value = true
    }

    // App sendo exibido após onStop (restart)
    override fun onRestart() {
        super.onRestart()
        // onRestart runs before onStart, so the flag is already set when the stored LiveData
        // values are redelivered.
        flagRestart = true
        Log.d("Multiroom", "UserCtrl   -> $this -> onRestart()")
    }

    // App pausado, mas visível
    override fun onPause() {
        super.onPause()
        Log.d("Multiroom", "UserCtrl   -> $this -> onPause()")
    }

    // App não mais visível
    override fun onStop() {
        super.onStop()
        Log.d("Multiroom", "UserCtrl   -> $this -> onStop()")
        // A false connection value while stopped, or on restart, is not treated as a drop of a
        // link recorded as connected.
        flagTcpConnect = false
        globalData.userControlActivityVisible.value = false
    }

    // App sendo finalizado
    override fun onDestroy() {
        super.onDestroy()
        Log.d("Multiroom", "UserCtrl   -> $this -> onDestroy()")
    }

    // Menu com dados de configuração do app
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate o Menu; isto adiciona itens à barra de ação se ela estiver presente
        menuInflater.inflate(R.menu.activity_user_control_menu, menu)
        return true
    }

    // Trata a seleção de itens do menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both handled items return true to mark the selection as consumed; any other id goes to
        // the superclass.
        return when (item.itemId) {
            R.id.action_namelist -> {
                Log.d("Multiroom", "UserCtrl   -> action_namelist")
                val intent =
                    Intent(
                        this,
                        ActivityNameList::class.java
                    )
                startActivity(intent)
                true
            }
            R.id.action_home -> {
                Log.d("Multiroom", "UserCtrl   -> action_home")
                returnToMainActivity()
                true
            }
            else -> {
                Log.d("Multiroom", "UserCtrl   -> Multiroom: não sei")
                super.onOptionsItemSelected(item)
            }
        }
    }

    // Método para substituição da tecla voltar = finaliza o aplicativo
    override fun onBackPressed() {
        // Exibe mensagem de confirmação para fechar o aplicativo
        val dialog =
            AlertDialog.Builder(this, 0)
        // OK closes every activity of the task, moves the task to the background and ends the
        // process with exitProcess(-1); Cancel only dismisses the dialog.
        dialog.setTitle(R.string.app_name)
        dialog.setMessage(getString(R.string.close_app))
        dialog.setPositiveButton(
            android.R.string.ok
        ) { _, _ ->
            // Fechar todos activities
            finishAffinity()
            // Move a tarefa para a lista de tarefas de segundo plano
            moveTaskToBack(true)
            // Finaliza o processo
            exitProcess(-1)
        }
        dialog.setNegativeButton(
            android.R.string.cancel
        ) { _, _ ->
            // Não faz nada, apenas a Activity continua em primeiro plano
        }
        val alert = dialog.create()
        alert.show()
    }

    /**
     * With power off, every row gets gray text, gray icons, disabled buttons and disabled seek
     * bars. With power on, a row's seek bar is enabled only if that zone is not muted. Example:
     * power on and zone 2 muted gives a disabled bar with thumb alpha 96 and the ic_speaker_mute
     * icon, while the speaker button stays enabled so the zone can be unmuted.
     */
    private fun updateVolumeControls() {
        val ativo = globalData.powerOn.value!!
        for (zone in 0 until GlobalData.MAX_ZONES) {
            // Read inside the loop, but it is the same list for every row; powerOn and mute must
            // both hold values or !! throws.
            val mute = globalData.mute.value!!
            // textView
            if (ativo) {
                textViewZoneArray[zone].setTextColor(defaultTextColors)
                textViewInputArray[zone].setTextColor(inputColor(globalData.input.value!![zone]))
            } else {
                textViewZoneArray[zone]
                    .setTextColor(getColor(R.color.disabled_dark_gray))
                textViewInputArray[zone]
                    .setTextColor(getColor(R.color.disabled_dark_gray))
            }
            // seekBar
            if (ativo) {
                userCtrlSeekBarArray[zone].isEnabled = !mute[zone]
            } else {
                userCtrlSeekBarArray[zone].isEnabled = false
            }
            // The thumb alpha follows the enabled state just set: 255 when enabled and 96 when
            // disabled.
            userCtrlSeekBarArray[zone]
                .thumb
                .alpha = if (userCtrlSeekBarArray[zone].isEnabled) 255 else 96
            // imageButton
            imageButtonSpeakerArray[zone].isEnabled=ativo
            imageButtonSubmenuArray[zone].isEnabled=ativo
            // Four icon choices: plain or mute while on, and their gray versions while off.
            var imageButtonSpeakerImg=R.drawable.ic_speaker
            if (ativo){
                if (mute[zone]) imageButtonSpeakerImg = R.drawable.ic_speaker_mute
            } else {
                if (mute[zone]) imageButtonSpeakerImg = R.drawable.ic_speaker_mute_gray
                    else imageButtonSpeakerImg = R.drawable.ic_speaker_gray
            }
            imageButtonSpeakerArray[zone].setImageResource(imageButtonSpeakerImg)
            val imageButtonSubmenuImg=if (ativo) R.drawable.ic_submenu_white else R.drawable.ic_submenu_gray
            imageButtonSubmenuArray[zone].setImageResource(imageButtonSubmenuImg)
        }
    }

    /**
     * Picks from the device model how many of the six rows are shown: models 4 and 6 show four,
     * model 8 shows two, and 5, 7 and any other value show all six. It then resyncs the volumes
     * and the zone and input labels from GlobalData, so it also repaints after a reconnect.
     */
    private fun updateVisibility() {
        val activeModel = globalData.activeMultiroom.value!!.model
        val visibility = when (activeModel) {
            4 -> arrayOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE)
            5 -> arrayOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE)
            6 -> arrayOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE)
            7 -> arrayOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE)
            8 -> arrayOf(View.VISIBLE, View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE)
            else -> arrayOf(View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE) // Default case
            }
        for (zone in 0 until GlobalData.MAX_ZONES) {
            textViewZoneArray[zone].visibility = visibility[zone]
            textViewInputArray[zone].visibility = visibility[zone]
            imageButtonSubmenuArray[zone].visibility = visibility[zone]
            userCtrlSeekBarArray[zone].visibility = visibility[zone]
            imageButtonSpeakerArray[zone].visibility = visibility[zone]
        }
        for (zone in 0 until GlobalData.MAX_ZONES) {
            userCtrlSeekBarArray[zone].progress = globalData.volume.value!![zone]
        }
        val nameList =
            GlobalData.getNameList()
        for (zone in 0 until GlobalData.MAX_ZONES) {
            val zoneText = nameList.zone[zone]
            // Same 1-based lookup as in the input observer: 0 leaves the label empty, and n reads
            // nameList.input[n - 1].
            val inputText =
                if (globalData.input.value!![zone] > 0) "(${nameList.input[globalData.input.value!![zone] - 1]})" else ""
            textViewZoneArray[zone].text = zoneText
            textViewInputArray[zone].text = inputText
            textViewInputArray[zone].setTextColor(inputColor(globalData.input.value!![zone]))
        }
    }

    // Cor do texto da entrada; cinza quando o equipamento está desligado
    private fun inputColor(input: Int): Int {
        // Power off overrides every input color with the disabled gray, matching the zone labels
        // in updateVolumeControls.
        if (!globalData.powerOn.value!!) {
            return getColor(R.color.disabled_dark_gray)
        }
        // Inputs 1 to 6 each have their own color; 0 or any other value uses the normal text
        // color.
        return when (input) {
            1 -> ContextCompat.getColor(this, R.color.inputGreen)
            2 -> ContextCompat.getColor(this, R.color.inputBlue)
            3 -> ContextCompat.getColor(this, R.color.inputRed)
            4 -> ContextCompat.getColor(this, R.color.inputOrange)
            5 -> ContextCompat.getColor(this, R.color.inputPurple)
            6 -> ContextCompat.getColor(this, R.color.inputYellow)
            else -> ContextCompat.getColor(this, R.color.color_multiroom_text)
        }
    }

    /**
     * Clears the active index and flagTcpConnect before disconnecting, so the false that follows a
     * disconnect does not trigger the first exit clause of the TCP observer. Both links are
     * disconnected, since either one may be open.
     */
    private fun returnToMainActivity() {
        globalData.activeMultiroomIdx = -1
        flagTcpConnect = false
        tcpCom?.disconnect()
        udpCom?.disconnect()
        // Salvar configurações atuais
        val editor = GlobalData.sharedPreferences.edit()
        // Saves the cleared index of -1, so the stored selection matches the cleared in-memory
        // one.
        editor.putInt("activeMultiroomIdx", globalData.activeMultiroomIdx)
        editor.apply()
        globalData.flagGetAllReceived.postValue(false)
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }
}
