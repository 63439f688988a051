/*
 * Sweeps hosts 2 to 254 of a subnet on its own thread, starting one TcpCom per address on port
 * 5000 with a 100 ms pause between them. While it runs, it posts scanActive, progress and the
 * probed address as the toolbar title through GlobalData, and restores the app name at the end.
 * stopSearchForMultiroom sets a flag that is checked after each address; the flag then jumps the
 * progress bar to 254 and ends the sweep.
 */
package br.com.ixsarix.multiroom.comm

import android.util.Log
import br.com.ixsarix.multiroom.R
import br.com.ixsarix.multiroom.data.GlobalData
import br.com.ixsarix.multiroom.data.GlobalData.Companion.appContext

class TcpScan(private val ipPrefix: String): Thread() {
    private val globalData: GlobalData by lazy {appContext as GlobalData}
    private var flagForceEnd = false

    fun stopSearchForMultiroom() {
        flagForceEnd = true
    }

    override fun run() {
        Log.d("Multiroom", "Thread TCP scan -> start: $this")
        globalData.scanActive.postValue(true)
        globalData.ipPrefix = ipPrefix
        globalData.scanTextIdx.postValue(2)
        // The flag is cleared at start, so a stop requested before run begins is ignored.
        flagForceEnd = false
        for (i in 2..254) {
            val tcpCom = TcpCom()
            tcpCom.connect("$ipPrefix.$i", 5000, true)
            tcpCom.start()
            globalData.progressBar.postValue(i)
            globalData.toolbarMainTitle.postValue("$ipPrefix.$i")
            sleep(100)
            if (flagForceEnd) {
                globalData.progressBar.postValue(254)
                break
            }
        }
        globalData.scanActive.postValue(false)
        globalData.scanTextIdx.postValue(1)
        globalData.toolbarMainTitle.postValue(appContext?.getString(R.string.app_name))
        Log.d("Multiroom", "Thread TCP scan -> end: $this")
    }
}
