/*
 * Pure parser tests: ConfigDiffEngine compares two configs line by line, and TelemetryParsers
 * reads a syslog line and a hand-built NetFlow v5 datagram.
 */
package com.pririnix.sentinel.engine.mgmt

import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MgmtParsersTest {
    @Test fun configDiffListsRemovedAndAddedLines() {
        val diff = ConfigDiffEngine.computeDiff("hostname r1\nip 10.0.0.1\nntp on", "hostname r1\nip 10.0.0.2\nntp on\nsnmp off")
        assertEquals(listOf(2, 1, 2), listOf(diff.addedCount, diff.removedCount, diff.unchangedCount))
        assertEquals(listOf("- [L2] ip 10.0.0.1", "+ [L2] ip 10.0.0.2", "+ [L4] snmp off"), diff.toUnifiedText().lines().drop(1).filter { it.isNotEmpty() })
    }

    @Test fun telemetryParsersReadAFailedLoginSyslogLineAndANetFlowV5Datagram() {
        val log = TelemetryParsers.parseSyslog("<34>Oct 11 22:14:15 gw sshd[42]: Failed password for root from 10.0.0.66 port 51000")
        // Priority 34 encodes facility 34 / 8 = 4 and severity 34 % 8 = 2.
        assertEquals(34 to 2, log.priority to log.severity)
        assertTrue(log.isSecurityAlert && log.alertHint.contains("Brute-Force"))

        val v5 = ByteBuffer.allocate(24 + 48).putShort(5).putShort(1).position(24)
            .put(byteArrayOf(10, 0, 0, 5, 8, 8, 4, 4)).position(24 + 16).putInt(12).putInt(20_000_000)
            .position(24 + 32).putShort(51515.toShort()).putShort(443).put(0).put(0x1b).put(6).array()
        val flow = TelemetryParsers.parseNetFlowV5(v5).single()
        assertEquals(TelemetryParsers.NetFlowV5Record("10.0.0.5", "8.8.4.4", 51515, 443, 6, 12, 20_000_000, 0x1b), flow)
    }
}
