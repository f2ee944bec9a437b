/*
 * Holds transcribe's recognized text, with language left null unless set.
 */
package eu.dalnotro.diary.voice.stt

data class SttResult(val text: String, val language: String? = null)
