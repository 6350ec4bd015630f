package miniapp

/**
 * The states a session reports for its runtime page and package.
 */
enum class PackageState {
    LOADING_RUNTIME,
    RUNTIME_PAGE_LOADED,
    RUNTIME_READY,
    QUEUED_PACKAGE,
    LOADING_PACKAGE,
    RUNNING,
    CLOSED,
    FAILED
}
