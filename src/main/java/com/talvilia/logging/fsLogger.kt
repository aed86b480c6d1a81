package com.talvilia.logging

import org.slf4j.LoggerFactory

/**
 * The module's debug logger. Each message is handed on to SLF4J.
 */
object fsLogger {
    private val logger = LoggerFactory.getLogger("fsLogger")

    /**
     * SLF4J drops the message unless the logger named fsLogger is enabled at debug level.
     */
    fun debug(message: String?) = logger.debug(message)
}
