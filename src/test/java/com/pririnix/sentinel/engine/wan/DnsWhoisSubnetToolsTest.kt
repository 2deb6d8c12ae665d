/*
 * Exercises the DNS dig, subnet calculator and WHOIS helpers against a local dnsmasq resolver and
 * local WHOIS servers, which are reached through system properties. The dig test reads A and MX
 * answers and an NXDOMAIN rcode. The calculator test traces one /26 through every derived field
 * and then feeds it malformed inputs. The WHOIS test chains two servers, so the lookup must follow
 * a referral to find the record.
 */
package com.pririnix.sentinel.engine.wan

import com.pririnix.sentinel.stubs.WhoisStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DnsWhoisSubnetToolsTest {

    @Test fun digReadsAAndMxRecordsAndNxdomainFromALocalResolver() {
        // --local=/test/ makes dnsmasq answer every name under test itself, so the unknown name
        // gets NXDOMAIN. The port property points the lookups at this instance's free port.
        Dnsmasq("--local=/test/", "--address=/www.example.test/127.0.0.5", "--mx-host=example.test,mail.example.test,10").use { dns ->
            System.setProperty("netsentinel.dns.port", dns.port.toString())
            val a = DnsWhoisSubnetTools.dnsDig("www.example.test", "A", "127.0.0.1")
            assertEquals(a.toString(), "NOERROR", a.rcode)
            assertEquals(listOf("A" to "127.0.0.5"), a.answers.map { it.type to it.value })
            // The record type is passed in lower case and still comes back as MX. Its value is the
            // preference followed by the mail host.
            val mx = DnsWhoisSubnetTools.dnsDig("example.test", "mx", "127.0.0.1")
            assertEquals(listOf("MX" to "10 mail.example.test"), mx.answers.map { it.type to it.value })
            val nx = DnsWhoisSubnetTools.dnsDig("missing.example.test", "A", "127.0.0.1")
            assertEquals("NXDOMAIN", nx.rcode)
            assertTrue(nx.answers.isEmpty())
        }
    }

    @Test fun subnetCalculatorDescribesA26AndRejectsBadInput() {
        val c = DnsWhoisSubnetTools.calculateSubnet("192.168.10.77/26").getOrThrow()
        assertEquals(
            listOf("192.168.10.77/26", "192.168.10.64", "192.168.10.127", "255.255.255.192", "0.0.0.63", "192.168.10.65", "192.168.10.126"),
            listOf(c.inputCidr, c.networkAddress, c.broadcastAddress, c.subnetMask, c.wildcardMask, c.firstHost, c.lastHost))
        assertEquals(62L to 64L, c.usableHosts to c.totalAddresses)
        assertEquals("11111111.11111111.11111111.11000000", c.binaryMask)
        // Each /27 half holds 32 addresses, so the second half starts at 64 + 32 = 96.
        assertEquals(listOf("192.168.10.64/27", "192.168.10.96/27"), c.splitHalves)
        assertTrue(c.addressClass, c.addressClass.startsWith("Class C") && "Private" in c.addressClass)
        // Each bad input breaks a different rule: an octet above 255, a prefix above 32, only
        // three octets, or no address at all.
        for (bad in listOf("192.168.10.300/24", "10.0.0.1/33", "10.0.0/8", "abc")) assertTrue(bad, DnsWhoisSubnetTools.calculateSubnet(bad).isFailure)
    }

    @Test fun whoisFollowsTheIanaReferral() {
        // The registry stub holds the record. The server named by the property holds none and only
        // refers to the registry's address.
        WhoisStub(records = mapOf("example.test" to "Domain Name: EXAMPLE.TEST\nRegistrar: Stub Registrar")).use { registry ->
            WhoisStub(referTo = registry.address).use { iana ->
                System.setProperty("netsentinel.whois.server", iana.address)
                val out = DnsWhoisSubnetTools.whoisLookup("example.test")
                // The output must contain both the referral line and the registry's record, so it
                // includes text from both servers.
                assertTrue(out, "Registrar: Stub Registrar" in out && "refer:" in out)
            }
        }
    }
}
