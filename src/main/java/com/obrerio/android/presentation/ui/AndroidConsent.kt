/*
 * Turns each consent question from the port into a suspending AlertDialog on the activity from
 * tracker, and the answer comes from the button the user taps. Most yes/no questions go through
 * confirm, which returns true only when the positive button is tapped. The subscription and
 * permission-settings dialogs build a vertical list of CheckBox or Switch views whose listeners
 * write into a local map, and that map is read once ask returns. confirmLogin answers without
 * showing anything. All visible text comes from texts, so the labels follow the language supplier
 * passed to DialogHost.
 */
package com.obrerio.android.presentation.ui

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import com.obrerio.android.application.port.ConsentPort
import com.obrerio.android.domain.catalog.AppInfo
import com.obrerio.android.domain.identity.AccountInfo
import com.obrerio.android.domain.identity.ContactKind
import com.obrerio.android.domain.identity.MessageTemplateInfo
import com.obrerio.android.domain.permission.PermissionState
import com.obrerio.android.presentation.ActivityTracker

class AndroidConsent(
    tracker: ActivityTracker,
    private val hostName: () -> String,
    language: () -> String,
) : DialogHost(tracker, language), ConsentPort {

    /**
     * Falls back to appId when the app has no display name, so titles and bodies never show a
     * missing name.
     */
    private fun name(app: AppInfo) = app.name ?: app.appId

    override suspend fun confirmPermission(app: AppInfo, permission: String, reason: String?) =
        confirm(
            texts.consentTitle(name(app), permission),
            texts.consentBody(permission, reason),
            texts.dontAllowLabel,
            texts.allowLabel,
        )

    override suspend fun permissionTurnedOff(app: AppInfo, permission: String) =
        confirm(
            texts.blockedTitle(permission),
            texts.turnedOffBody(name(app), permission),
            texts.notNowLabel,
            texts.openSettingsLabel,
        )

    override suspend fun systemPermissionBlocked(app: AppInfo, permission: String) =
        confirm(
            texts.blockedTitle(permission),
            texts.blockedBody(name(app), hostName(), permission),
            texts.notNowLabel,
            texts.openSettingsLabel,
        )

    override suspend fun explainSystemPermission(app: AppInfo, permission: String, reason: String?) {
        // The dialog has a single button and the result is Unit, so this call only waits for the
        // user to acknowledge before the caller goes on.
        ask(Unit) { activity, resume ->
            AlertDialog.Builder(themed(activity))
                .setTitle(texts.explainTitle(hostName(), permission))
                .setMessage(texts.explainBody(name(app), hostName(), permission, reason))
                .setPositiveButton(texts.continueLabel) { _, _ -> resume(Unit) }
                .create()
        }
    }

    /**
     * No dialog is shown, and every login request is approved.
     */
    override suspend fun confirmLogin(app: AppInfo) = true

    override suspend fun confirmUserProfile(app: AppInfo, account: AccountInfo, reason: String) =
        confirm(
            texts.shareProfileTitle,
            texts.shareProfileBody(name(app), reason),
            texts.denyLabel,
            texts.allowLabel,
        )

    override suspend fun confirmContact(app: AppInfo, kind: ContactKind, masked: String) =
        confirm(
            texts.shareContactTitle(kind),
            texts.shareContactBody(name(app), kind, masked),
            texts.denyLabel,
            texts.allowLabel,
        )

    override suspend fun confirmSubscribe(
        app: AppInfo,
        templates: List<MessageTemplateInfo>,
    ): Map<String, Boolean> {
        // Every template starts opted in to match the pre-checked boxes, and each checkbox
        // listener overwrites its own entry as the user toggles it.
        val choices = templates.associate { it.templateId to true }.toMutableMap()
        val accepted = ask(false) { activity, resume ->
            val ctx = themed(activity)
            val box = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(activity, 20), dp(activity, 10), dp(activity, 20), 0)
            }
            templates.forEach { template ->
                box.addView(CheckBox(ctx).apply {
                    // The description goes on a second line when present; for example, title
                    // "News" with description "Weekly" shows "News\nWeekly".
                    text = template.description?.let { "${template.title}\n$it" } ?: template.title
                    isChecked = true
                    setOnCheckedChangeListener { _, on -> choices[template.templateId] = on }
                })
            }
            AlertDialog.Builder(ctx)
                .setTitle(texts.subscribeTitle(name(app)))
                .setView(box)
                .setPositiveButton(texts.allowLabel) { _, _ -> resume(true) }
                .setNegativeButton(texts.notNowLabel) { _, _ -> resume(false) }
                .create()
        }
        // The user's ticks count only when resume(true) came from the Allow button; any other
        // result maps every template to false, whatever boxes were left checked.
        return if (accepted) choices else templates.associate { it.templateId to false }
    }

    // Returns null when the user left every switch as it was.
    override suspend fun permissionSettings(
        app: AppInfo,
        current: Map<String, PermissionState>,
    ): Map<String, Boolean>? {
        // Only GRANTED shows as on; every other PermissionState starts with its switch off.
        val states = current.mapValues { it.value == PermissionState.GRANTED }
        // drafts is a separate mutable copy, so states stays the untouched baseline for the
        // comparison after the dialog closes.
        val drafts = states.toMutableMap()
        ask(Unit) { activity, resume ->
            val ctx = themed(activity)
            val box = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(activity, 20), dp(activity, 10), dp(activity, 20), 0)
            }
            current.keys.forEach { key ->
                box.addView(Switch(ctx).apply {
                    // Only the first character is uppercased; for example, a resource text
                    // "camera" becomes the label "Camera".
                    text = texts.resource(key).replaceFirstChar { it.uppercase() }
                    // getValue cannot fail here, because drafts holds exactly the keys of current.
                    isChecked = drafts.getValue(key)
                    textSize = 16f
                    setPadding(0, dp(activity, 10), 0, dp(activity, 10))
                    setOnCheckedChangeListener { _, on -> drafts[key] = on }
                })
            }
            AlertDialog.Builder(ctx)
                .setTitle(texts.permissionsTitle(name(app)))
                .setView(box)
                .setPositiveButton(texts.doneLabel) { _, _ -> resume(Unit) }
                .create()
        }
        // Map equality compares entries, so turning a switch off and back on still returns null.
        // Otherwise the whole map is returned, unchanged keys included.
        return if (drafts == states) null else drafts
    }

    /**
     * The negative button resumes with false and the positive button with true; false is also the
     * value handed to ask alongside the builder.
     */
    private suspend fun confirm(title: String, body: String, no: String, yes: String) =
        ask(false) { activity, resume ->
            AlertDialog.Builder(themed(activity))
                .setTitle(title)
                .setMessage(body)
                .setNegativeButton(no) { _, _ -> resume(false) }
                .setPositiveButton(yes) { _, _ -> resume(true) }
                .create()
        }
}
