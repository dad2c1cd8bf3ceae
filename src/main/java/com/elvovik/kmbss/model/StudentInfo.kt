/*
 * Student identity record; `class` is backticked since it is a Kotlin keyword.
 */
package com.elvovik.kmbss.model

data class StudentInfo(
    val enroll: String,
    val name: String,
    val `class`: String,
    val section: String,
    val roll_no: String
)
