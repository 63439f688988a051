/*
 * Keeps the app-wide state of the Multiroom remote as one Application object: device records,
 * per-device input and zone names, per-channel audio values and which screens are visible, mostly
 * held in LiveData. At boot, onCreate loads device records from the default SharedPreferences keys
 * "MRnn_*" and name lists from "NLnn_*" (nn runs 00 to 31), and updateMultiroomDataInDisk writes
 * device records back under the same keys. The companion helpers reach this instance through
 * appContext, so they work only after onCreate has set it. Small pure helpers map model codes to
 * input and zone counts and to display text.
 */
package br.com.ixsarix.multiroom.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.wifi.WifiManager
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import br.com.ixsarix.multiroom.comm.Comm

/**
 * Android creates this before any activity, and onCreate sets appContext and sharedPreferences,
 * which the companion helpers and the disk methods depend on.
 */
class GlobalData: Application() {

    /*********************
     * Declaração de flags
     *********************/

    var flagUdpTimeout = MutableLiveData(false)
    var flagTcpConnected = MutableLiveData(false)
    var flagGetAllReceived = MutableLiveData(false)
    var flagSearchOnBoot = MutableLiveData(false)
    var progressBar = MutableLiveData(0)

    /************************
     * Declaração de variáveis
     ************************/
    companion object {
        const val MAX_INPUTS = 6
        const val MAX_ZONES = 6
        // Assigned once in onCreate; helpers that cast it to GlobalData or WifiManager throw if
        // they are called while it is still null.
        var appContext: Context? = null //Usado para acessar as variáveis globais a partir do companion
            private set
        // Only checkWifiConnection writes this, with the first three octets of the phone's IPv4
        // address, such as "192.168.1".
        var ipPrefixString = ""
        // Assigned in onCreate; any read before that throws UninitializedPropertyAccessException.
        lateinit var sharedPreferences: SharedPreferences

        /**
         * Verifica se o aplicativo está conectado na mesma rede Wi-Fi do Multiroom.
         * @return Se for verdadeiro, guarda o prefixo do IP de rede em ipPrefixString.
         */
        fun checkWifiConnection(): Boolean {
            val wm = appContext?.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiState = wm.wifiState
            Log.d ("Multiroom", "Wi-Fi state: $wifiState")
            if(wifiState == WifiManager.WIFI_STATE_ENABLED) {
                val connectionInfo = wm.connectionInfo
                val ipAddress = connectionInfo.ipAddress
                // Zero means the Wi-Fi interface has no address yet, so the method returns false
                // and leaves ipPrefixString unchanged.
                if(ipAddress != 0) {
                    ipPrefixString = "${ipAddress shr 0 and 0xff}.${ipAddress shr 8 and 0xff}.${ipAddress shr 16 and 0xff}"
                    return true
                }
            }

            return false
        }

        /**
         * Retorna a nomenclatura de entradas associadas ao Multiroom atual.
         * @return Os nomes das entradas e zonas.
         */
        fun getNameList(): NameList {
            // Picks the first stored entry that belongs to activeMultiroom. If both MACs are
            // non-blank and not all zeros, entries match by MAC; otherwise they match by URL when
            // both URLs are non-blank. If no entry matches, an empty NameList() is returned; a
            // null activeMultiroom value throws.
            val app = appContext as GlobalData
            var nlOut = NameList()
            for (nl in app.nameList) {

                //Se nl.mac e activeMultiroom.mac não estiverem em branco e nem com o endereço-padrão
                if (nl.mac.isNotBlank() && nl.mac != "00:00:00:00:00:00" && app.activeMultiroom.value!!.mac.isNotBlank() && app.activeMultiroom.value!!.mac != "00:00:00:00:00:00") {

                    //Multiroom encontrado
                    if(nl.mac == app.activeMultiroom.value!!.mac) {
                        nlOut = nl
                        break
                    }
                } else {
                    //Se nl.url e activeMultiroom.url não estiverem em branco
                    if (nl.url.isNotBlank() && app.activeMultiroom.value!!.url.isNotBlank()) {

                        //Multiroom encontrado
                        if(nl.url == app.activeMultiroom.value!!.url) {
                            nlOut = nl
                            break
                        }
                    }
                }
            }

            return nlOut
        }

        // Unknown codes, including the -1 from convertModelToInt, give 0. For example, 5 gives 4
        // inputs and 6 zones, and 8 gives 5 inputs and 2 zones (see getNumberOfZones).
        fun getNumberOfInputs(model: Int): Int {
            var nInputs = 0

            when (model) {
                4, 5 -> { nInputs = 4 }
                6, 7 -> { nInputs = 6 }
                8 -> { nInputs = 5 }
            }

            return nInputs
        }

        fun getNumberOfZones(model: Int): Int {
            var nZones = 0

            when (model) {
                4, 6 -> { nZones = 4 }
                5, 7 -> { nZones = 6 }
                8 -> { nZones = 2 }
            }

            return nZones
        }

        // Maps the model text to the numeric code used by the count and description helpers. For
        // example, "PMR7" gives 7, which means 6 inputs, 6 zones and "PMR-7"; any other text gives
        // -1.
        fun convertModelToInt(strModel: String): Int {
            val model = when(strModel) {
                "PMR4" -> {4}
                "PMR5" -> {5}
                "PMR6" -> {6}
                "PMR7" -> {7}
                "PMR8" -> {8}
                else -> {-1}
            }
            return model
        }

        fun getModelDesc(model: Int): String {
            val desc: String = when (model) {
                4 -> "PMR-4" //PMR4
                5 -> "PMR-5" //PMR5
                6 -> "PMR-6" //PMR6
                7 -> "PMR-7" //PMR7
                8 -> "PMR-8" //PMR8
                else -> "PMR"
            }

            return desc
        }

        // Returns errVal for empty, non-numeric or out-of-range text instead of throwing. For
        // example, "12a" returns errVal and "-3" returns -3.
        fun convertToInt(str: String, errVal: Int): Int {
            var i: Int
            try {
                i = Integer.parseInt(str)
            } catch (e: NumberFormatException) {
                return errVal
            }

            return i
        }

        // True when at least one of the four visibility flags is true; each flag starts as false
        // in its declaration.
        fun anyActivityVisible(): Boolean {
            val app = appContext as GlobalData
            return app.mainActivityVisible.value!! || app.userControlActivityVisible.value!! || app.advancedControlActivityVisible.value!! || app.nameListActivityVisible.value!!
        }
    }

    /***********************
     * Template de gravação
     ***********************/

    fun saveAllMultiroomListInDisk() {

        //Mr específicos
        for(i in 0 until multiroomListDataset.value!!.size) {
            // Writes each entry to its own slot, then writes a default MultiroomData to the slot
            // just after the list. This overwrites whatever a longer earlier list left there. If
            // the list already fills 32 slots, the guard in updateMultiroomDataInDisk drops that
            // last write.
            updateMultiroomDataInDisk(i, multiroomListDataset.value!![i])
        }

        //Mr vazio
        updateMultiroomDataInDisk(multiroomListDataset.value!!.size, MultiroomData())
    }

    /**
     * Writes one record under keys built from idx with %02d, so idx 5 becomes "MR05_name",
     * "MR05_url" and so on. apply() commits in memory at once and writes to disk in the
     * background.
     */
    fun updateMultiroomDataInDisk(idx: Int, mr: MultiroomData) {

        // The limit of 32 slots matches the loop limit onCreate uses when it reads records back.
        if(idx < 0 || idx >= 32) return

        val editor: SharedPreferences.Editor = sharedPreferences.edit()
        editor.putBoolean(String.format("MR%02d_flagUdp", idx), mr.flagUdp)
        editor.putInt(String.format("MR%02d_ver", idx), mr.ver)
        editor.putInt(String.format("MR%02d_model", idx), mr.model)
        editor.putString(String.format("MR%02d_name", idx), mr.name)
        editor.putString(String.format("MR%02d_url", idx), mr.url)
        editor.putInt(String.format("MR%02d_port", idx), mr.port)
        editor.putInt(String.format("MR%02d_secondTcpPort", idx), mr.secondTcpPort)
        editor.putBoolean(String.format("MR%02d_flagSecondPort", idx), mr.flagSecondPort)
        editor.putString(String.format("MR%02d_mac", idx), mr.mac)
        editor.apply()

    }

    /********************************************************
     * Declaração de LiveData
     ********************************************************/
    var multiroomData: MutableLiveData<MultiroomData> = MutableLiveData()
    /**
     * onCreate sets this to an empty list, so the !! reads in saveAllMultiroomListInDisk hold once
     * boot has finished.
     */
    var multiroomListDataset: MutableLiveData<ArrayList<MultiroomData>> = MutableLiveData()
    var scanActive: MutableLiveData<Boolean> = MutableLiveData(false)
    var toolbarMainTitle: MutableLiveData<String> = MutableLiveData("Multiroom")
    var scanTextIdx: MutableLiveData<Int> = MutableLiveData(0)
    var tcpTimeout: MutableLiveData<Int> = MutableLiveData(0)
    var powerOn: MutableLiveData<Boolean> = MutableLiveData(false)
    var input: MutableLiveData<IntArray> = MutableLiveData()
    var volume: MutableLiveData<IntArray> = MutableLiveData()
    var mute: MutableLiveData<BooleanArray> = MutableLiveData()
    var bass: MutableLiveData<IntArray> = MutableLiveData()
    var treble: MutableLiveData<IntArray> = MutableLiveData()
    var balance: MutableLiveData<IntArray> = MutableLiveData()
    var inputGain: MutableLiveData<IntArray> = MutableLiveData()
    var userSelectedOutput: MutableLiveData<Int> = MutableLiveData()

    /********************************************************
     * Visibilidade das Activities
     ********************************************************/
    var mainActivityVisible: MutableLiveData<Boolean> = MutableLiveData(false)
    var userControlActivityVisible: MutableLiveData<Boolean> = MutableLiveData(false)
    var advancedControlActivityVisible: MutableLiveData<Boolean> = MutableLiveData(false)
    var nameListActivityVisible: MutableLiveData<Boolean> = MutableLiveData(false)

    //Blocos de controle
    var activeMultiroom: MutableLiveData<MultiroomData> = MutableLiveData()
    /**
     * Filled from the "NLnn_*" keys at boot, in slot order; getNameList searches it in that order.
     */
    var nameList = ArrayList<NameList>()
    /**
     * -1 means no device is selected; onCreate loads it from "activeMultiroomIdx" and keeps -1 if
     * the key is missing or has another type.
     */
    var activeMultiroomIdx: Int = -1
    var systemUiVisibility = -1
    var language: String = "pt"
    var ipPrefix = "192.168.1"
    var flagLangChanged = false
    var flagListChanged = false
    var flagSearchActive = false
    var showTipsAtStartup: Boolean = true
    var tipsAlreadyShown = false

    //Instância da classe de comunicação
    lateinit var comm: Comm

    //Contexto da MainActivity
    lateinit var mainActivityContext: Context

    /**
     * The order matters: appContext and sharedPreferences are set before anything reads them.
     * Device records and name lists are loaded next, and flagSearchOnBoot is set to true when no
     * device record was found.
     */
    override fun onCreate() {
        super.onCreate()

        appContext = applicationContext

        multiroomListDataset.value = ArrayList()

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        /*****************************************************
         * Tratamento do boot -> blocos de atualização de dados
         *****************************************************/

        //Idioma
        language = sharedPreferences.getString("Language", "pt") ?: "pt"

        //Dicas
        showTipsAtStartup = sharedPreferences.getBoolean("ShowTipsAtStartup", true)

        //Multirooms
        var index = 0
        // Reads slot index and adds it to the list only when name, url and mac are all non-blank.
        // A slot with a URL but a blank name is skipped, yet reading goes on. Reading stops after
        // the first slot with a blank URL, after 32 slots, or on a type mismatch. For example,
        // with slots 0 and 1 filled, slot 2 reads "" for url, the loop breaks with index 3, and
        // the list holds 2 records.
        do {
            val flagUdp: Boolean
            val ver: Int
            val model: Int
            var name: String? = ""
            var url: String? = ""
            val port: Int
            val secondTcpPort: Int
            val flagSecondPort: Boolean
            var mac: String? = ""

            //Um valor gravado com outro tipo gera ClassCastException e encerra a leitura
            try {
                flagUdp = sharedPreferences.getBoolean(String.format("MR%02d_flagUdp", index), false)
                ver = sharedPreferences.getInt(String.format("MR%02d_ver", index), 0)
                model = sharedPreferences.getInt(String.format("MR%02d_model", index), 0)
                name = sharedPreferences.getString(String.format("MR%02d_name", index), "")
                url = sharedPreferences.getString(String.format("MR%02d_url", index), "")
                port = sharedPreferences.getInt(String.format("MR%02d_port", index), 0)
                secondTcpPort = sharedPreferences.getInt(String.format("MR%02d_secondTcpPort", index), 0)
                flagSecondPort = sharedPreferences.getBoolean(String.format("MR%02d_flagSecondPort", index), false)
                mac = sharedPreferences.getString(String.format("MR%02d_mac", index), "")
            } catch (e: ClassCastException) {
                // Stops reading but keeps the records already added.
                break
            }

            //Se há registros em disco
            if(!name.isNullOrBlank() && !url.isNullOrBlank() && !mac.isNullOrBlank()) {
                multiroomListDataset.value?.add(MultiroomData(flagUdp, ver, model, name, url, port, secondTcpPort, flagSecondPort, mac))
            }

            ++index

            //Se foi detectada uma URL vazia, interrompe antes da hora para evitar ficar carregando lixo
            if (url.isNullOrBlank()) {
                break
            }

        } while (index < 32)
        Log.i("Multiroom", "GlobalData -> Boot -> Quantidade de Multirooms gravados em disco: ${multiroomListDataset.value?.size}")

        //Multiroom ativo
        try {
            // getInt throws ClassCastException when the key holds another type; activeMultiroomIdx
            // then keeps its default of -1.
            activeMultiroomIdx = sharedPreferences.getInt("activeMultiroomIdx", -1)
        } catch (e: ClassCastException) {
            Log.i("Multiroom", "GlobalData -> parâmetro activeMultiroomIdx criado")
        }
        Log.i("Multiroom", "GlobalData -> Multiroom ativo: $activeMultiroomIdx")

        //Nomes
        index = 0
        // Loads name lists slot by slot, and missing name keys fall back to "Entrada n" or "Zona
        // n". The loop goes on while the slot just read had a MAC or a URL. For example, with NL00
        // and NL01 stored, NL02 reads "" for both, so nothing is added and reading stops with 2
        // lists.
        do {
            var nlMac: String?
            var nlUrl: String?
            val inputNames: Array<String?>
            val zoneNames: Array<String?>

            try {
                nlMac = sharedPreferences.getString(String.format("NL%02d_mac", index), "")
                nlUrl = sharedPreferences.getString(String.format("NL%02d_url", index), "")
                inputNames = arrayOf(sharedPreferences.getString(String.format("NL%02d_input1", index), "Entrada 1"),
                    sharedPreferences.getString(String.format("NL%02d_input2", index), "Entrada 2"),
                    sharedPreferences.getString(String.format("NL%02d_input3", index), "Entrada 3"),
                    sharedPreferences.getString(String.format("NL%02d_input4", index), "Entrada 4"),
                    sharedPreferences.getString(String.format("NL%02d_input5", index), "Entrada 5"),
                    sharedPreferences.getString(String.format("NL%02d_input6", index), "Entrada 6"))
                zoneNames = arrayOf(sharedPreferences.getString(String.format("NL%02d_zone1", index), "Zona 1"),
                    sharedPreferences.getString(String.format("NL%02d_zone2", index), "Zona 2"),
                    sharedPreferences.getString(String.format("NL%02d_zone3", index), "Zona 3"),
                    sharedPreferences.getString(String.format("NL%02d_zone4", index), "Zona 4"),
                    sharedPreferences.getString(String.format("NL%02d_zone5", index), "Zona 5"),
                    sharedPreferences.getString(String.format("NL%02d_zone6", index), "Zona 6"))
            } catch (e: java.lang.ClassCastException) {
                break
            }

            //Se há registros em disco
            if(!nlMac.isNullOrBlank() || !nlUrl.isNullOrBlank()) {
                // A slot is kept if it has either a MAC or a URL; the other field is "" by
                // default. getNameList later decides which of the two to compare on.
                val nl = NameList(nlMac!!, nlUrl!!, Array(MAX_INPUTS) { inputNames[it]!! }, Array(MAX_ZONES) { zoneNames[it]!! })
                nameList.add(nl)
                Log.i("Multiroom", "GlobalData -> Nome ${index}: $nl")
            }

            index += 1

        } while (index < 32 && (!nlMac.isNullOrBlank() || !nlUrl.isNullOrBlank()))
        Log.i("Multiroom", "GlobalData -> Tamanho da lista de nomes: ${nameList.size}")

        /****************************************************
         * Tratamento do boot -> inicialização de LiveData's
         ****************************************************/

        input.value = IntArray(MAX_INPUTS)
        // Each per-channel array gets MAX_INPUTS (6) slots, which start at 0 or false until the
        // device reports its values.
        volume.value = IntArray(MAX_INPUTS)
        mute.value = BooleanArray(MAX_INPUTS)
        bass.value = IntArray(MAX_INPUTS)
        treble.value = IntArray(MAX_INPUTS)
        balance.value = IntArray(MAX_INPUTS)
        inputGain.value = IntArray(MAX_INPUTS)

        /********************************
         * Tratamento do boot -> blocos lógicos
         ********************************/

        //Multiroom não encontrado na 1ª vez
        flagSearchOnBoot.value = multiroomListDataset.value?.size == 0

    }
}
