/*
 * Checks that an UploaderStore behaves the way the engine relies on. runAll wraps each check
 * method in a thunk and invokes them in a fixed order. Each check takes its own store from
 * newStore, inserts items built by item, and compares what the store then reports. A failed
 * condition goes through verify, which throws UploaderStoreContractViolation and stops every later
 * check.
 */
package io.github.tallara.kmptoolkit.uploader.testing

import io.github.tallara.kmptoolkit.uploader.UploaderItem
import io.github.tallara.kmptoolkit.uploader.UploaderItemState
import io.github.tallara.kmptoolkit.uploader.spi.UploaderStore
import kotlinx.coroutines.flow.first

/**
 * The behaviour every [UploaderStore] owes the engine. [runAll] runs each check against a fresh
 * store from [newStore]; a store that breaks one throws [UploaderStoreContractViolation].
 */
public class UploaderStoreContract(
    private val newStore: () -> UploaderStore,
) {

    /** Runs every check; the first broken one throws [UploaderStoreContractViolation]. */
    public suspend fun runAll() {
        // Order only decides which violation is reported first: each check builds its own store,
        // so as long as newStore returns a fresh store, no check sees another's items.
        listOf(
            InsertedItemRoundTripsUnchangedCheck(this),
            InsertionOrderSurvivesSameMillisecondInsertsCheck(this),
            GetAllActiveExcludesParkedCheck(this),
            GetAllActiveIncludesInFlightCheck(this),
            NullUniqueKeyNeverConflictsCheck(this),
            InsertKeepIsRefusedByPendingCheck(this),
            InsertKeepIsRefusedByInFlightCheck(this),
            ObserveByTypeEmitsEmptyForAnUnknownTypeCheck(this),
            ClearAllEmptiesTheStoreCheck(this),
        ).forEach { check -> check() }
    }

    /**
     * Every optional field is set to a non-default value and attempts is nonzero, so the
     * data-class equality below fails if the store drops or mangles any of them.
     */
    internal suspend fun insertedItemRoundTripsUnchanged() {
        val store = newStore()
        val inserted = item("a", uniqueKey = "key").copy(orderingKey = "order", tag = "tag", attempts = 2, lastError = "boom")
        store.insertKeep(inserted)
        val read = store.getById("a")
        verify(read == inserted) { "an inserted item reads back as $read, not as $inserted" }
    }

    /**
     * All three items share createdAtEpochMillis 1000, and the ids are out of alphabetical order,
     * so a store that sorts by creation time or by id cannot reproduce c, a, b.
     */
    internal suspend fun insertionOrderSurvivesSameMillisecondInserts() {
        val store = newStore()
        listOf("c", "a", "b").forEach { store.insertKeep(item(it)) }
        val ids = store.getAllActive().map { it.id }
        verify(ids == listOf("c", "a", "b")) { "items inserted in one millisecond come back as $ids, not in insertion order" }
    }

    /**
     * After parking a, only b should remain active; parked items must not be listed.
     */
    internal suspend fun getAllActiveExcludesParked() {
        val store = newStore()
        store.insertKeep(item("a"))
        store.insertKeep(item("b"))
        store.park("a", "parked")
        val ids = store.getAllActive().map { it.id }
        verify(ids == listOf("b")) { "getAllActive lists $ids after parking a" }
    }

    /**
     * The single active item must come back IN_FLIGHT with its lease of 5000 stored, since the
     * engine computes the due time of in-flight items from that lease.
     */
    internal suspend fun getAllActiveIncludesInFlight() {
        val store = newStore()
        store.insertKeep(item("a"))
        store.markInFlight("a", LEASE_UNTIL)
        val active = store.getAllActive().singleOrNull()
        verify(active?.state == UploaderItemState.IN_FLIGHT && active.leaseUntilEpochMillis == LEASE_UNTIL) {
            "getAllActive lists $active for an item in flight"
        }
    }

    /**
     * Both items have a null uniqueKey, so each insertKeep must return true and both must be
     * listed.
     */
    internal suspend fun nullUniqueKeyNeverConflicts() {
        val store = newStore()
        val stored = listOf(store.insertKeep(item("a")), store.insertKeep(item("b")))
        verify(stored == listOf(true, true) && store.getAllActive().size == 2) {
            "two items without a unique key do not both get stored: $stored"
        }
    }

    /**
     * Here the item holding the key is still PENDING.
     */
    internal suspend fun insertKeepIsRefusedByPending() {
        val store = newStore()
        store.insertKeep(item("a", uniqueKey = "key"))
        verifyKeepRefused(store, "pending")
    }

    /**
     * Here the item holding the key has been moved IN_FLIGHT before the second insert.
     */
    internal suspend fun insertKeepIsRefusedByInFlight() {
        val store = newStore()
        store.insertKeep(item("a", uniqueKey = "key"))
        store.markInFlight("a", LEASE_UNTIL)
        verifyKeepRefused(store, "in flight")
    }

    /**
     * Only the first emission is read, so the flow must emit an empty list immediately rather than
     * wait for a change.
     */
    internal suspend fun observeByTypeEmitsEmptyForAnUnknownType() {
        val first = newStore().observeByType("unknown").first()
        verify(first.isEmpty()) { "observeByType of an unknown type first emits $first" }
    }

    /**
     * b is parked so that a store which clears only active items fails; getAllActive alone would
     * not show a leftover parked item, hence the getById check.
     */
    internal suspend fun clearAllEmptiesTheStore() {
        val store = newStore()
        store.insertKeep(item("a"))
        store.insertKeep(item("b"))
        store.park("b", "parked")
        store.clearAll()
        verify(store.getAllActive().isEmpty() && store.getById("b") == null) { "clearAll leaves items behind" }
    }

    /** A KEEP insert with the unique key of item a, which is [state], is refused and a stays. */
    private suspend fun verifyKeepRefused(store: UploaderStore, state: String) {
        // b reuses a's unique key "key", so the insert must return false and the active list must
        // still be just a.
        val stored = store.insertKeep(item("b", uniqueKey = "key"))
        val ids = store.getAllActive().map { it.id }
        verify(!stored && ids == listOf("a")) { "a KEEP insert over an item $state returned $stored and left $ids" }
    }

    /**
     * The message lambda runs only when the condition fails, so passing checks never build the
     * string.
     */
    private fun verify(holds: Boolean, violation: () -> String) {
        if (!holds) throw UploaderStoreContractViolation(violation())
    }

    /**
     * Items start PENDING, due at NOW, with lease 0 and no ordering key or tag; checks copy or
     * change only what they test.
     */
    private fun item(id: String, uniqueKey: String? = null) = UploaderItem(
        id = id,
        type = TYPE,
        payload = "payload of $id",
        schemaVersion = 1,
        uniqueKey = uniqueKey,
        orderingKey = null,
        tag = null,
        state = UploaderItemState.PENDING,
        attempts = 0,
        nextRunAtEpochMillis = NOW,
        createdAtEpochMillis = NOW,
        lastError = null,
        leaseUntilEpochMillis = 0,
    )

    /**
     * Fixed times keep every check independent of the real clock; LEASE_UNTIL is later than NOW.
     */
    private companion object {
        const val TYPE = "contract"
        const val NOW = 1_000L
        const val LEASE_UNTIL = 5_000L
    }
}
