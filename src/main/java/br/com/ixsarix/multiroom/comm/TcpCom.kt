/*
 * Runs one background connection to a device over TCP: it writes commands taken from a shared Comm
 * queue to the socket and passes received text to Comm.handleMsg. Callers first set the target
 * with connect(), which only raises flags that run() polls, and end the connection with
 * disconnect(). Only one command with a nonzero timeout is awaited at a time: nothing else is
 * extracted until a handled reply arrives, and if its timeout passes the thread ends. When the
 * queue is empty, GETALL is re-sent periodically, and the loops exit about 5 s after no activity
 * is visible.
 */
package br.com.ixsarix.multiroom.comm

import android.util.Log
import br.com.ixsarix.multiroom.data.GlobalData
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException

class TcpCom : Thread() {
    private var strUrl = ""
    private var intPort = -1
    /**
     * In search mode, connection state is never posted, replies are handled with sequence 1, and a
     * handled GETALL reply ends the thread.
     */
    private var flagSearch = false
    private var flagActionConnect = false
    private var flagDisconnect = false
    private var flagTerminateThread = false

    private val globalData by lazy { GlobalData.appContext as GlobalData }
    private lateinit var myDataOutputStream: DataOutputStream
    private lateinit var myDataInputStream: DataInputStream

    /**
     * Start time and allowed milliseconds for the command currently awaiting a reply.
     */
    private var tmrWaitingResp : Long = 0
    private var timeoutValWaitingResp : Long = 0

    private var comm: Comm

    init {
        Log.d("Multiroom", "Thread TCP -> Thread TCP created: $this")

        comm = Comm()

        // Published so that other code queues commands on the same Comm instance this thread
        // drains.
        globalData.comm = comm
    }

    /**
     * Only stores the target and sets flags, and the socket is opened by the run loop.
     * flagActionConnect is set last so the loop sees a complete target.
     */
    fun connect(url : String, port : Int, search: Boolean)
    {
        strUrl = url
        intPort = port
        flagSearch = search
        flagDisconnect = false
        flagActionConnect = true
    }

    fun disconnect() {
        flagDisconnect = true
    }

    /**
     * Stays true from connect() until run() finishes.
     */
    fun connecting(): Boolean {
        return flagActionConnect
    }

    fun disconnecting(): Boolean {
        return flagDisconnect
    }

    override fun run() {
        var flagWaitingResp = false
        // Default interval for periodic GETALL, replaced by the tcpTimeout value once that value
        // is at least 10.
        var timeoutVal: Long = 55000
        var tmrTxTCP = System.currentTimeMillis()
        // Last time an activity was seen visible. Both loops quit 5000 ms after it.
        var myTimeout = System.currentTimeMillis()

        Log.d("Multiroom", "Thread TCP -> start: ${this} ($strUrl:$intPort)")

        do {
            // Without connect(), the loop only sleeps and exits once 5 s pass with no activity
            // visible.
            if (flagActionConnect) {
                val mySocket = Socket()
                try {
                    val socketAddress = InetSocketAddress(strUrl, intPort)
                    Log.d("Multiroom", "Thread TCP -> Tentativa de conexao a $strUrl:$intPort")
                    mySocket.connect(socketAddress, 20000)
                    Log.d("Multiroom", "Thread TCP -> Conectando a $strUrl:$intPort")
                    if (!flagSearch)
                        globalData.flagTcpConnected.postValue(true)
                    myDataInputStream = DataInputStream(mySocket.getInputStream())
                    myDataOutputStream = DataOutputStream(mySocket.getOutputStream())

                    comm.resetTxSeq()

                    // verifica se eh necessario fazer a busca dos speakers (multiroom)
                    var myVer : Int? = null
                    with (globalData) {
                        if (activeMultiroomIdx != -1)
                            myVer = activeMultiroom.value?.ver
                    }
                    // For example, version 116 queues SEARCH MULTIROOM before GETALL, while
                    // version 115, or no active multiroom, queues only GETALL.
                    if (myVer != null && myVer >= 116)
                        comm.cmd(Action.TX, "SEARCH MULTIROOM", comm.timeout())
                    comm.cmd(Action.TX, "GETALL", 60000)

                    do {
                        // available() does not block, so the loop can still send and check
                        // timeouts. Only the bytes buffered at this moment are decoded with the
                        // default charset.
                        val available = myDataInputStream.available()
                        if (available > 0) {
                            val myArr = ByteArray(available)
                            myDataInputStream.read(myArr)
                            val intSeq = if (!flagSearch) comm.txSeq else 1
                            val handledMessage = comm.handleMsg(false, strUrl, intPort, "00:00:00:00:00:00", intSeq, String(myArr), flagSearch)
                            if (handledMessage.flagHandled) {
                                // A handled GETALL during a search ends the thread. Otherwise the
                                // GETALL timer restarts, so polling counts from the last handled
                                // reply.
                                if (flagSearch && handledMessage.cmd == "GETALL")
                                    flagTerminateThread = true
                                else
                                    tmrTxTCP = System.currentTimeMillis()
                                flagWaitingResp = false
                            }
                        }

                        // An overdue reply ends the whole thread, not just that command.
                        if (flagWaitingResp && System.currentTimeMillis() - tmrWaitingResp > timeoutValWaitingResp)
                            flagTerminateThread = true

                        if (!flagWaitingResp) {
                            // An empty strCmd means nothing is queued.
                            val returnValue = comm.cmd(Action.EXTRACT, "", 0)
                            if (returnValue.strCmd.length > 0) {
                                myDataOutputStream.writeBytes(returnValue.strCmd)

                                // A zero timeout means no reply is awaited, so the command is
                                // deleted right after sending. Otherwise further sends wait for a
                                // reply or the timeout.
                                if (returnValue.timeout == 0L)
                                    comm.cmd(Action.DELETE, "", 0)
                                else {
                                    tmrWaitingResp = System.currentTimeMillis()
                                    timeoutValWaitingResp = returnValue.timeout
                                    flagWaitingResp = true
                                }
                            }
                            else {
                                val tempTimeout = globalData.tcpTimeout.value

                                // update timeoutVal el segundo
                                if (tempTimeout != null && tempTimeout >= 10) {
                                    // For example, tcpTimeout 30 gives 25000 ms. Values below 10
                                    // keep the previous interval.
                                    timeoutVal = (((tempTimeout) - 5) * 1000).toLong()
                                }

                                // envia GETALL periodicamente, a cada timeoutVal ms
                                if (System.currentTimeMillis() - tmrTxTCP > timeoutVal) {
                                    comm.cmd(Action.TX, "GETALL", comm.timeout())
                                    tmrTxTCP = System.currentTimeMillis()
                                }
                            }
                        }

                        // mantem a conexao enquanto alguma activity estiver visivel
                        try {
                            // Checked every 10 ms. Any exception from the check ends the thread.
                            if (GlobalData.anyActivityVisible())
                                myTimeout = System.currentTimeMillis()
                        } catch (e: Exception) {
                            flagTerminateThread = true
                            Log.d("Multiroom", "Thread TCP -> Exception ($e)")
                        }

                        try {
                            sleep(10)
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                        }
                    } while (!flagTerminateThread && !flagDisconnect && System.currentTimeMillis() - myTimeout < 5000)

                    Log.d("Multiroom", "Thread TCP -> TCP close ($strUrl:$intPort)")
                } catch (e: ConnectException) {
                    Log.d("Multiroom", "Thread TCP -> Falha na conexao a $strUrl:$intPort")
                    // Connect failures end the thread rather than retrying.
                    flagTerminateThread = true
                } catch (e: UnknownHostException) {
                    Log.d("Multiroom", "Thread TCP -> UnknownHostException ($strUrl:$intPort)")
                    flagTerminateThread = true
                } catch (e: IOException) {
                    Log.d("Multiroom", "Thread TCP -> IOException ($strUrl:$intPort)")
                    flagTerminateThread = true
                } finally {
                    // Closed on every way out, a failed connect, read or write included.
                    mySocket.close()
                }
            }
            // The inner loop stops under the same conditions as this one. Reconnection can only
            // happen when the 5 s idle limit ended it and this check then finds an activity
            // visible again.
            sleep(10)

            // mantem a conexao enquanto alguma activity estiver visivel
            try {
                if (GlobalData.anyActivityVisible())
                    myTimeout = System.currentTimeMillis()
            } catch (e: Exception) {
                flagTerminateThread = true
                Log.d("Multiroom", "Thread TCP -> Exception ($e)")
            }

        } while (!flagTerminateThread && !flagDisconnect && System.currentTimeMillis() - myTimeout < 5000)

        // Lets connecting() report false once the thread is done.
        flagActionConnect = false

        if (!flagSearch) {
            // In normal mode, tells observers the connection is gone on every way out.
            globalData.flagTcpConnected.postValue(false)
        }

        Log.d("Multiroom", "Thread TCP -> end: $this ($strUrl:$intPort)")
    }
}
