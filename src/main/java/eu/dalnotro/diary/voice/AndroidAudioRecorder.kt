/*
 * Captures 16 kHz mono 16-bit microphone audio on a background dispatcher until another caller
 * flips a shared stop flag. The samples are then returned as one array. recordPcm16 blocks in a
 * read loop, and stop, called from another thread, ends it.
 */
package eu.dalnotro.diary.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidAudioRecorder : AudioRecorder {
    private val sampleRate = 16_000
    private val stopped = AtomicBoolean(false)

    override suspend fun recordPcm16(): ShortArray = withContext(Dispatchers.Default) {
        // The flag is cleared at the start of each recording, so a stop call made before recording
        // begins is discarded and does not end the next recording.
        stopped.set(false)
        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer,
        )
        val chunks = mutableListOf<ShortArray>()
        try {
            recorder.startRecording()
            // The buffer holds as many shorts as the minimum buffer size in bytes, and it is
            // reused on every read.
            val buf = ShortArray(minBuffer)
            while (!stopped.get()) {
                val read = recorder.read(buf, 0, buf.size)
                // The buffer is copied to the count actually read, because the next read
                // overwrites it. Zero or negative counts are skipped.
                if (read > 0) chunks.add(buf.copyOf(read))
            }
        } finally {
            // stop can throw if recording never started; that is swallowed so release still runs.
            try { recorder.stop() } catch (_: Exception) {}
            recorder.release()
        }
        // Chunks are joined in order: reads of 640 and 320 samples give a 960-sample array.
        if (chunks.isEmpty()) ShortArray(0)
        else ArrayList<Short>().apply { chunks.forEach { c -> addAll(c.toList()) } }.toShortArray()
    }

    override fun stop() { stopped.set(true) }
}
