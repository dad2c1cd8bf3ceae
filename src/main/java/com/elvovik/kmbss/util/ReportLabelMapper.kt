/*
 * Turns short exam and class codes into display labels, ignoring case. Unknown codes come back
 * unchanged, so "tt1" gives "Terminal Test - I" but "V" stays "V".
 */
package com.elvovik.kmbss.util

object ReportLabelMapper {

    fun examName(code: String): String =
        when (code.uppercase()) {
            "PT1" -> "Periodic Test - I"
            "PT2" -> "Periodic Test - II"
            "PT3" -> "Periodic Test - III"
            "PT4" -> "Periodic Test - IV"
            "TT1" -> "Terminal Test - I"
            "TT2" -> "Terminal Test - II"
            else  -> code
        }

    fun className(code: String): String =
        when (code.uppercase()) {
            "PN"  -> "Pre-Nursery"
            "NU"  -> "Nursery"
            "KG"  -> "Kindergarten"
            "I"   -> "Class I"
            "II"  -> "Class II"
            "III" -> "Class III"
            else  -> code
        }
}
