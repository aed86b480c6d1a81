package com.talvilia.elec.scales

import com.talvilia.elec.scales.wrapper.AbstractScaleWrapper
import com.talvilia.elec.scales.wrapper.AbstractScaleWrapper.ScaleListener
import com.talvilia.elec.scales.wrapper.DhScaleWrapper
import com.talvilia.elec.scales.wrapper.DjScaleWrapper
import com.talvilia.logging.fsLogger
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

object ScaleManager {

    var grand: ScaleGrand? = null
        private set

    private var currentScale: AbstractScaleWrapper? = null

    // Scale operations run on a single dedicated thread
    private val coroutineScope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    fun init(grand: ScaleGrand) {
        if (currentScale != null) {
            // Same brand already loaded: keep the existing wrapper rather than replacing it with a
            // new instance.
            if (grand == ScaleGrand.DJ && currentScale is DjScaleWrapper) return
            if (grand == ScaleGrand.DH && currentScale is DhScaleWrapper) return
        }
        this.grand = grand
        val scale = when (grand) {
            ScaleGrand.DJ -> DjScaleWrapper()
            ScaleGrand.DH -> DhScaleWrapper()
        }
        currentScale = scale
    }

    fun isConnected(): Boolean {
        // True only when the current wrapper has a non-empty port name; no scale gives false.
        return !currentScale?.portName.isNullOrEmpty()
    }

    fun open(): Boolean {
        if (grand == null) return false
        val scale = currentScale ?: return false
        // Refuses a second open while the current wrapper reports it is started; returns true only
        // when the open was queued.
        if (scale.isStart) return false
        // Returns before the open completes; success is reported later through onOpened.
        coroutineScope.launch {
            scale.open(internalListener)
        }
        return true
    }

    fun close() {
        currentScale?.close()
        // Dropping the wrapper means open fails until init is called again, although grand keeps
        // its last value.
        currentScale = null
    }

    /// ---------- scale listener -------------

    internal val internalListener = object : ScaleListener {

        override fun onOpened(portName: String) {
            notifyOnStarted(portName)
        }

        override fun onObtain(weight: String) {
            notifyOnObtain(weight)
        }

    }

    private val listeners = mutableSetOf<ScaleListener>()
    /**
     * Snapshot rebuilt on every add or remove, so notify loops iterate a stable copy even if a
     * listener adds or removes during a callback.
     */
    private var listenerArr = arrayOf<ScaleListener>()

    fun addScaleListener(listener: ScaleListener) {
        fsLogger.debug("addScaleListener: listener = $listener")
        if (listeners.add(listener)) {
            listenerArr = listeners.toTypedArray()
        }
    }

    fun removeScaleListener(listener: ScaleListener) {
        fsLogger.debug("removeScaleListener: listener = $listener")
        if (listeners.remove(listener)) {
            listenerArr = listeners.toTypedArray()
        }
    }

    private fun notifyOnStarted(portName: String) {
        for (item in listenerArr) item.onOpened(portName)
    }

    private fun notifyOnObtain(weight: String) {
        for (item in listenerArr) item.onObtain(weight)
    }

    /// ---------- scale listener -------------

}
