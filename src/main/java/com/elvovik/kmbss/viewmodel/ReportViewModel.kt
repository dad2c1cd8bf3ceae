/*
 * Fetches a student's report and subject marks from the network API for one enrollment, year,
 * exam, block and group, and publishes the results through LiveData. Each load runs in
 * viewModelScope and posts its outcome with postValue. Only loadReport drives the loading flag,
 * while both loads share the error field.
 */
package com.elvovik.kmbss.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elvovik.kmbss.model.ReportData
import com.elvovik.kmbss.model.SubjectMark
import com.elvovik.kmbss.network.RetrofitClient
import kotlinx.coroutines.launch

class ReportViewModel : ViewModel() {

    val reportData = MutableLiveData<ReportData?>()
    val loading = MutableLiveData<Boolean>()
    val error = MutableLiveData<String>()
    val subjectMarks = MutableLiveData<List<SubjectMark>?>()
    fun loadReport(
        enroll: String,
        year: String,
        exam: String,
        block: String,
        group: String
    ) {
        // Posted before the coroutine starts so observers can show progress at once, and cleared
        // in the finally block whether the request succeeds or throws.
        loading.postValue(true)

        viewModelScope.launch {
            try {

                println("REPORT_API_CALL enroll=$enroll year=$year exam=$exam block=$block group=$group")

                val response = RetrofitClient.api.getStudentReport(
                    enroll, year, exam, block, group
                )

                println("REPORT_API_RESPONSE = $response")

                // Both a set error flag and missing data post null without touching error, which
                // is written only when an exception is caught.
                if (!response.error && response.data != null) {
                    reportData.postValue(response.data)
                } else {
                    reportData.postValue(null)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                error.postValue(e.message ?: "Unknown error")
                reportData.postValue(null)
            } finally {
                loading.postValue(false)
            }
        }
    }
    fun loadSubjectMarks(
        enroll: String,
        year: String,
        exam: String,
        block: String,
        group: String
    ) {
        viewModelScope.launch {
            try {
                val res = RetrofitClient.api.getSubjectMarks(enroll, year, exam, block, group)
                // A server-side error posts an empty list, the same as the catch below.
                if (!res.error) subjectMarks.postValue(res.subjects)
                else subjectMarks.postValue(emptyList())
            } catch (e: Exception) {
                // Failures post an empty list rather than null, so observers see no subjects
                // instead of a stale list, and the error says why.
                error.postValue(e.message ?: "Unknown error")
                subjectMarks.postValue(emptyList())
            }
        }
    }
}
