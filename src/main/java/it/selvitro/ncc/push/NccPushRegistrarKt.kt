/*
 * Suspends until the Task settles: it resumes with the result on success, throws the task's
 * exception on failure, and cancels the coroutine if the task is cancelled.
 */
package it.selvitro.ncc.push

import com.google.android.gms.tasks.Task

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Minimal await bridge for a Play Services Task. */
internal suspend fun <T> Task<T>.awaitToken(): T =
    suspendCancellableCoroutine { cont ->
        addOnSuccessListener { cont.resume(it) }
        addOnFailureListener { cont.resumeWithException(it) }
        addOnCanceledListener { cont.cancel() }
    }
