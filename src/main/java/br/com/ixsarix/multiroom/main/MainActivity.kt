package br.com.ixsarix.multiroom.main

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.ixsarix.multiroom.R
import br.com.ixsarix.multiroom.comm.TcpCom
import br.com.ixsarix.multiroom.comm.TcpScan
import br.com.ixsarix.multiroom.comm.UdpCom
import br.com.ixsarix.multiroom.data.GlobalData
import br.com.ixsarix.multiroom.data.MultiroomData

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.system.exitProcess

/**
 * Main screen. It lists saved multirooms, searches the network for new ones, deletes by swipe, and
 * opens the control screen for the chosen device.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    private lateinit var recyclerView: RecyclerView
    private lateinit var recyclerViewAdapter: RecyclerView.Adapter<*>
    private lateinit var recyclerViewManager: RecyclerView.LayoutManager

    private val globalData: GlobalData by lazy { GlobalData.appContext as GlobalData }
    private lateinit var swipeBackground: ColorDrawable
    private lateinit var deleteIcon: Drawable

    //----------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        // Escolhe o tema de cores da app. Neste caso, é um tema sem a barra de ações.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        // The locale is applied before setContentView so the inflated layout and the getString
        // calls below use the chosen language.
        setAppLocale(globalData.language) // Seta o idioma padrão da activity
        Log.d("Multiroom", "Main       -> $this -> onCreate()") // Linha de depuração

        // Seta o layout activity_main (Está na pasta res -> layout)
        setContentView(R.layout.activity_main)

        // Ajusta a janela às barras do sistema
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            // setDecorFitsSystemWindows exists from API 30. Older versions use the flags kept in
            // globalData.
            window.setDecorFitsSystemWindows(true)
        else
            window.decorView.systemUiVisibility = globalData.systemUiVisibility

        globalData.mainActivityContext = this

        // Coloca uma barra de ações semelhante à barra padrão
        val toolbar = findViewById<Toolbar>(R.id.toolbarMain)
        setSupportActionBar(toolbar)

        // Construindo a lista de multirooms
        setupRecycler()

        // Cores e ícones do deslize
        swipeBackground = ColorDrawable(getColor(R.color.swipe_background))
        deleteIcon = ContextCompat.getDrawable(this, R.drawable.ic_baseline_delete_24)!!

        // Gestos de deslize dos itens da lista recicladora
        val callback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Essa função serve para mover o item na lista. Não queremos isso, apenas apagar o item.
                return false
            }

            // Chamada quando o item é deslizado: remove o item da lista
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                (recyclerViewAdapter as MainAdapter).removeItem(viewHolder)
            }

            // onChildDraw serve para colocarmos as cores e ícones de fundo enquanto o item da lista é deslizado.
            override fun onChildDraw(canvas: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
                val itemView = viewHolder.itemView
                // The icon is centred vertically and set in from the edge by the same gap. With an
                // item 120 px tall and a 48 px icon, the margin is 36.
                val iconMargin = (itemView.height - deleteIcon.intrinsicHeight) / 2 // Margem do ícone de lixeira
                if (dX > 0) { // Traça a lixeira à esquerda e colore o fundo
                    // A right swipe paints the background from the left edge up to dX, so the
                    // coloured strip grows with the finger.
                    swipeBackground.setBounds(itemView.left, itemView.top, dX.toInt(), itemView.bottom)
                    deleteIcon.setBounds(itemView.left + iconMargin, itemView.top + iconMargin, itemView.left + iconMargin + deleteIcon.intrinsicWidth, itemView.bottom - iconMargin)
                } else { // Traça a lixeira à direita e colore o fundo
                    swipeBackground.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom) // +dX porque dX é negativo aqui
                    deleteIcon.setBounds(itemView.right - iconMargin - deleteIcon.intrinsicWidth, itemView.top + iconMargin, itemView.right - iconMargin, itemView.bottom - iconMargin)
                }
                swipeBackground.draw(canvas)
                // The clip limits the icon to the strip already uncovered, so it appears gradually
                // as the item slides.
                canvas.save()
                if (dX > 0)
                    canvas.clipRect(itemView.left, itemView.top, dX.toInt(), itemView.bottom)
                else
                    canvas.clipRect(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom) // +dX porque dX é negativo aqui
                deleteIcon.draw(canvas)
                // The clip is restored before super draws the moved item, so the item itself is
                // never cut off.
                canvas.restore()
                // Background and icon are drawn first so the item, moved by dX in super, sits on
                // top of them.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            }

        }
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // ---------------------------------------------------------------------------------------------------
        // Configura o botão flutuante para Adicionar um multiroom
        val fab = findViewById<FloatingActionButton>(R.id.floatingActionButtonAdd)
        fab.setOnClickListener {
            val intent = Intent(this, ActivityAddEdit::class.java)
            // -1 tells ActivityAddEdit to add. Long press passes the item's index to edit it.
            intent.putExtra("idx", -1) // Avisa ao aplicativo que estaremos adicionando um Multiroom. -1 é um número fora de alcance.
            startActivity(intent) // Navega para ActivityAddEdit
        }

        // ---------------------------------------------------------------------------------
        // Configuração do Navigation Drawer
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        // The toggle draws the drawer icon on the toolbar. syncState matches that icon to the
        // drawer's current open or closed state.
        val toggle = ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer)
        drawerLayout.addDrawerListener(toggle)
        toggle.syncState()

        val navigationView: NavigationView = findViewById(R.id.navView)
        navigationView.setNavigationItemSelectedListener(this)
        // Any language other than "en" checks the Portuguese item.
        if (globalData.language == "en")
            navigationView.setCheckedItem(R.id.nav_en)
        else
            navigationView.setCheckedItem(R.id.nav_pt)

        // nav_pt and nav_en set this flag just before recreate(). The toast therefore appears
        // once, on the recreated screen, and the flag is then cleared.
        if (globalData.flagLangChanged) { // Esse código deve ser executado quando o idioma mudar.
            if (globalData.language == "pt")
                Toast.makeText(applicationContext, getString(R.string.lang_pt), Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(applicationContext, getString(R.string.lang_en), Toast.LENGTH_SHORT).show()
            globalData.flagLangChanged = false
        }

        // ---------------------------------------------------------------------------------------------------
        // Exibe as Dicas quando já há multirooms na lista e as dicas ainda não foram exibidas
        val listDataset = globalData.multiroomListDataset.value
        // Tips open at startup only when at least one device is already listed. The empty-list
        // case is handled when the first device is found.
        if (!listDataset.isNullOrEmpty() && globalData.showTipsAtStartup && !globalData.tipsAlreadyShown)
            startActivity(Intent(this, ActivityTips::class.java)) // Exibe a activity de Dicas

        // ---------------------------------------------------------------------------------------------------
        // -----   OBSERVERS
        // ---------------------------------------------------------------------------------------------------
        // Barra de progresso 0-100%. Em startSearch é setado o valor para 0%
        globalData.progressBar.observe(this, Observer<Int> { percentComplete ->
            findViewById<ProgressBar>(R.id.progressBar).progress = percentComplete
        })

        // ---------------------------------------------------------------------------------------------------
        // Nomeia a ToolBar
        globalData.toolbarMainTitle.observe(this, Observer<String> { text ->
            findViewById<Toolbar>(R.id.toolbarMain).title = text
        })

        // ---------------------------------------------------------------------------------------------------
        // Texto de Status da Busca
        globalData.scanTextIdx.observe(this, Observer<Int> { number ->
            findViewById<TextView>(R.id.textViewNoMultiroomFound).text =
                when (number) {
                    1 -> getString(R.string.multiroom_not_found) // Nenhum multiroom foi encontrado.
                    // The status text ends with the scanned network prefix followed by ".xxx".
                    2 -> getString(R.string.search_multiroom) + " ${globalData.ipPrefix}.xxx" // Buscando por multiroom(s) em ....
                    else -> "" // Constrói a Main vazia
                }
        })

        // ---------------------------------------------------------------------------------------------------
        // Multiroom encontrado na busca. Verifica se o multiroom encontrado é novo ou já está na lista de multirooms
        globalData.multiroomData.observe(this, Observer<MultiroomData> { multiroomData ->
            if (globalData.flagSearchActive) {
                var itemIsNew = true // Enquanto não achamos, o item é novo.
                globalData.multiroomListDataset.value?.let {
                    for ((multiroomIdx, multiroomItem) in it.withIndex()) {
                        // A match clears itemIsNew, and the next pass breaks out of the loop, so
                        // only the first matching entry is updated.
                        if (!itemIsNew) // Já achamos o item, não é novo!
                            break

                        // MACs are compared only when both sides have a non-blank MAC that is not
                        // all zeros. If either side lacks one, the match falls back to the URL.
                        if (multiroomData.mac.isNotBlank() &&
                            multiroomData.mac != "00:00:00:00:00:00" &&
                            multiroomItem.mac.isNotBlank() &&
                            multiroomItem.mac != "00:00:00:00:00:00") {
                            if (multiroomData.mac == multiroomItem.mac) {
                                itemIsNew = false

                                // Mesmo MAC com outra URL: atualiza a URL do item
                                if (multiroomItem.url != multiroomData.url) {
                                    multiroomItem.url = multiroomData.url
                                    globalData.multiroomListDataset.value?.set(multiroomIdx, multiroomItem)
                                    globalData.updateMultiroomDataInDisk(multiroomIdx, multiroomItem)
                                    recyclerViewAdapter.notifyDataSetChanged()
                                }
                            }
                        } else { // Sem MAC válido, compara pela URL
                            if (multiroomItem.url == multiroomData.url)
                                itemIsNew = false
                            continue
                        }
                    }
                }

                // contains() uses MultiroomData equality, so it also rejects an item equal to a
                // listed one that the MAC and URL checks above did not match.
                if (itemIsNew && !globalData.multiroomListDataset.value!!.contains(multiroomData)) { // Adiciona o novo multiroom
                    // Size is read before the add, so it is the index the new item takes. With
                    // three saved devices the item is written at 3 and the end marker at 4.
                    val lastIdx = globalData.multiroomListDataset.value!!.size // Índice em que o novo item é adicionado
                    globalData.multiroomListDataset.value?.add(multiroomData)
                    globalData.updateMultiroomDataInDisk(lastIdx, multiroomData)

                    // Grava um item vazio após o último, marcando o fim da lista no disco.
                    val listEndData = MultiroomData()
                    // Each add writes a blank MultiroomData right after the last real entry on
                    // disk. This keeps an end marker one slot past the list.
                    globalData.updateMultiroomDataInDisk(lastIdx + 1, listEndData)

                    // lastIdx 0 means the list was empty before this add. For an empty list,
                    // onCreate skips the tips, so they are shown here for the first device
                    // instead.
                    if (lastIdx == 0 && globalData.showTipsAtStartup && !globalData.tipsAlreadyShown) {
                        // Se for o primeiro multiroom a ser incluído e as dicas ainda não foram exibidas
                        // Exibe a activity de Dicas
                        startActivity(Intent(this, ActivityTips::class.java))
                    }
                }

                // Se não há dispositivos na lista de descobertas, mostrar mensagem orientativa
                if (globalData.multiroomListDataset.value!!.size == 0)
                    findViewById<TextView>(R.id.textViewNoMultiroomFound).visibility = View.VISIBLE
                else
                    findViewById<TextView>(R.id.textViewNoMultiroomFound).visibility = View.GONE

                recyclerViewAdapter.notifyDataSetChanged()
            }
        })
    }

    //----------------------------------------------------------------------------------------------
    override fun onStart() {
        super.onStart()
        Log.d("Multiroom", "Main       -> $this -> onStart()")
        // onStop cleared the flag. A scan still running adds what it finds again.
        if (globalData.scanActive.value == true) globalData.flagSearchActive = true
    }

    // ---------------------------------------------------------------------------------------------
    // Quando uma outra Activity é aberta e depois fechada ou a Main é iniciada ou reiniciada
    override fun onResume() {
        super.onResume()
        Log.d("Multiroom", "Main       -> $this -> onResume()")

        // Atualiza a lista somente se houve troca de dados
        if (globalData.flagListChanged)
            recyclerViewAdapter.notifyDataSetChanged()
        globalData.flagListChanged = false

        globalData.mainActivityVisible.value = true

        // Mostra a mensagem orientativa para definir um multiroom
        if (globalData.multiroomListDataset.value!!.size == 0)
            findViewById<TextView>(R.id.textViewNoMultiroomFound).visibility = View.VISIBLE
        else
            findViewById<TextView>(R.id.textViewNoMultiroomFound).visibility = View.GONE

        // Faz a busca ao iniciar o aplicativo
        if (globalData.flagSearchOnBoot.value == true) {
            // The flag is cleared before startSearch so later resumes do not search again. This
            // branch runs once.
            globalData.flagSearchOnBoot.value = false

            startSearch()
        } else if (globalData.activeMultiroomIdx != -1 && globalData.activeMultiroomIdx < globalData.multiroomListDataset.value!!.size) {
            // Without a boot search, the stored active index reopens that device directly. It is
            // used only when it is not -1 and still within the list. A UDP device is reopened only
            // while Wi-Fi is up; otherwise the list stays on screen with no message.
            globalData.activeMultiroom.value = globalData.multiroomListDataset.value!![globalData.activeMultiroomIdx]
            if (globalData.activeMultiroom.value!!.flagUdp) {
                if (GlobalData.checkWifiConnection())
                    launchUserControlActivity()
            } else
                launchUserControlActivity()
        }
    }

    //----------------------------------------------------------------------------------------------
    override fun onRestart() {
        super.onRestart()
        Log.d("Multiroom", "Main       -> $this -> onRestart()")
    }

    //----------------------------------------------------------------------------------------------
    override fun onPause() {
        super.onPause()
        Log.d("Multiroom", "Main       -> $this -> onPause()")
    }

    //----------------------------------------------------------------------------------------------
    override fun onStop() {
        super.onStop()
        // Stopping clears flagSearchActive. Results that arrive while this screen is hidden are
        // ignored by the multiroomData observer; onStart sets it again while a scan runs.
        globalData.flagSearchActive = false
        globalData.mainActivityVisible.value = false
        Log.d("Multiroom", "Main       -> $this -> onStop()")
    }

    //----------------------------------------------------------------------------------------------
    override fun onDestroy() {
        super.onDestroy()
        Log.d("Multiroom", "Main       -> $this -> onDestroy()")
    }

    //----------------------------------------------------------------------------------------------
    override fun onBackPressed() {
        val drawerLayout = findViewById<DrawerLayout>(R.id.drawerLayout)
        if (drawerLayout.isDrawerOpen(GravityCompat.START))
            drawerLayout.closeDrawer(GravityCompat.START)
        else {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.apply {
                setTitle(R.string.app_name)
                setMessage(getString(R.string.close_app))
                setPositiveButton(android.R.string.ok) { _, _ ->
                    finishAffinity()
                    moveTaskToBack(true)
                    exitProcess(-1)
                }
                setNegativeButton(android.R.string.cancel) { _, _ -> }
            }.create().show()
        }
    }

    //----------------------------------------------------------------------------------------------
    // Recebe o retorno dos ícones presentes na barra de ferramentas
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var executed = true // Valor retornado: true somente para Atualizar e Sobre

        when (item.itemId) {
            R.id.action_refresh -> {
                // The same menu item toggles scanning. It stops both UDP and TCP searches when
                // active and starts a new search otherwise.
                if (globalData.scanActive.value!!) {
                    udpCom?.stopSearchForMultiroom()

                    // Interrompe a varredura TCP em execução
                    if (tcpScan?.isAlive == true) {
                        tcpScan?.stopSearchForMultiroom()
                    }

                    globalData.flagSearchActive = false
                } else
                    startSearch()
            }

            R.id.action_tips -> {
                val intent = Intent(this, ActivityTips::class.java)
                startActivity(intent)
                executed = false
            }

            R.id.action_about -> {
                //----------------------------------------------------------------------------------------------
                // Essa parte do código é para mostrar a versão do aplicativo
                val versionName = packageManager.getPackageInfo(this.packageName, 0).versionName
                // The fixed millisecond timestamp is formatted with the device's default time zone
                // and locale.
                val buildDate = Date(1612760883539L)
                val formatBuildDate = SimpleDateFormat("yyyy/MM/dd")
                val dataBuild = formatBuildDate.format(buildDate)
                val formatTimeBuild = SimpleDateFormat("HH:mm:ss")
                val timeBuild = formatTimeBuild.format(buildDate)

                AlertDialog.Builder(this).apply {
                    setTitle(R.string.app_name)
                    setMessage("\r\n${getString(R.string.version)}: $versionName\r\n\r\nBuild: $dataBuild - $timeBuild\r\n\r\n\r\nAndroid SDK: ${Build.VERSION.SDK_INT}")
                    setPositiveButton(android.R.string.ok) { _, _ -> }
                }.create().show()
            }

            else -> { // Item de menu não tratado aqui
                Log.d("Multiroom", "Main       -> $this -> Main: não sei")
                super.onOptionsItemSelected(item)
                executed = false
            }
        }

        return executed
    }

    //----------------------------------------------------------------------------------------------
    // Usada para enviar uma varredura pela rede em busca de multirooms
    private fun startSearch() {
        // Without Wi-Fi only the dialog is shown. No thread is started and flagSearchActive keeps
        // its value.
        if (!GlobalData.checkWifiConnection()) {
            val alertDialog = AlertDialog.Builder(this)
            alertDialog.apply {
                setTitle(R.string.app_name)
                setMessage(getString(R.string.wifi_required_search))
                setPositiveButton(android.R.string.ok) { _, _ -> }
            }.create().show()
            return
        }

        // Progress is reset here. The progressBar observer then updates it as the scan reports.
        findViewById<ProgressBar>(R.id.progressBar).progress = 0

        // Cria a thread UdpCom se ela não existe ou não está ativa
        // The search is set up before the thread's next pass, and the flag after that: a pass that
        // sees the flag with no broadcast left takes the search for finished and clears the flag.
        if (udpCom?.isAlive != true) {
            udpCom = UdpCom()
            udpCom?.startSearchForMultiroom()
            udpCom?.start() // inicia a Thread
        } else
            udpCom?.startSearchForMultiroom()
        globalData.flagSearchActive = true

        // Não cria outro TcpScan enquanto o anterior está ativo
        if (tcpScan?.isAlive == true)
            return

        tcpScan = TcpScan(GlobalData.ipPrefixString)
        tcpScan?.start() // inicia a Thread
    }

    //----------------------------------------------------------------------------------------------
    // Constrói a lista de multirooms
    private fun setupRecycler() {
        recyclerViewManager = LinearLayoutManager(this)
        recyclerViewAdapter = MainAdapter(globalData.multiroomListDataset.value!!,
            { multiroomItem -> recyclerViewClickListener(multiroomItem) }, // Click
            { multiroomItem -> recyclerViewLongClickListener(multiroomItem) } // Long Click
        )

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // Fixed size tells RecyclerView that item changes do not alter its own dimensions, so
            // it skips a relayout.
            setHasFixedSize(true) // Implementado para melhorar a performance
            layoutManager = recyclerViewManager // Desenha a lista recicladora
            adapter = recyclerViewAdapter // Atualiza a lista recicladora se houver alterações
        }
    }

    //----------------------------------------------------------------------------------------------
    // Método para controle da lista de multirooms encontrados
    private fun recyclerViewClickListener(multiroomItem: MultiroomData) {
        // O idx do array de multirooms é definido por aqui.
        globalData.activeMultiroomIdx = globalData.multiroomListDataset.value!!.indexOf(multiroomItem)
        // The index is persisted so that a later start can reopen this device in onResume. indexOf
        // gives -1 when the item is not in the list, and onResume treats -1 as no active device.
        GlobalData.sharedPreferences.edit {
            putInt("activeMultiroomIdx", globalData.activeMultiroomIdx)
        }

        // ActiveMultiroom recebe a configuração clicada. A partir dela é criada a instância para UdpCom e TcpCom.
        globalData.activeMultiroom.value = multiroomItem
        launchUserControlActivity()
    }

    //----------------------------------------------------------------------------------------------
    // Método para adição e edição dos multirooms
    private fun recyclerViewLongClickListener(multiroomItem: MultiroomData): Boolean {
        // Vibra por 100ms
        val v = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // VibrationEffect exists from API 26. Older versions use the duration-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            v.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
        else
            v.vibrate(100)

        // The item's list index selects which entry ActivityAddEdit edits.
        val intent = Intent(this, ActivityAddEdit::class.java)
        // Enviamos o idx do multiroom para a ActivityAddEdit, para editar o multiroom.
        intent.putExtra("idx", globalData.multiroomListDataset.value!!.indexOf(multiroomItem))
        startActivity(intent)

        return true
    }

    //----------------------------------------------------------------------------------------------
    // Quando usuário clica no multiroom da lista, encerra a busca, conecta ao multiroom
    // e inicia a UserControlActivity.
    private fun launchUserControlActivity() {
        var executed = true // Fica false quando falta a conexão Wifi exigida
        // Wi-Fi is checked only for UDP devices. TCP devices connect without this check.
        if (globalData.activeMultiroom.value != null && globalData.activeMultiroom.value!!.flagUdp) {
            // Condição: Wifi está ativo e operacional
            if (!GlobalData.checkWifiConnection()) {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.apply {
                    setTitle(R.string.app_name)
                    setMessage(getString(R.string.wifi_required_connect))
                    setPositiveButton(android.R.string.ok) { _, _ -> }
                }.create().show()
                executed = false
            }
        }

        if (executed) {
            // Any search still running is stopped before connecting, so no later result is added
            // to the list.
            udpCom?.stopSearchForMultiroom() // Lado UDP: Cancela os broadcasts UDP, logo após um multiroom ser selecionado

            // Interrompe a varredura TCP em execução
            if (tcpScan?.isAlive == true) {
                tcpScan?.stopSearchForMultiroom()
            }
            globalData.flagSearchActive = false

            if (globalData.activeMultiroom.value != null && globalData.activeMultiroom.value!!.flagUdp) { // É UDP!
                if (udpCom?.isAlive != true) {
                    udpCom = UdpCom() // instancia a Classe
                    udpCom?.start() // inicia a Thread
                }
                udpCom?.connect(globalData.activeMultiroom.value!!.url)
            } else {
                // Switching to a TCP device drops any UDP connection first.
                udpCom?.disconnect()

                // flagSecondPort selects secondTcpPort over the regular port.
                val tcpPort = if (globalData.activeMultiroom.value!!.flagSecondPort) globalData.activeMultiroom.value!!.secondTcpPort else globalData.activeMultiroom.value!!.port // Se a flag estiver setada usa a segunda porta

                // Se estiver ativo, reutiliza a thread TcpCom
                if (tcpCom?.isAlive != true) {
                    tcpCom = TcpCom() // instancia a Classe
                    tcpCom?.start() // inicia a Thread
                }
                tcpCom?.connect(globalData.activeMultiroom.value!!.url, tcpPort, false)
            }
            findViewById<ProgressBar>(R.id.progressBar).progress = 0

            // A Activity de controle começa com tudo desligado e com os valores padrão
            globalData.powerOn.postValue(false)
            // Control state is reset before the control screen opens, so values from a previous
            // device do not carry over. Each array has six entries. postValue delivers them later
            // on the main thread.
            globalData.input.postValue(IntArray(GlobalData.MAX_ZONES) { 0 })
            globalData.volume.postValue(IntArray(GlobalData.MAX_ZONES) { 0 })
            globalData.mute.postValue(BooleanArray(GlobalData.MAX_ZONES) { false })
            globalData.bass.postValue(IntArray(GlobalData.MAX_ZONES) { 7 })
            globalData.treble.postValue(IntArray(GlobalData.MAX_ZONES) { 7 })
            globalData.balance.postValue(IntArray(GlobalData.MAX_ZONES) { 10 })
            globalData.inputGain.postValue(IntArray(GlobalData.MAX_ZONES) { 0 })

            // Vai para a activity de Controle dos Multirooms (Muda a tela)
            val intent = Intent(this, UserControlActivity::class.java)
            startActivity(intent)
            // finish() removes this screen from the back stack. Its onStop then clears the search
            // flag.
            finish() // Encerra a Activity
        }
    }

    //----------------------------------------------------------------------------------------------
    // Cria o menu superior
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_main_menu, menu)

        // A flag mantém o ícone correto mesmo quando a Activity está em background.
        globalData.scanActive.observe(this, Observer<Boolean> { activeScan ->
            if (activeScan != null)
                menu.findItem(R.id.action_refresh).setIcon(
                    if (activeScan)
                        R.drawable.ic_action_stop
                    else R.drawable.ic_action_refresh)
        })

        return true
    }

    // ---------------------------------------------------------------------------------------------
    // Método para mudar o idioma do aplicativo
    private fun setAppLocale(localeCode:String){
        val dm: DisplayMetrics = resources.displayMetrics
        val config: android.content.res.Configuration = resources.configuration
        config.setLocale(Locale(localeCode))
        resources.updateConfiguration(config, dm)
    }

    // ---------------------------------------------------------------------------------------------
    // Método para o menu lateral
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.nav_about -> {
                // About, privacy and terms share the dialog_about layout. Only the title and the
                // HTML string differ.
                val dialog = Dialog(this, R.style.AppTheme_FullScreenDialog)
                dialog.setContentView(R.layout.dialog_about)
                dialog.findViewById<Toolbar>(R.id.toolbar_dialog_about).title = getString(R.string.about_aat)
                dialog.findViewById<Toolbar>(R.id.toolbar_dialog_about).setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
                dialog.findViewById<Toolbar>(R.id.toolbar_dialog_about).setNavigationOnClickListener {
                    dialog.dismiss()
                }
                // FROM_HTML_MODE_LEGACY exists from API 24. Older versions use the single-argument
                // call.
                val txtHtml =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Html.fromHtml(getString(R.string.dialog_about), Html.FROM_HTML_MODE_LEGACY)
                    else
                        Html.fromHtml(getString(R.string.dialog_about)) // DEPRECATED
                dialog.findViewById<TextView>(R.id.textViewDialogAbout).text = txtHtml
                dialog.show()
            }

            R.id.nav_privacy -> {
                val dialog = Dialog(this, R.style.AppTheme_FullScreenDialog)
                dialog.setContentView(R.layout.dialog_about)
                dialog.findViewById<Toolbar>(R.id.toolbar_dialog_about).title = getString(R.string.privacy)
                dialog.findViewById<Toolbar>(R.id.toolbar_dialog_about).setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
                dialog.findViewById<Toolbar>(R.id.toolbar_dialog_about).setNavigationOnClickListener {
                    dialog.dismiss()
                }
                val txtHtml =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Html.fromHtml(getString(R.string.dialog_privacy), Html.FROM_HTML_MODE_LEGACY)
                    else
                        Html.fromHtml(getString(R.string.dialog_privacy)) // DEPRECATED
                dialog.findViewById<TextView>(R.id.textViewDialogAbout).text = txtHtml
                dialog.show()
            }

            R.id.nav_terms -> {
                val dialog = Dialog(this, R.style.AppTheme_FullScreenDialog)
                dialog.setContentView(R.layout.dialog_about)
                dialog.findViewById<Toolbar>(R.id.toolbar_dialog_about).title = getString(R.string.terms)
                dialog.findViewById<Toolbar>(R.id.toolbar_dialog_about).setNavigationIcon(R.drawable.ic_baseline_arrow_back_24)
                dialog.findViewById<Toolbar>(R.id.toolbar_dialog_about).setNavigationOnClickListener {
                    dialog.dismiss()
                }
                val txtHtml =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Html.fromHtml(getString(R.string.dialog_terms), Html.FROM_HTML_MODE_LEGACY)
                    else
                        Html.fromHtml(getString(R.string.dialog_terms)) // DEPRECATED
                dialog.findViewById<TextView>(R.id.textViewDialogAbout).text = txtHtml
                dialog.show()
            }

            R.id.nav_pt -> {
                globalData.language = "pt"
                GlobalData.sharedPreferences.edit {
                    putString("Language", globalData.language)
                }
                // recreate() runs onCreate again, which applies the new language and shows the
                // confirmation toast.
                globalData.flagLangChanged = true
                recreate()
            }

            R.id.nav_en -> {
                globalData.language = "en"
                GlobalData.sharedPreferences.edit {
                    putString("Language", globalData.language)
                }
                globalData.flagLangChanged = true
                recreate()
            }

            else -> Toast.makeText(this, "Menu Default", Toast.LENGTH_SHORT).show()
        }

        // The drawer is closed for every item, including the language items that recreate the
        // screen.
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        return true
    }
}
