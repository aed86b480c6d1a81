package com.talvilia.elec.scales

import com.talvilia.elec.scales.wrapper.AbstractScaleWrapper
import com.talvilia.elec.scales.wrapper.DhScaleWrapper
import com.talvilia.elec.scales.wrapper.DjScaleWrapper
import com.talvilia.logging.fsLogger
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

/**
 * 电子秤管理器
 */
object ScaleManager {

    /**
     * 电子秤品牌
     */
    var grand: ScaleGrand? = null
        /**
         * Only init writes this, so a non-null value means init has run at least once. close
         * clears the wrapper but leaves the brand set.
         */
        private set

    /**
     * 当前正在使用的电子秤
     */
    @Volatile
    private var currentScale: AbstractScaleWrapper? = null

    /**
     * A single worker thread runs each wrapper's blocking open and read loop, so open returns to
     * the caller at once. A second open waits until the first loop ends. An open that throws
     * does not cancel the scope, so later opens still run.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    /**
     * 内部对电子秤监听，用来中转多个监听器
     */
    private val internalListener: AbstractScaleWrapper.ScaleListener =
        object : AbstractScaleWrapper.ScaleListener {
            // Forwards to every registered listener. It may fire twice on one open, and with a
            // null port name when no scale is found.
            override fun onOpened(portName: String?) {
                notifyOnStarted(portName)
            }

            override fun onObtain(weight: String?) {
                notifyOnObtain(weight)
            }
        }

    /**
     * The set removes duplicates. Listeners are called from the snapshot array below, not from
     * this set.
     */
    private val listeners: MutableSet<AbstractScaleWrapper.ScaleListener> = mutableSetOf()
    /**
     * This array is replaced on each change, never edited in place. A callback on the worker
     * thread can iterate it while another thread adds or removes a listener.
     */
    @Volatile
    private var listenerArr: Array<AbstractScaleWrapper.ScaleListener> = arrayOf()

    /**
     * 初始化电子秤管理器
     * @param grand [ScaleGrand] 电子秤品牌
     */
    fun init(grand: ScaleGrand) {
        if (currentScale != null) {
            // Same brand already loaded: keep the existing wrapper rather than replacing it with a
            // new instance.
            if (grand == ScaleGrand.DJ && currentScale is DjScaleWrapper) return
            if (grand == ScaleGrand.DH && currentScale is DhScaleWrapper) return
        }
        this.grand = grand
        // Calling init with another brand replaces the wrapper without closing the old one, so a
        // running read loop keeps going.
        currentScale = when (grand) {
            ScaleGrand.DJ -> DjScaleWrapper()
            ScaleGrand.DH -> DhScaleWrapper()
        }
    }

    /**
     * 当前电子秤是否已连接
     */
    fun isConnected(): Boolean = !currentScale?.portName.isNullOrEmpty()

    /**
     * 打开电子秤
     *
     * @return 成功返回true，失败返回false
     */
    fun open(): Boolean {
        // Returns false until init has run, and also after close, which sets currentScale to null.
        if (grand == null || currentScale == null) return false
        return currentScale?.let { currentScale ->
            if (currentScale.isStart) return false
            coroutineScope.launch {
                // The Boolean result is dropped. Callers learn the outcome only through onOpened.
                // An open queued behind a running one is skipped once close or init has replaced
                // this wrapper.
                if (currentScale === this@ScaleManager.currentScale) currentScale.open(internalListener)
            }
            return true
        } ?: false
    }

    /**
     * 关闭电子秤
     */
    fun close() {
        // Setting isStart to false stops the worker's read loop on its next pass. After this, init
        // must be called again before open.
        currentScale?.close()
        currentScale = null
    }

    /**
     * 添加电子秤监听器
     *
     * @param listener 电子秤的重量变化监听器
     */
    @Synchronized
    fun addScaleListener(listener: AbstractScaleWrapper.ScaleListener) {
        fsLogger.debug("addScaleListener: listener = $listener")
        // Rebuilds the snapshot only when the set actually changed.
        if (listeners.add(listener)) {
            listenerArr = listeners.toTypedArray()
        }
    }

    /**
     * 移除电子秤监听器
     *
     * @param listener 电子秤的重量变化监听器
     */
    @Synchronized
    fun removeScaleListener(listener: AbstractScaleWrapper.ScaleListener) {
        fsLogger.debug("removeScaleListener: listener = $listener")
        if (listeners.remove(listener)) {
            listenerArr = listeners.toTypedArray()
        }
    }

    private fun notifyOnStarted(portName: String?) {
        for (listener in listenerArr) {
            listener.onOpened(portName)
        }
    }

    private fun notifyOnObtain(weight: String?) {
        for (listener in listenerArr) {
            listener.onObtain(weight)
        }
    }
}
