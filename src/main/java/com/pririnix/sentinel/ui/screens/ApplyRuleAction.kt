/*
 * Applies an AI-suggested firewall rule when called, so it can be handed over as a click callback.
 */
package com.pririnix.sentinel.ui.screens

import com.pririnix.sentinel.model.AiSuggestedRule
import com.pririnix.sentinel.ui.MainViewModel

internal class ApplyRuleAction(
    private val vm: MainViewModel,
    private val rule: AiSuggestedRule,
) : Function0<Unit> {
    override operator fun invoke() {
        // The rule's reason is stored with the "[AI SOC] " prefix, marking it as AI-sourced.
        vm.repo.addFirewallRule(
            rule.type,
            rule.value,
            "[AI SOC] " + rule.reason,
        )
        // The toast is posted only after the repository call returns.
        vm.postToast("Đã áp dụng luật ${rule.type.labelVi}: ${rule.value}")
    }
}
