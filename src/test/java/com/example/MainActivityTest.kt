package com.example

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.viewModelScope
import com.example.data.db.AppDatabase
import com.example.data.update.DownloadState
import com.example.data.update.UpdateManager
import com.example.ui.viewmodel.FilesAddaUiState
import com.example.ui.viewmodel.FilesAddaViewModel
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val server = MockWebServer()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtServer() {
        server.start()
        System.setProperty("filesadda.api.url", server.url("/").toString())
        System.setProperty("catbox.upload.url", server.url("/user/api.php").toString())
    }

    @After
    fun closeDatabase() {
        server.shutdown()
        val db = AppDatabase.getDatabase(app)
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        db.close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun model(): FilesAddaViewModel {
        val vm = start().get().viewModel
        vm.viewModelScope.launch { vm.historyList.collect {} }
        return vm
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun play(vm: FilesAddaViewModel, link: String): FilesAddaUiState {
        vm.resolveAndPlay(link)
        waitFor { !vm.uiState.value.isLoading }
        return vm.uiState.value
    }

    private fun answer(body: String) = server.enqueue(MockResponse().setBody(body))

    @Test
    fun startsWithEmptyHistoryAndNoUpdateWithoutNetwork() {
        val vm = model()
        val checked = System.currentTimeMillis() + 2000
        waitFor { System.currentTimeMillis() > checked }
        assertTrue(vm.historyList.value.isEmpty())
        assertFalse(vm.uiState.value.isUpdateAvailable)
        assertNull(vm.uiState.value.error)
    }

    @Test
    fun resolvesCatboxWithoutNetworkAndOtherLinksThroughTheApiKeepingOneRowPerVideo() {
        val vm = model()
        val catbox = play(vm, "https://catbox.moe/c/abc123.mp4")
        assertEquals("https://files.catbox.moe/abc123.mp4", catbox.currentPlayingVideo!!.videoUrl)
        assertEquals(0, server.requestCount)

        answer("""{"ok":true,"videoUrl":"https://cdn.example/v1.mp4"}""")
        answer("""{"ok":true,"videoUrl":"https://cdn.example/v2.mp4"}""")
        play(vm, "https://filesadda.site/xyz789")
        val state = play(vm, "xyz789")
        assertEquals("https://filesadda.site/xyz789", server.takeRequest().requestUrl!!.queryParameter("url"))
        assertEquals("https://cdn.example/v2.mp4", state.currentPlayingVideo!!.videoUrl)
        assertEquals(state.currentPlayingVideo, state.selectedVideo)
        waitFor { vm.historyList.value.firstOrNull()?.videoUrl == "https://cdn.example/v2.mp4" }
        assertEquals(listOf("xyz789", "abc123"), vm.historyList.value.map { it.cleanId })
    }

    @Test
    fun resolveErrorsGiveTheServersWordsOrTheDefault() {
        val vm = model()
        assertEquals("Invalid video link", play(vm, "  ").error)
        val default = "Failed to resolve video. Please try again."
        for ((body, error) in listOf(
            """{"ok":false,"message":"Link expired","error":"E1"}""" to "Link expired",
            """{"ok":false,"error":"E1"}""" to "E1",
            """{"ok":false}""" to default,
            """{"ok":true,"videoUrl":" "}""" to default
        )) {
            answer(body)
            assertEquals(error, play(vm, "vid1").error)
        }
        server.shutdown()
        val failed = play(vm, "vid1")
        assertTrue(failed.error!!.contains("connect", ignoreCase = true))
        assertNull(failed.currentPlayingVideo)
    }

    @Test
    fun deepLinksFromTheStartingAndALaterIntentArePlayed() {
        for (scheme in listOf("vxplay", "filesadda")) {
            val found = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("$scheme://x")), 0)
            assertEquals(MainActivity::class.java.name, found.single().activityInfo.name)
        }
        answer("""{"ok":true,"videoUrl":"https://cdn.example/d1.mp4"}""")
        answer("""{"ok":true,"videoUrl":"https://cdn.example/d2.mp4"}""")
        val controller = start(Intent(Intent.ACTION_VIEW, Uri.parse("vxplay://dl111")))
        val vm = controller.get().viewModel
        waitFor { vm.uiState.value.currentPlayingVideo != null }
        assertEquals("dl111", vm.uiState.value.currentPlayingVideo!!.cleanId)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("filesadda://v/dl222")))
        waitFor { vm.uiState.value.currentPlayingVideo!!.cleanId == "dl222" }
        assertEquals("https://cdn.example/d2.mp4", vm.uiState.value.currentPlayingVideo!!.videoUrl)
    }

    @Test
    fun copiedLinksArePlayedOnFocusButNotTextRepeatsOrTheAppsOwnClips() {
        val activity = start().get()
        val vm = activity.viewModel
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        fun copy(text: String): FilesAddaUiState {
            clipboard.setPrimaryClip(ClipData.newPlainText("", text))
            activity.onWindowFocusChanged(true)
            waitFor { !vm.uiState.value.isLoading }
            return vm.uiState.value
        }
        assertNull(copy("just some words").lastCheckedClipboard)
        val played = copy("https://catbox.moe/c/cb111")
        assertEquals("cb111", played.currentPlayingVideo!!.cleanId)
        assertEquals("Playing copied video", played.infoMessage)
        vm.closePlayer()
        assertNull(copy("https://catbox.moe/c/cb111").currentPlayingVideo)
        vm.registerAppGeneratedClip("https://share-player.example/?ca=cb222")
        assertNull(copy("https://catbox.moe/cb222").currentPlayingVideo)
    }

    @Test
    fun historyIsNewestFirstReplaysDeletesClearsAndKeepsItsFilter() {
        val vm = model()
        play(vm, "ca=aaa")
        answer("""{"ok":true,"videoUrl":"https://cdn.example/bbb.mp4"}""")
        play(vm, "https://filesadda.site/bbb")
        waitFor { vm.historyList.value.size == 2 }
        val (vx, ca) = vm.historyList.value
        assertEquals(listOf("bbb", "aaa"), listOf(vx.cleanId, ca.cleanId))

        vm.playHistoryItem(ca)
        waitFor { vm.historyList.value.first().cleanId == "aaa" }
        assertEquals("https://files.catbox.moe/aaa.mp4", vm.uiState.value.currentPlayingVideo!!.videoUrl)
        answer("""{"ok":true,"videoUrl":"https://cdn.example/bbb.mp4"}""")
        vm.playHistoryItem(vx)
        waitFor { vm.historyList.value.first().cleanId == "bbb" }
        server.takeRequest()
        assertEquals("https://filesadda.site/bbb", server.takeRequest().requestUrl!!.queryParameter("url"))

        vm.deleteHistory(vm.historyList.value.first().id)
        waitFor { vm.historyList.value.map { it.cleanId } == listOf("aaa") }
        vm.clearAllHistory()
        waitFor { vm.historyList.value.isEmpty() }
        vm.setHistoryFilter("uploaded")
        assertEquals("uploaded", vm.uiState.value.historyFilter)
    }

    @Test
    fun uploadPostsTheFileKeepsItInHistoryAndAFailureEndsInError() {
        val vm = model()
        val file = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(100_000) { it.toByte() }) }
        server.enqueue(MockResponse().setBody("https://files.catbox.moe/up1.mp4\n"))
        vm.selectVideoFile(Uri.fromFile(file), "clip.mp4", file.length())
        vm.uploadSelectedVideo()
        waitFor { !vm.uiState.value.isUploading }
        val request = server.takeRequest()
        assertEquals("/user/api.php", request.path)
        val text = String(request.body.readByteArray(), Charsets.ISO_8859_1)
        assertTrue(text.contains("name=\"reqtype\"") && text.contains("fileupload"))
        assertTrue(text.contains("name=\"fileToUpload\"; filename=\"clip.mp4\""))
        assertTrue(text.contains(String(file.readBytes(), Charsets.ISO_8859_1)))

        val uploaded = vm.uiState.value.uploadSuccessLink!!
        assertEquals(listOf("up1", "https://files.catbox.moe/up1.mp4", "clip.mp4", "https://share-player.example/?ca=up1"),
            listOf(uploaded.cleanId, uploaded.videoUrl, uploaded.fileName, uploaded.shareUrl))
        assertEquals(1f, vm.uiState.value.uploadProgress)
        waitFor { vm.historyList.value.singleOrNull()?.isUploaded == true }
        vm.clearSelectedFile()
        assertNull(vm.uiState.value.selectedFileUri)

        server.enqueue(MockResponse().setResponseCode(412).setBody("File too large"))
        vm.selectVideoFile(Uri.fromFile(file), null, null)
        vm.uploadSelectedVideo()
        waitFor { !vm.uiState.value.isUploading }
        assertEquals("Upload failed: File too large", vm.uiState.value.error)
        assertNull(vm.uiState.value.uploadSuccessLink)
    }

    @Test
    fun shareUrlsAndCleanIdsFromEveryLinkForm() {
        val vm = model()
        assertEquals("https://share-player.example/?ca=abc", vm.getShareUrl("abc", "ca"))
        assertEquals("https://share-player.example/?vx=abc", vm.getShareUrl("abc", "vx"))
        mapOf(
            "https://share-player.example/?vx=a&ca=b" to "b",
            "https://share-player.example/?ca=abc.mp4&t=1" to "abc",
            "https://share-player.example/?vx=abc.mp4#t" to "abc.mp4",
            "https://x.example/watch?id=xyz&t=2" to "xyz",
            "vxplay://abc123" to "abc123",
            "filesadda://play/abc/" to "abc",
            "https://files.catbox.moe/abc.mp4?x=1" to "abc",
            "abc.mp4" to "abc"
        ).forEach { (link, id) -> assertEquals(link, id, vm.getCleanId(link)) }
    }

    @Test
    fun appLockNeedsAPinRefusesAWrongOneAndHoldsAcrossStarts() {
        val vm = model()
        vm.setAppLockEnabled(true)
        assertEquals("Please set a 4-digit PIN first", vm.uiState.value.error)
        assertFalse(vm.uiState.value.isAppLocked)
        vm.setAppPin("1234")
        vm.setBiometricEnabled(true)
        assertTrue(vm.uiState.value.isAppLocked)
        assertFalse(vm.unlockAppWithPin("0000"))

        val again = model()
        assertTrue(again.uiState.value.isAppLocked && again.uiState.value.isPinRequired && again.uiState.value.isBiometricEnabled)
        assertTrue(again.unlockAppWithPin("1234"))
        assertFalse(again.uiState.value.isPinRequired)
        val third = model()
        third.unlockAppWithBiometric()
        assertFalse(third.uiState.value.isPinRequired)
        third.setAppLockEnabled(false)
        assertFalse(model().uiState.value.isAppLocked)
    }

    @Test
    fun themeIsKeptAcrossStartsAndScreenStateFollowsTheUser() {
        val vm = model()
        assertNull(vm.uiState.value.isDarkMode)
        vm.toggleDarkMode()
        assertEquals(false, model().uiState.value.isDarkMode)
        vm.toggleDarkMode()
        assertEquals(true, model().uiState.value.isDarkMode)

        vm.selectTab(2)
        val video = play(vm, "ca=abc").selectedVideo!!
        vm.closePlayer()
        assertNull(vm.uiState.value.currentPlayingVideo)
        vm.playDirect(video)
        vm.setAppLockEnabled(true)
        vm.setAppPin("1234")
        vm.clearError()
        vm.clearInfoMessage()
        val state = vm.uiState.value
        assertEquals(listOf<Any?>(2, video, null, null), listOf(state.activeTabIndex, state.currentPlayingVideo, state.error, state.infoMessage))
    }

    @Test
    fun updateIsCheckedDownloadedAndInstalled() {
        model()
        val manager = UpdateManager(app)
        answer("""{"version":"1.2.0","downloadUrl":"${server.url("/app-1.2.0.apk")}"}""")
        answer("APK-BYTES")
        val remote = runBlocking { manager.checkUpdate(server.url("/app.json").toString()) }!!
        assertTrue(manager.isUpdateNeeded("1.0.0", remote.version))
        val states = mutableListOf<DownloadState>()
        runBlocking { manager.downloadApk(remote.downloadUrl) { states.add(it) } }
        assertEquals(DownloadState.Downloading(1f, 9, 9), states.first())
        val apk = File((states.last() as DownloadState.Downloaded).apkPath)
        assertEquals("APK-BYTES", apk.readText())

        manager.installApk(apk)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.example.fileprovider/updates/update.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun updateRulesVersionsAndFailures() {
        val manager = UpdateManager(app)
        assertTrue(manager.isUpdateNeeded("1.9.0", "1.10"))
        assertTrue(manager.isUpdateNeeded("1.0", "1.0.1"))
        assertFalse(manager.isUpdateNeeded("1.0.0", "1.0"))
        assertFalse(manager.isUpdateNeeded("1.10.0", "1.9.9"))
        server.enqueue(MockResponse().setResponseCode(404))
        server.enqueue(MockResponse().setResponseCode(404))
        assertNull(runBlocking { manager.checkUpdate(server.url("/app.json").toString()) })
        var last: DownloadState? = null
        runBlocking { manager.downloadApk(server.url("/app.apk").toString()) { last = it } }
        assertTrue(last is DownloadState.Error)
    }
}
