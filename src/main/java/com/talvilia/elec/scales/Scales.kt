package com.talvilia.elec.scales

/**
 * 打开电子秤，由各平台实现
 */
expect fun openScale(scaleBrand: String)

/**
 * 关闭电子秤，由各平台实现
 */
expect fun closeScale(scaleBrand: String)
