/*
 * Plays one mono float PCM buffer synchronously through a streaming AudioTrack sized to hold the
 * whole clip, then stops the track. The track is released even when play, write or stop throws.
 */
package eu.dalnotro.diary.voice.tts

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Plays [audio] at its own sample rate and returns when the whole buffer has been written.
 */
fun playTtsAudio(audio: TtsAudio) {
    if (audio.samples.isEmpty()) return
    // Each float sample takes four bytes in native byte order, as ENCODING_PCM_FLOAT expects. For
    // example, 24000 samples need 96000 bytes.
    val pcm = ByteBuffer.allocateDirect(audio.samples.size * 4).order(ByteOrder.nativeOrder())
    pcm.asFloatBuffer().put(audio.samples)
    val track = AudioTrack.Builder()
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
        .setAudioFormat(
            AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                .setSampleRate(audio.sampleRate)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build()
        )
        .setBufferSizeInBytes(pcm.capacity())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .build()
    try {
        track.play()
        // WRITE_BLOCKING returns only after every byte is queued. In stream mode, stop lets the
        // queued audio play out before the track stops.
        track.write(pcm, pcm.capacity(), AudioTrack.WRITE_BLOCKING)
        track.stop()
    } finally {
        track.release()
    }
}
