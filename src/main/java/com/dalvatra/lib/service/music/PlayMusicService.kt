/*
 * Plays one MP3 track at a time through an audio core from AudioFactory, and mirrors its state
 * into a notification, per-path callbacks and broadcasts. Intents from onStartCommand and onBind
 * go through parseIntent. It either rebroadcasts navigation actions with the current path, stops
 * the service, or routes play/pause to playOrPause. playOrPause picks toggle, resume or new track
 * from the MusicStatus record. The core reports back through the AudioPlayListener methods, which
 * update MusicStatus and call only the callback registered under the current path. onCreate must
 * run before any playback, since it wires the listener and creates the notification.
 */
package com.dalvatra.lib.service.music

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.blankj.utilcode.util.Utils
import com.dalvatra.lib.log.ILogger
import com.dalvatra.lib.media.AudioFactory
import com.dalvatra.lib.media.declaration.AudioPlayListener
import com.dalvatra.lib.media.enums.PlayStatus
import com.dalvatra.lib.util.enums.FileType

/**
 * 播放后台Service
 *
 * @see AudioPlayListener 媒体播放核心回调逻辑
 */
class PlayMusicService : Service(), AudioPlayListener {

    /**
     * 播放的音乐
     */
    private var musicResource: MusicResource? = null

    /**
     * Assigned in onCreate; stop, play, pause and newPlay all touch it, so none of them may run
     * before onCreate.
     */
    private lateinit var notification: MusicNotification

    /**
     * 播放核心
     */
    private val playCore = AudioFactory.getAudioPlayInstance(FileType.FILE_MP3)

    /**
     * 播放状态改变回调
     */
    private val listeners = mutableMapOf<String, MusicPlayCallback>()

    /**
     * 内部播放状态记录值的实体类
     */
    private val musicStatus = MusicStatus()

    override fun onCreate() {
        super.onCreate()
        // 注册当前的引用
        playCore.registerReference(this)
        // 监听媒体播放核心状态
        playCore.setAudioPlayListener(this)

        // 初始化媒体显示View
        notification = MusicNotification(MusicNotificationRes.getDefault())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent may be null when the system restarts the service; nothing is parsed then.
        intent?.let {
            parseIntent(it)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent): IBinder {
        // Binding with ACTION_PLAY_OR_PAUSE therefore also starts or toggles playback.
        parseIntent(intent)
        return mBinder
    }

    /**
     * Created once and handed to every bind.
     */
    private val mBinder: IBinder by lazy {
        MusicBinder()
    }

    inner class MusicBinder : Binder() {
        /**
         * Gives bound clients direct access to public methods such as addListeners and
         * playOrPause.
         */
        fun getService(): PlayMusicService {
            return this@PlayMusicService
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        playCore.release(this)
    }

    private class MusicStatus {
        /**
         * 是否正在播放
         */
        internal var isPlaying = false

        /**
         * 当前播放文件路径
         */
        internal var currentPath: String? = null

        /**
         * Set by onPlayFinish and cleared by onPlayStart and newPlay; checkPlay reads it so a
         * finished track is restarted rather than toggled.
         */
        internal var isCompleted = false
    }

    interface MusicPlayCallback {

        /**
         * 音乐播放中的回调
         * @param music 当前播放的音乐
         */
        fun onPlaying(music: MusicResource)

        /**
         * 音乐播放进度的回调
         * @param music 当前播放的音乐
         */
        fun onProgress(music: MusicResource, progress: Int)

        /**
         * 音乐播放暂停时回调
         * @param music 当前播放的音乐
         */
        fun onPaused(music: MusicResource)

        /**
         * 音乐播放结束时回调
         * @param music 当前播放的音乐
         */
        fun onStopped(music: MusicResource)
    }

    override fun onPlayStart() {
        musicStatus.isPlaying = true
        musicStatus.isCompleted = false
        currentCallback { callback, music -> callback.onPlaying(music) }
        // Skipped with an error log while no track has been played, because sendBroadCast rejects
        // a null path.
        sendBroadCast(ACTION_PLAYING, musicStatus.currentPath)
    }

    override fun onPlayPause() {
        musicStatus.isPlaying = false
        currentCallback { callback, music -> callback.onPaused(music) }
        sendBroadCast(ACTION_PAUSED, musicStatus.currentPath)
    }

    /**
     * Unlike start and pause, stop and finish send no broadcast.
     */
    override fun onPlayStop() {
        musicStatus.isPlaying = false
        currentCallback { callback, music -> callback.onStopped(music) }
    }

    override fun onPlayFinish() {
        musicStatus.isPlaying = false
        musicStatus.isCompleted = true
        currentCallback { callback, music -> callback.onStopped(music) }
    }

    override fun onPlayTick() {
    }

    override fun onPlayProgress(progress: Double) {
        // Progress is read as a fraction: 0.437 becomes 43.7, truncated to 43.
        currentCallback { callback, music -> callback.onProgress(music, (progress * 100).toInt()) }
    }

    override fun onPlayStatus(statusCode: Int, vararg params: Any?): Boolean {
        ILogger.getLogger("Service").warn("play status: " + statusCode + " " + params.contentToString())
        return false
    }

    /**
     * Hands the current music to the callback added for the current path, if there is one.
     */
    private fun currentCallback(call: (MusicPlayCallback, MusicResource) -> Unit) {
        // Returns silently when no callback is registered for the path, or when no music resource
        // has been set yet.
        val callback = listeners[musicStatus.currentPath] ?: return
        call(callback, musicResource ?: return)
    }

    /**
     * 添加音乐播放回调
     */
    fun addListeners(musicUrl: String, callback: MusicPlayCallback) {
        listeners[musicUrl] = callback
    }

    /**
     * 移除指定歌曲的播放回调
     */
    fun removeListeners(musicUrl: String) {
        listeners.remove(musicUrl)
    }

    /**
     * 播放/暂停 音乐
     */
    fun playOrPause(path: String?, music: MusicResource?) {
        // Without a path and without any earlier track there is nothing to play or toggle.
        if (path == null && musicStatus.currentPath == null) {
            ILogger.getLogger("Service").error("no usable music path!")
            return
        }

        // With current path a.mp3 unfinished, a.mp3 toggles; once a.mp3 has finished, it goes to
        // startPlay; any other path starts a new track, and then music must be non-null.
        if (path == null || checkPlay(path)) {
            when {
                // Exactly one branch runs: if hasPlay is false, isPlaying is false, so hasPause is
                // true.
                hasPlay() -> pause()
                hasPause() -> play()
            }
        } else if (path == musicStatus.currentPath) {
            playCore.startPlay()
        } else {
            newPlay(path, music!!)
        }
    }

    /**
     * 停止当前播放
     */
    fun stop() {
        // musicStatus is left as is here; onPlayStop clears isPlaying when the core reports the
        // stop.
        playCore.stopPlay()
        notification.hideNotification()
    }

    /**
     * 重新播放
     */
    private fun newPlay(path: String?, music: MusicResource) {
        // State is set before playCore.play, so callbacks fired during play see the new path and
        // resource.
        musicResource = music
        musicStatus.currentPath = path
        musicStatus.isCompleted = false
        musicStatus.isPlaying = true
        playCore.play(path)
        notification.showNotification(music, musicStatus.isPlaying)
    }

    /**
     * 播放音乐
     */
    private fun play() {
        musicStatus.isPlaying = true
        playCore.startPlay()

        // Reached only after newPlay, which sets currentPath and musicResource together, so the
        // resource is present.
        notification.showNotification(musicResource!!, musicStatus.isPlaying)
    }

    private fun checkPlay(path: String): Boolean {
        // True only for the current path while its track has not finished.
        return !musicStatus.isCompleted
                && path == musicStatus.currentPath
    }

    /**
     * 暂停音乐
     */
    private fun pause() {
        playCore.pausePlay()
        musicStatus.isPlaying = false
        notification.showNotification(musicResource!!, musicStatus.isPlaying)
    }

    private fun hasPlay(): Boolean {
        return playCore.playStatus == PlayStatus.STATUS_PLAYING
                || musicStatus.isPlaying
    }

    private fun hasPause(): Boolean {
        return playCore.playStatus == PlayStatus.STATUS_PAUSED
                || !musicStatus.isPlaying
    }

    private fun parseIntent(intent: Intent) {
        // Unknown or null actions are ignored; item click, previous and next only rebroadcast the
        // current path for receivers to handle.
        when (intent.action) {
            // 播放列表点击事件
            ACTION_ITEM_CLICK -> {
                sendBroadCast(ACTION_ITEM_CLICK, musicStatus.currentPath)
            }

            // 上一首
            ACTION_PREVIOUS -> {
                sendBroadCast(ACTION_PREVIOUS, musicStatus.currentPath)
            }

            // 播放/暂停
            ACTION_PLAY_OR_PAUSE -> {
                // A missing path makes playOrPause toggle the current track.
                val path: String? = intent.getStringExtra(EXTRA_MUSIC_PATH)
                // The notification's own button sends no MusicResource; it toggles the current track.
                val resource = intent.getSerializableExtra(EXTRA_MUSIC_RESOURCE) as MusicResource?
                playOrPause(path, resource)
            }

            // 下一首
            ACTION_NEXT -> {
                sendBroadCast(ACTION_NEXT, musicStatus.currentPath)
            }

            // 停止(关闭)
            ACTION_STOP -> {
                stop()
                // stopSelf leads to onDestroy, which releases the core.
                stopSelf()
            }
        }
    }

    private fun sendBroadCast(action: String, path: String?) {
        if (path == null) {
            ILogger.getLogger("Service").error("music resource is null!")
            return
        }

        // An implicit broadcast carrying only the action and the path.
        val intent = Intent(action)
        intent.putExtra(EXTRA_MUSIC_PATH, path)
        sendBroadcast(intent)
    }

    companion object {

        const val EXTRA_RECEIVER_CLASS = "extra_receiver_class"
        /**
         * 获取service开启的Intent
         * @param action 区分当前按钮点击事件
         */
        fun getServiceControlIntent(action: String): Intent {
            // Uses the application context, so callers need no Context; the action selects the
            // branch in parseIntent.
            val intent = Intent(Utils.getApp(), PlayMusicService::class.java)
            intent.action = action
            return intent
        }

        const val ACTION_ITEM_CLICK = "action_item_click"
        const val ACTION_PLAY_OR_PAUSE = "action_play_or_pause"
        const val ACTION_PREVIOUS = "action_previous"
        const val ACTION_NEXT = "action_next"
        const val ACTION_STOP = "action_stop"
        const val ACTION_PLAYING = "action_playing"
        const val ACTION_PAUSED = "action_paused"
        const val EXTRA_MUSIC_PATH = "extra_music_path"
        const val EXTRA_MUSIC_RESOURCE = "extra_music_resource"
    }

}
