/*
 * Base type for the scale brand wrappers. Subclasses report a port name and a running flag, open a
 * blocking read, and push weights to the ScaleListener held in the protected listener field. They
 * keep the latest reading in lastWeight.
 */
package com.talvilia.elec.scales.wrapper

/**
 * 电子秤包装器
 */
abstract class AbstractScaleWrapper {

    /**
     * 是否正在运行
     */
    abstract val isStart: Boolean

    /**
     * 电子秤的串口号
     */
    abstract val portName: String?

    /**
     * 开始监听
     */
    abstract fun open(): Boolean

    /**
     * 开始监听
     *
     * @param listener 重量监听器
     */
    abstract fun open(listener: ScaleListener?): Boolean

    /**
     * 设置监听器
     *
     * @param listener 重量监听器
     */
    abstract fun setScaleListener(listener: ScaleListener?)

    /**
     * 结束监听
     */
    abstract fun close()

    public interface ScaleListener {
        public fun onOpened(portName: String?)
        public fun onObtain(weight: String?)
    }

    protected var listener: ScaleListener? = null

    /**
     * 最近一次获取的重量
     */
    protected var lastWeight: String? = null
}
