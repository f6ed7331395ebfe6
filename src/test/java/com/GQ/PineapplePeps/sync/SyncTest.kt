/*
 * Treats two local profiles of one signed-in account as two devices, each with a TrackerRepository
 * and a FirestoreSyncRepository for the same uid. Each test writes and pushes on one profile, then
 * waits on the other profile's listener for the change, a conflict or a removal. Every sync that
 * device creates is kept so teardown can stop its listener before signing out.
 */
package com.GQ.PineapplePeps.sync

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.GQ.PineapplePeps.data.db.AppDatabase
import com.GQ.PineapplePeps.data.model.Shot
import com.GQ.PineapplePeps.data.repository.AuthRepository
import com.GQ.PineapplePeps.data.repository.FirestoreCollectionSync
import com.GQ.PineapplePeps.data.repository.FirestoreSyncRepository
import com.GQ.PineapplePeps.data.repository.TrackerRepository
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentHashMap

/** Two local profiles of one signed-in account stand for two devices sharing the cloud. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).get()
    private val auth = AuthRepository(activity)
    private lateinit var uid: String
    private val syncs = mutableListOf<FirestoreSyncRepository>()

    @Before fun signIn() = runBlocking {
        uid = auth.signInWithGoogle().getOrThrow().uid
        // The cloud lives as long as the process: start each test from an empty account.
        cloudNames.forEach { name -> cloud(name).get(Source.SERVER).await().documents.forEach { it.reference.delete().await() } }
    }

    @After fun signOut() {
        syncs.forEach { it.stopListening() }
        auth.signOut()
        auth.close()
    }

    private val cloudNames = listOf("peptides", "shots", "weights", "dailyLogs", "meta", "tombstones")
    private fun cloud(name: String) = FirebaseFirestore.getInstance().collection("users").document(uid).collection(name)
    private suspend fun cloudShot(id: String) = cloud("shots").get(Source.SERVER).await().documents.singleOrNull { it.id == id }

    private fun device(profile: String) = TrackerRepository(app, profile) to FirestoreSyncRepository(app, uid, profile).also { syncs += it }

    /**
     * Every test record has the id "s1", so both profiles and the cloud refer to one document.
     */
    private fun shot(dose: Double) = Shot("s1", "tirz", dose, "mg", 1_700_000_000_000, "Abdomen", "", "", 10)

    private suspend fun TrackerRepository.shot() = shots.first().single()

    private suspend fun edit(repo: TrackerRepository, dose: Double) {
        val original = repo.shot()
        repo.saveEditedShot(original.copy(dose = dose), original)
    }

    /**
     * Checks every 50 ms and throws after ten seconds, so a change that never arrives fails the
     * test instead of hanging it.
     */
    private suspend fun waitUntil(check: suspend () -> Boolean) = withTimeout(10_000) { while (!check()) delay(50) }

    @Test fun aRemoteChangeReachesTheLocalDatabaseThroughTheListener() = runBlocking {
        val (phone, phoneSync) = device("phone")
        val (tablet, tabletSync) = device("tablet")
        phone.saveShot(shot(2.5))
        phoneSync.pushAllLocal()
        tabletSync.pushAllLocal()
        // Listening starts only after both profiles have pushed, so the tablet's later edit is the
        // change the phone must pick up.
        phoneSync.startListening()

        edit(tablet, 5.0)
        tabletSync.pushAllLocal()

        waitUntil { phone.shot().dose == 5.0 }
        assertEquals(emptyList<Any>(), phoneSync.pendingConflicts.value)
    }

    @Test fun aRecordChangedOnBothSidesRaisesOneConflictAndTheChosenSideWins() = runBlocking {
        val (phone, phoneSync) = device("phone2")
        val (tablet, tabletSync) = device("tablet2")
        phone.saveShot(shot(2.5))
        phoneSync.pushAllLocal()
        tabletSync.pushAllLocal()
        edit(tablet, 5.0)
        tabletSync.pushAllLocal()
        // The phone edits without listening, so its dose of 7.5 and the cloud's 5.0 both differ
        // from the synced 2.5; the test expects this to give exactly one conflict.
        edit(phone, 7.5)

        phoneSync.startListening()
        waitUntil { phoneSync.pendingConflicts.value.isNotEmpty() }
        val conflict = phoneSync.pendingConflicts.value.single()
        assertEquals("shots" to "s1", conflict.collection to conflict.id)

        // Keeping the local side means the phone's 7.5 must reach the cloud, and the phone must
        // still hold 7.5 afterwards.
        phoneSync.resolveConflict(conflict, keepLocal = true)

        waitUntil { cloudShot("s1")!!.data!!["dose"] == 7.5 }
        assertEquals(7.5, phone.shot().dose, 0.0)
        assertEquals(emptyList<Any>(), phoneSync.pendingConflicts.value)
    }

    @Test fun theCollectionSyncAppliesAChangeAndThenItsRemovalInOrder() = runBlocking {
        val local = ConcurrentHashMap<String, Shot>()
        // The 300 ms delay in saveLocal makes applying the push slower than the delete that
        // follows, so the final null holds only if events are applied in the order they arrived.
        val sync = FirestoreCollectionSync(uid, "shots", Shot::class.java, AppDatabase.getInstance(app, "collection").syncBaselineDao(),
            getLocal = { local[it] }, saveLocal = { delay(300); local[it.id] = it }, deleteLocalById = { local.remove(it) }, onConflict = {})
        val registration = sync.listen()
        sync.push(shot(2.5))
        sync.pushDelete("s1")
        // Two seconds give both events time to arrive, and removing the registration before the
        // check stops any later event from changing the map.
        delay(2_000)
        registration.remove()
        assertEquals(null, local["s1"])
    }
}
