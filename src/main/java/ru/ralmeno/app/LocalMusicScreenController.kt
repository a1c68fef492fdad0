/*
 * Builds and manages the local music screen: a full-screen surface shown through MainActivity that
 * either renders a cached folder scan at once or shows a loading view while a background thread
 * rescans the chosen folder. show() bumps a shared generation counter, installs the top controls
 * and the surface, then either renders the cache or starts one worker that posts its result back
 * to the main thread only if that generation is still current and the views still exist.
 * renderScanResult() keeps one mutable track list and rebuilds the tabs, folder banner, sort
 * chips, alphabet index, stats and RecyclerView adapter from it. Tab, search, sort and open folder
 * are kept on the singleton, so they outlive a single rendered screen.
 */
package ru.ralmeno.app

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * A singleton, so its fields are shared by every call of show() and by the worker threads it
 * starts. Generation and scan slot are atomics because the worker reads them off the main thread.
 * The view-state vars are only touched from UI callbacks.
 */
object LocalMusicScreenController {

    // Счётчик generation нужен как "замок": старый фоновый поток не имеет права
    // обновлять экран, если экран уже открыт заново или закрыт.
    private val scanGeneration = AtomicInteger(0)
    /**
     * Holds at most one scan task. A new scan replaces it with getAndSet. The worker clears it in
     * its finally block. cancelActiveScan() empties it with compareAndSet so that a task installed
     * in between is not lost.
     */
    private val activeScan = AtomicReference<ScanTask?>(null)
    /**
     * Results from the scan thread reach the views only through this main-looper handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // Состояние локального экрана
    private var currentTab: LocalMusicViewTab = LocalMusicViewTab.TRACKS
    /**
     * The query stays set after the screen is closed and is applied again on the next render,
     * through filterAndSort or the folder filter.
     */
    private var currentSearchQuery: String = ""
    /**
     * Non-null means a single folder's tracks are shown. Tabs are hidden and the banner is
     * visible. Reset to null on close and on detach, so a reopened screen starts outside any
     * folder.
     */
    private var activeFolderAlbum: LocalFolderAlbum? = null
    private var activeSortMode: LocalTrackSortMode = LocalTrackSortMode.TITLE

    /**
     * Only a MainActivity host is supported. Any other Activity gets a toast and nothing is built.
     * With forceRescan false a non-empty cached result is rendered without scanning. With true, or
     * with an empty or missing cache, a background scan always runs.
     */
    fun show(activity: Activity, forceRescan: Boolean = false) {
        val host = activity as? MainActivity ?: run {
            Toast.makeText(activity, "Не удалось открыть Моя музыка", Toast.LENGTH_SHORT).show()
            return
        }

        // Each call claims a new generation. Workers and posts started under an older number see
        // the mismatch and drop their result.
        val generation = scanGeneration.incrementAndGet()

        // Root is opaque and clickable so taps on empty areas are consumed here rather than by the
        // views underneath.
        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.rgb(8, 9, 12))
            // Не даём кликам по фону локального экрана проваливаться в старый контент Main UI.
            isClickable = true
            isFocusable = true
        }

        // Верхние кнопки ставит MainActivity.
        host.installLocalMusicTopControlsSafe(
            onPickFolder = { LocalMusicEntryController.pickFolder(activity) },
            onRefresh = { show(activity, true) },
            onClose = {
                scanGeneration.incrementAndGet()
                cancelActiveScan()
                LocalMusicCoverLoader.stopPreload()
                // Закрываем локальный экран.
                activeFolderAlbum = null
                host.removeLocalMusicSurfaceSafe()
            }
        )

        // The shell is the single vertical container that loading, empty and content states all
        // replace with removeAllViews().
        val shell = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpLocal(activity, 8), dpLocal(activity, 2), dpLocal(activity, 8), dpLocal(activity, 10))
        }
        // -1 is MATCH_PARENT in both directions, so the shell fills the root.
        root.addView(shell, FrameLayout.LayoutParams(-1, -1))

        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                // Invalidates only if nothing newer has claimed a generation. Example: this screen
                // got 3, Refresh then called show() and set 4, and the old root detaches. CAS(3,
                // 4) fails because the value is already 4, so the generation-4 scan keeps running.
                if (scanGeneration.compareAndSet(generation, generation + 1)) {
                    // Passing the generation limits the cancel to this screen's own task.
                    cancelActiveScan(generation)
                }
                LocalMusicCoverLoader.stopPreload()
                activeFolderAlbum = null
                // Removed after one detach, so a screen that is detached and re-attached does not
                // run the cleanup a second time.
                v.removeOnAttachStateChangeListener(this)
            }
        })

        // Показываем оболочку локального экрана.
        host.showLocalMusicSurfaceSafe(root)

        // applicationContext не удерживает Activity в фоновом скане.
        val appContext = activity.applicationContext

        // A cached result with zero tracks is treated like a miss and triggers a real scan instead
        // of an empty screen.
        if (!forceRescan) {
            LocalTracksRepository.getCachedScanResult(appContext)
                ?.takeIf { it.tracks.isNotEmpty() }
                ?.let {
                    // Returning here starts no worker. Any older worker still running is already
                    // stale, because the generation was bumped above.
                    renderScanResult(host, host, shell, it)
                    return
                }
        }

        // The loading view stays until the worker's post renders a result. If the post is dropped,
        // it stays until the screen is closed or reopened.
        showLoadingState(activity, shell)

        // WeakReference нужна для долгого сканирования: если экран уже закрыт,
        // фоновый поток больше не сможет удерживать MainActivity или root в памяти.
        val hostRef = WeakReference(host)
        // Weak references to the views let the worker's post bail out if they were collected.
        val rootRef = WeakReference(root)
        val shellRef = WeakReference(shell)

        // The worker always scans with forceRescan = true, because the cache was already tried on
        // the main thread.
        val worker = Thread({
            try {
                val scanResult = LocalTracksRepository.scanSelectedFolderResult(appContext, forceRescan = true)
                // Interruption is checked only after the scan call returns. A cancelled worker
                // still finishes the scan but then discards the result.
                if (Thread.currentThread().isInterrupted) return@Thread
                // Generation is checked on the worker thread first, so a stale result is not even
                // posted.
                if (generation != scanGeneration.get()) return@Thread
                val safeHost = hostRef.get() ?: return@Thread
                // Защищаем слабые ссылки от поздней UI-операции после закрытия Activity.
                if (safeHost.isFinishing || safeHost.isDestroyed) return@Thread
                // The post checks everything again, because the screen may have closed or been
                // reopened between posting and running on the main thread.
                mainHandler.post {
                    val currentHost = hostRef.get() ?: return@post
                    if (generation != scanGeneration.get()) return@post
                    if (currentHost.isFinishing || currentHost.isDestroyed) return@post
                    val currentRoot = rootRef.get() ?: return@post
                    val currentShell = shellRef.get() ?: return@post
                    // A root without a parent has already been removed from the host surface, so
                    // rendering into it would be invisible.
                    if (currentRoot.parent == null) return@post
                    renderScanResult(currentHost, currentHost, currentShell, scanResult)
                }
            } finally {
                val current = Thread.currentThread()
                // Clears the slot only if it still holds this exact thread and generation. A newer
                // task installed by a later show() must survive this worker's exit.
                activeScan.get()?.takeIf { it.generation == generation && it.thread === current }?.let {
                    activeScan.compareAndSet(it, null)
                }
            }
        }, "grind-local-music-scan").apply {
            // As a daemon thread, the scan does not keep the JVM alive by itself.
            isDaemon = true
        }

        // The new task is published before start(), so the finally block can already match it. The
        // replaced task's thread is interrupted so it drops its result.
        val previous = activeScan.getAndSet(ScanTask(generation, worker))
        previous?.thread?.interrupt()
        worker.start()
    }

    /**
     * Null generation cancels whatever task is registered. A number cancels only a task of that
     * generation and leaves a newer one alone.
     */
    private fun cancelActiveScan(generation: Int? = null) {
        // Loops because another thread may swap the slot between get and compareAndSet. The thread
        // is interrupted only by the caller that won the swap.
        while (true) {
            val current = activeScan.get() ?: return
            if (generation != null && current.generation != generation) return
            if (activeScan.compareAndSet(current, null)) {
                current.thread.interrupt()
                return
            }
        }
    }

    /**
     * Pairs a thread with the generation that started it, so the finally block and
     * cancelActiveScan() can tell whose task is in the slot.
     */
    private data class ScanTask(
        val generation: Int,
        val thread: Thread
    )

    /**
     * Replaces everything in the shell with a status line and a centered spinner.
     */
    private fun showLoadingState(activity: Activity, shell: LinearLayout) {
        shell.removeAllViews()
        shell.addView(TextView(activity).apply {
            text = "Сканирование папки…"
            setTextColor(Color.rgb(160, 168, 182))
            textSize = 12f
            includeFontPadding = false
            setPadding(dpLocal(activity, 2), 0, dpLocal(activity, 2), dpLocal(activity, 6))
        }, LinearLayout.LayoutParams(-1, -2))
        val center = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(ProgressBar(activity).apply { isIndeterminate = true }, LinearLayout.LayoutParams(dpLocal(activity, 42), dpLocal(activity, 42)))
            addView(TextView(activity).apply {
                text = "Загружаю локальные треки"
                setTextColor(Color.rgb(145, 153, 167))
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(0, dpLocal(activity, 12), 0, 0)
            })
        }
        /**
         * Height 0 with weight 1 makes the spinner block take all remaining shell height.
         */
        shell.addView(center, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /**
     * A MainActivity is passed both as the Activity and as the host. All later edits mutate
     * allTracks and then call updateListAndStats(), which regroups, refilters and rebinds. Edits
     * that change tracks also write the changed list back to the scan cache.
     */
    private fun renderScanResult(
        activity: Activity,
        host: MainActivity,
        shell: LinearLayout,
        scanResult: LocalMusicScanResult
    ) {
        shell.removeAllViews()
        // allTracks — единственный источник данных локального экрана.
        // Поиск, вкладки, папка, сортировка только фильтруют/перестраивают representation.
        val allTracks = scanResult.tracks.toMutableList()
        // An empty result shows the empty state, whose Refresh forces a full rescan through
        // show(activity, true).
        if (allTracks.isEmpty()) {
            shell.addView(emptyState(activity, scanResult) { show(activity, true) }, LinearLayout.LayoutParams(-1, 0, 1f))
            return
        }

        // Фоновая подгрузка обложек
        LocalMusicCoverLoader.startBackgroundPreload(activity.applicationContext, allTracks)

        // Сохраняем ссылку на текущий скан
        var currentScanResult = scanResult
        // Local to this render. A playlist filter chosen here is lost when the screen is rendered
        // again.
        var activePlaylist: LocalPlaylist? = null
        var folderAlbums = allTracks.groupByFolderAlbums()

        // Starts as a no-op so the helpers below can call it before its real body is assigned
        // further down. They capture the variable, not the value, so they see the later
        // assignment.
        var updateListAndStats: () -> Unit = {}

        // This first list only seeds the adapter's initial items. It is rebuilt by the first
        // updateListAndStats() call at the end.
        var visibleTracks = allTracks.filterAndSort(currentSearchQuery, activeSortMode, activePlaylist?.trackUris?.toSet())

        // Reloads the active playlist by id after edits. If it was deleted, find yields null and
        // the playlist filter drops away.
        fun refreshActivePlaylist() {
            if (activePlaylist != null) {
                val freshPl = LocalMusicPreferences.getPlaylists(activity).find { it.id == activePlaylist?.id }
                activePlaylist = freshPl
            }
            updateListAndStats()
        }

        // Picking a playlist forces the Tracks tab, so the filtered list is what becomes visible.
        fun openPlaylistManager() {
            LocalPlaylistDialog.showPlaylistsManager(
                activity,
                activePlaylist?.id,
                { selectedPlaylist ->
                    activePlaylist = selectedPlaylist
                    currentTab = LocalMusicViewTab.TRACKS
                    updateListAndStats()
                },
                {
                    refreshActivePlaylist()
                }
            )
        }

        // Replaces the track with the same uri. An unknown uri changes nothing, but the cache is
        // still saved and the views are still rebuilt.
        fun applyTrackPatch(updated: LocalTrack) {
            val idx = allTracks.indexOfFirst { it.uri == updated.uri }
            if (idx >= 0) {
                allTracks[idx] = updated
            }
            LocalMusicPreferences.saveScanCache(activity, currentScanResult.copy(tracks = allTracks))
            updateListAndStats()
        }

        // These are lateinit because the builders below refer to them before they are created.
        // Nothing reads them until updateListAndStats() first runs, after all three are assigned.
        lateinit var localAdapter: LocalTracksAdapter
        lateinit var foldersAdapter: LocalFoldersAdapter
        lateinit var recycler: RecyclerView
        var alphabetContainer: FrameLayout? = null
        var sortChipsContainer: FrameLayout? = null
        var tabsContainer: FrameLayout? = null
        var folderBannerContainer: FrameLayout? = null
        val statsHost = FrameLayout(activity)

        // The index appears on the Tracks tab or inside an open folder. If createAlphabetBar
        // returns null, the container is hidden as well.
        fun buildAlphabetBar() {
            alphabetContainer?.let { container ->
                container.removeAllViews()
                if (currentTab != LocalMusicViewTab.TRACKS && activeFolderAlbum == null) {
                    container.visibility = View.GONE
                } else {
                    val bar = LocalMusicUiComponents.createAlphabetBar(activity, visibleTracks, activeSortMode) { targetItemIndex ->
                        // Переход на определённый трек в текущем списке
                        if (visibleTracks.isNotEmpty()) {
                            // The tapped index is clamped to the current list. Example: target 120
                            // with 50 visible tracks scrolls to position 49.
                            val targetPos = targetItemIndex.coerceIn(0, visibleTracks.lastIndex)
                            val layoutManager = recycler.layoutManager as? LinearLayoutManager
                            layoutManager?.scrollToPositionWithOffset(targetPos, 0)
                        }
                    }
                    if (bar != null) {
                        container.addView(bar, FrameLayout.LayoutParams(-1, -2))
                        container.visibility = View.VISIBLE
                    } else {
                        container.visibility = View.GONE
                    }
                }
            }
        }

        val buildSortChipsBar = {
            sortChipsContainer?.let { container ->
                container.removeAllViews()
                // Sort chips and playlist controls exist only on the plain Tracks tab. They are
                // hidden on Folders and inside a folder.
                if (currentTab == LocalMusicViewTab.TRACKS && activeFolderAlbum == null) {
                    container.addView(LocalMusicUiComponents.createSortChipsBar(
                        activity = activity,
                        currentSort = activeSortMode,
                        activePlaylist = activePlaylist,
                        onSortChanged = { newSort ->
                            activeSortMode = newSort
                            updateListAndStats()
                        },
                        onOpenPlaylistsClicked = {
                            openPlaylistManager()
                        },
                        onClosePlaylistFilterClicked = {
                            activePlaylist = null
                            updateListAndStats()
                        }
                    ), FrameLayout.LayoutParams(-1, -2))
                    container.visibility = View.VISIBLE
                } else {
                    container.visibility = View.GONE
                }
            }
        }

        val buildTabsBar = {
            tabsContainer?.let { container ->
                container.removeAllViews()
                if (activeFolderAlbum == null) {
                    // The Playlists tab never becomes currentTab here. Tapping it opens the
                    // manager, and choosing a playlist there switches back to Tracks.
                    container.addView(LocalMusicUiComponents.createViewTabsBar(activity, currentTab, folderAlbums.size) { newTab ->
                        if (newTab == LocalMusicViewTab.PLAYLISTS) {
                            openPlaylistManager()
                        } else {
                            currentTab = newTab
                            activeFolderAlbum = null
                            updateListAndStats()
                        }
                    }, FrameLayout.LayoutParams(-1, -2))
                    container.visibility = View.VISIBLE
                } else {
                    container.visibility = View.GONE
                }
            }
        }

        val buildFolderBanner = {
            folderBannerContainer?.let { container ->
                container.removeAllViews()
                val folder = activeFolderAlbum
                if (folder != null) {
                    // The banner's back action leaves the folder. Its play action plays the
                    // folder's tracks from index 0 at position 0, and does nothing for an empty
                    // folder.
                    container.addView(LocalMusicUiComponents.createFolderHeaderBanner(activity, folder, {
                        activeFolderAlbum = null
                        updateListAndStats()
                    }, {
                        if (folder.tracks.isNotEmpty()) {
                            host.playLocalTracksSafe(folder.tracks, 0, 0)
                        }
                    }), FrameLayout.LayoutParams(-1, -2))
                    container.visibility = View.VISIBLE
                } else {
                    container.visibility = View.GONE
                }
            }
        }

        // Single refresh path. It regroups folders from allTracks, rebuilds every header bar,
        // picks and fills an adapter and redraws stats. Order matters: the alphabet bar comes last
        // because it reads the freshly computed visibleTracks.
        updateListAndStats = {
            folderAlbums = allTracks.groupByFolderAlbums()

            // Если папка уже открыта, обновляем ссылку на неё
            if (activeFolderAlbum != null) {
                // The open folder is matched again by name against the regrouped list. If edits or
                // deletions removed it, this becomes null and the view falls back to the tab.
                activeFolderAlbum = folderAlbums.find { it.name == activeFolderAlbum?.name }
            }

            buildTabsBar()
            buildFolderBanner()
            buildSortChipsBar()

            if (currentTab == LocalMusicViewTab.FOLDERS && activeFolderAlbum == null) {
                // Folder search is trimmed and case-insensitive. A folder matches by its own name
                // or by any track's title or display artist.
                val query = currentSearchQuery.trim().lowercase()
                val visibleFolders = if (query.isBlank()) {
                    folderAlbums
                } else {
                    folderAlbums.filter { folder ->
                        folder.name.lowercase().contains(query) ||
                                folder.tracks.any { track ->
                                    track.title.lowercase().contains(query) ||
                                            track.displayArtist.lowercase().contains(query)
                                }
                    }
                }
                // The adapter is swapped only when it differs, so repeated refreshes reuse the
                // current one.
                foldersAdapter.updateItems(visibleFolders)
                if (recycler.adapter !== foldersAdapter) recycler.adapter = foldersAdapter

                statsHost.removeAllViews()
                statsHost.addView(
                    LocalMusicUiComponents.createFolderStatsBar(activity, currentScanResult, allTracks.size) { LocalMusicEntryController.pickFolder(activity) },
                    FrameLayout.LayoutParams(-1, -2)
                )
            } else {
                // Определяем исходный список треков (все, только выбранной папки или фильтр плейлиста)
                val baseList = activeFolderAlbum?.tracks ?: allTracks
                // The playlist filter also applies inside an open folder, limiting the list to
                // tracks that are in both.
                val activePl = activePlaylist
                val plUris = activePl?.trackUris?.toSet()

                // Применяем поиск и сортировку к этому списку
                visibleTracks = baseList.filterAndSort(currentSearchQuery, activeSortMode, plUris)

                localAdapter.submitItems(visibleTracks)
                if (recycler.adapter !== localAdapter) recycler.adapter = localAdapter

                statsHost.removeAllViews()
                statsHost.addView(
                    LocalMusicUiComponents.createFolderStatsBar(activity, currentScanResult, visibleTracks.size) { LocalMusicEntryController.pickFolder(activity) },
                    FrameLayout.LayoutParams(-1, -2)
                )
            }

            buildAlphabetBar()
        }

        // Отрисовываем поисковый бар сразу
        val searchBar = LocalMusicUiComponents.createSearchBar(activity, currentSearchQuery) { newQuery ->
            currentSearchQuery = newQuery
            updateListAndStats()
        }
        // The search bar is built once and never removed. Each query change runs the full refresh.
        shell.addView(searchBar, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpLocal(activity, 4) })

        // Вкладки
        tabsContainer = FrameLayout(activity)
        // The containers are added empty in a fixed top-to-bottom order. updateListAndStats()
        // fills them and toggles their visibility.
        shell.addView(tabsContainer, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpLocal(activity, 4) })

        // Баннер папки
        folderBannerContainer = FrameLayout(activity)
        shell.addView(folderBannerContainer, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpLocal(activity, 4) })

        // Фильтр сортировки
        sortChipsContainer = FrameLayout(activity)
        shell.addView(sortChipsContainer, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpLocal(activity, 2) })

        // Алфавитный индекс (между сортировкой и статистикой)
        alphabetContainer = FrameLayout(activity)
        shell.addView(alphabetContainer, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpLocal(activity, 4) })

        // Статистика
        shell.addView(statsHost, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpLocal(activity, 6) })

        // The preference toggle returns the new favorite state. That state is copied into the
        // in-memory track and persisted to the scan cache before the refresh.
        val toggleFavorite = { track: LocalTrack ->
            val isNowFav = LocalMusicPreferences.toggleFavorite(activity, track.uri)
            val idx = allTracks.indexOfFirst { it.uri == track.uri }
            if (idx >= 0) {
                allTracks[idx] = allTracks[idx].copy(isFavorite = isNowFav)
            }
            LocalMusicPreferences.saveScanCache(activity, currentScanResult.copy(tracks = allTracks))
            updateListAndStats()
        }

        localAdapter = LocalTracksAdapter(
            initialItems = visibleTracks,
            currentUri = host.currentLocalTrackUriStringSafe(),
            currentPlaying = host.isCurrentLocalMusicPlayingSafe(),
            onTrackMenu = { track ->
                LocalTrackActionDialog.show(
                    activity = activity,
                    track = track,
                    onTrackUpdated = { updated -> applyTrackPatch(updated) },
                    onFavoriteChanged = { updated -> applyTrackPatch(updated) },
                    onPlaylistsChanged = { refreshActivePlaylist() },
                    onTrackDeleted = { deleted ->
                        allTracks.removeAll { it.uri == deleted.uri }
                        currentScanResult = currentScanResult.copy(
                            tracks = allTracks,
                            totalDurationMs = allTracks.sumOf { it.durationMs },
                            totalSizeBytes = allTracks.sumOf { it.sizeBytes }
                        )
                        LocalMusicPreferences.saveScanCache(activity, currentScanResult)
                        if (allTracks.isEmpty()) {
                            // Deleting the last track swaps the whole shell for the empty state
                            // instead of showing an empty list.
                            shell.removeAllViews()
                            shell.addView(emptyState(activity, currentScanResult) { show(activity, true) }, LinearLayout.LayoutParams(-1, 0, 1f))
                        } else {
                            updateListAndStats()
                        }
                    }
                )
            },
            onToggleFavorite = { track ->
                toggleFavorite(track)
            },
            onClick = { track, position ->
                val currentList = localAdapter.getCurrentItems()
                // Позиция из адаптера, если она ещё указывает на этот трек, иначе поиск по uri
                val freshIndex = position.takeIf { it in currentList.indices && currentList[it].uri == track.uri }
                    ?: currentList.indexOfFirst { it.uri == track.uri }

                if (freshIndex < 0) {
                    Toast.makeText(activity, "Не удалось запустить локальный трек", Toast.LENGTH_SHORT).show()
                    // The Boolean result tells the adapter whether playback was started.
                    false
                } else {
                    val lastUri = LocalMusicPreferences.getLastPlayedUri(activity)
                    val lastMs = LocalMusicPreferences.getLastPlayedPositionMs(activity)

                    // A track counts as current only while it is playing. A paused current track
                    // can still resume from its saved position.
                    val isCurrent = host.isCurrentLocalMusicPlayingSafe() && host.currentLocalTrackUriStringSafe() == track.uri.toString()
                    // Resumes only the last played track, and only past one second. Example: same
                    // uri, saved 45000 ms and not playing gives a start at 45000. A saved 800 ms
                    // starts at 0.
                    val startMs = if (!isCurrent && track.uri.toString() == lastUri && lastMs > 1000L) {
                        lastMs
                    } else {
                        0L
                    }

                    // The whole current adapter list becomes the queue, starting at the clicked
                    // index.
                    host.playLocalTracksSafe(currentList, freshIndex, startMs)
                    true
                }
            }
        )

        // Tapping a folder opens it, which hides the tabs and shows the banner on the next
        // refresh.
        foldersAdapter = LocalFoldersAdapter(folderAlbums) { folderAlbum ->
            activeFolderAlbum = folderAlbum
            updateListAndStats()
        }

        // RecyclerView вставляется последним вью, чтобы он растянулся на весь остаток экрана
        recycler = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            // Same condition as in updateListAndStats(), so the first frame already shows the
            // right adapter.
            adapter = if (currentTab == LocalMusicViewTab.FOLDERS && activeFolderAlbum == null) foldersAdapter else localAdapter
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            itemAnimator = null
            setHasFixedSize(false)
        }
        // Added last with height 0 and weight 1, so the list takes all space left below the header
        // bars.
        shell.addView(recycler, LinearLayout.LayoutParams(-1, 0, 1f))

        updateListAndStats()
        // Возвращаем активный трек в экран при открытии.
        localAdapter.scrollToPlayingItemCenter(false)
    }

    /**
     * The message priority is: lost access, then no folder, then no tracks. Refresh is offered
     * only for a folder that is still accessible. In the other cases only picking a folder can
     * help.
     */
    private fun emptyState(activity: Activity, scanResult: LocalMusicScanResult, onRefresh: () -> Unit): View {
        val hasFolder = scanResult.folderUri != null
        val accessLost = scanResult.accessLost
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dpLocal(activity, 20), dpLocal(activity, 20), dpLocal(activity, 20), dpLocal(activity, 20))
            background = LocalMusicUiComponents.rounded(Color.rgb(14, 16, 22), dpLocal(activity, 10), Color.argb(36, 255, 255, 255))
            addView(TextView(activity).apply {
                text = when {
                    accessLost -> "Нужно снова выбрать папку"
                    !hasFolder -> "Папка не выбрана"
                    else -> "Треки не найдены"
                }
                setTextColor(Color.rgb(235, 238, 244))
                textSize = 18f
                setTypeface(Typeface.DEFAULT_BOLD)
                gravity = Gravity.CENTER
            })
            addView(TextView(activity).apply {
                text = when {
                    accessLost -> "Android мог отозвать доступ к локальной папке. Выбери её ещё раз, чтобы GRIND MEDIA снова увидел треки."
                    !hasFolder -> "Выбери папку, где лежит музыка на телефоне. Поддерживаются mp3, flac, m4a, wav, aac и ogg."
                    else -> "В выбранной папке нет поддерживаемых аудиофайлов. Можно обновить список или выбрать другую папку."
                }
                setTextColor(Color.rgb(145, 153, 167))
                textSize = 13f
                gravity = Gravity.CENTER
                setPadding(0, dpLocal(activity, 10), 0, dpLocal(activity, 18))
            })
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER
                addView(localActionButton(activity, if (accessLost || !hasFolder) "Выбрать папку" else "Сменить папку") {
                    LocalMusicEntryController.pickFolder(activity)
                }, LinearLayout.LayoutParams(-2, -1).apply { rightMargin = dpLocal(activity, 8) })
                if (hasFolder && !accessLost) {
                    addView(localActionButton(activity, "Обновить") { onRefresh() }, LinearLayout.LayoutParams(-2, -1))
                }
            }, LinearLayout.LayoutParams(-2, dpLocal(activity, 42)))
        }
    }

    /**
     * This button has a fixed style and calls the action on each click. It also gets the shared
     * press-scale effect.
     */
    private fun localActionButton(activity: Activity, label: String, onClick: () -> Unit): TextView {
        return TextView(activity).apply {
            text = label
            gravity = Gravity.CENTER
            setTextColor(Color.rgb(238, 241, 247))
            textSize = 12.5f
            setTypeface(Typeface.DEFAULT_BOLD)
            setPadding(dpLocal(activity, 13), 0, dpLocal(activity, 13), 0)
            background = LocalMusicUiComponents.rounded(Color.rgb(22, 25, 33), dpLocal(activity, 8), Color.argb(42, 255, 255, 255))
            isClickable = true
            isFocusable = true
            applyPressScaleTo(this)
            setOnClickListener { onClick() }
        }
    }

    /**
     * Converts dp to pixels and truncates toward zero. Example: 13 dp at density 2.625 gives
     * 34.125, which becomes 34.
     */
    private fun dpLocal(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
}
