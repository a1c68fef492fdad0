package ru.ralmeno.app

/**
 * Права на управление и закрепление сообщений берутся только из явно переданных признаков,
 * клиент не выводит их самостоятельно.
 */
internal object ChatMessagePinAuthorization {
    /**
     * Returns the passed flag unchanged. No role or ownership check happens here.
     */
    fun canManageMessages(authoritativeChatCapability: Boolean): Boolean =
        authoritativeChatCapability

    fun canPinMessages(authoritativeTargetCapability: Boolean): Boolean =
        authoritativeTargetCapability
}
