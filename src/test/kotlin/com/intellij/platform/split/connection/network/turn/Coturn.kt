/*
 * Starts a local coturn server for tests and waits until its log shows that it is ready. start
 * picks a free UDP port and keeps the user database, pid file and log in a temporary directory.
 * close stops the process, forces it to stop after 5 s, and deletes the directory.
 */
package com.intellij.platform.split.connection.network.turn

import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/** A coturn `turnserver` on a free port of 127.0.0.1 with a temporary user database; [close] stops it by its pid. */
class Coturn private constructor(val address: InetSocketAddress, private val process: Process, private val dir: File) : AutoCloseable {
  val user = "alice"
  val password = "s3cret"

  override fun close() {
    // ProcessHandle.of is empty when no process has that pid, so destroy is sent only to a live
    // one.
    ProcessHandle.of(process.pid()).ifPresent { it.destroy() }
    if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    dir.deleteRecursively()
  }

  companion object {
    /**
     * staleNonceSeconds is passed as --stale-nonce, so a test can make nonces expire quickly.
     */
    fun start(staleNonceSeconds: Int = 600): Coturn {
      val loopback = InetAddress.getByName("127.0.0.1")
      // The port is found by binding a UDP socket and releasing it at once.
      val port = DatagramSocket(0, loopback).use { it.localPort }
      val dir = Files.createTempDirectory("coturn").toFile()
      val log = File(dir, "log")
      // Standard error is merged into the log file, so startup errors also land in the file being
      // polled.
      val process = ProcessBuilder(
        "turnserver", "-n", "--listening-ip=127.0.0.1", "--relay-ip=127.0.0.1", "--listening-port=$port",
        "--lt-cred-mech", "--user=alice:s3cret", "--realm=turn.test", "--allow-loopback-peers", "--no-multicast-peers",
        "--no-tls", "--no-dtls", "--no-tcp", "--no-cli", "--stale-nonce=$staleNonceSeconds",
        "--userdb=$dir/turndb", "--pidfile=$dir/pid", "--log-file=stdout", "--simple-log",
      ).redirectErrorStream(true).redirectOutput(log).start()
      val coturn = Coturn(InetSocketAddress(loopback, port), process, dir)
      val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
      // Readiness is judged by a log line, polled every 50 ms.
      while (!log.readText().contains("Total General servers")) {
        // If the process dies, or 10 s pass without the line, the server is stopped and cleaned up
        // before start fails.
        if (!process.isAlive || System.nanoTime() > deadline) {
          coturn.close()
          error("turnserver did not start")
        }
        Thread.sleep(50)
      }
      return coturn
    }
  }
}
