/*
 * Tests PermissionUseCases through a decision store, an OS port and a consent port that append
 * each prompt to steps, so the assertions read the order in which prompts happen. Decisions are
 * stored under "accountKey/appId". The app holds the grants device.scan and location.get, and the
 * reason lookup maps camera to "to scan", which shows up in the "explain to scan" step.
 */
package com.obrerio.android.application

import com.obrerio.android.application.permission.PermissionUseCases
import com.obrerio.android.application.port.ConsentPort
import com.obrerio.android.application.port.OsPermissionPort
import com.obrerio.android.application.port.OsPermissionStatus
import com.obrerio.android.application.port.PermissionDecisionStore
import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.identity.AccountInfo
import com.obrerio.android.domain.identity.ContactKind
import com.obrerio.android.domain.identity.MessageTemplateInfo
import com.obrerio.android.domain.permission.PermissionState
import com.obrerio.android.domain.shared.DomainException
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PermissionUseCasesTest {
    private val app = AppInfo("a", 0, "1.0.0", "A")
    private val steps = ArrayList<String>()
    private var osStatus = OsPermissionStatus.NOT_DETERMINED
    private var osAllows = true
    private var userAllows = true
    private var settingsChoice: Map<String, Boolean>? = null
    /**
     * Stays empty unless a user decision is written, which the OS-refusal test checks.
     */
    private val decisions = HashMap<String, Map<String, Boolean>>()

    private val store = object : PermissionDecisionStore {
        override suspend fun read(accountKey: String, appId: String) = decisions["$accountKey/$appId"].orEmpty()
        override suspend fun write(accountKey: String, appId: String, decisions: Map<String, Boolean>) {
            this@PermissionUseCasesTest.decisions["$accountKey/$appId"] = decisions
        }
    }
    private val os = object : OsPermissionPort {
        override suspend fun status(permission: String) = osStatus
        // The 20 ms delay keeps the OS prompt open long enough for the concurrent calls to
        // overlap.
        override suspend fun request(permission: String): Boolean { steps += "os"; delay(20); return osAllows }
        override suspend fun openSystemSettings(): Boolean { steps += "system settings"; return true }
    }
    private val consent = object : ConsentPort {
        override suspend fun confirmLogin(app: AppInfo) = true
        override suspend fun confirmUserProfile(app: AppInfo, account: AccountInfo, reason: String) = true
        override suspend fun confirmContact(app: AppInfo, kind: ContactKind, masked: String) = true
        override suspend fun confirmSubscribe(app: AppInfo, templates: List<MessageTemplateInfo>) = emptyMap<String, Boolean>()
        override suspend fun explainSystemPermission(app: AppInfo, permission: String, reason: String?) { steps += "explain $reason" }
        override suspend fun systemPermissionBlocked(app: AppInfo, permission: String): Boolean { steps += "blocked"; return true }
        override suspend fun permissionTurnedOff(app: AppInfo, permission: String): Boolean { steps += "turned off"; return true }
        override suspend fun confirmPermission(app: AppInfo, permission: String, reason: String?): Boolean { steps += "consent"; return userAllows }
        // Returns settingsChoice as it is at call time; null leaves the stored decisions untouched
        // in these tests.
        override suspend fun permissionSettings(app: AppInfo, current: Map<String, PermissionState>) = settingsChoice.also { steps += "settings" }
    }
    private val uc = PermissionUseCases(store, consent, { os }, { mapOf("camera" to "to scan") })
    private val grants = listOf("device.scan", "location.get")

    /**
     * Returns the DomainException code that a require for name under account key "k" must throw.
     */
    private fun denied(name: String = "camera") =
        assertThrows(DomainException::class.java) { runBlocking { uc.require(app, grants, "k", name) } }.code

    @Test
    fun firstRequestExplainsAsksTheOsThenTheUserOnceForConcurrentCalls() = runBlocking {
        // Two concurrent requests for camera lead to a single explain, OS and consent sequence.
        listOf(async { uc.require(app, grants, "k", "camera") }, async { uc.require(app, grants, "k", "camera") }).forEach { it.await() }
        assertEquals(listOf("explain to scan", "os", "consent"), steps)
        osStatus = OsPermissionStatus.GRANTED
        // With the OS now granted and consent stored, the repeat adds no step.
        uc.require(app, grants, "k", "camera")
        assertEquals(3, steps.size)
        // The grants give a camera and a location entry; location was never asked, so it is
        // UNDECIDED.
        assertEquals(mapOf("camera" to PermissionState.GRANTED, "location" to PermissionState.UNDECIDED), uc.setting(app, grants, "k"))
    }

    @Test
    fun unknownUngrantedAndOsRefusedRequestsFail() {
        // microphone fails with ERR_INVALID_PARAMS and album with ERR_PERMISSION_DENIED, and
        // neither adds a step; the steps below come from the OS refusal and then the permanent
        // block.
        assertEquals("ERR_INVALID_PARAMS", denied("microphone"))
        assertEquals("ERR_PERMISSION_DENIED", denied("album"))
        osAllows = false
        assertEquals("ERR_PERMISSION_DENIED", denied())
        osStatus = OsPermissionStatus.PERMANENTLY_DENIED
        assertEquals("ERR_PERMISSION_DENIED", denied())
        assertEquals(listOf("explain to scan", "os", "blocked", "system settings"), steps)
        // Refusals by the OS are never written as the user's decision.
        assertEquals(emptyMap<String, Boolean>(), decisions)
    }

    @Test
    fun aRefusalIsStoredAndOnlyTheSettingsTurnItBackOn() = runBlocking {
        osStatus = OsPermissionStatus.GRANTED
        userAllows = false
        // The first refusal is by consent and is stored; the second call goes through "turned off"
        // and then settings, which return null, so it is still denied.
        assertEquals("ERR_PERMISSION_DENIED", denied())
        assertEquals("ERR_PERMISSION_DENIED", denied())
        assertEquals(listOf("consent", "turned off", "settings"), steps)
        settingsChoice = mapOf("camera" to true, "album" to true)
        uc.require(app, grants, "k", "camera")
        // Settings that also turn album on store only camera; album is left out of the result.
        assertEquals(mapOf("k/a" to mapOf("camera" to true)), decisions)
    }
}
