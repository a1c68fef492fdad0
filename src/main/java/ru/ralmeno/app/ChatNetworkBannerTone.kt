package ru.ralmeno.app

enum class ChatNetworkBannerTone {
    ERROR,
    WARNING,
    SUCCESS
}
