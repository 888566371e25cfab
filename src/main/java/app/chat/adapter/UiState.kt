/*
 * Two stateless singletons, compared by identity, mark which fixed grid entry was tapped.
 */
package app.chat.adapter

/**
 * The picker grid's entry tapped ahead of the images: the camera entry (UiStateNone) or the
 * gallery entry (UiStateEmpty).
 */
sealed class UiState {
    object UiStateNone : UiState()
    object UiStateEmpty : UiState()
}
