package com.talvilia.elec.scales

import com.talvilia.elec.scales.wrapper.AbstractScaleWrapper
import kotlin.system.exitProcess

/**
 * Does the host program's part: listens, opens the scale of the brand given (DH or DJ) for a few
 * seconds, then closes it.
 */
fun main(args: Array<String>) {
    ScaleManager.addScaleListener(object : AbstractScaleWrapper.ScaleListener {
        override fun onOpened(portName: String?) = println("onOpened: $portName")

        override fun onObtain(weight: String?) = println("onObtain: $weight")
    })
    // The DH brand is used when no argument is given. An unknown name makes valueOf throw.
    ScaleManager.init(ScaleGrand.valueOf(args.firstOrNull() ?: "DH"))
    // open returns at once. The sleep gives the worker time to find the port and stream weights.
    ScaleManager.open()
    Thread.sleep(3000)
    println("isConnected: ${ScaleManager.isConnected()}")
    ScaleManager.close()
    // ScaleManager's worker thread keeps the JVM alive, so the host ends the process itself.
    exitProcess(0)
}
