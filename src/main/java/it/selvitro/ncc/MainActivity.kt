package it.selvitro.ncc

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.app.NotificationManagerCompat
import it.selvitro.ncc.push.NccNotifications
import it.selvitro.ncc.push.NccRouter
import it.selvitro.ncc.push.PendingRoute

// --- Main entry ------------------------------------------------------------------

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // App-scoped service locator (session store + API): va inizializzato prima di
        // qualunque Composable.
        NccAppGraph.init(applicationContext)
        // Canale notifiche creato prima di qualunque notifica.
        NccNotifications.ensureChannel(this)
        // Solo al primo avvio: onCreate riesegue per rotazione/ripristino e rileggere
        // l'intent rimetterebbe come "pendente" un push gia' gestito.
        if (savedInstanceState == null) {
            handleRouteIntent(intent)
        }
        setContent { NccApp(NccAppGraph.auth) }
    }

    /**
     * Called when the activity is already running and gets a new launch. setIntent keeps getIntent
     * in step, so a later read sees the extras already stripped, not the stale launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleRouteIntent(intent)
    }

    private fun handleRouteIntent(intent: android.content.Intent?) {
        if (intent == null) return
        // Route marcata esplicitamente dalle notifiche dell'app.
        val markedRoute = intent.getStringExtra("it.selvitro.ncc.route")?.let { route ->
            PendingRoute(route, intent.getStringExtra("it.selvitro.ncc.routeArg"))
        }
        // Altrimenti extras legacy del push.
        val pending = markedRoute ?: NccRouter.routeForLaunchExtras(
            intent.getStringExtra("url"),
            intent.getStringExtra("category"),
            intent.getStringExtra("refCode"),
            intent.getStringExtra("target_slug"),
        )
        // A null route leaves any route already set untouched. A marked route wins over the legacy
        // extras even when both are present.
        pending?.let(NccRouter::setRoute)
        // Extras consumati: l'intent non deve riattivare la route quando viene riletto.
        intent.removeExtra("it.selvitro.ncc.route")
        // The marked route keys are stripped even when the legacy path produced the route, so no
        // extra can re-trigger routing on a later read.
        intent.removeExtra("it.selvitro.ncc.routeArg")
        intent.removeExtra("url")
        intent.removeExtra("category")
        intent.removeExtra("refCode")
        intent.removeExtra("target_slug")
    }

    // Rimuove tutte le notifiche quando l'app torna in primo piano.
    override fun onResume() {
        super.onResume()
        // This runs on every resume, including return from rotation or another activity. Any
        // notification still shown, whether or not it was tapped, is dismissed.
        NotificationManagerCompat.from(this).cancelAll()
    }
}
