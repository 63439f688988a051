/*
 * Keeps a first-in, first-out queue of outgoing Multiroom commands, each paired by index with its
 * own timeout, and parses the device's bracketed responses into shared GlobalData state. cmd(TX)
 * appends a command, and cmd(EXTRACT) frames the queue head as "[Tnnn ...]" with the next rolling
 * sequence number but leaves it queued. handleMsg accepts only a "[Rnnn ...]" response whose
 * number equals the seq it is given, removes the queue head through cmd(DELETE) for every
 * recognised command except ERROR, and passes the remaining words to a handler that posts the new
 * values to LiveData. showDebugPacket is a separate logging helper that prints buffers as hex
 * and/or text.
 */
package br.com.ixsarix.multiroom.comm

import android.util.Log

import br.com.ixsarix.multiroom.data.GlobalData
import br.com.ixsarix.multiroom.data.MultiroomData

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Each instance owns its own sequence counter and queue, so handleMsg only removes entries from
 * the queue of the same instance that extracted them.
 */
class Comm {
    // Sequence number of the last extracted TX command (1 - 999, wraps around)
    var txSeq = 0
        /**
         * Readable from outside, but changed only by resetTxSeq, incTxSeq, decTxSeq and
         * Action.EXTRACT.
         */
        private set
    // TX command list
    private val txCmdList: ArrayList<String> = arrayListOf()
    // TX command timeout list (kept in step with the command list)
    private val txTimeoutList: ArrayList<String> = arrayListOf()
    // GlobalData class
    private val globalData: GlobalData by lazy { GlobalData.appContext as GlobalData }

    fun timeout(): Long {
        // When no multiroom is active, the value is null and the TCP timeout of 5000 ms is
        // returned.
        val multiroomData: MultiroomData? = globalData.activeMultiroom.value
        // UDP: 1 s, TCP: 5 s
        return when (multiroomData != null && multiroomData.flagUdp) {
            true -> 1000L
            false -> 5000L
        }
    }

    fun resetTxSeq() {
        txSeq = 0
    }

    /**
     * Unlike EXTRACT this does not wrap; from 999 it reaches 1000, and the next EXTRACT then goes
     * to 1001, which is above 999 and becomes 1.
     */
    fun incTxSeq() {
        txSeq++
    }

    /**
     * Never goes below 0.
     */
    fun decTxSeq() {
        if (txSeq > 0) {
            txSeq--
        }
    }

    /**
     * Returns ReturnValue(frame, timeout); the frame is non-empty only for EXTRACT on a non-empty
     * queue, and the timeout is parTimeout unless EXTRACT replaces it with the queued head's
     * timeout.
     */
    fun cmd(action: Action, strCmd: String, parTimeout: Long): ReturnValue {
        // Multiroom command (with SEQ included)
        var strMultiroomCmd: String = ""
        // Command timeout
        var timeout: Long = parTimeout

        when (action) {
            // Extract the first queued command to transmit
            Action.EXTRACT -> {
                // The head is not removed here, so calling EXTRACT again frames the same command
                // with the next sequence number until DELETE drops it.
                if ((txCmdList.isNotEmpty()) && (txTimeoutList.isNotEmpty())) {
                    txSeq++
                    if (txSeq > 999) {
                        txSeq = 1
                    }
                    // Example: txSeq 7 and head "VOLSET 2 40" give "[T007 VOLSET 2 40]"; handleMsg
                    // then expects a response starting "[R007 ".
                    strMultiroomCmd = "[T%03d %s]".format(txSeq, txCmdList[0])
                    // Overwrites parTimeout, so the caller's argument is ignored for EXTRACT.
                    timeout = txTimeoutList[0].toInt().toLong()
                    Log.d("CmdList", "Extract -> Size:" + txCmdList.size.toString() + " --- " + strMultiroomCmd)
                }
            }
            // Delete the first queued command
            Action.DELETE -> {
                // Each list is checked on its own, so DELETE on an empty queue does nothing.
                if (txCmdList.isNotEmpty()) {
                    txCmdList.removeAt(0)     // delete
                }
                if (txTimeoutList.isNotEmpty()) {
                    txTimeoutList.removeAt(0)     // delete
                }
                Log.d("CmdList", "Delete -> Size:" + txCmdList.size.toString())
            }
            // Delete every queued command (except the first) starting with strCmd
            Action.DELETE_CMD -> {
                if (txCmdList.isNotEmpty()) {
                    // Each pass scans from index 1 and keeps the last matching index, removes it,
                    // then rescans until a pass finds nothing. Example with strCmd "VOLSET" on
                    // ["VOLSET 1 10", "VOLSET 1 12", "MUTETOG 1", "VOLSET 1 15"]: it removes index
                    // 3, then index 1, leaving ["VOLSET 1 10", "MUTETOG 1"]. The match is a prefix
                    // test, so an empty strCmd removes everything except the head.
                    var bDelete = false
                    do {
                        // -1 indicates that no index from 1 to n were found
                        var idx : Int = -1
                        // Index 0 is ignored in the loop
                        // Iterate sequentially to save the last index found
                        for ((i, item) in txCmdList.withIndex()) {
                            if (i > 0) {
                                if (item.startsWith(strCmd)) {
                                    idx = i
                                }
                            }
                        }
                        // If some index were found, delete it ...
                        if (idx != -1) {
                            if (txCmdList.isNotEmpty()) {
                                // The same idx is removed from both lists, which keeps commands
                                // and timeouts aligned.
                                txCmdList.removeAt(idx)     // delete
                            }
                            if (txTimeoutList.isNotEmpty()) {
                                txTimeoutList.removeAt(idx)     // delete
                            }
                        } else {
                            bDelete = true     // finish the do-while loop
                        }
                        // ... and repeat the process until no other command were found
                    } while (!bDelete)
                }
                Log.d("CmdList", "Delete -> Size:" + txCmdList.size.toString())
            }
            // Delete all queued commands
            Action.DELETE_ALL -> {
                // Clearing both lists together keeps them the same length; txSeq is not reset
                // here.
                txCmdList.clear()
                txTimeoutList.clear()
                Log.d("CmdList", "DeleteAll -> Size:" + txCmdList.size.toString())
            }
            // Queue a command to transmit
            Action.TX -> {
                // The command is stored without brackets or sequence number; EXTRACT adds them
                // later.
                txCmdList.add(strCmd)
                txTimeoutList.add(timeout.toString())
                Log.d("CmdList", "TX -> Size:" + txCmdList.size.toString() + " --- " + strCmd + " (" + timeout.toString() + "ms)")
            }
        }

        return ReturnValue(strMultiroomCmd, timeout)
    }

    /**
     * Prints one log line as "date TX/RX - [count]  " followed by hex, text, or both. The hex dump
     * covers buf[0 until numOfBytes], while the text covers only the bytes from prefix up to
     * numOfBytes - suffix. Example: numOfBytes 10, prefix 1, suffix 1 decodes the 8 bytes at
     * offsets 1 to 8. The caller must keep prefix + suffix <= numOfBytes <= buf.size, otherwise
     * the String constructor throws.
     */
    fun showDebugPacket(strTxRx: String, buf: ByteArray, numOfBytes: Int, debugFormat: DebugFormat, prefix: Int, suffix: Int, flagNewLine: Boolean, strDesc: String?) {
        var strPrint: String
        // A new formatter is built on each call and uses the default locale.
        val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        val cal = Calendar.getInstance()
        val strDateTime = formatter.format(cal.time)

        // "%3d" right-aligns the byte count in three columns, e.g. 7 prints as "  7".
        strPrint = "%s %s - [%3d]  ".format(strDateTime, strTxRx, numOfBytes)
        val sb = StringBuilder(strPrint)

        // UTF-8 = ASCII for 0-127
        // Byte: 0-127 to String UTF-8
        val strUTF8: String = String(buf, prefix, numOfBytes - suffix - prefix, Charsets.UTF_8)
        when (debugFormat) {
            DebugFormat.BIN -> {
                for (i in 0 until numOfBytes) {
                    // For a Byte argument, Java's %X adds 256 to negative values, so -1 prints as
                    // "FF" instead of a sign.
                    strPrint = "%02X ".format(buf[i])
                    sb.append(strPrint)
                }
            }
            DebugFormat.ASCII -> {
                sb.append(strUTF8)
            }
            DebugFormat.BINASCII -> {
                for (i in 0 until numOfBytes) {
                    strPrint = "%02X ".format(buf[i])
                    sb.append(strPrint)
                }
                sb.append("- \"" + strUTF8 + "\"")
            }
        }
        if (!strDesc.isNullOrEmpty()) {
            sb.append("- \"" + strDesc + "\"")
        }
        if (flagNewLine) {
            // Two line breaks leave a blank line after the packet in the log.
            sb.append("\r\n" + "\r\n")
        } else {
            sb.append("\r\n")
        }
        // Print StringBuilder
        val strMsg = sb.toString()
        Log.d("Multiroom", strMsg)
    }

    // MULTIROOM commands (from Multiroom)
    // Respostas da Multiroom: [R029 GETALL ...]

    // "(\\s)+" quer dizer o seguinte:
    // ( )  : formando um grupo (espaco torna um grupo)
    // \\s  : qualquer carac espaco em branco
    // +    : uma ou mais ocorrencias
    private fun toWords(str: String): MutableList<String> {
        // Leading and trailing whitespace is removed first, so no empty words appear at either
        // end; an empty or all-blank string still gives a single empty word.
        return str.trim().split("(\\s)+".toRegex()).toMutableList()
    }

    /**
     * Rejoins words that belong to a quoted value. Example: DESC 0 "Sala de Estar" splits into
     * DESC, 0, "Sala, de, Estar". "Sala has one quote and opens the value, de is appended, and
     * Estar" closes it, giving ["DESC", "0", "Sala de Estar"]. Runs of spaces inside quotes
     * collapse to one space. An unclosed quote merges every later word into the last item.
     */
    private fun splitMsgParameters(strMsg: String): MutableList<String> {
        // Split string into words ("aa   bbb c" --> "aa", "bbb", "c")
        val strMsgTmpLst = toWords(strMsg)

        val strMsgLst = mutableListOf<String>()
        var bStartFound = false
        for (item in strMsgTmpLst) {
            if (bStartFound) {
                strMsgLst[strMsgLst.size - 1] += " " + item
            } else {
                strMsgLst.add(item)
            }
            // A word with both quotes ("Sala") opens and closes the value.
            if (item.count { it == '"' } % 2 == 1) {
                // Only an odd quote count toggles the state, so a word with zero or two quotes
                // leaves it unchanged.
                bStartFound = !bStartFound
            }
        }

        // Remove aspas per item ("bbb" --> bbb)
        for ((i, item) in strMsgLst.withIndex()) {
            // Removes every quote character, including any inside the value.
            strMsgLst[i] = item.replace("\"", "")
        }
        return strMsgLst
    }

    /**
     * Reads "Vd.dd" or "Vdd.dd" into an integer; any other shape returns 0, and characters after
     * the recognised digits are ignored.
     */
    private fun versionStringToInt(strVer: String): Int {
        var intVer = 0
        // V3.00
        if (strVer.length >= 5 && strVer[0] == 'V' && strVer[1].isDigit()) {
            if (strVer[2] == '.') {
                // V3.00
                if (strVer[3].isDigit() && strVer[4].isDigit()) {
                    // Example: "V3.00" -> (3*10 + 0)*10 + 0 = 300; subtracting '0' from a Char
                    // gives its digit as an Int.
                    intVer = ((strVer[1] - '0') * 10 + (strVer[3] - '0')) * 10 + (strVer[4] - '0')
                }
            } else {
                // V10.10
                if (strVer.length >= 6 && strVer[3] == '.' && strVer[2].isDigit() && strVer[4].isDigit() && strVer[5].isDigit()) {
                    // Example: "V10.10" -> ((1*10 + 0)*10 + 1)*10 + 0 = 1010.
                    intVer = (((strVer[1] - '0') * 10 + (strVer[2] - '0')) * 10 + (strVer[4] - '0')) * 10 + (strVer[5] - '0')
                }
            }
        }
        return intVer
    }

    // ----------------------------
    private fun extractMultiroomId(port: Int, strMultiroomIdParLst: List<String>): MultiroomId {
        // Expects word 0 to be "Multiroom", word 1 to be the version, and then "Key:value" words.
        // Success requires all of version, model, name, MAC, IP and Port to be valid. The port
        // argument is passed through unchanged.
        var success = false
        var ver = 0
        var model = -1
        var name = ""
        var mac = ""
        var url = ""
        var secondTcpPort = 0

        if (strMultiroomIdParLst.size >= 2 && strMultiroomIdParLst[0] == "Multiroom") {
            ver = versionStringToInt(strMultiroomIdParLst[1])
            for (item in strMultiroomIdParLst) {
                // A word without a colon yields the whole word here, so a bare "MAC" still matches
                // its key but gets an empty value and fails the final check; a repeated key keeps
                // its last value.
                when (item.substringBefore(':')) {
                    "MAC" -> {
                        // Everything after the first colon is kept, so a value that contains
                        // colons stays whole.
                        mac = item.substringAfter(':', "")
                    }
                    "Name" -> {
                        name = item.substringAfter(':', "")
                    }
                    "IP" -> {
                        url = item.substringAfter(':', "")
                    }
                    "Port" -> {
                        secondTcpPort = GlobalData.convertToInt(item.substringAfter(':', ""), 0)
                    }
                    "Model" -> {
                        model = GlobalData.convertModelToInt(item.substringAfter(':', ""))
                    }
                }
            }
            // Any one missing or invalid field leaves success false, and handleSearch then posts
            // nothing.
            if ((ver > 0) && (model != -1) && name.isNotBlank() && mac.isNotBlank() && url.isNotBlank() && secondTcpPort > 0) {
                success = true
            }
        }
        return MultiroomId(success, ver, model, name, mac, url, port, secondTcpPort)
    }

    // ----------------------------
    // ERR\s[code]
    private fun handleErr(strMultiroomParLst: List<String>) {
        // Without a code the queue is left unchanged.
        if (strMultiroomParLst.isEmpty()) {
            Log.d("Multiroom", "ERR - erro na extracao do código")
            return
        }
        try {
            val i = strMultiroomParLst[0].toInt()
            // Code 127 leaves the queue head in place; any other numeric code drops it, and a
            // non-numeric code only logs.
            if (i != 127) {
                // Delete the last command (ERR normally means invalid (and responded) command)
                cmd(Action.DELETE, "", 0)
            }
        } catch (e: NumberFormatException) {
            Log.d("Multiroom", "ERR - erro na extracao do código")
        }
    }

    // SEARCH response: publish the identified Multiroom
    private fun handleSearch(flagUdp: Boolean, port: Int, strMultiroomParLst: List<String>) {
        // Nothing is posted unless extractMultiroomId reports success.
        val multiroomId = extractMultiroomId(port, strMultiroomParLst)
        if (multiroomId.success) {
            globalData.multiroomData.postValue(MultiroomData(flagUdp, multiroomId.ver, multiroomId.model, multiroomId.name, multiroomId.url, multiroomId.port, multiroomId.secondTcpPort, false, multiroomId.mac))
        }
    }

    // PWRON | PWROFF
    private fun handlePwr(flagPowerOn: Boolean) {
        // Posts the flag itself to powerOn; both branches are equivalent to
        // postValue(flagPowerOn).
        if (flagPowerOn) {  // power ON
            globalData.powerOn.postValue(true)
        } else {    // power OFF
            globalData.powerOn.postValue(false)
        }
    }

    // MUTETOG \s[n] \s[ON-OFF] - Activate/deactivate mute (n: 1, 2, 3,  ...):
    private fun handleMuteTog(strMultiroomParLst: List<String>) {
        if (strMultiroomParLst.size >= 2) {
            try {
                // idx
                var idx = strMultiroomParLst[0].toInt() - 1
                // value!! throws if the mute LiveData has no value; the bounds check keeps the
                // index inside the array.
                if ((idx >= 0) && (idx < globalData.mute.value!!.size)) {
                    // mute
                    val arr = globalData.mute.value!!
                    // Any word other than "ON" or "OFF" stores false (the default passed to
                    // convertToBoolean); the array is changed in place and the same array is
                    // reposted.
                    arr[idx] = convertToBoolean(strMultiroomParLst[1], false)
                    globalData.mute.postValue(arr)
                }
            } catch (e: NumberFormatException) {
            }
        }
    }

    // DESC\s[num]\s["string"] -> num: 0 - 9 or 11 - 15; only 0 (Multiroom name) is used
    private fun handleDesc(strMultiroomParLst: List<String>) {
        if (strMultiroomParLst.size < 2) {
            Log.d("Multiroom", "ERR - identificador da descrição inválido")
            return
        }
        // A non-numeric identifier becomes -1 and is rejected by the range test below.
        val idx = GlobalData.convertToInt(strMultiroomParLst[0], -1)
        if (((idx >= 0) && (idx <= 9)) || ((idx >= 11) && (idx <= 15))) {
            // A blank value or one longer than 40 characters is dropped without logging.
            if ((!strMultiroomParLst[1].isBlank()) && (strMultiroomParLst[1].length <= 40)) {
                // Multiroom name
                if (idx == 0) {
                    // Requires an active multiroom, because value!! throws when it is null; the
                    // existing object is renamed in place and reposted.
                    val multiroomData = globalData.activeMultiroom.value!!
                    multiroomData.name = strMultiroomParLst[1]
                    globalData.activeMultiroom.postValue(multiroomData)
                }
                // Other descriptions are ignored
            }
        } else {
            Log.d("Multiroom", "ERR - identificador da descrição inválido")
        }
    }

    // VOLSET\s[n]\s[vol]
    // n = zone (1, 2, ...)  -> volume: range (0 - 87)
    private fun handleVol(strMultiroomParLst: List<String>) {
        if (strMultiroomParLst.size >= 2) {
            // idx
            val idx = GlobalData.convertToInt(strMultiroomParLst[0], 0) - 1
            if (idx >= 0) {
                if (idx < globalData.volume.value!!.size) {
                    // volume
                    val arr = globalData.volume.value!!
                    // A non-numeric volume becomes -1 and falls outside the accepted range.
                    val value = GlobalData.convertToInt(strMultiroomParLst[1], -1)
                    // Stored and posted only when the value is within 0 to 87.
                    if ((value >= 0) && (value <= 87)) {
                        arr[idx] = value
                        globalData.volume.postValue(arr)
                    }
                }
            }
        }
    }

    // BASSSET\s[n]\s[bass]
    // n = zone (1, 2, ...)  -> bass: range (0 - 14)
    private fun handleBass(strMultiroomParLst: List<String>) {
        if (strMultiroomParLst.size >= 2) {
            // idx
            val idx = GlobalData.convertToInt(strMultiroomParLst[0], 0) - 1
            if (idx >= 0) {
                if (idx < globalData.bass.value!!.size) {
                    // bass
                    val arr = globalData.bass.value!!
                    val value = GlobalData.convertToInt(strMultiroomParLst[1], -1)
                    // A non-numeric value becomes -1 and is rejected along with anything above 14.
                    if ((value >= 0) && (value <= 14)) {
                        arr[idx] = value
                        globalData.bass.postValue(arr)
                    }
                }
            }
        }
    }

    // TREBLESET\s[n]\s[treble]
    // n = zone (1, 2, ...)  -> treble: range (0 - 14)
    private fun handleTreble(strMultiroomParLst: List<String>) {
        if (strMultiroomParLst.size >= 2) {
            // idx
            val idx = GlobalData.convertToInt(strMultiroomParLst[0], 0) - 1
            if (idx >= 0) {
                if (idx < globalData.treble.value!!.size) {
                    // treble
                    val arr = globalData.treble.value!!
                    val value = GlobalData.convertToInt(strMultiroomParLst[1], -1)
                    // A non-numeric value becomes -1 and is rejected along with anything above 14.
                    if ((value >= 0) && (value <= 14)) {
                        arr[idx] = value
                        globalData.treble.postValue(arr)
                    }
                }
            }
        }
    }

    // BALSET\s[n]\s[balance]
    // n = zone (1, 2, ...)  -> balance: range (0 - 20)
    private fun handleBal(strMultiroomParLst: List<String>) {
        if (strMultiroomParLst.size >= 2) {
            // idx
            val idx = GlobalData.convertToInt(strMultiroomParLst[0], 0) - 1
            if (idx >= 0) {
                if (idx < globalData.balance.value!!.size) {
                    // balance
                    val arr = globalData.balance.value!!
                    val value = GlobalData.convertToInt(strMultiroomParLst[1], -1)
                    // A non-numeric value becomes -1 and is rejected along with anything above 20.
                    if ((value >= 0) && (value <= 20)) {
                        arr[idx] = value
                        globalData.balance.postValue(arr)
                    }
                }
            }
        }
    }

    // INPSET\s[n]\s[input]
    // n = zone (1,  2, ...) -> input: 1 - 6
    private fun handleInp(strMultiroomParLst: List<String>) {
        if (strMultiroomParLst.size >= 2) {
            // idx
            val idx = GlobalData.convertToInt(strMultiroomParLst[0], 0) - 1
            if (idx >= 0) {
                if (idx < globalData.input.value!!.size) {
                    // input
                    val arr = globalData.input.value!!
                    val value = GlobalData.convertToInt(strMultiroomParLst[1], -1)
                    // A non-numeric value becomes -1; 0 and anything above 6 are also rejected.
                    if ((value >= 1) && (value <= 6)) {
                        arr[idx] = value
                        globalData.input.postValue(arr)
                    }
                }
            }
        }
    }

    // GETALL\s[Model]\s[ver]\s[power]\s[secondTcpPort]\s[tcpTimeout].....[input]\s[volume]\s[mute]\s[bass]\s[treble]\s[balance]\s[inputGain].....
    private fun handleGetAll(flagUdp: Boolean, strIp: String, port: Int, strMac: String, strMultiroomParLst: List<String>, flagSearch: Boolean) {
        // Words 0 to 4 (model, version, power, second TCP port, TCP timeout) must be present;
        // anything shorter is ignored.
        if (strMultiroomParLst.size < 5) {
            return
        }
        // Get current multiroom
        var updFlash = false
        // Without an active multiroom, a default MultiroomData receives the updates, but it is not
        // part of activeMultiroom until posted.
        var multiroomData = MultiroomData()
        if (globalData.activeMultiroom.value != null) {
            multiroomData = globalData.activeMultiroom.value!!
        }
        // model
        val model: Int = GlobalData.convertModelToInt(strMultiroomParLst[0])
        // In search mode, model and version are never applied to the active multiroom.
        if (!flagSearch && model != -1 && multiroomData.model != model) {
            multiroomData.model = model
            // The same object is posted again and may be posted twice, once for model and once for
            // version; the disk write below happens only once.
            globalData.activeMultiroom.postValue(multiroomData)
            updFlash = true
        }
        // ver
        val ver = versionStringToInt(strMultiroomParLst[1])
        if (!flagSearch && ver > 0 && multiroomData.ver != ver) {
            multiroomData.ver = ver
            globalData.activeMultiroom.postValue(multiroomData)
            updFlash = true
        }
        // power
        if (strMultiroomParLst[2] == "ON") {
            globalData.powerOn.postValue(true)
        } else {
            globalData.powerOn.postValue(false)
        }
        // second TCP port
        val secondTcpPort = GlobalData.convertToInt(strMultiroomParLst[3], 0)
        // Update flash data if modified
        if (updFlash) {
            // Only a changed model or version is written to disk, at the active multiroom's index.
            globalData.updateMultiroomDataInDisk(globalData.activeMultiroomIdx, multiroomData)
        }

        // TCP Timeout
        globalData.tcpTimeout.postValue(GlobalData.convertToInt(strMultiroomParLst[4], 0))

        // Search => identify Multiroom
        if (flagSearch) {
            if (model != -1) {
                // An unknown model (-1) posts nothing; the name is built from the raw version
                // text, e.g. "Multiroom (V3.00)".
                globalData.multiroomData.postValue(MultiroomData(flagUdp, ver, model, "Multiroom (" + strMultiroomParLst[1] + ")", strIp, port, secondTcpPort, false, strMac))
            }
        } else {
            // Zones information (1, 2, 3, 4, ...)
            val numZones = GlobalData.getNumberOfZones(model)
            // Each zone takes 7 words after the 5 header words; example with 4 zones: at least 5 +
            // 4*7 = 33 words are needed, and zone 2 starts at word 5 + 7 = 12.
            if (numZones > 0 && strMultiroomParLst.size >= 5 + numZones * 7) {
                var i = 5
                // The smallest of the seven zone arrays caps the loop, so no array is indexed past
                // its end even if the model reports more zones.
                val maxZones = minOf(
                    minOf(globalData.input.value!!.size, globalData.volume.value!!.size),
                    minOf(globalData.mute.value!!.size, globalData.bass.value!!.size),
                    minOf(minOf(globalData.treble.value!!.size, globalData.balance.value!!.size), globalData.inputGain.value!!.size)
                )
                // When maxZones is smaller than numZones, the extra zones' words are skipped.
                for (zone in 0 until minOf(numZones, maxZones)) {
                    // input
                    val arrInp = globalData.input.value!!
                    // Unlike the single-value handlers, these values are not range-checked;
                    // non-numeric words store 0.
                    arrInp[zone] = GlobalData.convertToInt(strMultiroomParLst[i++], 0)
                    globalData.input.postValue(arrInp)
                    // volume
                    val arrVol = globalData.volume.value!!
                    arrVol[zone] = GlobalData.convertToInt(strMultiroomParLst[i++], 0)
                    globalData.volume.postValue(arrVol)
                    // mute
                    val arrMute = globalData.mute.value!!
                    // A mute word other than "ON" or "OFF" stores false.
                    arrMute[zone] = convertToBoolean(strMultiroomParLst[i++], false)
                    globalData.mute.postValue(arrMute)
                    // bass
                    val arrBass = globalData.bass.value!!
                    arrBass[zone] = GlobalData.convertToInt(strMultiroomParLst[i++], 0)
                    globalData.bass.postValue(arrBass)
                    // treble
                    val arrTrb = globalData.treble.value!!
                    arrTrb[zone] = GlobalData.convertToInt(strMultiroomParLst[i++], 0)
                    globalData.treble.postValue(arrTrb)
                    // balance
                    val arrBal = globalData.balance.value!!
                    arrBal[zone] = GlobalData.convertToInt(strMultiroomParLst[i++], 0)
                    globalData.balance.postValue(arrBal)
                    // inputGain
                    val arrInpGain = globalData.inputGain.value!!
                    arrInpGain[zone] = GlobalData.convertToInt(strMultiroomParLst[i++], 0)
                    globalData.inputGain.postValue(arrInpGain)
                }
                // Signal that the GETALL data were received
                globalData.flagGetAllReceived.postValue(true)
            }
        }
    }

    // ON -> true | OFF -> false | 'Unknown' -> (default)
    private fun convertToBoolean(par: String, def: Boolean): Boolean {
        // The match is exact and case-sensitive, so "on" returns the default.
        return when (par) {
            "ON" -> {
                true
            }
            "OFF" -> {
                false
            }
            else -> {
                def
            }
        }
    }

    /**
     * Example with seq 7: "[R007 VOLSET 2 40]" gives core "R007 VOLSET 2 40", sequence "007" = 7,
     * and command text "VOLSET 2 40" (the character at index 4 is skipped without being checked).
     * A frame with a different sequence or an unknown command returns handled = false. An unknown
     * command still returns its uppercased name in strCmd.
     */
    fun handleMsg(flagUdp: Boolean, strIp: String, port: Int, strMac: String, seq: Int, parStrMsg: String, flagSearch: Boolean): HandledMessage {
        var strCmd = ""
        var multiroomHandled = false

        // Analyze if it is a command sent by us
        if ((parStrMsg.length >= 2) && (parStrMsg[0] == '[') && (parStrMsg[parStrMsg.length - 1] == ']')) {
            val strCore = parStrMsg.substring(1, parStrMsg.length - 1)
            if ((strCore.length >= 5) && (strCore[0] == 'R')) {    // "Received" response
                val strSeq = strCore.substring(1, 4)
                // toIntOrNull reads "007" as 7; non-digit text gives null, which never equals seq.
                if (strSeq.toIntOrNull() == seq) {
                    val strMultiroomCmd = strCore.substring(5)
                    val strMultiroomPar = splitMsgParameters(strMultiroomCmd)
                    if (strMultiroomPar.isNotEmpty()) {
                        // Only the command name is uppercased; parameters keep their case, and the
                        // handlers match "ON"/"OFF" exactly.
                        strCmd = strMultiroomPar[0].uppercase()
                        // Removing the name means every handler sees its first parameter at index
                        // 0.
                        strMultiroomPar.removeAt(0) // Delete command name
                        when (strCmd) {
                            "DESC" -> {
                                multiroomHandled = true
                                // The queue head is dropped before the handler runs, even if the
                                // handler then rejects the parameters.
                                cmd(Action.DELETE, "", 0)
                                handleDesc(strMultiroomPar)
                            }
                            "ERROR" -> {
                                // Handle command
                                multiroomHandled = true
                                // ERROR is the only recognised command that does not drop the head
                                // here; handleErr decides from the error code.
                                handleErr(strMultiroomPar)
                            }
                            "GETALL" -> {
                                // Handle command
                                multiroomHandled = true
                                cmd(Action.DELETE, "", 0)
                                handleGetAll(flagUdp, strIp, port, strMac, strMultiroomPar, flagSearch)
                            }
                            "SEARCH" -> {
                                // Handle command
                                multiroomHandled = true
                                cmd(Action.DELETE, "", 0)
                                handleSearch(flagUdp, port, strMultiroomPar)
                            }
                            "PWRON" -> {
                                // Handle command
                                multiroomHandled = true
                                cmd(Action.DELETE, "", 0)
                                handlePwr(true)
                            }
                            "PWROFF" -> {
                                // Handle command
                                multiroomHandled = true
                                cmd(Action.DELETE, "", 0)
                                handlePwr(false)
                            }
                            "MUTETOG" -> {
                                // Handle command
                                multiroomHandled = true
                                cmd(Action.DELETE, "", 0)
                                handleMuteTog(strMultiroomPar)
                            }
                            "VOLSET" -> {
                                // Handle command
                                multiroomHandled = true
                                cmd(Action.DELETE, "", 0)
                                handleVol(strMultiroomPar)
                            }
                            "BASSSET" -> {
                                // Handle command
                                multiroomHandled = true
                                cmd(Action.DELETE, "", 0)
                                handleBass(strMultiroomPar)
                            }
                            "TREBLESET" -> {
                                // Handle command
                                multiroomHandled = true
                                cmd(Action.DELETE, "", 0)
                                handleTreble(strMultiroomPar)
                            }
                            "BALSET" -> {
                                // Handle command
                                multiroomHandled = true
                                cmd(Action.DELETE, "", 0)
                                handleBal(strMultiroomPar)
                            }
                            "INPSET" -> {
                                // Handle command
                                multiroomHandled = true
                                cmd(Action.DELETE, "", 0)
                                handleInp(strMultiroomPar)
                            }
                        }
                    }
                }
            }
        }
        return HandledMessage(multiroomHandled, strCmd)
    }
}
