/*
 * Routes speech-to-text controller events to the activity: state changes, permission requests, and
 * partial and final text for the given composer target are each forwarded unchanged.
 */
package ru.ralmeno.app

internal class SpeechToTextCallbacks(private val activity: GrindChatShellActivity) : ChatSpeechToTextController.Callbacks {
    override fun onStateChanged(state: ChatSpeechToTextController.State) = activity.updateSpeechComposerState(state)
    override fun onPermissionRequired() = activity.requestSpeechAudioPermission()
    override fun onPartialResult(target: ChatSpeechToTextController.Target, text: String) = activity.applySpeechPartialToComposer(target, text)
    override fun onResult(target: ChatSpeechToTextController.Target, text: String) = activity.applySpeechFinalToComposer(target, text)
    /**
     * On an error, the pending speech draft is cleared before the message is shown to the user.
     */
    override fun onError(message: String) {
        activity.speechComposerDraftController.clear()
        activity.showMessageActionUnavailable(message)
    }
}
