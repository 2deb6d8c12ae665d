/*
 * Drives AiNetworkAnalyzer against a local AiProviderStub that accepts one API key and lists two
 * models. One test walks, in order, through model listing, a firewall-rule analysis with the
 * chosen model, rule extraction from the prompt text, a connection check with the right and a
 * wrong key, and refusal of a plain-HTTP base URL.
 */
package com.pririnix.sentinel.engine.ai

import com.pririnix.sentinel.model.AiAnalysisMode
import com.pririnix.sentinel.model.AiProviderConfig
import com.pririnix.sentinel.model.RuleType
import com.pririnix.sentinel.stubs.AiProviderStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AiNetworkAnalyzerTest {

    @Test fun providerModelsAnalysisWithRulesAndErrors() = runBlocking {
        AiProviderStub("sk-test", listOf("soc-small", "soc-large")).use { ai ->
            assertEquals(listOf("soc-small", "soc-large"), AiNetworkAnalyzer.fetchAvailableModels(ai.baseUrl, "sk-test").getOrThrow())
            val config = AiProviderConfig(baseUrl = ai.baseUrl, apiKey = "sk-test", selectedModel = "soc-large")

            val result = AiNetworkAnalyzer.analyzeSnapshot(config, AiAnalysisMode.FIREWALL_RULE_GEN, emptyList(),
                "Thiết bị 192.168.1.50 gửi 40 MB tới c2.evil-domain.test:4444", "Đề xuất luật chặn")
            // Passing error as the assertion message prints the analyzer's error text if success
            // is false.
            assertTrue(result.error, result.success)
            // Finding soc-large in the content ties the reply to the configured selectedModel
            // rather than the first model listed.
            assertTrue(result.content, "soc-large" in result.content)
            // Rules are expected in the order their targets appear in the text: the IP becomes
            // BLOCK_IP and the host becomes BLOCK_DOMAIN with its :4444 port dropped.
            assertEquals(listOf(RuleType.BLOCK_IP to "192.168.1.50", RuleType.BLOCK_DOMAIN to "c2.evil-domain.test"),
                result.suggestedRules.map { it.type to it.value })

            assertTrue(AiNetworkAnalyzer.testProviderConnection(config).content.startsWith("Kết nối thành công"))
            val wrongKey = AiNetworkAnalyzer.testProviderConnection(config.copy(apiKey = "sk-wrong"))
            assertFalse(wrongKey.success)
            assertTrue(wrongKey.error, wrongKey.error!!.contains("Incorrect API key provided"))

            // Only the scheme changes, with the same key and model, so a failure that mentions
            // HTTPS isolates the scheme check.
            val plain = AiNetworkAnalyzer.analyzeSnapshot(config.copy(baseUrl = ai.baseUrl.replace("https://", "http://")),
                AiAnalysisMode.SOC_DIAGNOSIS, emptyList(), "snapshot", "")
            assertFalse(plain.success)
            assertTrue(plain.error, plain.error!!.contains("HTTPS"))
        }
    }
}
