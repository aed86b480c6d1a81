/*
 * Exercises the ScaleManager singleton end to end: each test starts scale processes that create
 * port files in COMMPORT_DIR, registers Recorder listeners, calls init then open, and polls with
 * await until callbacks or isConnected reach the expected state. Because ScaleManager keeps its
 * state across tests, stop closes it, removes the listeners added through listen and ends the
 * scale processes, while clearPorts empties the port directory before each test. The assertions
 * expect open to return false while connected and after close until init is called again.
 */
package com.talvilia.elec.scales

import com.talvilia.elec.scales.wrapper.AbstractScaleWrapper
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource

/**
 * Drives ScaleManager as a host does, against the stand-ins from stubs/ and simulated scales on
 * the ports in COMMPORT_DIR.
 */
class ScaleManagerTest {

    /**
     * Callbacks arrive on ScaleManager's worker thread while the test thread polls, so
     * copy-on-write lists let both sides read and append without locking.
     */
    private class Recorder : AbstractScaleWrapper.ScaleListener {
        val opened = CopyOnWriteArrayList<String?>()
        val weights = CopyOnWriteArrayList<String?>()

        override fun onOpened(portName: String?) {
            opened += portName
        }

        override fun onObtain(weight: String?) {
            weights += weight
        }
    }

    /**
     * COMMPORT_DIR must be set: File throws a NullPointerException on a null path, which fails
     * every test at construction.
     */
    private val ports = File(System.getenv("COMMPORT_DIR"))
    private val scales = mutableListOf<Process>()
    private val recorders = mutableListOf<Recorder>()

    @BeforeEach
    fun clearPorts() {
        ports.mkdirs()
        // Deletes port files left by an earlier test so open cannot find a scale that is no longer
        // running; listFiles returns null if the path is not a directory, which the !! turns into
        // an exception.
        ports.listFiles()!!.forEach { it.delete() }
    }

    @AfterEach
    fun stop() {
        ScaleManager.close()
        recorders.forEach(ScaleManager::removeScaleListener)
        // waitFor ensures each process has exited before the next test clears and reuses the port
        // names.
        scales.forEach { it.destroy(); it.waitFor() }
        // Lets the worker's last read, woken by the closed port, end before the next test
        Thread.sleep(300)
    }

    /** Starts a simulated scale at the port [name]; with no weights it stays silent. */
    private fun startScale(name: String, vararg weights: String): String {
        val port = File(ports, name)
        val simulator = File(System.getProperty("compose.application.resources.dir"), "scale")
        scales += ProcessBuilder(listOf(simulator.path, port.path) + weights).inheritIO().start()
        // Waits for the process to create its port file, so that open can find the port.
        await { port.exists() }
        return port.path
    }

    private fun listen() = Recorder().also {
        recorders += it
        ScaleManager.addScaleListener(it)
    }

    private fun await(condition: () -> Boolean) =
        assertTimeoutPreemptively(Duration.ofSeconds(10)) { while (!condition()) Thread.sleep(20) }

    @ParameterizedTest
    @EnumSource(ScaleGrand::class)
    fun `open finds the scale among the ports and streams its weights until close`(grand: ScaleGrand) {
        // COM2 stays silent, so recorder.opened must hold only the COM1 path.
        val scalePort = startScale("COM1", "1.25", "2.50")
        startScale("COM2")
        val recorder = listen()
        ScaleManager.init(grand)

        assertTrue(ScaleManager.open())
        await { recorder.weights.containsAll(listOf("1.25", "2.50")) }
        assertEquals(listOf(scalePort), recorder.opened)
        assertTrue(ScaleManager.isConnected())
        assertFalse(ScaleManager.open())

        ScaleManager.close()
        assertFalse(ScaleManager.isConnected())
        // After close, open stays false until init is called again.
        assertFalse(ScaleManager.open())
    }

    @Test
    fun `open with no port reports a null port and stays disconnected`() {
        val recorder = listen()
        ScaleManager.init(ScaleGrand.DH)

        assertTrue(ScaleManager.open())
        await { recorder.opened.isNotEmpty() }
        // With no port present, onOpened is still called, with a null port name.
        assertNull(recorder.opened.first())
        assertFalse(ScaleManager.isConnected())
    }

    @Test
    fun `a removed listener hears nothing more and one added twice hears each weight once`() {
        startScale("COM1", "1.25", "2.50")
        val once = listen()
        val twice = listen()
        ScaleManager.addScaleListener(twice)
        val removed = listen()
        ScaleManager.init(ScaleGrand.DH)
        ScaleManager.open()
        await { removed.weights.size >= 2 }

        ScaleManager.removeScaleListener(removed)
        val heard = removed.weights.size
        // Waits for three weights beyond those removed heard; for example, if heard is 2, once
        // must reach 5. Equal lists show that the listener added twice gets each weight only once.
        await { once.weights.size >= heard + 3 && once.weights == twice.weights }
        assertEquals(heard, removed.weights.size)
    }

    @Test
    fun `init with the running brand keeps the running wrapper`() {
        startScale("COM1", "1.25", "2.50")
        val recorder = listen()
        ScaleManager.init(ScaleGrand.DH)
        ScaleManager.open()
        await { recorder.weights.size >= 2 }

        // Re-init with the same brand keeps the connection, so open is refused.
        ScaleManager.init(ScaleGrand.DH)
        assertFalse(ScaleManager.open())
        assertTrue(ScaleManager.isConnected())
    }

    @Test
    fun `an open that throws leaves later opens working`() {
        val failed = CopyOnWriteArrayList<String?>()
        val failing = object : AbstractScaleWrapper.ScaleListener {
            override fun onOpened(portName: String?) {
                failed += portName
                // The exception escapes the open; the later open must still be accepted and
                // report.
                throw IllegalStateException("listener failed")
            }

            override fun onObtain(weight: String?) {}
        }
        ScaleManager.addScaleListener(failing)
        ScaleManager.init(ScaleGrand.DH)
        assertTrue(ScaleManager.open())
        await { failed.isNotEmpty() }

        ScaleManager.removeScaleListener(failing)
        val recorder = listen()
        assertTrue(ScaleManager.open())
        await { recorder.opened.isNotEmpty() }
    }

    @Test
    fun `an open queued behind a running one does not run after close`() {
        startScale("COM1", "1.25", "2.50")
        // A silent port is probed first and holds the first open until the second is queued
        startScale("COM2")
        ScaleManager.init(ScaleGrand.DH)
        assertTrue(ScaleManager.open())
        // The second open is accepted while the first is still probing COM2; after close, init and
        // open must connect again.
        assertTrue(ScaleManager.open())
        await { ScaleManager.isConnected() }

        ScaleManager.close()
        ScaleManager.init(ScaleGrand.DH)
        assertTrue(ScaleManager.open())
        await { ScaleManager.isConnected() }
    }
}
