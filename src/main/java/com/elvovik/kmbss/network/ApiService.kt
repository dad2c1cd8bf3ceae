/*
 * Declares two GET calls whose relative paths resolve against the Retrofit base URL. Both send the
 * same five query parameters and are suspend functions, so callers must run them inside a
 * coroutine. Gson fills the returned models by matching JSON keys to property names.
 */
package com.elvovik.kmbss.network

import com.elvovik.kmbss.model.ReportApiResponse
import com.elvovik.kmbss.model.SubjectMarksResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiService {

    @GET("school_api/admin/get_exam_subject_marks.php")
    suspend fun getSubjectMarks(
        @Query("enroll") enroll: String,
        @Query("year") year: String,
        @Query("exam") exam: String,
        @Query("block") block: String,
        @Query("group") group: String
    ): SubjectMarksResponse

    @GET("school_api/admin/get_exam_result.php")
    suspend fun getStudentReport(
        @Query("enroll") enroll: String,
        @Query("year") year: String,
        @Query("exam") exam: String,
        @Query("block") block: String,
        @Query("group") group: String
    ): ReportApiResponse
}
