package ru.renberio.masters.features.chat

/** Loads the chat room list. */
internal class LoadRoomsAction(private val vm: ChatListViewModel) {
    /**
     * Suspends until vm.load() returns. Takes no arguments and returns nothing.
     */
    suspend operator fun invoke() { vm.load() }
}
