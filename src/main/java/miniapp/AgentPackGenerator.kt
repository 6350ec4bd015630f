/*
 * Produces the JSON metadata an AI agent reads before generating a mini app: the host API
 * catalogue, the component and template rules, and the quality gates and open method for the
 * target SDK. A fixed list of API entries feeds buildApis. buildContext nests that API catalogue
 * with the component list, template grammar and guardrails. buildGenerationPack wraps buildContext
 * with SDK-specific fields. Every call builds new JSONObject instances from constant data and
 * keeps no state, so the public builders can be called in any order and any number of times.
 */
package miniapp

import org.json.JSONArray
import org.json.JSONObject

/**
 * Generates the agent-facing metadata (API surface + component context + gates)
 * for the mini app container.
 */
object AgentPackGenerator {

    /**
     * A null permission marks an API that declares no permission; a non-null value is the
     * permission string, which for the AppsChat entries is the API name itself.
     */
    private data class ApiEntry(val name: String, val description: String, val permission: String?)

    /**
     * Each name becomes a key in the "apis" object built by buildApis, so a name listed twice
     * would keep only its last entry there.
     */
    private val apiEntries = listOf(
        ApiEntry("ac.getStorage", "Read a value from host-scoped mini app storage.", null),
        ApiEntry("ac.setStorage", "Write a JSON-compatible value to host-scoped mini app storage.", null),
        ApiEntry("ac.removeStorage", "Remove a value from host-scoped mini app storage.", null),
        ApiEntry("ac.clearStorage", "Clear host-scoped mini app storage.", null),
        ApiEntry("ac.getAppContext", "Read the AppsChat context for the current mini app installation.", "ac.getAppContext"),
        ApiEntry("ac.openChat", "Open the AppsChat conversation for the current mini app installation.", "ac.openChat"),
        ApiEntry("ac.sendChat", "Queue a message in the AppsChat conversation for the current mini app installation.", "ac.sendChat"),
        ApiEntry("ac.readMemory", "Read AppsChat memories scoped to the current user, mini app, and installation.", "ac.readMemory"),
        ApiEntry("ac.writeMemory", "Write an AppsChat memory scoped to the current user, mini app, and installation.", "ac.writeMemory"),
        ApiEntry("ac.getSystemInfo", "Read basic Android host platform information.", null),
        ApiEntry("ac.navigateTo", "Navigate to a mini app page and push it onto the page stack.", null),
        ApiEntry("ac.redirectTo", "Replace the current mini app page with another page.", null),
        ApiEntry("ac.navigateBack", "Close pages in the mini app page stack.", null),
        ApiEntry("ac.getCurrentPages", "Read the current mini app page stack.", null),
        ApiEntry("ac.request", "Send an HTTP request through the host network proxy.", "network"),
        ApiEntry("ac.uploadFile", "Upload a virtual file or Blob through the host network proxy.", "network"),
        ApiEntry("ac.downloadFile", "Download a file through the host network proxy.", "network"),
        ApiEntry("ac.showToast", "Show a short native toast.", "ui"),
        ApiEntry("ac.hideToast", "Hide the current native toast.", "ui"),
        ApiEntry("ac.showLoading", "Show a native loading indicator.", "ui"),
        ApiEntry("ac.hideLoading", "Hide the native loading indicator.", "ui"),
        ApiEntry("ac.showModal", "Show a native modal dialog.", "ui"),
        ApiEntry("ac.showActionSheet", "Show a native action sheet.", "ui"),
        ApiEntry("ac.setNavigationBarTitle", "Set the host navigation bar title.", "ui"),
        ApiEntry("ac.setNavigationBarColor", "Set the host navigation bar colors.", "ui"),
        ApiEntry("ac.getSetting", "Read runtime authorization settings.", null),
        ApiEntry("ac.authorize", "Authorize a declared permission.", null),
        ApiEntry("ac.openSetting", "Open or read authorization settings.", null),
        ApiEntry("ac.saveFile", "Persist a MiniKit virtual file.", "file"),
        ApiEntry("ac.getFileInfo", "Read MiniKit virtual file metadata.", "file"),
        ApiEntry("ac.getSavedFileList", "List saved MiniKit virtual files.", "file"),
        ApiEntry("ac.removeSavedFile", "Remove a saved MiniKit virtual file.", "file"),
        ApiEntry("ac.readFile", "Read a MiniKit virtual file.", "file"),
        ApiEntry("ac.writeFile", "Write a MiniKit virtual file.", "file"),
        ApiEntry("ac.openDocument", "Open a MiniKit virtual document.", "file"),
        ApiEntry("ac.getLocation", "Read current device location.", "location"),
        ApiEntry("ac.chooseLocation", "Choose a location.", "location"),
        ApiEntry("ac.startLocationUpdate", "Start location updates.", "location"),
        ApiEntry("ac.stopLocationUpdate", "Stop location updates.", "location"),
        ApiEntry("ac.chooseMedia", "Choose image or video media.", "media"),
        ApiEntry("ac.setClipboardData", "Write clipboard text.", "clipboard"),
        ApiEntry("ac.getClipboardData", "Read clipboard text.", "clipboard"),
        ApiEntry("ac.getDeviceInfo", "Read device information.", null),
        ApiEntry("ac.getWindowInfo", "Read window information.", null),
        ApiEntry("ac.getNetworkType", "Read current network type.", null),
        ApiEntry("ac.onNetworkStatusChange", "Subscribe to network status changes.", null),
        ApiEntry("ac.offNetworkStatusChange", "Unsubscribe from network status changes.", null),
        ApiEntry("ac.shareAppMessage", "Share the current mini app.", "share"),
        ApiEntry("ac.showShareMenu", "Show host share menu.", "share"),
        ApiEntry("ac.hideShareMenu", "Hide host share menu.", "share"),
        ApiEntry("ac.scanCode", "Scan a QR or bar code.", "scan"),
        ApiEntry("ac.connectSocket", "Open a host WebSocket connection.", "socket"),
        ApiEntry("ac.requestStream", "Open a streamed host request.", "stream"),
        ApiEntry("ac.openExternal", "Open an external URL through the host navigation provider.", "navigation"),
        ApiEntry("ac.drawCanvas", "Draw a command list onto a mini canvas by canvasId.", null),
        ApiEntry("ac.clearCanvas", "Clear a mini canvas.", null),
        ApiEntry("ac.measureCanvasText", "Measure text with the mini canvas context.", null),
        ApiEntry("ac.canvasToTempFilePath", "Export a mini canvas to a temporary file.", null),
        ApiEntry("ac.playMedia", "Play a video or audio component.", "media"),
        ApiEntry("ac.pauseMedia", "Pause a video or audio component.", "media"),
        ApiEntry("ac.seekMedia", "Seek a video or audio component.", "media"),
        ApiEntry("ac.getMediaInfo", "Read media playback state.", "media"),
        ApiEntry("ac.startCameraPreview", "Start host camera preview.", "camera"),
        ApiEntry("ac.stopCameraPreview", "Stop host camera preview.", "camera"),
        ApiEntry("ac.captureCamera", "Capture an image through the host camera provider.", "camera"),
        ApiEntry("ac.getMapCenterLocation", "Read the host map center location.", "map"),
        ApiEntry("ac.moveMapToLocation", "Move the host map camera.", "map"),
        ApiEntry("ac.includeMapPoints", "Fit host map viewport to points.", "map"),
        ApiEntry("ac.openLocation", "Open a location through the host map provider.", "map")
    )

    /**
     * Every API gets the same placeholder shape: params is a bare object schema, returns is empty,
     * and errors and examples are empty arrays; only name, description and permission differ. The
     * permission is written as JSONObject.NULL because org.json's put with a plain null removes
     * the key, and the key should stay present with a JSON null.
     */
    private fun describeApi(name: String, description: String, permission: String?): JSONObject =
        JSONObject()
            .put("name", name)
            .put("description", description)
            .put("permission", permission ?: JSONObject.NULL)
            .put("params", JSONObject().put("type", "object"))
            .put("returns", JSONObject())
            .put("errors", JSONArray())
            .put("examples", JSONArray())

    /**
     * The "void" flag is true only for input and image, which map to the HTML void elements input
     * and img, which take no closing tag or children.
     */
    private fun describeComponent(name: String, htmlTag: String, className: String, isVoid: Boolean = false): JSONObject =
        JSONObject()
            .put("name", name)
            .put("htmlTag", htmlTag)
            .put("className", className)
            .put("void", isVoid)

    /**
     * A gate pairs a short id with the shell command an agent runs for that check.
     */
    private fun describeGate(id: String, command: String): JSONObject =
        JSONObject().put("id", id).put("command", command)

    private fun buildTemplateGrammar(): JSONObject =
        JSONObject()
            .put("interpolation", JSONObject().put("syntax", "{{path.to.value}}").put("examples", JSONArray(listOf("{{title}}", "{{item.name}}", "{{index}}"))))
            .put("directives", JSONArray(listOf("mini:if", "mini:for", "mini:item", "mini:index")))
            .put("events", JSONArray(listOf("bindtap", "bindinput", "bindchange", "bindsubmit")))
            .put("unsupportedPatterns", JSONArray(listOf(
                JSONObject().put("pattern", "wx:*").put("useInstead", "mini:if or mini:for"),
                JSONObject().put("pattern", "v-*").put("useInstead", "mini:if or mini:for"),
                JSONObject().put("pattern", "@tap").put("useInstead", "bindtap"),
                JSONObject().put("pattern", "onclick").put("useInstead", "bindtap"),
                JSONObject().put("pattern", "bind:tap").put("useInstead", "bindtap"),
                JSONObject().put("pattern", "bindtap=\"{{handler}}\"").put("useInstead", "bindtap=\"handlerName\"")
            )))

    /**
     * Returns {"formatVersion":1,"apis":{...}}, where each API name is a key whose value comes
     * from describeApi.
     */
    fun buildApis(): JSONObject {
        val apis = JSONObject()
        // The destructuring works because ApiEntry is a data class, whose componentN functions
        // follow the constructor order name, description, permission.
        for ((name, description, permission) in apiEntries) {
            apis.put(name, describeApi(name, description, permission))
        }
        return JSONObject().put("formatVersion", 1).put("apis", apis)
    }

    /**
     * Includes the output of buildApis under "apis", so the API catalogue shows up both by itself
     * and inside this context object. The guardrails repeat the template grammar's rules as plain
     * sentences for the agent.
     */
    fun buildContext(): JSONObject =
        JSONObject()
            .put("formatVersion", 1)
            .put("purpose", "Generate a mini app module that can run inside the Android mini container SDK.")
            .put("components", JSONArray(listOf(
                describeComponent("view", "div", "mini-view"),
                describeComponent("text", "span", "mini-text"),
                describeComponent("button", "button", "mini-button"),
                describeComponent("input", "input", "mini-input", isVoid = true),
                describeComponent("textarea", "textarea", "mini-textarea"),
                describeComponent("image", "img", "mini-image", isVoid = true),
                describeComponent("scroll-view", "div", "mini-scroll-view"),
                describeComponent("form", "form", "mini-form"),
                describeComponent("card", "section", "mini-card"),
                describeComponent("list", "div", "mini-list"),
                describeComponent("list-item", "div", "mini-list-item"),
                describeComponent("tabs", "div", "mini-tabs"),
                describeComponent("tab", "button", "mini-tab"),
                describeComponent("modal", "section", "mini-modal"),
                describeComponent("toast", "div", "mini-toast"),
                describeComponent("empty", "section", "mini-empty"),
                describeComponent("loading", "div", "mini-loading"),
                describeComponent("navbar", "header", "mini-navbar"),
                describeComponent("safe-area", "div", "mini-safe-area")
            )))
            .put("templateGrammar", buildTemplateGrammar())
            .put("apis", buildApis())
            .put("guardrails", JSONArray(listOf(
                "Use only standard components for agent-generated apps.",
                "Use mini:if and mini:for instead of wx:* or v-* directives.",
                "Use bindtap, bindinput, bindchange, or bindsubmit with static handler names.",
                "Declare host API calls in manifest.apisUsed and required permissions in manifest.permissions.",
                "Run the JS SDK agent quality gates before opening a package in native SDKs."
            )))

    /**
     * sdk is matched exactly and is case-sensitive. It sets both the display name and the
     * nativeOpen form, and it is copied unchanged into the "sdk" field. nativeSdk is optional and
     * is only written when it is given.
     */
    fun buildGenerationPack(sdk: String, nativeSdk: String?): JSONObject {
        // Only "flutter" and "ios" are recognised; any other value, including an empty or
        // misspelled one, is labelled Android. For example, sdk = "Flutter" with a capital F
        // yields "Android" here, and it also gets the record-based nativeOpen form below.
        val sdkName = if (sdk == "flutter") "Flutter" else if (sdk == "ios") "iOS" else "Android"
        val pack = JSONObject()
            .put("formatVersion", 1)
            .put("kind", "mini-container.agent-generation-pack")
            .put("sdk", sdk)
            .put("sdkContextVersion", 1)
            .put("purpose", "Expose $sdkName host mini container capabilities to an AI Agent before generation.")
            .put("context", buildContext())
            .put("artifactContract", JSONObject()
                .put("module", JSONObject()
                    .put("format", "ES module")
                    .put("exportName", "default")
                    .put("exports", "MiniAppBundle returned by defineMiniApp")))
            .put("qualityGates", JSONArray(listOf(
                describeGate("schema", "node scripts/miniapp.mjs validate <module> --smoke --json"),
                describeGate("manifestTests", "node scripts/miniapp.mjs report <module> --require-tests --json"),
                describeGate("package", "node scripts/miniapp.mjs pack <module> --out record.json --require-tests --json")
            )))
        // Unlike a null API permission, a null nativeSdk is left out entirely instead of being
        // written as a JSON null.
        if (nativeSdk != null) pack.put("nativeSdk", nativeSdk)
        // Only "flutter" opens a MiniAppPackage through NorroLor.openPackage. Every other sdk
        // value, including "ios", gets the MiniAppPackageRecord and MiniAppSession.open form.
        pack.put("nativeOpen", if (sdk == "flutter") {
            // Flutter gets a package type and a call on the NorroLor entry point that takes the
            // path as a named argument.
            JSONObject().put("recordType", "MiniAppPackage")
                .put("method", "NorroLor.openPackage(package, path: path)")
        } else {
            // Every other sdk value gets a record type and a session call that takes the record
            // and the path as positional arguments.
            JSONObject().put("recordType", "MiniAppPackageRecord")
                .put("method", "MiniAppSession.open(record, path)")
        })
        // For example, sdk = "ios" with nativeSdk = null returns an object that contains sdk
        // "ios", a purpose that names iOS and the MiniAppPackageRecord nativeOpen form, and no
        // nativeSdk key.
        return pack
    }
}
