/*
 * Drives another brand of scale through its own native library, loaded from the resources
 * directory, and uses the shared serial library only to list ports. open tries __Open on each
 * listed port from last to first. On success it polls __GetWeight in a loop on the calling thread
 * and passes each string to the listener until close clears isStart. The nested callback
 * interfaces describe native callbacks that nothing here registers.
 */
package com.talvilia.elec.scales.wrapper

import com.talvilia.elec.scales.port.CNativeCommPort
import com.talvilia.logging.fsLogger
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.win32.StdCallLibrary
import java.io.File

/**
 * 大吉电子秤包装器
 */
internal class DjScaleWrapper : AbstractScaleWrapper() {
    /**
     * 是否正在运行
     */
    @Volatile
    override var isStart: Boolean = false

    /**
     * 电子秤的串口号
     */
    override var portName: String? = null

    companion object {
        private const val BAUD_RATE = 9600
    }

    override fun open(listener: ScaleListener?): Boolean {
        this.listener = listener
        return open()
    }

    /**
     * On success the call blocks in startTask until close. The value returned is false on every
     * path, and ScaleManager drops it.
     */
    override fun open(): Boolean {
        if (!isStart) {
            // 发现可用的大吉电子秤串口
            val availablePortName = searchDjScalePort()
            // The listener hears onOpened with null when no port answered.
            listener?.onOpened(availablePortName)
            if (availablePortName != null) {
                // 成功开启
                portName = availablePortName
                isStart = true

                // 开启数据读取线程
                startTask()
            }
        }
        return false
    }

    override fun setScaleListener(listener: ScaleListener?) {
        this.listener = listener
    }

    override fun close() {
        isStart = false
        // __Close is also called by searchDjScalePort after each port that fails to open.
        ScaleDll.instance.__Close()
    }

    /**
     * 开始读取数据
     */
    private fun startTask() {
        fsLogger.debug("[startTask]")
        // There is no delay between polls, so the loop runs as fast as __GetWeight returns. It
        // rechecks the volatile isStart on each turn.
        while (isStart) {
            val weight = ScaleDll.instance.__GetWeight()
            listener?.onObtain(weight)
        }
    }

    /**
     * 发现可用的串口
     *
     * @return 可用串口, 如果没找到则返回null
     */
    private fun searchDjScalePort(): String? {
        // 查找可用串口
        val availablePortJsonStr = CNativeCommPort.CommPort.instance.findAvailablePort()
        fsLogger.debug("DjScaleWrapper availablePortJsonStr:$availablePortJsonStr")
        // A null or empty port list makes fromJson return null, and this line then throws.
        val jsonArray: JsonArray = Gson().fromJson(availablePortJsonStr, JsonArray::class.java)
        for (index in jsonArray.size() - 1 downTo 0) {
            val portName = jsonArray[index].asString
            fsLogger.debug("DjScaleWrapper portName:$portName")
            // The first port whose __Open returns true is kept with no frame check, unlike the
            // other brand.
            if (ScaleDll.instance.__Open(portName, BAUD_RATE)) {
                return portName
            }
            close()
        }
        return null
    }

    private interface ScaleDll : Library {

        companion object {
            /**
             * Loaded on first use of instance, from libs/elec_scale under the
             * compose.application.resources.dir property.
             */
            val instance: ScaleDll =
                Native.load("${System.getProperty("compose.application.resources.dir")}${File.separator}libs${File.separator}elec_scale${File.separator}SensorDll.dll", ScaleDll::class.java)
        }

        /**
         * 设置回调函数
         * @param funcId 函数ID 称重信息-SENSORINFO，仪表信息-IS1INFO，设置应答-SETACK-仅支持复合秤使用
         * @param fun_ 函数指针，需为__stdcall回调
         */
        fun __SetCallBackFunc(funcId: String?, fun_: StdCallLibrary.StdCallCallback?)

        /**
         * 连接传感器
         * @param comname 连接时用语设置串口名称，如COM1
         * @param baudRate 波特率，连接时用于设置波特率
         *
         * returns true=成功，false=失败
         *
         * 例：
         * val ret = ScaleDll.instance.__Open("COM1", 9600)
         */
        fun __Open(comname: String?, baudRate: Int): Boolean

        /**
         * 关闭连接
         *
         * returns true=成功，false=失败
         * */
        fun __Close(): Boolean

        /**
         * 获取稳定重量
         * returns 重量信息
         */
        fun __GetWeight(): String

        /**
         * 置零
         * @param port 传0
         *
         * returns true=成功，false=失败
         */
        fun __Zero(port: String?): Boolean

        /**
         * 去皮
         * @param port 传0
         *
         * returns true=成功，false=失败
         */
        fun __Tare(port: String?): Boolean

        /**
         * 允许系统更新消息, 如果处理不及时死机
         */
        fun __DoEvents()

        /**
         * IS1INFO 回调函数申明
         */
        public interface IS1INFOCallback : StdCallLibrary.StdCallCallback {
            // Callback shape for the IS1INFO function id passed to __SetCallBackFunc.
            fun IS1Info(status: String?, sign: String?, value: String?, fUnit: String?, flag: Int)
        }

        interface SENSORINFOCallback : StdCallLibrary.StdCallCallback {
            fun SENSORINFO(
                value0: Double,
                value1: Double,
                value2: Double,
                value3: Int,
                value4: Int,
                value5: Int,
                value6: Int,
                value7: Int,
                value8: Int,
                value9: Int,
                flag: Int
            )
        }
    }
}
