package com.drarobex.app

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import com.drarobex.app.data.AuthState
import com.drarobex.app.data.ServiceLocator
import com.drarobex.app.data.dto.LoginRequest
import com.drarobex.app.data.dto.RefreshRequest
import com.drarobex.app.notify.UpdateCheckJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend.Release
import stubs.StubBackend.User

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val backend = Ui.backend
    private val app = RuntimeEnvironment.getApplication()
    private val tokens = ServiceLocator.tokenStore

    @Before
    fun reset() {
        tokens.clear()
        AuthState.sessionExpired = false
        backend.clockSkew = 0
        backend.release = null
    }

    // A state write left on the main looper when a test ends would stall Compose in the next one.
    @After
    fun settle() = Ui.idle()

    private fun shown(text: String) = text in Ui.texts()

    private fun signIn(username: String, password: String) {
        Ui.type("Username", username)
        Ui.type("Password", password)
        Ui.click("Log in")
    }

    @Test
    fun startShowsSignInOrTheMainScreenWhenSignedIn() {
        Ui.launch()
        Ui.find("Sign in")
        runBlocking { ServiceLocator.authRepository.login("admin", "admin-pass") }
        Ui.launch()
        Ui.find("Settings")
    }

    @Test
    fun signInAndRegisterShowTheServersMessages() {
        Ui.launch()
        signIn("admin", "nope")
        Ui.find("Wrong username or password")
        Ui.click("Register with an invite code")
        Ui.type("Invite code", "NOPE")
        Ui.type("Display name", "Bea")
        Ui.type("Username", "bea")
        Ui.type("Password", "bea-pass")
        Ui.click("Register")
        Ui.find("That invite code is not valid")
        Ui.type("Invite code", "WELCOME")
        Ui.click("Register")
        Ui.find("Settings")
    }

    @Test
    fun resumeRefreshesAnExpiredTokenOffersTheUpdateAndSignsOutWhenRefreshIsRefused() {
        val apk = ByteArray(100_000) { it.toByte() }
        backend.release = Release(BuildConfig.VERSION_CODE, "1.0", apk)
        val activity = Ui.launch()
        signIn("admin", "admin-pass")
        assertFalse(shown("Update"))
        val access = tokens.accessToken
        backend.clockSkew = 3_600_000
        backend.release = Release(3, "1.1", apk)
        activity.pause().resume()
        Ui.click("Update")
        assertNotEquals(access, tokens.accessToken)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("content", intent.data!!.scheme)
        assertNotEquals(0, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, app.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
        backend.refreshDown = true
        backend.clockSkew *= 2
        runBlocking { ServiceLocator.authRepository.refreshMe() }
        assertNotNull(tokens.accessToken)
        backend.refreshDown = false
        backend.clockSkew = 60 * 86_400_000L
        activity.pause().resume()
        Ui.find("Sign in")
    }

    @Test
    fun backgroundJobNotifiesOncePerVersionAndTheAppClearsIt() {
        val notices = app.getSystemService(NotificationManager::class.java)!!
        val runJob = {
            val job = Robolectric.setupService(UpdateCheckJob::class.java)
            if (job.onStartJob(null)) Ui.waitFor { shadowOf(job).isJobFinished.takeIf { it } }
            notices.activeNotifications.size
        }
        backend.release = Release(5, "1.5", byteArrayOf(1))
        assertEquals(0, runJob())
        runBlocking { ServiceLocator.authRepository.login("admin", "admin-pass") }
        assertEquals(1, runJob())
        Ui.launch()
        Ui.find("Version 1.5 is available")
        assertEquals(0, notices.activeNotifications.size)
        assertEquals(0, runJob())
    }

    @Test
    fun settingsChangePasswordThenLogOut() {
        backend.users["dan"] = User("dan", "Dan", "dan-pass", false)
        Ui.launch()
        signIn("dan", "dan-pass")
        Ui.click("Settings")
        Ui.find("Signed in as Dan")
        assertFalse(shown("Users"))
        Ui.type("Current password", "wrong")
        Ui.type("New password", "dan-new")
        Ui.click("Change password")
        Ui.find("The current password is wrong")
        Ui.type("Current password", "dan-pass")
        Ui.click("Change password")
        Ui.find("Password changed")
        val refresh = tokens.refreshToken!!
        Ui.click("Log out")
        Ui.find("Sign in")
        assertTrue(runCatching { runBlocking { ServiceLocator.api.refresh(RefreshRequest(refresh)) } }.isFailure)
        signIn("dan", "dan-new")
        Ui.click("Settings")
        Ui.click("Back")
        Ui.find("Settings")
    }

    @Test
    fun adminResetsAUsersPassword() {
        backend.users["eve"] = User("eve", "Eve", "eve-pass", false)
        Ui.launch()
        signIn("admin", "admin-pass")
        Ui.click("Settings")
        Ui.click("Eve (eve)")
        Ui.type("New password for eve", "eve-new")
        Ui.click("Reset password")
        Ui.find("Password reset for eve")
        runBlocking { ServiceLocator.api.login(LoginRequest("eve", "eve-new")) }
    }

    @Test
    fun crashIsReportedOnTheNextLaunch() {
        Thread { throw IllegalStateException("boom") }.apply { start(); join() }
        Ui.launch()
        assertTrue(Ui.texts().any { "IllegalStateException: boom" in it })
        Ui.click("Copy details")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertTrue("IllegalStateException: boom" in clip.getItemAt(0).text)
        Ui.click("Close")
        assertFalse(shown("Sorry, the app hit a snag"))
    }
}
