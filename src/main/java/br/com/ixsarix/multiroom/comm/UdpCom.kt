/*
 * Runs the UDP side of the multiroom link on its own thread, polling a non-blocking
 * DatagramChannel every 100 ms for text packets on port 5000. Each pass does one thing: it hands a
 * received packet to comm.handleMsg, handles an expired response wait with retries, broadcasts
 * SEARCH MULTIROOM while the search counter lasts, or sends the next command extracted from comm's
 * queue. startSearchForMultiroom, connect and disconnect only set the fields the loop reads. The
 * thread ends on disconnect, on an error, or 5 s after no activity is visible.
 */
package br.com.ixsarix.multiroom.comm

import android.util.Log
import br.com.ixsarix.multiroom.data.GlobalData
import br.com.ixsarix.multiroom.data.GlobalData.Companion.appContext
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel

class UdpCom: Thread() {
    private lateinit var channel: DatagramChannel
    private var comm = Comm()
    private var flagTerminateThread = false
    private var flagDisconnect = false
    private var addrMultiroom: InetSocketAddress? = null
    /**
     * Broadcasts left to send; each is followed by a 500 ms wait, so 10 searches take at least
     * about 5 s.
     */
    private var cntSearchFor = 0
    /**
     * Set to 9 after each send, so a command goes out at most 10 times before the queue is
     * dropped.
     */
    private var txRetries = 0
    /**
     * Set by txCmd when a timeout is given; while it is true the loop sends nothing new until a
     * reply clears it or timeoutValWaitingResp ms pass since tmrWaitingResp.
     */
    private var flagWaitingResp = false
    private var tmrWaitingResp = 0L
    private var timeoutValWaitingResp = 0L

    init {
        Log.d("Multiroom", "Thread UDP -> Thread UDP created: $this")
        (appContext as GlobalData).comm = comm
    }

    fun startSearchForMultiroom() {
        addrMultiroom = null
        cntSearchFor = 10
        flagDisconnect = false
        flagTerminateThread = false
        val strHdr = String.format("------- - ***** Procurando o Multiroom na rede local (255.255.255.255:5000)\r\n\r\n")
        Log.d("Multiroom", strHdr)
    }

    fun stopSearchForMultiroom() {
        cntSearchFor = 0
        flagWaitingResp = false
    }

    fun connect(strAddr: String) {
        try {
            // The TCP scan's threads replace globalData.comm while this thread searches, so the
            // control screens get this thread's comm back here.
            (appContext as GlobalData).comm = comm
            flagDisconnect = false
            flagTerminateThread = false
            // The opening commands are queued only when no address is set, as after construction,
            // a search or disconnect; reconnecting while an address is set queues nothing.
            if (addrMultiroom == null) {
                // versões 116 ou superiores recebem antes um SEARCH MULTIROOM
                if ((appContext as GlobalData).activeMultiroomIdx != -1 &&
                    (appContext as GlobalData).activeMultiroom.value?.ver != null &&
                    (appContext as GlobalData).activeMultiroom.value!!.ver >= 116) {
                    comm.cmd(Action.TX, "SEARCH MULTIROOM", comm.timeout())
                }
                comm.cmd(Action.TX, "GETALL", comm.timeout())
            }
            addrMultiroom = InetSocketAddress(strAddr, 5000)

            val strHdr = String.format("------- - *****  Comunicando com o Multiroom pela rede local " +
                    "(%s)\r\n\r\n", addrMultiroom.toString().substring(1))
            Log.d("Multiroom", strHdr)
        } catch (e: Exception) {
            Log.d("Multiroom", "Thread UDP -> Endere\u00e7o IP inv\u00e1lido (\"$strAddr\")")
            flagTerminateThread = true
        }
    }

    /**
     * Clearing the address makes the next connect queue the opening commands again, and
     * flagDisconnect ends the run loop after the current pass.
     */
    fun disconnect() {
        addrMultiroom = null
        flagDisconnect = true
    }

    private fun txCmd(txString: String, timeout: Long) {
        // With no address yet, send to the broadcast address (the "BroadcastAddress" setting).
        val address: SocketAddress = addrMultiroom ?: InetSocketAddress(GlobalData.sharedPreferences.getString("BroadcastAddress", "255.255.255.255"), 5000)
        val sendBuffer: ByteBuffer = ByteBuffer.wrap(txString.toByteArray())
        channel.send(sendBuffer, address)
        // A timeout of 0 sends without waiting for a reply.
        if (timeout > 0) {
            flagWaitingResp = true
            tmrWaitingResp = System.currentTimeMillis()
            timeoutValWaitingResp = timeout
        }
        // Send advances the buffer position past the bytes written, so the position serves as the
        // packet length.
        comm.showDebugPacket("UDP TX>",
            sendBuffer.array(), sendBuffer.position(), DebugFormat.ASCII, 0, 0, false, null)
    }

    override fun run() {
        var address: SocketAddress?
        var tmrMultiroomStarted = System.currentTimeMillis()
        val globalData: GlobalData = appContext as GlobalData
        // With broadcast enabled, non-blocking mode and an ephemeral port, receive returns null at
        // once when nothing has arrived, which lets the same loop poll its timers.
        channel = DatagramChannel.open()
        channel.socket().broadcast = true
        channel.configureBlocking(false)
        channel.socket().bind(null)
        // One datagram fits per pass, and bytes beyond 1500 are discarded by receive.
        val rxBuffer: ByteBuffer = ByteBuffer.allocate(1500)
        rxBuffer.clear()
        Log.d("Multiroom", "Thread UDP -> Thread UDP running: $this")

        do {
            address = channel.receive(rxBuffer)
            if (address != null) {
                // Packets from any other source port are dropped when the buffer is cleared below.
                if ((address as InetSocketAddress).port == 5000 && rxBuffer.hasArray()) {
                    val destMac = "12:34:56:78:90:12"
                    val strCmd = String(rxBuffer.array(), 0, rxBuffer.position(), Charsets.UTF_8)
                    comm.showDebugPacket("UDP RX>",
                        rxBuffer.array(), rxBuffer.position(), DebugFormat.ASCII, 0, 0, true, null)
                    val handledMessage = comm.handleMsg(true, address.hostName, 5000, destMac, comm.txSeq, strCmd, false)
                    // During a search, replies are processed but the 500 ms wait keeps running;
                    // otherwise a handled reply ends the wait and an unhandled one leaves it set.
                    if (cntSearchFor == 0) {
                        flagWaitingResp = !handledMessage.flagHandled
                    }
                    globalData.flagUdpTimeout.postValue(false)
                }
            } else if (flagWaitingResp) {
                // For example, a search sent with 500 ms times out on the first empty pass more
                // than 500 ms later, which only frees the loop to broadcast again.
                if (System.currentTimeMillis() - tmrWaitingResp > timeoutValWaitingResp) {
                    flagWaitingResp = false
                    if (cntSearchFor == 0) {
                        Log.d("Multiroom", "Timeout\r\n")
                        // To retry, the sequence number is stepped back and the entry EXTRACT
                        // returns is sent again with its own timeout.
                        if (txRetries > 0) {
                            txRetries--
                            comm.decTxSeq()
                            val returnValue = comm.cmd(Action.EXTRACT, "", 0L)
                            if (returnValue.strCmd != "") {
                                txCmd(returnValue.strCmd, returnValue.timeout)
                                flagWaitingResp = true
                            }
                        } else {
                            comm.cmd(Action.DELETE_ALL, "", 0L)
                            globalData.flagUdpTimeout.postValue(true)
                        }
                    }
                }
            } else {
                // Each numbered search is broadcast because addrMultiroom is null; for example,
                // txSeq 7 gives "[T007 SEARCH MULTIROOM]".
                if (cntSearchFor > 0) {
                    comm.incTxSeq()
                    val txString = String.format("[T%03d SEARCH MULTIROOM]", comm.txSeq)
                    txCmd(txString, 500)
                    cntSearchFor--
                } else {
                    // Once the broadcasts are used up during a search, disconnect ends this thread
                    // after the pass.
                    if (globalData.flagSearchActive) {
                        // A TCP scan still running keeps the search open for what it finds.
                        if (!globalData.scanActive.value!!) globalData.flagSearchActive = false
                        disconnect()
                    } else {
                        val returnValue = comm.cmd(Action.EXTRACT, "", 0L)
                        if (returnValue.strCmd != "") {
                            // While a TCP scan runs, queued commands are neither sent nor removed.
                            if (globalData.scanActive.value!!) {
                                //não fazer nada
                            } else {
                                txCmd(returnValue.strCmd, returnValue.timeout)
                                // Commands that expect no reply are removed at once, while those
                                // with a timeout are not removed here, so EXTRACT can resend them
                                // on timeout.
                                if (returnValue.timeout == 0L) {
                                    comm.cmd(Action.DELETE, "", 0L)
                                }
                                txRetries = 9
                            }
                        }
                    }
                }
            }

            rxBuffer.clear()
            sleep(100)
            try {
                // A visible activity restarts the 5 s window tested in the loop condition, so the
                // thread stops about 5 s after the app leaves the screen.
                if (GlobalData.anyActivityVisible()) {
                    tmrMultiroomStarted = System.currentTimeMillis()
                }
            } catch (e: Exception) {
                flagTerminateThread = true
                Log.d("Multiroom", "Thread UDP -> Exception ($e)")
            }

        } while(!flagTerminateThread && !flagDisconnect && System.currentTimeMillis() - tmrMultiroomStarted < 5000)
        channel.close()

        // Only an error exit posts the timeout; disconnect and the idle exit do not.
        if (flagTerminateThread) {
            globalData.flagUdpTimeout.postValue(true)
        }
        Log.d("Multiroom", "Thread UDP -> Thread UDP finished: $this")
    }
}
