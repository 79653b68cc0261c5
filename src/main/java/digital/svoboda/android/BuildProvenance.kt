/*
 * Holds fixed build metadata. buildIdentity repeats the revision, tree and dirty values in one
 * pipe-separated string, so all four must be changed together.
 */
package digital.svoboda.android

object BuildProvenance {
    val sourceRevision: String = "a41b60ec94bc82c9ffd32278aed4ebe768dddd1f"

    val sourceTree: String = "bf8f671982a65aa5e2fd940c3ba1313bb2bb2be6"

    val sourceDirty: Boolean = false

    val buildIdentity: String = "svoboda-build-v1|revision=a41b60ec94bc82c9ffd32278aed4ebe768dddd1f|tree=bf8f671982a65aa5e2fd940c3ba1313bb2bb2be6|dirty=false"
}
