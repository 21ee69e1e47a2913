package com.example

import android.os.Looper
import com.example.data.db.AppDatabase
import com.example.ui.viewmodel.FilesAddaViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun start(): FilesAddaViewModel {
        val vm = Robolectric.buildActivity(MainActivity::class.java).setup().get().viewModel
        CoroutineScope(Dispatchers.Main).launch { vm.historyList.collect {} }
        return vm
    }

    private fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @After
    fun closeDatabase() {
        AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).close()
        AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun startsWithEmptyHistoryAndNoUpdateWithoutNetwork() {
        val vm = start()
        val checked = System.currentTimeMillis() + 2000
        waitFor { System.currentTimeMillis() > checked }
        assertTrue(vm.historyList.value.isEmpty())
        assertFalse(vm.uiState.value.isUpdateAvailable)
        assertEquals(null, vm.uiState.value.error)
    }
}
