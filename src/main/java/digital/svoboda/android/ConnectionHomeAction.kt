package digital.svoboda.android

enum class ConnectionHomeAction {
    Connect,
    Retry,
    Stop,
    /**
     * None means nothing is offered, as while disconnecting or without a profile.
     */
    None
}
