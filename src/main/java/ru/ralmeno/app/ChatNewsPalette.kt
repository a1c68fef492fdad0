/*
 * Groups integer values, one per visual role such as surfaces, borders, text, tags, danger, error,
 * action, placeholder and detail-header elements, into one immutable value that can be passed
 * around as a whole.
 */
package ru.ralmeno.app

/**
 * As a data class it gets value-based equals, hashCode and copy, so a variant can be made by
 * copying with a few roles changed; internal keeps it within this module.
 */
internal data class ChatNewsPalette(
    val surface: Int,
    val raisedSurface: Int,
    val border: Int,
    val strongBorder: Int,
    val secondaryText: Int,
    val bodyText: Int,
    val longBodyText: Int,
    val accentText: Int,
    val positiveText: Int,
    val positiveSurface: Int,
    val inactiveTagText: Int,
    val inactiveTagSurface: Int,
    val dangerText: Int,
    val dangerSurface: Int,
    val dangerBorder: Int,
    val errorSurface: Int,
    val errorBorder: Int,
    val actionText: Int,
    val actionSurface: Int,
    val actionBorder: Int,
    val placeholderSurface: Int,
    val placeholderText: Int,
    val detailHeaderSurface: Int,
    val detailHeaderActionText: Int,
    val detailWindowSurface: Int,
)
