/*
 * Serializes switching the running mini-app behind one Mutex, publishing progress through a
 * StateFlow and recording the requested app id in entry. restart stops every mini-app through the
 * dws provider and then opens the id via the repository, resume opens without stopping, and
 * closeAll only stops and clears entry. Each operation first sets the state to Opening, and open's
 * Either result is then folded into Opened or Failed.
 */
package com.valmerix.ops.features.launcher

import com.valmerix.ops.features.miniapps.domain.MiniAppRepository
import com.obrerio.android.DwsAndroid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * 把 mini-app 的打开/关闭收口到一个显式的状态机。
 *
 * 所有打开/关闭操作都经过同一把锁串行执行，同一时刻只有一个操作在进行。
 *
 * 状态：
 *  - [State.Opening]：初始值，或某次打开/关闭正在进行中
 *  - [State.Opened]：上一次打开成功
 *  - [State.Failed]：上一次打开失败，状态可以被新的打开覆写
 */
class MainLauncher(
    private val miniApps: MiniAppRepository,
    private val dws: () -> DwsAndroid,
) {

    private val _state = MutableStateFlow<State>(State.Opening)

    /** 只读状态，收集后就能拿到当前的状态。 */
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Set to the requested id before the open runs, so it keeps that id even when the open fails;
     * null initially and after closeAll.
     */
    var entry: String? = null
        private set

    sealed interface State {
        /** 初始值，或正在打开 */
        data object Opening : State

        /** 上一次打开是成功的 */
        data object Opened : State

        /** 上一次打开失败，message 是错误摘要 */
        data class Failed(val message: String) : State
    }

    private val opening = Mutex()

    /**
     * 先停止所有 mini-app，再打开 [appId]。
     *
     * 同一时刻只允许一个操作真正执行，后续调用会等待锁释放后再执行。
     */
    suspend fun restart(appId: String) {
        opening.lock()
        try {
            entry = appId
            _state.value = State.Opening
            dws().stopAllMiniApp()
            // A Left becomes Failed carrying its message and a Right becomes Opened; the open
            // starts only after stopAllMiniApp returns.
            _state.value = miniApps.open(appId).fold(
                ifLeft = { State.Failed(it.message) },
                ifRight = { State.Opened },
            )
        } finally {
            // Unlocking in finally means an exception from the stop or the open still releases the
            // lock for waiting callers.
            opening.unlock()
        }
    }

    /**
     * 关闭所有 miniApp，并清空 entry
     */
    suspend fun closeAll() {
        opening.lock()
        try {
            entry = null
            _state.value = State.Opening
            // Nothing sets the state after this, so once closeAll returns it stays Opening until
            // the next restart or resume.
            dws().stopAllMiniApp()
        } finally {
            opening.unlock()
        }
    }

    /**
     * 不停止已有的 mini-app，直接打开 [appId]。
     */
    suspend fun resume(appId: String) {
        opening.lock()
        try {
            entry = appId
            _state.value = State.Opening
            _state.value = miniApps.open(appId).fold(
                ifLeft = { State.Failed(it.message) },
                ifRight = { State.Opened },
            )
        } finally {
            opening.unlock()
        }
    }
}
