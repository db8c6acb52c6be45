/*
 * Every string is picked by the single vi flag fixed at construction, so one instance speaks one
 * language for its whole life, and the getters rebuild their text on each read. Permission texts
 * take a resource key: resource and purpose turn "camera", "album" and "location" into a noun and
 * a purpose clause, and any other key is shown as given. The explain, blocked, turned-off and
 * consent texts are built from those two helpers plus the app and host names passed in. A null
 * reason falls back to the purpose clause. The remaining members are fixed labels and short
 * templates for sharing, scanning and downloads.
 */
package com.obrerio.android.presentation.ui

import com.obrerio.android.domain.identity.ContactKind

import java.util.Locale

/**
 * Strings for the prompts and confirmations the app draws itself, in
 * Vietnamese or English depending on the language tag.
 */
class Texts(private val vi: Boolean) {
    companion object {
        /**
         * Only a prefix test after lowercasing is done. "vi-VN" and "VI" give Vietnamese, while
         * "en-US" or an empty tag give English. No region or script is looked at.
         */
        fun of(languageTag: String): Texts = Texts(languageTag.lowercase().startsWith("vi"))
    }

    /** Display name of a permission resource. */
    fun resource(p: String): String = when (p) {
        "camera" -> "camera"
        "album" -> if (vi) "thư viện ảnh" else "photo library"
        "location" -> if (vi) "vị trí" else "location"
        else -> p
    }

    /** As a purpose clause: "wants to take photos". */
    private fun purpose(p: String): String = when (p) {
        "camera" -> if (vi) "chụp ảnh hoặc quét mã" else "take photos or scan codes"
        "album" -> if (vi) "chọn hoặc lưu ảnh" else "choose or save photos"
        "location" -> if (vi) "biết vị trí của bạn khi đang mở" else "know your location while it is open"
        else -> p
    }

    /**
     * Both languages go through resource, so an unknown key such as "mic" appears raw, as in "…
     * needs access to your mic".
     */
    fun explainTitle(host: String, p: String): String =
        if (vi) "$host cần quyền truy cập ${resource(p)}" else "$host needs access to your ${resource(p)}"

    /**
     * Says why the permission is wanted and that the system dialog comes next.
     * Without a given reason, the resource's purpose clause is used.
     */
    fun explainBody(app: String, host: String, p: String, reason: String?): String =
        "\u201c$app\u201d ${reason ?: (if (vi) "muốn " + purpose(p) else "wants to " + purpose(p))}.\n\n" +
            if (vi) "Tiếp theo, hệ thống sẽ hỏi bạn có cho phép $host truy cập ${resource(p)} không."
            else "Next, the system will ask whether $host may access your ${resource(p)}."

    /**
     * This is a getter, not a stored value, so its text follows vi on every read. The same holds
     * for every label below.
     */
    val continueLabel: String get() = if (vi) "Tiếp tục" else "Continue"

    /**
     * Only English capitalises the resource, because there it opens the sentence: "photo library"
     * becomes "Photo library access is off". In Vietnamese the resource follows the word "Quyền",
     * so it is left unchanged.
     */
    fun blockedTitle(p: String): String =
        if (vi) "Quyền ${resource(p)} đang tắt"
        else "${resource(p).replaceFirstChar { it.uppercase() }} access is off"

    /**
     * app is quoted but host is not. host names whose Settings entry the user is told to change.
     */
    fun blockedBody(app: String, host: String, p: String): String =
        if (vi) "Để “$app” dùng được ${resource(p)}, hãy bật quyền này cho $host trong Cài đặt."
        else "To let “$app” use your ${resource(p)}, turn it on for $host in Settings."

    val notNowLabel: String get() = if (vi) "Để sau" else "Not Now"

    /**
     * Unlike blockedBody, this takes no host and names only the quoted app.
     */
    fun turnedOffBody(app: String, p: String): String =
        if (vi) "Bạn đã tắt quyền ${resource(p)} cho “$app”. Mở Cài đặt để bật lại."
        else "You turned off ${resource(p)} access for “$app”. Open Settings to turn it back on."

    val openSettingsLabel: String get() = if (vi) "Mở Cài đặt" else "Open Settings"

    fun consentTitle(app: String, p: String): String =
        if (vi) "Cho phép “$app” dùng ${resource(p)}?" else "Allow “$app” to use your ${resource(p)}?"

    /**
     * The reason (or the resource's purpose), followed by a note that the
     * choice can be changed later from the mini-app's menu.
     */
    fun consentBody(p: String, reason: String?): String =
        (reason ?: if (vi) "Mini-app muốn ${purpose(p)}." else "The mini-app wants to ${purpose(p)}.") +
            if (vi) "\nBạn có thể đổi lại bất cứ lúc nào trong menu ⋯ của mini-app."
            else "\nYou can change this any time from the mini-app’s ⋯ menu."

    val allowLabel: String get() = if (vi) "Cho phép" else "Allow"
    val dontAllowLabel: String get() = if (vi) "Không cho phép" else "Don’t Allow"

    // ── Sharing identity ─────────────────────────────────────────────────────
    val shareProfileTitle: String get() = if (vi) "Chia sẻ hồ sơ của bạn?" else "Share your profile?"

    /**
     * Unlike the consent texts, reason is not nullable here. An empty reason adds nothing, and any
     * other reason is appended after a blank line.
     */
    fun shareProfileBody(app: String, reason: String): String {
        val who = if (vi) "$app muốn biết tên và ảnh đại diện của bạn."
            else "$app would like your nickname and avatar."
        // The if expression is the right operand of +, so who is always kept and only the tail
        // depends on reason.
        return who + if (reason.isEmpty()) "" else "\n\n$reason"
    }

    /**
     * This when has no else, so it must cover every ContactKind. Adding a kind means adding a
     * branch here and in shareContactBody.
     */
    fun shareContactTitle(kind: ContactKind) = when (kind) {
        ContactKind.PHONE ->
            if (vi) "Chia sẻ số điện thoại?" else "Share your phone number?"
        ContactKind.EMAIL ->
            if (vi) "Chia sẻ email?" else "Share your email?"
    }

    /** Names the masked contact that would be shared. */
    fun shareContactBody(app: String, kind: ContactKind, masked: String): String =
        when (kind) {
            // masked is inserted exactly as passed. Nothing here hides any characters of the
            // contact.
            ContactKind.PHONE ->
                if (vi) "$app muốn biết số điện thoại $masked của bạn."
                else "$app would like the phone number $masked."
            ContactKind.EMAIL ->
                if (vi) "$app muốn biết email $masked của bạn."
                else "$app would like the email $masked."
        }

    /**
     * The title ends on "send you" with no object, and the app name is its only input.
     */
    fun subscribeTitle(app: String): String =
        if (vi) "$app muốn gửi cho bạn" else "$app would like to send you"

    val denyLabel: String get() = if (vi) "Từ chối" else "Deny"

    val okLabel: String get() = if (vi) "Đồng ý" else "OK"
    val cancelLabel: String get() = if (vi) "Huỷ" else "Cancel"

    val backHomeLabel: String get() = if (vi) "Về trang đầu" else "Back to home page"
    val permissionsLabel: String get() = if (vi) "Quyền truy cập" else "Permissions"
    /**
     * Uses the same words as permissionsLabel, with the app name and a middle dot in front.
     */
    fun permissionsTitle(app: String): String =
        if (vi) "$app · Quyền truy cập" else "$app · Permissions"
    val doneLabel: String get() = if (vi) "Xong" else "Done"

    // ── File transfers ───────────────────────────────────────────────────────
    val takePhotoLabel: String get() = if (vi) "Chụp ảnh" else "Take photo"
    val chooseFromAlbumLabel: String get() = if (vi) "Chọn từ thư viện" else "Choose from album"
    val chooseFileLabel: String get() = if (vi) "Chọn tập tin" else "Choose a file"
    val scanPrompt: String get() = if (vi) "Đưa mã QR hoặc mã vạch vào khung" else "Place a QR code or barcode in the frame"
    // ── The camera scanner ─────────────────────────────────────────────────────
    val scanTitle: String get() = if (vi) "Quét mã" else "Scan a code"
    val closeLabel: String get() = if (vi) "Đóng" else "Close"
    val torchLabel: String get() = if (vi) "Đèn pin" else "Flashlight"
    val scanFromImageLabel: String get() = if (vi) "Chọn ảnh" else "From photo"
    val noCodeInImage: String get() = if (vi) "Không tìm thấy mã trong ảnh này" else "No code found in this photo"
    val shareLabel: String get() = if (vi) "Chia sẻ" else "Share"
    val backLabel: String get() = if (vi) "Quay lại" else "Back"
    val imageLoadFailed: String get() = if (vi) "Không tải được ảnh" else "Couldn't load the image"

    // ── Downloads ─────────────────────────────────────────────────────────────
    val downloadsChannelName: String get() = if (vi) "Tải xuống" else "Downloads"
    /**
     * count is interpolated with plain Int formatting and no separators. The English wording uses
     * the plural "files" whatever the count.
     */
    fun downloadingTitle(count: Int): String =
        if (vi) "Đang tải $count tập tin" else "Downloading $count files"
    val downloadedText: String get() = if (vi) "Đã tải xong · Chạm để mở" else "Downloaded · Tap to open"

    // ── System notifications ──────────────────────────────────────────────────
    val notificationChannelName: String get() = if (vi) "Thông báo" else "Notifications"
}
