/*
 * Predicate object matching values that are ProfileSyncEngine.Changed instances.
 */
package com.GQ.PineapplePeps.data.repository

private object ChangedFilter : (Any) -> Boolean {
    override fun invoke(value: Any): Boolean = value is ProfileSyncEngine.Changed
}
