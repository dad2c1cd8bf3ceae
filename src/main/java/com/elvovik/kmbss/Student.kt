package com.elvovik.kmbss

import kotlinx.serialization.Serializable

/**
 * One child of a parent, as get_students_by_parent.php lists it.
 */
@Serializable
data class Student(
    val enroll: String,
    val studentName: String? = null,
    val className: String? = null
)
