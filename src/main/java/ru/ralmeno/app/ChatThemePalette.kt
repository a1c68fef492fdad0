package ru.ralmeno.app

/**
 * One theme's colours for the whole chat screen, built by ChatThemePaletteResolver for dark and
 * light. The resolver passes every slot by position, so the order here is the contract: a slot
 * moved here must move in both dark() and light(). The constructor is internal because news is of
 * an internal type.
 */
data class ChatThemePalette internal constructor(
    val isLight: Boolean,
    // Surfaces, strokes, text and accents shared by every chat screen.
    val bgDeep: Int,
    val bg: Int,
    val bgSoft: Int,
    val panel: Int,
    val panelSoft: Int,
    val panelBlue: Int,
    val panelBlueDark: Int,
    val stroke: Int,
    val strokeBlue: Int,
    val textMain: Int,
    val textMuted: Int,
    val textDim: Int,
    val accent: Int,
    val accentSoft: Int,
    internal val news: ChatNewsPalette,
    // Message bubbles.
    val bubbleOtherTop: Int,
    val bubbleOtherBottom: Int,
    val bubbleMineTop: Int,
    val bubbleMineBottom: Int,
    val bubbleMineStroke: Int,
    val bubbleOtherStroke: Int,
    // Header chrome.
    val chromeTop: Int,
    val chromeBottom: Int,
    val chromeStroke: Int,
    val chromeIcon: Int,
    val composerIconBackground: Int,
    val green: Int,
    val red: Int,
    // Rooms drawer and the sheets that borrow its look.
    val drawerHeaderTop: Int,
    val drawerHeaderBottom: Int,
    val drawerHeaderStroke: Int,
    val drawerBottomTop: Int,
    val drawerBottomBottom: Int,
    // Composer bar.
    val composerIconTint: Int,
    val composerInputBackground: Int,
    val composerActiveStroke: Int,
    val composerBackground: Int,
    val composerStroke: Int,
    // Message list: date chips, reply highlight, list gradient.
    val dateText: Int,
    val dateBackground: Int,
    val dateBorder: Int,
    val replyHighlight: Int,
    val replyHighlightBorder: Int,
    val listTop: Int,
    val listBottom: Int,
    val screenBackground: Int,
    val composerActiveIconBackground: Int,
    val sendButtonTop: Int,
    val sendButtonBottom: Int,
    val replyAuthor: Int,
    val replyPreviewBackground: Int,
    // Buttons of the loading/error screens.
    val screenButtonText: Int,
    val screenButtonBackground: Int,
    val screenButtonStroke: Int,
    // Pinned bar.
    val pinnedTop: Int,
    val pinnedBottom: Int,
    val pinnedStroke: Int,
    // Message action menu.
    val menuBackground: Int,
    val menuBorder: Int,
    val menuText: Int,
    // Multiselect and mentions.
    val selectionAccent: Int,
    val selectionBackground: Int,
    val mentionHighlight: Int,
    val mentionStroke: Int,
    val mentionText: Int,
    // Drawer rows, chips and cards.
    val drawerActiveTop: Int,
    val drawerActiveBottom: Int,
    val drawerSection: Int,
    val drawerRowBorder: Int,
    val drawerChip: Int,
    val drawerBackground: Int,
    val drawerDivider: Int,
    val drawerCard: Int,
    val drawerCardBorder: Int,
    val drawerRow: Int,
    val avatarBackground: Int,
    val drawerFooter: Int,
    val drawerFooterStroke: Int,
    val textHint: Int,
    val iconTint: Int,
    val headerIconTint: Int,
    val onAccent: Int,
    val dangerSoft: Int,
    // Delivery status colours (ChatMessageStatusController.Palette).
    val statusWaitingNetwork: Int,
    val statusFailed: Int,
    val statusDelivered: Int,
)
