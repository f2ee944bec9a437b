/*
 * Draws a chat screen: a message list, a voice toggle button with a status line, and a text field
 * with a Send button, all fed by flows collected from AppViewModel. Text input goes through
 * sendMessage, which clears the field and hands the trimmed text to the view model in a coroutine.
 * The voice button switches between startVoice and stopVoice, which share the isRecording flag and
 * the speakJob handle. A new recording can only start once the previous speakVoice job has
 * finished and stopVoice has set speakJob back to null.
 */
package eu.dalnotro.diary.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import eu.dalnotro.diary.chat.ChatLine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Recomposes whenever any collected flow emits or the local state holders change, so every branch
 * below reads current values.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(viewModel: AppViewModel) {
    // Each flow is collected only while the lifecycle is at least started, and the given initial
    // value is shown until the first emission arrives.
    val chatLines by viewModel.chatLines.collectAsStateWithLifecycle(emptyList())
    val chatBusy by viewModel.chatBusy.collectAsStateWithLifecycle(false)
    val voiceReady by viewModel.voiceReady.collectAsStateWithLifecycle(false)
    // A null voiceError means no error, and the status text then falls back to the download
    // message.
    val voiceError by viewModel.voiceError.collectAsStateWithLifecycle(null)
    // remember keeps these holders across recompositions but not across a configuration change, so
    // a recreated screen starts with an empty field, no recording, and no job.
    val inputValue = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val isRecording = remember { mutableStateOf(false) }
    // Holds the coroutine that runs speakVoice, and stays non-null until stopVoice has joined it,
    // which is what blocks overlapping voice sessions.
    val speakJob = remember { mutableStateOf<Job?>(null) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(0.dp)
    ) {
        TopAppBar(
            title = { Text("Chat") },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainer
            )
        )

        // With reverseLayout the first item is drawn at the bottom and the list starts scrolled
        // there, so the newest content stays in view as messages arrive.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxSize()
                .padding(16.dp),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            reverseLayout = true
        ) {
            // Reversing puts the last ChatLine first; for lines [a, b, c] the items are [c, b, a],
            // so c sits at the bottom and a at the top, keeping chronological order top to bottom.
            items(chatLines.reversed()) { line ->
                ChatBubble(line)
            }

            // Added after the messages in item order, so under the reversed layout it is placed
            // farther from the bottom edge than every message.
            if (chatBusy) {
                // A fixed key keeps this item's identity apart from the message items while
                // chatBusy stays true.
                item(key = "loading") {
                    Card(
                        modifier = Modifier
                            .fillMaxWidth(0.8f)
                            .padding(vertical = 8.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHighest
                        )
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            CircularProgressIndicator()
                        }
                    }
                }
            }
        }

        // Voice input row -- above the text input
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // A single tap toggles recording on and off; the background turns to errorContainer
            // while isRecording is true.
            Box(
                modifier = Modifier
                    .width(48.dp)
                    .height(48.dp)
                    .background(
                        if (isRecording.value) MaterialTheme.colorScheme.errorContainer
                        else MaterialTheme.colorScheme.surfaceContainerHigh,
                        RoundedCornerShape(24.dp)
                    )
                    .clickable {
                        // The branch is chosen from isRecording at click time, so each tap
                        // alternates between start and stop.
                        if (isRecording.value) {
                            stopVoice(viewModel, scope, isRecording, speakJob)
                        } else {
                            startVoice(scope, isRecording, speakJob, viewModel)
                        }
                    }
            ) {
                Icon(
                    imageVector = Icons.Filled.Phone,
                    contentDescription = if (isRecording.value) "Release to send voice message" else "Hold to record voice message",
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            // The status line appears only while voice is not ready, and shows the error text in
            // place of the download message once one is reported.
            if (!voiceReady) {
                Text(
                    text = voiceError ?: "Downloading voice models…",
                    modifier = Modifier.padding(end = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
            )
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                OutlinedTextField(
                    value = inputValue.value,
                    onValueChange = { inputValue.value = it },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    label = { Text("Message") },
                    keyboardOptions = KeyboardOptions.Default.copy(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(
                        onSend = { sendMessage(scope, inputValue, viewModel) }
                    )
                )
                // Enabled only for non-blank input while no reply is pending, so the button cannot
                // queue a second message during chatBusy.
                Button(
                    onClick = { sendMessage(scope, inputValue, viewModel) },
                    enabled = inputValue.value.trim().isNotBlank() && !chatBusy,
                    content = {
                        Text("Send")
                    }
                )
            }
        }
    }
}

/**
 * Called from both the Send button and the keyboard action; with input "  hi " it sends "hi" and
 * leaves the field empty, while blank input does nothing at all.
 */
private fun sendMessage(
    scope: CoroutineScope,
    inputValue: MutableState<String>,
    viewModel: AppViewModel,
) {
    val text = inputValue.value.trim()
    if (text.isNotBlank()) {
        // The field is cleared before the coroutine starts, so the text has already been captured
        // in text and the user can type again straight away.
        inputValue.value = ""
        scope.launch { viewModel.sendChatMessage(text) }
    }
}

/**
 * Starts a recording only when none is active and no earlier speakVoice job is still being joined;
 * otherwise the call does nothing.
 */
private fun startVoice(
    scope: CoroutineScope,
    isRecording: MutableState<Boolean>,
    speakJob: MutableState<Job?>,
    viewModel: AppViewModel
) {
    if (!isRecording.value && speakJob.value == null) {
        isRecording.value = true
        // The job is stored so stopVoice can wait for speakVoice to return after recording is told
        // to stop.
        speakJob.value = scope.launch {
            viewModel.speakVoice()
        }
    }
}

/**
 * Flips the flag at once so the button redraws as idle, then signals the view model to stop
 * recording.
 */
private fun stopVoice(
    viewModel: AppViewModel,
    scope: CoroutineScope,
    isRecording: MutableState<Boolean>,
    speakJob: MutableState<Job?>
) {
    isRecording.value = false
    viewModel.stopVoiceRecording()
    // Clearing speakJob only after join means startVoice stays blocked until speakVoice has fully
    // returned, even though isRecording is already false.
    scope.launch {
        speakJob.value?.join()
        speakJob.value = null
    }
}

/**
 * One message row; a ChatLine counts as the user's own only when speaker equals "me" exactly.
 */
@Composable
private fun ChatBubble(line: ChatLine) {
    val isMe = line.speaker == "me"
    val isError = line.isError
    // isError is checked first, so an error line takes the error colours even when it is also the
    // user's own.
    val bubbleColor: Color = when {
        isError -> MaterialTheme.colorScheme.errorContainer
        isMe -> MaterialTheme.colorScheme.primaryContainer
        else -> MaterialTheme.colorScheme.surfaceContainerHigh
    }
    val textColor: Color = when {
        isError -> MaterialTheme.colorScheme.onErrorContainer
        isMe -> MaterialTheme.colorScheme.onPrimaryContainer
        else -> MaterialTheme.colorScheme.onSurface
    }
    val nameColor: Color = when {
        isError -> MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.8f)
        isMe -> MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f)
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Caps the bubble at 280dp so long messages wrap instead of spanning the whole row; the
        // Row's arrangement pushes it to the end or start side.
        Box(
            modifier = Modifier
                .widthIn(min = 0.dp, max = 280.dp)
                .padding(vertical = 4.dp)
                .background(bubbleColor, RoundedCornerShape(16.dp)),
            contentAlignment = if (isMe) Alignment.TopEnd else Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(12.dp),
                horizontalAlignment = if (isMe) Alignment.End else Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                // The sender name is shown only on other speakers' normal lines, never on the
                // user's own lines or on errors.
                if (!isMe && !isError) {
                    Text(
                        text = line.name,
                        color = nameColor,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Padding on an empty Spacer adds a 4dp gap between the name and the message
                    // text.
                    Spacer(modifier = Modifier.padding(top = 4.dp))
                }
                Text(
                    text = line.text,
                    color = textColor,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
