// Stand-in for androidx.core.content.ContextCompat (androidx.core), which no registry here serves.
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
