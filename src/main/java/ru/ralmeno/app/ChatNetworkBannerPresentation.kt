package ru.ralmeno.app

data class ChatNetworkBannerPresentation(
    val text: String,
    val tone: ChatNetworkBannerTone
)
