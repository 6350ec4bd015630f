/*
 * Tracks container views by id, keeps one of them as the active session, and destroys the least
 * recently used ones to respect a MiniAppSessionPolicy. Navigation and open calls resolve a
 * session from args (by viewId, else the active one, else the first inserted), activate it, and
 * forward the call to its view. Activating a session moves the previous active one to the
 * background. A counter stamps lastUsed on each touch to give an LRU order, and enforceLimits runs
 * after openPackage and updatePolicy. Destroyed entries stay in the map, so lookups can still
 * return them.
 */
package miniapp

class SessionManager {
    private data class SessionEntry(
        val viewId: Int,
        val view: ContainerView,
        var state: SessionState,
        var lastUsed: Long
    )

    private enum class SessionState {
        ACTIVE,
        BACKGROUND,
        DESTROYED
    }

    private val sessions = LinkedHashMap<Int, SessionEntry>()
    private var activeViewId: Int? = null
    /**
     * Starts at 0 and only increments, so the first stamp is 1 and no two stamps are equal.
     */
    private var lastUsedCounter: Long = 0
    private var policy = MiniAppSessionPolicy()

    fun addSession(viewId: Int, view: ContainerView) {
        // The new entry is marked BACKGROUND yet becomes activeViewId without an onStateChanged
        // call. Re-adding an existing id replaces the entry but keeps its original insertion
        // position in the LinkedHashMap.
        sessions[viewId] = SessionEntry(
            viewId = viewId,
            view = view,
            state = SessionState.BACKGROUND,
            lastUsed = nextTick()
        )
        activeViewId = viewId
    }

    fun removeSession(viewId: Int) {
        sessions.remove(viewId)
        if (activeViewId == viewId) {
            // Falls back to the earliest inserted remaining session that limits have not destroyed,
            // not the most recently used one; that session's state and view are left untouched.
            activeViewId = sessions.values.firstOrNull { it.state != SessionState.DESTROYED }?.viewId
        }
    }

    fun updatePolicy(args: Map<String, Any?>) {
        policy = MiniAppSessionPolicy.fromArgs(args)
        // Lowered limits take effect at once rather than waiting for the next openPackage.
        enforceLimits()
    }

    private fun activate(viewId: Int) {
        val entry = sessions[viewId] ?: return
        val previous = activeViewId
        // Only a different previous session is backgrounded, so reactivating the same id just
        // refreshes its stamp and sends "active" again.
        if (previous != null && previous != viewId) {
            sessions[previous]?.let { prev ->
                prev.state = SessionState.BACKGROUND
                prev.lastUsed = nextTick()
                prev.view.onStateChanged("background")
            }
        }
        activeViewId = viewId
        entry.state = SessionState.ACTIVE
        entry.lastUsed = nextTick()
        entry.view.onStateChanged("active")
    }

    fun clearCaches() {
        sessions.values.forEach { entry ->
            entry.view.clearCache()
        }
    }

    fun destroyAll() {
        // The entries are copied first because the map is cleared before their views are
        // destroyed.
        val entries = sessions.values.toList()
        sessions.clear()
        activeViewId = null
        entries.forEach { entry ->
            entry.view.destroySession()
        }
    }

    fun getView(args: Map<String, Any?>): ContainerView? {
        return findEntryById(args)?.view
    }

    fun navigateTo(args: Map<String, Any?>): Boolean {
        // A session that limits destroyed has no page to navigate until an open rebuilds it.
        val entry = findEntryById(args)?.takeIf { it.state != SessionState.DESTROYED } ?: return false
        activate(entry.viewId)
        // url takes precedence over path, a missing value becomes an empty string, and non-string
        // values go through toString.
        val url = args["url"] ?: args["path"] ?: ""
        entry.view.navigateTo(url.toString())
        // This stamps the entry again after activate did, so it ranks newest after the navigation.
        entry.lastUsed = nextTick()
        return true
    }

    fun redirectTo(args: Map<String, Any?>): Boolean {
        val entry = findEntryById(args)?.takeIf { it.state != SessionState.DESTROYED } ?: return false
        activate(entry.viewId)
        val path = args["url"] ?: args["path"] ?: ""
        entry.view.redirectTo(path.toString())
        entry.lastUsed = nextTick()
        return true
    }

    fun closePackage(args: Map<String, Any?>) {
        // findEntry also matches by appId and does not skip destroyed sessions.
        val entry = findEntry(args) ?: return
        entry.view.closePackage()
        entry.lastUsed = nextTick()
    }

    fun openPackage(record: MiniAppPackageRecord, entryUrl: String?, args: Map<String, Any?>): Boolean {
        // A destroyed entry is accepted here, and activate marks it ACTIVE again before the
        // package is reopened.
        val entry = findEntryById(args) ?: return false
        activate(entry.viewId)
        entry.view.openPackage(record, entryUrl)
        entry.lastUsed = nextTick()
        // This runs after the opened session is active, so it is exempt from destruction.
        enforceLimits()
        return true
    }

    // Destroys the least recently used sessions beyond the warm and total limits, never the active one.
    private fun enforceLimits() {
        val active = activeViewId
        val background = sessions.values
            .filter { it.viewId != active && it.state != SessionState.DESTROYED }
            .sortedWith(compareBy { it.lastUsed })
        // Example: with maxWarmSessions 2 and four background sessions stamped 3, 5, 8 and 9,
        // extraBackground is 2, so the sessions stamped 3 and 5 are destroyed.
        val extraBackground = background.size - policy.maxWarmSessions
        if (extraBackground > 0) {
            background.take(extraBackground).forEach { destroyEntry(it) }
        }
        val total = sessions.values
            .filter { it.state != SessionState.DESTROYED }
            .sortedWith(compareBy { it.lastUsed })
        // This second pass counts the active session and excludes entries destroyed by the first
        // pass. Example: with maxTotalSessions 4 and six live sessions, the two oldest non-active
        // ones are destroyed.
        val extraTotal = total.size - policy.maxTotalSessions
        if (extraTotal > 0) {
            total.filter { it.viewId != active }
                .take(extraTotal)
                .forEach { destroyEntry(it) }
        }
    }

    private fun destroyEntry(entry: SessionEntry) {
        // The guard makes repeated destruction a no-op, so destroySession is called at most once
        // per entry.
        if (entry.state == SessionState.DESTROYED) return
        entry.state = SessionState.DESTROYED
        entry.lastUsed = nextTick()
        entry.view.destroySession()
    }

    private fun nextTick(): Long {
        lastUsedCounter += 1
        return lastUsedCounter
    }

    private fun findEntryById(args: Map<String, Any?>): SessionEntry? {
        // A viewId that is given but unknown returns null instead of falling back to the active
        // session.
        val viewId = (args["viewId"] as? Number)?.toInt()
        if (viewId != null) {
            return sessions[viewId]
        }
        val active = activeViewId
        if (active != null) {
            val entry = sessions[active]
            if (entry != null) {
                return entry
            }
        }
        // This fallback can return a destroyed entry, which navigateTo and redirectTo then reject.
        return sessions.values.firstOrNull()
    }

    private fun findEntry(args: Map<String, Any?>): SessionEntry? {
        val viewId = (args["viewId"] as? Number)?.toInt()
        if (viewId != null) {
            return sessions[viewId]
        }
        val appId = args["appId"] as? String
        if (!appId.isNullOrBlank()) {
            // The appId is compared with each view's currentAppId, and the earliest inserted match
            // wins.
            val entry = sessions.values.firstOrNull { it.view.currentAppId() == appId }
            if (entry != null) {
                return entry
            }
        }
        val active = activeViewId
        if (active != null) {
            val entry = sessions[active]
            if (entry != null) {
                return entry
            }
        }
        return sessions.values.firstOrNull()
    }
}
