/*
 * Shows the messages tab: a list of conversations, the contacts a new one can be started with, and
 * the conversation that is open. NccChatScreen owns the list state (data, errorMessage, isLoading)
 * and the selection in open. The load helpers receive those MutableState holders and write into
 * them. Because data.value and errorMessage.value are read during composition, each load redraws
 * the list. chatList turns the response into lazy rows whose taps set open. From the Regular
 * layout up, the selection fills the right pane of NccTwoPane; below it, the selection opens in a
 * modal bottom sheet. NccChatThread keeps the per-conversation state, and after each successful
 * send nccChatThreadReload refreshes its messages.
 */
package it.selvitro.ncc.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.chat.ChatClient
import it.selvitro.core.chat.sendChatMessage
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccChatStrings
import it.selvitro.core.model.ChatMessageCard
import it.selvitro.core.model.ChatThreadsResponse
import it.selvitro.ncc.design.NccBareTextField
import it.selvitro.ncc.design.NccButton
import it.selvitro.ncc.design.NccButtonStyle
import it.selvitro.ncc.design.NccDims
import it.selvitro.ncc.design.NccEmptyState
import it.selvitro.ncc.design.NccErrorState
import it.selvitro.ncc.design.NccFont
import it.selvitro.ncc.design.NccIcons
import it.selvitro.ncc.design.NccLayoutClass
import it.selvitro.ncc.design.NccLeading
import it.selvitro.ncc.design.NccListRow
import it.selvitro.ncc.design.NccNotice
import it.selvitro.ncc.design.NccNoticeTone
import it.selvitro.ncc.design.NccPage
import it.selvitro.ncc.design.NccPill
import it.selvitro.ncc.design.NccSectionTitle
import it.selvitro.ncc.design.NccText
import it.selvitro.ncc.design.NccTwoPane
import it.selvitro.ncc.design.nccFont
import it.selvitro.ncc.design.nccLayout
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * One instance of the screen's labels, shared by chatList and NccChatThread.
 */
private val strings = NccChatStrings()

/**
 * Tab Messaggi: conversazioni e contatti da `chatThreads()`, ricaricati ogni volta che la tab torna
 * [active]. Una conversazione si apre in un foglio sul telefono e accanto alla lista dal layout
 * Regular in su.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NccChatScreen(client: ChatClient, active: Boolean, padding: PaddingValues) {
    // Stays null until a load succeeds, and chatList treats null as "nothing to show yet". The
    // holders themselves, not their values, go to the load helpers so that those helpers can write
    // results back.
    val data = remember { mutableStateOf<ChatThreadsResponse?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    // The conversation or contact being shown. Null means an empty right pane in two-pane mode,
    // and no sheet on the phone.
    var open by remember { mutableStateOf<NccChatTarget?>(null) }
    val scope = rememberCoroutineScope()
    // Decides both the branch below (two panes or a sheet) and the gutters and widths that are
    // passed down.
    val layout = nccLayout()

    // The effect enters the composition on entry and each time the tab becomes active again.
    if (active) LaunchedEffect(Unit, block = NccChatLoad4(client, data, errorMessage, isLoading))

    // Both layouts render a conversation through this one lambda. onBack is null in two-pane mode,
    // so no back button is drawn there, and in the sheet it is the close action.
    val thread = @Composable { target: NccChatTarget, onBack: (() -> Unit)? ->
        key(target.id) {
            NccChatThread(client, target, layout, NccChatLoad5(client, data, errorMessage, isLoading), onBack)
            // Leaving a conversation reloads the list: previews, unread marks, a thread just started.
            DisposableEffect(Unit) { NccChatDisposeEffect(scope, client, data, errorMessage, isLoading) }
        }
    }
    // Read here, so each load recomposes the screen and hands the list new content.
    val threads = data.value
    // Read alongside threads so that a failed load also recomposes the list into its error row.
    val listError = errorMessage.value
    // Built once and used by both layouts. Tapping a row only stores the target; which layout
    // shows it is decided further down.
    val list: LazyListScope.() -> Unit = {
        chatList(threads, listError, NccChatLoad3(client, data, errorMessage, isLoading)) { open = it }
    }

    if (layout.isRegularOrWider()) {
        // Drives the pull-to-refresh indicator in the left pane. The refresh body shares this
        // holder, so it can clear the indicator when the load ends.
        val refreshing = remember { mutableStateOf(false) }
        // The load lambda is rebuilt on every recomposition. Holding it in updated state means a
        // refresh launched earlier still calls the newest one.
        val refresh = rememberUpdatedState<suspend () -> Unit>(NccChatLoad2(client, data, errorMessage, isLoading))
        // The list pane gets a fixed width that grows with the layout class, from 320 dp up to 400
        // dp. The conversation takes the remaining space.
        NccTwoPane(
            Modifier.background(BkColor.screen).padding(padding).padding(end = NccDims.gutter(layout)),
            leadingWidth = layout.pick(320.dp, 320.dp, 360.dp, 400.dp),
            spacing = 0.dp,
            independentScroll = true,
            left = {
                PullToRefreshBox(refreshing.value, { scope.launch { NccChatSplitBodyRefresh(refreshing, refresh)() } }) {
                    // Uses its own LazyColumn rather than NccPage, so the header rows come first
                    // and the shared list content follows.
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 8.dp, bottom = 28.dp)) {
                        item(content = ComposableSingletonsNccChatScreen.pageGutterLambda)
                        item(content = ComposableSingletonsNccChatScreen.spacerLambda)
                        list()
                    }
                }
            },
            right = { open?.let { thread(it, null) } },
        )
    } else {
        // On the phone the list is a full page with its own pull-to-refresh, and the conversation
        // opens over it.
        NccPage(
            contentPadding = padding,
            onRefresh = NccChatLoad1(client, data, errorMessage, isLoading),
            header = ComposableSingletonsNccChatScreen.chatHeaderLambda,
            content = list,
        )
        // The sheet exists only while a target is selected. Clearing open removes it from
        // composition.
        open?.let { target ->
            val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
            ModalBottomSheet(
                onDismissRequest = { open = null },
                sheetState = sheet,
                containerColor = BkColor.screen,
                dragHandle = ComposableSingletonsNccChatScreen.dividerLambda,
            ) {
                // The dismiss step on the sheet state is awaited before open is cleared. That way
                // the sheet is removed only once it has finished closing, not cut off while still
                // on screen.
                thread(target) { scope.launch { NccChatThreadSheetDismiss(sheet)(); open = null } }
            }
        }
    }
}

/** Conversazioni, poi i contatti per una nuova; le chiavi portano il prefisso di [NccChatTarget.id]. */
private fun LazyListScope.chatList(
    data: ChatThreadsResponse?,
    errorMessage: String?,
    retry: suspend () -> Unit,
    onOpen: (NccChatTarget) -> Unit,
) {
    // Data is null before the first successful load. With no error this draws nothing, which
    // leaves the loading feedback to the page. With an error it draws the error row and its retry.
    // The return keeps empty and contact rows from appearing.
    if (data == null) {
        if (errorMessage != null) item(key = "error") { NccErrorState(strings.loadErrorTitle, errorMessage, retry) }
        return
    }
    // The empty notice covers only conversations; the contacts section below is still drawn, so a
    // new chat can be started from an empty list.
    if (data.threads.isEmpty()) item(key = "empty") { NccEmptyState(NccIcons.bubbleLeft, strings.emptyTitle) }
    // Lazy list keys must be unique within the list, so two threads with the same id would fail
    // here. The shared target id also lets thread keys and contact keys coexist without clashing.
    items(data.threads, key = { NccChatTarget.Thread(it.id).id }) { thread ->
        NccListRow(
            leading = NccLeading.Avatar(thread.title),
            title = thread.title,
            subtitle = thread.lastMessagePreview,
            dimmed = thread.closed,
            chevron = true,
            onClick = { onOpen(NccChatTarget.Thread(thread.id)) },
        ) {
            // Trailing markers are independent, so a thread can show both the closed pill and the
            // 9 dp unread dot.
            if (thread.closed) NccPill(strings.closed, BkChipTone.Muted)
            if (thread.unread) Box(Modifier.size(9.dp).background(BkColor.azure, CircleShape))
        }
    }
    // The section title appears only when there is at least one contact to list under it.
    if (data.contacts.isNotEmpty()) item(key = "new") { NccSectionTitle(strings.newChat, Modifier.padding(top = 12.dp)) }
    items(data.contacts, key = { NccChatTarget.Contact(it).id }) { contact ->
        NccListRow(
            leading = NccLeading.Avatar(contact.name),
            title = contact.name,
            chevron = true,
            onClick = { onOpen(NccChatTarget.Contact(contact)) },
        )
    }
}

/** Una conversazione: messaggi, avviso se chiusa, altrimenti il campo e «Invia». */
@Composable
private fun NccChatThread(
    client: ChatClient,
    target: NccChatTarget,
    layout: NccLayoutClass,
    onFirstLoad: suspend () -> Unit,
    onBack: (() -> Unit)?,
) {
    // Non-null only when a new conversation is being started with a contact.
    val contact = (target as? NccChatTarget.Contact)?.contact
    // Empty for a contact target until the first send returns the new thread's id.
    // nccChatThreadReload treats an empty id as "no messages yet".
    val threadId = remember { mutableStateOf((target as? NccChatTarget.Thread)?.threadId.orEmpty()) }
    // Starts as the contact's name for a new chat. For an existing thread it stays null, and the
    // header shows an empty title until a load supplies it.
    val title = remember { mutableStateOf(contact?.name) }
    // Null before the first load; the list below treats null as no items.
    val messages = remember { mutableStateOf<List<ChatMessageCard?>?>(null) }
    val closed = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val didNotifyFirstLoad = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Runs once for each composition of this thread. The key(target.id) around the caller makes
    // that once per target.
    LaunchedEffect(Unit) {
        NccChatThreadFirstLoad(onFirstLoad, client, threadId, title, messages, closed, errorMessage, didNotifyFirstLoad)()
    }

    Column(Modifier.fillMaxSize().padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(Modifier.padding(start = NccDims.gutter(layout), top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            NccText(title.value.orEmpty(), Modifier.weight(1f), style = nccFont(NccFont.Style.CardTitle, BkColor.ink))
            // Only the sheet passes onBack, so the button appears only on the phone.
            onBack?.let { NccButton(strings.back, it, NccButtonStyle.Text, Modifier.width(120.dp)) }
        }
        // Taken from the latest state on each recomposition, so a reload replaces every row at
        // once.
        val items = messages.value.orEmpty()
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Rows are keyed by message id, so messages already on screen keep their identity when
            // a reload adds new ones.
            items(
                items.size,
                key = NccChatThreadItemKey({ (it as ChatMessageCard).id }, items),
                contentType = NccChatThreadItemContentType({ "message" }, items),
                itemContent = NccChatThreadItemContent(items, layout),
            )
        }
        Column(Modifier.padding(horizontal = NccDims.gutter(layout)), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Load failures and send failures both write this holder, so each kind of failure
            // appears in the same notice.
            errorMessage.value?.let { NccNotice(NccNoticeTone.Danger, text = it) }
            // Once the thread is reported closed, the composer is replaced by the notice and no
            // further sends are possible from here.
            if (closed.value) {
                NccNotice(NccNoticeTone.Amber, text = strings.closedNotice)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    NccBareTextField(draft.value, { draft.value = it }, Modifier.weight(1f), strings.placeholder, nccFont(NccFont.Style.Body, BkColor.ink), singleLine = false)
                    NccButton(
                        strings.send,
                        {
                            // Given the draft, the current thread id (empty for a new chat), the
                            // contact, the closed flag and the sending and error holders. On
                            // success it hands back the thread id. The id is stored before the
                            // reload because the reload returns early with an empty id. Without
                            // that order, a first message to a contact would leave the list empty.
                            sendChatMessage(scope, client, draft.value, threadId.value, contact, closed.value, sending, errorMessage, { it.message ?: strings.sendFailed }) { id ->
                                draft.value = ""
                                threadId.value = id
                                nccChatThreadReload(client, threadId, title, messages, closed, errorMessage)
                            }
                        },
                        NccButtonStyle.Azure,
                        Modifier.width(96.dp),
                        enabled = draft.value.isNotBlank() && !sending.value,
                    )
                }
            }
        }
    }
}

/** Un messaggio: la bolla del core, dentro il gutter del layout. */
@Composable
internal fun Bubble(card: ChatMessageCard, layout: NccLayoutClass) =
    it.selvitro.core.chat.Bubble(card, Modifier.padding(horizontal = NccDims.gutter(layout)))

/**
 * Ricarica i messaggi della conversazione [threadId]; senza id (nuova conversazione con un contatto)
 * la lista resta vuota. Un errore mostra il suo messaggio.
 */
internal suspend fun nccChatThreadReload(
    client: ChatClient,
    threadId: MutableState<String>,
    title: MutableState<String?>,
    messages: MutableState<List<ChatMessageCard?>?>,
    closed: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    // No id means a new conversation with a contact. The list becomes empty rather than null, and
    // the title, closed flag and error are left as they were.
    if (threadId.value.isEmpty()) {
        messages.value = emptyList()
        return
    }
    // The four holders are written only after loadMessages returns, so a failed call leaves the
    // previous title, messages and closed state on screen.
    try {
        val thread = client.loadMessages(threadId.value)
        title.value = thread.title
        messages.value = thread.messages
        closed.value = thread.closed
        errorMessage.value = null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only the error changes on failure; a later successful load clears it again.
        errorMessage.value = e.message ?: "Impossibile caricare la conversazione."
    }
}
