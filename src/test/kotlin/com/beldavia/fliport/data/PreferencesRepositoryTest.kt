/*
 * Checks PreferencesRepository's remembered accounts and view-as client. The app's DataStore is
 * shared with other tests in the same JVM, so account lists are filtered to this test's domain
 * before comparing.
 */
package com.beldavia.fliport.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferencesRepositoryTest {
    private val repo = PreferencesRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun remembersAccountsNewestFirstAndForgetsThem() = runBlocking {
        repo.saveRememberedAccount(" Ana@Studio.example ", "Ana", "")
        repo.saveRememberedAccount("ben@studio.example", "Ben", "https://photo")
        // This is the same address as the first once trimmed and lowercased. It replaces that
        // entry with the new name and moves it to the front, giving ana before ben.
        repo.saveRememberedAccount("ana@studio.example", "Ana B", "")
        val emails = repo.rememberedAccounts.first().map { it.email }
        assertEquals(listOf("ana@studio.example", "ben@studio.example"), emails.filter { it.endsWith("studio.example") })
        assertEquals("Ana B", repo.rememberedAccounts.first().first().name)

        // Removal matches the address without regard to letter case.
        repo.removeRememberedAccount("ANA@studio.example")
        assertEquals(listOf("ben@studio.example"), repo.rememberedAccounts.first().map { it.email }.filter { it.endsWith("studio.example") })
    }

    @Test
    fun keepsAndClearsTheViewAsClient() = runBlocking {
        repo.saveViewAs("client-7", "Nova Films")
        assertEquals("client-7", repo.getViewAsClientId())
        assertEquals("Nova Films", repo.getViewAsClientName())

        // Clearing drops both the id and the name.
        repo.clearViewAs()
        assertNull(repo.getViewAsClientId())
        assertNull(repo.viewAsClientName.first())
    }
}
