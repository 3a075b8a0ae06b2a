// Stand-in for Google Play services Tasks (com.google.android.gms.tasks), which no registry here
// serves: a Task that is already complete, so each listener runs as it is added.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }
fun interface OnCanceledListener { fun onCanceled() }

class Task<T>(private val outcome: Result<T>) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = apply { outcome.onSuccess { listener.onSuccess(it) } }
    fun addOnFailureListener(listener: OnFailureListener): Task<T> =
        apply { outcome.onFailure { listener.onFailure(it as? Exception ?: Exception(it)) } }
    fun addOnCanceledListener(listener: OnCanceledListener): Task<T> = this
}
