/*
 * Decodes the first audio track of a file into 16 kHz mono 16-bit samples using the platform
 * MediaExtractor and MediaCodec. A single loop feeds compressed samples into the codec and drains
 * PCM output, averaging each frame's channels. The result is then resampled by picking samples by
 * index. Finally blocks release both native objects even when decoding throws.
 */
package eu.dalnotro.diary.import_

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.nio.ByteOrder

object OpusDecoder {

    fun decode(path: String): ShortArray {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            // first throws NoSuchElementException when no track has an audio/ MIME type, and the
            // caller sees that as a decode failure.
            val trackIdx = (0 until extractor.trackCount).first { i ->
                extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            extractor.selectTrack(trackIdx)
            val inputFormat = extractor.getTrackFormat(trackIdx)

            var inSampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            val codec = MediaCodec.createDecoderByType(requireNotNull(inputFormat.getString(MediaFormat.KEY_MIME)))
            try {
                codec.configure(inputFormat, null, null, 0)
                codec.start()

                val samples = ArrayList<Short>()
                val info = MediaCodec.BufferInfo()
                var sawInputEOS = false
                var idleCount = 0
                val maxIdle = 3000 // 3000 * 10ms = 30s timeout

                while (true) {
                    if (!sawInputEOS) {
                        // Waits at most 10 ms for a free input buffer, since the timeout is in
                        // microseconds; a negative index just skips feeding on this pass.
                        val inIdx = codec.dequeueInputBuffer(10_000)
                        if (inIdx >= 0) {
                            val buf = requireNotNull(codec.getInputBuffer(inIdx))
                            val size = extractor.readSampleData(buf, 0)
                            if (size < 0) {
                                codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sawInputEOS = true
                            } else {
                                codec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }

                    val outIdx = codec.dequeueOutputBuffer(info, 10_000)
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        inSampleRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                        channelCount = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    } else if (outIdx >= 0) {
                        // Samples are read as little-endian shorts; a ByteBuffer defaults to
                        // big-endian, so without order() each sample would come out byte-swapped.
                        val outBuf = requireNotNull(codec.getOutputBuffer(outIdx)).order(ByteOrder.LITTLE_ENDIAN)
                        outBuf.position(info.offset)
                        outBuf.limit(info.offset + info.size)

                        // Downmix: interleaved channels → mono Short
                        while (outBuf.remaining() >= 2 * channelCount) {
                            // Integer division truncates toward zero: a stereo frame of 1000 and
                            // -2001 sums to -1001 and stores -500. A trailing partial frame is
                            // left unread.
                            var sum = 0
                            repeat(channelCount) { sum += outBuf.short }
                            samples.add((sum / channelCount).toShort())
                        }

                        codec.releaseOutputBuffer(outIdx, false)
                        idleCount = 0

                        // Only the output end-of-stream flag ends the loop, so after input EOS the
                        // codec keeps being drained until its last samples arrive.
                        if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                    } else {
                        idleCount++
                        if (idleCount >= maxIdle) {
                            throw IllegalStateException("Audio decoding stalled")
                        }
                    }
                }

                // Resample to 16kHz
                val outLength = (samples.size.toLong() * 16_000 / inSampleRate).toInt()
                // Long math avoids Int overflow, since samples.size * 16_000 passes Int.MAX_VALUE
                // beyond about 134,000 samples. Output i copies source sample i * inSampleRate /
                // 16_000 without interpolation: at 48 kHz, i = 1 picks sample 3, and at 8 kHz each
                // sample repeats twice. With no samples the length is 0.
                return ShortArray(outLength) { i ->
                    val srcIdx = (i.toLong() * inSampleRate / 16_000).toInt()
                        .coerceAtMost(samples.lastIndex)
                    samples[srcIdx]
                }
            } finally {
                codec.release()
            }
        } finally {
            extractor.release()
        }
    }
}
