/*
 * Shows the splash layout full screen, then opens MainActivity after one second and finishes
 * itself. Below Android 11 it saves the decor view's earlier system UI flags into GlobalData
 * before hiding the navigation and status bars. The delayed launch runs on a main-looper Handler.
 * If the user leaves before the second passes, the launch is cancelled, and returning restarts the
 * full delay.
 */
package br.com.ixsarix.multiroom.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import br.com.ixsarix.multiroom.R
import br.com.ixsarix.multiroom.data.GlobalData

class ActivitySplash : AppCompatActivity() {
    private val globalData: GlobalData by lazy { GlobalData.appContext as GlobalData }
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies when the window and its
        // content are created.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)

        Log.d("Multiroom", "Splash     -> $this -> onCreate()")
        setContentView(R.layout.activity_splash)

        // Use full screen on Activity
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) /* >= Android 11 */
            window.setDecorFitsSystemWindows(false)    // Using Android new full screen API
        else {
            globalData.systemUiVisibility = window.decorView.systemUiVisibility
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN
        }
    }

    override fun onStart() {
        super.onStart()
        Log.d("Multiroom", "Splash     -> $this -> onStart()")
    }

    override fun onResume() {
        super.onResume()

        Log.d("Multiroom", "Splash     -> $this -> onResume()")
        // Posted again on every onResume and dropped in onPause. finish() drops the splash so Back
        // from MainActivity does not return here.
        handler.postDelayed({
            startActivity(Intent(this@ActivitySplash, MainActivity::class.java))
            finish()
        }, 1000)
    }

    override fun onPause() {
        super.onPause()
        Log.d("Multiroom", "Splash     -> $this -> onPause()")
        // Passing null removes every pending callback and message on this handler, which cancels
        // the delayed launch.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onStop() {
        super.onStop()
        Log.d("Multiroom", "Splash     -> $this -> onStop()")
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("Multiroom", "Splash     -> $this -> onDestroy()")
    }
}
