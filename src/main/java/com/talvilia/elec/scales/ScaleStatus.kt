/*
 * Connection states of a scale: connected with data, disconnected, connected without data, or
 * unknown.
 */
package com.talvilia.elec.scales

enum class ScaleStatus {
    /**
     * 已连接，并且接收到数据
     */
    CONNECT_STATUS_CONNECT,

    /**
     * 未连接
     */
    CONNECT_STATUS_DISCONNECT,

    /**
     * 连接上，未接收到数据
     */
    CONNECT_STATUS_CONNECT_NO_DATA,
    /**
     * 未知
     */
    CONNECT_STATUS_UNKNOWN,
}
