package com.talvilia.elec.scales.port

import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File

/**
 * JNA bindings for the native serial-port library. It is loaded from the libs folder under the
 * Compose resources directory.
 */
internal class CNativeCommPort {
    /**
     * The library is loaded the first time instance is read. If the path or library is missing,
     * that first read throws.
     */
    interface CommPort : Library {
        companion object {
            val instance: CommPort =
                Native.load("${System.getProperty("compose.application.resources.dir")}${File.separator}libs${File.separator}commport_lib.dll", CommPort::class.java)
        }

        /**
         * 查询设备可用的串口
         *
         * @return json格式的串口数组
         * 例：["COM1", "COM2"]
         */
        fun findAvailablePort(): String?

        /**
         * 打开串口
         *
         * @param portName 串口名称
         * @param baudRate 波特率
         */
        fun init(portName: String?, baudRate: Int): Int

        /**
         * 向设备发送数据，数据由上层自定义
         *
         * @param writeBuff 待写入数据
         * |example|
         * |val len = CNativeCommPort.CommPort.instance.sendData(byteArrayOf(0x01, 0x02, 0x03, 0x04))|
         */
        fun sendData(writeBuff: ByteArray?): Int

        /**
         * 从设备接收数据
         *
         * @param readBuff 读入的数据
         * @return 实际读取的数据长度
         * |example|
         * |val readBuff = ByteArray(10)\nval len = CNativeCommPort.CommPort.instance.receiveData(readBuff)\nIntellij.logger.debug(len.toString())\nIntellij.logger.debug(toHexString(bytes))|
         */
        fun receiveData(readBuff: ByteArray?): Int

        /**
         * 关闭串口
         */
        fun close()
    }
}
