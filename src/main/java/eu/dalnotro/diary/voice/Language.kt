/*
 * Languages the voice features distinguish between.
 */
package eu.dalnotro.diary.voice

enum class Language { ESTONIAN, ENGLISH }
