/*
 * Carries one SNMP variable binding, holding every part as plain text.
 */
package com.pririnix.sentinel.model

data class SnmpVarBind(
    val oid: String,
    val name: String,
    val type: String,
    val value: String
)
