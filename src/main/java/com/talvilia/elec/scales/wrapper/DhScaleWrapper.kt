/*
 * Drives one brand of scale over the native serial port library. open searches the listed ports
 * from last to first and accepts the first one that answers with a frame holding line feed and
 * carriage return at offsets 20 and 21. It then loops on the calling thread, reading 64-byte
 * frames until close clears isStart. The first five bytes of each frame, trimmed, become
 * lastWeight and go to the listener.
 */
package com.talvilia.elec.scales.wrapper

import com.talvilia.elec.scales.port.CNativeCommPort
import com.talvilia.logging.fsLogger
import com.google.gson.Gson
import com.google.gson.JsonArray
import java.util.Arrays

/**
 * 大华电子秤包装器
 */
internal class DhScaleWrapper : AbstractScaleWrapper() {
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
        super.listener = listener
        return open()
    }

    /**
     * Blocks while the read loop runs. Once close sets isStart to false the loop ends and isStart
     * is returned, so an open that found a port returns false after close.
     */
    override fun open(): Boolean {
        if (!isStart) {
            // 发现可用的大华电子秤串口
            val availablePortName = searchDhScalePort()
            listener?.onOpened(availablePortName)
            if (availablePortName != null) {
                // 成功开启
                portName = availablePortName
                isStart = true
                // 开启数据读取线程
                startTask()
                return isStart
            } else {
                // 开启失败
                listener?.onOpened(portName)
                return false
            }
        }
        return false
    }

    /**
     * 发现可用的大华电子秤串口
     *
     * @return 可用串口, 如果没找到则返回null
     */
    private fun searchDhScalePort(): String? {
        // 查找可用串口
        val availablePortJsonStr = CNativeCommPort.CommPort.instance.findAvailablePort()
        fsLogger.debug("DhScaleWrapper availablePortJsonStr:$availablePortJsonStr")
        // 逐个确认串口是否为电子秤指定的协议
        val jsonArray: JsonArray = Gson().fromJson(availablePortJsonStr, JsonArray::class.java)
        // Ports are tried from the last entry to the first. A null or empty JSON result makes
        // fromJson return null and the line above throws.
        for (index in jsonArray.size() - 1 downTo 0) {
            val portName = jsonArray[index].asString
            fsLogger.debug("DhScaleWrapper portName:$portName")
            if (checkDhScalePort(portName)) {
                return portName
            }
            // A rejected port is closed and isStart is cleared before the next port is tried.
            close()
        }
        return null
    }

    /**
     * 测试当前串口是否为指定形式的大华电子秤
     *
     * @param portName 串口号
     * @return 是否为大华电子秤串口
     */
    private fun checkDhScalePort(portName: String): Boolean {
        val resultCode = CNativeCommPort.CommPort.instance.init(portName, BAUD_RATE)
        fsLogger.debug("resultCode = $resultCode")
        // Only a result code of 1 counts as an opened port.
        if (resultCode != 1) return false
        val readBuff = ByteArray(126)
        val result = CNativeCommPort.CommPort.instance.receiveData(readBuff)
        fsLogger.debug(result.toString())
        try {
            if (readBuff[20] == 0x0A.toByte() && readBuff[21] == 0x0D.toByte()) {
                fsLogger.debug("协议结尾码符合")
                // The weight in the probe frame reaches the listener before the port is accepted.
                analysisProtocol(readBuff)
            } else {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            fsLogger.debug(e.message)
        }
        return true
    }

    /**
     * 开始读取数据
     */
    private fun startTask() {
        // 根据实际数据长度考虑缓存大小
        val readBuff = ByteArray(64)
        while (isStart) {
            CNativeCommPort.CommPort.instance.receiveData(readBuff)
            analysisProtocol(readBuff)
            // 清除没使用的数据，避免数组下次取数时重复使用
            Arrays.fill(readBuff, 0.toByte())
        }
    }

    /**
     * 解析协议
     *
     * @param readBuff 读入的数据
     */
    private fun analysisProtocol(readBuff: ByteArray) {
        // Example: the bytes " 1.25" give "1.25". A buffer left all zero by the fill below gives
        // an empty string, since trim drops every char at or below space.
        val weight = String(readBuff, 0, 5)
        lastWeight = weight.trim { it <= ' ' }
        listener?.onObtain(lastWeight)

    }

    override fun setScaleListener(listener: ScaleListener?) {
        this.listener = listener
        // 让新设置的监听器立即获得最近一次的重量
        if (lastWeight != null) {
            listener?.onObtain(lastWeight)
        }
    }

    override fun close() {
        // Clearing isStart first lets the read loop stop after its current receiveData call
        // returns.
        isStart = false
        CNativeCommPort.CommPort.instance.close()
    }
}
