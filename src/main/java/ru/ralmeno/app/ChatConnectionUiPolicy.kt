/*
 * Turns network-monitor snapshots and conditions into chat banner states, then into banner text
 * and tone, and builds the notice shown for queued messages. terminalBannerState derives a state
 * from the monitor snapshot, with a cached or live variant. It uses the previous banner state to
 * decide between RESTORED and HIDDEN, and to keep a failure banner while connectivity is
 * unresolved. cachedBannerState maps a condition straight to a cached variant. presentation
 * converts whichever state results into display data. All functions are stateless, so callers must
 * supply the previous state themselves.
 */
package ru.ralmeno.app

internal object ChatConnectionUiPolicy {
  /**
   * Crossing into the background always clears the banner, whatever the current connectivity.
   */
  fun backgroundBoundaryState(): ChatNetworkBannerState {
    return ChatNetworkBannerState.HIDDEN
  }

  /**
   * The previous state decides recovery messaging: previous OFFLINE with an ONLINE snapshot gives
   * RESTORED, while previous RESTORED or HIDDEN with an ONLINE snapshot gives HIDDEN, so RESTORED
   * appears once per outage.
   */
  fun terminalBannerState(
    snapshot: ChatNetworkMonitor.StateSnapshot,
    showingCachedContent: Boolean,
    previous: ChatNetworkBannerState,
  ): ChatNetworkBannerState {
    return when (snapshot.state) {
      ChatNetworkMonitor.State.ONLINE -> {
        if (previous.isFailure) ChatNetworkBannerState.RESTORED
        else ChatNetworkBannerState.HIDDEN
      }
      ChatNetworkMonitor.State.OFFLINE ->
        offlineState(snapshot.condition, showingCachedContent)
      // While the monitor is CHECKING or UNKNOWN, an existing failure banner is kept unchanged;
      // otherwise nothing is shown, so an unresolved check never raises a new banner.
      ChatNetworkMonitor.State.CHECKING,
      ChatNetworkMonitor.State.UNKNOWN -> {
        if (previous.isFailure) previous else ChatNetworkBannerState.HIDDEN
      }
    }
  }

  /**
   * Unlike offlineState, a CHECKING or UNKNOWN condition yields CONNECTION_UNCONFIRMED_CACHED
   * here, and the result is always a cached variant.
   */
  fun cachedBannerState(
    condition: ChatNetworkMonitor.Condition,
    explicitOfflineSource: Boolean,
  ): ChatNetworkBannerState {
    return when (condition) {
      ChatNetworkMonitor.Condition.NETWORK_BLOCKED ->
        ChatNetworkBannerState.NETWORK_BLOCKED_CACHED
      ChatNetworkMonitor.Condition.CAPTIVE_PORTAL ->
        ChatNetworkBannerState.CAPTIVE_PORTAL_CACHED
      ChatNetworkMonitor.Condition.SERVICE_UNAVAILABLE ->
        ChatNetworkBannerState.CACHED_AFTER_TRANSPORT_FAILURE
      ChatNetworkMonitor.Condition.CHECKING,
      ChatNetworkMonitor.Condition.UNKNOWN ->
        ChatNetworkBannerState.CONNECTION_UNCONFIRMED_CACHED
      else -> {
        if (explicitOfflineSource) ChatNetworkBannerState.OFFLINE_CACHED
        else ChatNetworkBannerState.CACHED_AFTER_TRANSPORT_FAILURE
      }
    }
  }

  /**
   * Returns null only for HIDDEN, meaning no banner. Tone is ERROR for the two offline states,
   * SUCCESS for RESTORED and WARNING for the rest. The when has no else branch, so every banner
   * state needs its own case.
   */
  fun presentation(state: ChatNetworkBannerState): ChatNetworkBannerPresentation? {
    return when (state) {
      ChatNetworkBannerState.HIDDEN -> null
      ChatNetworkBannerState.OFFLINE ->
        ChatNetworkBannerPresentation("Нет подключения к интернету", ChatNetworkBannerTone.ERROR)
      ChatNetworkBannerState.CAPTIVE_PORTAL ->
        ChatNetworkBannerPresentation("Для этой Wi‑Fi сети требуется авторизация", ChatNetworkBannerTone.WARNING)
      ChatNetworkBannerState.NETWORK_BLOCKED ->
        ChatNetworkBannerPresentation("Доступ приложения к сети ограничен", ChatNetworkBannerTone.WARNING)
      ChatNetworkBannerState.SERVER_UNAVAILABLE ->
        ChatNetworkBannerPresentation("Не удаётся связаться с сервером чата", ChatNetworkBannerTone.WARNING)
      ChatNetworkBannerState.OFFLINE_CACHED ->
        ChatNetworkBannerPresentation("Нет подключения. Показана сохранённая версия", ChatNetworkBannerTone.ERROR)
      ChatNetworkBannerState.CAPTIVE_PORTAL_CACHED ->
        ChatNetworkBannerPresentation("Wi‑Fi требует авторизации. Показана сохранённая версия", ChatNetworkBannerTone.WARNING)
      ChatNetworkBannerState.NETWORK_BLOCKED_CACHED ->
        ChatNetworkBannerPresentation("Доступ приложения к сети ограничен. Показана сохранённая версия", ChatNetworkBannerTone.WARNING)
      ChatNetworkBannerState.CONNECTION_UNCONFIRMED_CACHED ->
        ChatNetworkBannerPresentation("Не удалось проверить соединение. Показана сохранённая версия", ChatNetworkBannerTone.WARNING)
      ChatNetworkBannerState.CACHED_AFTER_TRANSPORT_FAILURE ->
        ChatNetworkBannerPresentation("Сервер чата не отвечает. Показана сохранённая версия", ChatNetworkBannerTone.WARNING)
      ChatNetworkBannerState.RESTORED ->
        ChatNetworkBannerPresentation("Подключение восстановлено", ChatNetworkBannerTone.SUCCESS)
    }
  }

  /**
   * Only blocked network, captive portal and unavailable service get their own wording; any other
   * condition falls back to the no-internet notice.
   */
  fun queuedSendText(condition: ChatNetworkMonitor.Condition): String {
    return when (condition) {
      ChatNetworkMonitor.Condition.NETWORK_BLOCKED ->
        "Доступ приложения к сети ограничен. Сообщение будет отправлено после восстановления связи"
      ChatNetworkMonitor.Condition.CAPTIVE_PORTAL ->
        "Wi‑Fi требует авторизации. Сообщение будет отправлено после восстановления связи"
      ChatNetworkMonitor.Condition.SERVICE_UNAVAILABLE ->
        "Сервер чата не отвечает. Сообщение будет отправлено после восстановления связи"
      else ->
        "Нет подключения к интернету. Сообщение будет отправлено после восстановления связи"
    }
  }

  /**
   * Each condition pairs a live state with a cached one. Example: SERVICE_UNAVAILABLE with
   * cached=true gives CACHED_AFTER_TRANSPORT_FAILURE, the same state cachedBannerState returns for
   * that condition.
   */
  private fun offlineState(
    condition: ChatNetworkMonitor.Condition,
    cached: Boolean,
  ): ChatNetworkBannerState {
    return when (condition) {
      ChatNetworkMonitor.Condition.NETWORK_BLOCKED ->
        if (cached) ChatNetworkBannerState.NETWORK_BLOCKED_CACHED
        else ChatNetworkBannerState.NETWORK_BLOCKED
      ChatNetworkMonitor.Condition.CAPTIVE_PORTAL ->
        if (cached) ChatNetworkBannerState.CAPTIVE_PORTAL_CACHED
        else ChatNetworkBannerState.CAPTIVE_PORTAL
      ChatNetworkMonitor.Condition.SERVICE_UNAVAILABLE ->
        if (cached) ChatNetworkBannerState.CACHED_AFTER_TRANSPORT_FAILURE
        else ChatNetworkBannerState.SERVER_UNAVAILABLE
      else ->
        if (cached) ChatNetworkBannerState.OFFLINE_CACHED
        else ChatNetworkBannerState.OFFLINE
    }
  }

  /**
   * Every state except HIDDEN and RESTORED counts as a failure, including all cached variants.
   */
  private val ChatNetworkBannerState.isFailure: Boolean
    get() =
      this != ChatNetworkBannerState.HIDDEN &&
        this != ChatNetworkBannerState.RESTORED
}
