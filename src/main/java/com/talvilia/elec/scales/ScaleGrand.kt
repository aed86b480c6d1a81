package com.talvilia.elec.scales

/**
 * 电子秤品牌
 */
enum class ScaleGrand {
    /**
     * 大华电子秤
     */
    DH,

    /**
     * 大吉电子秤
     */
    DJ
}
