/*
 * Lifecycle state passed with the appId to DwsPlatformEventHandler.onMiniProgramStateChange.
 */
package com.obrerio.android.application.host

enum class MiniProgramState { STARTED, FOREGROUND, BACKGROUND, CLOSED }
