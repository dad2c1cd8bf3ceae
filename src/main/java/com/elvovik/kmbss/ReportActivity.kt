/*
 * Shows one child's exam report, fetched through a view model, for the exam and year picked in two
 * spinners. onCreate binds the views, sets up the spinners, registers the LiveData observers and
 * then picks a student. Picking a student sets currentStudentId and calls reloadReport, which
 * resets the screen and asks the view model for the summary and the subject marks. The observers
 * then fill the header, the summary row and the subject list. A later spinner change updates
 * selectedExam or selectedYear and reloads with the same student.
 */
package com.elvovik.kmbss

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.elvovik.kmbss.adapter.SubjectMarksAdapter
import com.elvovik.kmbss.util.ReportLabelMapper
import com.elvovik.kmbss.util.SessionManager
import com.elvovik.kmbss.viewmodel.ReportViewModel

class ReportActivity : AppCompatActivity() {

    private lateinit var session: SessionManager
    private lateinit var viewModel: ReportViewModel

    private lateinit var layoutBottomSummary: LinearLayout

    private lateinit var spinnerExam: Spinner
    private lateinit var spinnerYear: Spinner
    private lateinit var rv: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var btnPdf: Button

    // Header Views
    private lateinit var tvStudent: TextView
    private lateinit var tvEnroll: TextView
    private lateinit var tvRoll: TextView
    private lateinit var tvClass: TextView
    private lateinit var tvSummary: TextView

    // Summary Views
    private lateinit var tvTotal: TextView
    private lateinit var tvPercent: TextView
    private lateinit var tvRank: TextView
    private lateinit var tvResult: TextView

    /**
     * The defaults are the first entries of the spinner lists in setupSpinners, so the first load
     * matches what the spinners show.
     */
    private var selectedExam = "PT1"
    private var selectedYear = "2025"
    /**
     * Empty means no student is chosen yet, and reloadReport does nothing until loadReport sets
     * it.
     */
    private var currentStudentId = ""
    /**
     * These flags swallow the first onItemSelected call from each spinner after its adapter is
     * set, so only later selections trigger a reload.
     */
    private var examInit = false
    private var yearInit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        session = SessionManager(this)
        viewModel = ViewModelProvider(this)[ReportViewModel::class.java]

        tvRank = findViewById(R.id.tvRank)
        layoutBottomSummary = findViewById(R.id.layoutBottomSummary)

        spinnerExam = findViewById(R.id.spinnerExam)
        spinnerYear = findViewById(R.id.spinnerYear)
        rv = findViewById(R.id.rvReport)
        progress = findViewById(R.id.progressBar)
        tvEmpty = findViewById(R.id.tvEmpty)
        btnPdf = findViewById(R.id.btnDownloadPdf)

        tvStudent = findViewById(R.id.tvStudent)
        tvEnroll = findViewById(R.id.tvEnroll)
        tvRoll = findViewById(R.id.tvRoll)
        tvClass = findViewById(R.id.tvClass)
        tvSummary = findViewById(R.id.tvSummary)

        tvTotal = findViewById(R.id.tvTotal)
        tvPercent = findViewById(R.id.tvPercent)
        tvResult = findViewById(R.id.tvResult)

        rv.layoutManager = LinearLayoutManager(this)
        rv.setHasFixedSize(true)

        // The observers are registered before chooseStudent runs, so they are in place before any
        // load starts.
        setupSpinners()
        observeViewModel()
        chooseStudent()
    }

    /**
     * Each child pair holds the id used for loading in first and the display name in second. With
     * no children nothing loads. With one child it loads directly. With more, a picker appears:
     * tapping row 1 loads list[1].first.
     */
    private fun chooseStudent() {
        val list = session.getChildren()
        if (list.isEmpty()) return

        if (list.size == 1) {
            loadReport(list.first().first)
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Select Student")
            .setItems(list.map { it.second }.toTypedArray()) { _, i -> loadReport(list[i].first) }
            .show()
    }

    private fun loadReport(id: String) {
        currentStudentId = id
        reloadReport()
    }

    /**
     * Puts the screen into a loading state before requesting data; the observers make views
     * visible again only when results arrive.
     */
    private fun reloadReport() {
        if (currentStudentId.isEmpty()) return

        btnPdf.visibility = View.GONE
        layoutBottomSummary.visibility = View.GONE
        tvEmpty.visibility = View.GONE
        // Clearing the adapter drops the previous student's rows so they are not shown while new
        // marks load.
        rv.adapter = null
        rv.visibility = View.GONE

        tvTotal.text = ""
        tvPercent.text = ""
        tvRank.text = ""
        tvResult.text = ""

        progress.visibility = View.VISIBLE

        // Empty session values fall back to "A" and "MOR".
        val block = session.getBlock().ifEmpty { "A" }
        val group = session.getGroup().ifEmpty { "MOR" }

        // Both requests get the same five parameters, so the summary and the subject list describe
        // the same report.
        viewModel.loadReport(currentStudentId, selectedYear, selectedExam, block, group)
        viewModel.loadSubjectMarks(currentStudentId, selectedYear, selectedExam, block, group)

        // The listener is replaced on every reload, so the link carries the values current at that
        // reload. For example, after switching to PT2 it uses exam=PT2.
        btnPdf.setOnClickListener {
            val url = "https://203.0.113.10/schoolonline/school_api/api/generate_report_pdf.php?enroll=$currentStudentId&year=$selectedYear&exam=$selectedExam&block=$block&group=$group"
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    private fun observeViewModel() {
        viewModel.loading.observe(this) {
            progress.visibility = if (it) View.VISIBLE else View.GONE
        }

        viewModel.reportData.observe(this) { d ->
            if (d == null) {
                tvEmpty.visibility = View.VISIBLE
                btnPdf.visibility = View.GONE
                layoutBottomSummary.visibility = View.GONE
                rv.visibility = View.GONE
                return@observe
            }

            btnPdf.visibility = View.VISIBLE
            layoutBottomSummary.visibility = View.VISIBLE

            tvStudent.text = d.student_name
            tvEnroll.text = "Enroll: $currentStudentId"
            // A null roll number is shown as "-", and so is a null rank below.
            tvRoll.text = "Roll: ${d.roll_no ?: "-"}"

            // The exam label comes from the local selection, not from the response.
            tvSummary.text = "Exam: ${ReportLabelMapper.examName(selectedExam)}"

            tvClass.text = "Class: ${ReportLabelMapper.className(d.`class`)}  Sec ${d.section}"
            tvTotal.text = "Total: ${d.total_obtained}/${d.total_full}"
            tvPercent.text = "PC: ${d.percentage}%"


            tvRank.text = "Rank: ${d.rank ?: "-"}"
            tvResult.text = d.result
        }

        // Null or empty marks also hide the PDF button and the summary, even if the report
        // observer has already shown them.
        viewModel.subjectMarks.observe(this) {
            if (!it.isNullOrEmpty()) {
                rv.adapter = SubjectMarksAdapter(it)
                rv.visibility = View.VISIBLE
            } else {
                rv.visibility = View.GONE
                btnPdf.visibility = View.GONE
                layoutBottomSummary.visibility = View.GONE
            }
        }

        // Each error value is shown as a long toast.
        viewModel.error.observe(this) {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
    }

    private fun setupSpinners() {
        val ex = listOf("PT1", "PT2", "PT3", "TT1", "TT2")
        val yr = listOf("2025", "2026")

        spinnerExam.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, ex)
        spinnerYear.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, yr)

        spinnerExam.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>, v: View?, pos: Int, id: Long) {
                // ex[pos] indexes the same list that was given to the adapter, so the position
                // maps directly to an exam code.
                if (!examInit) { examInit = true; return }
                selectedExam = ex[pos]
                reloadReport()
            }
            override fun onNothingSelected(p: AdapterView<*>) {}
        }

        spinnerYear.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>, v: View?, pos: Int, id: Long) {
                // Works the same way as the exam spinner, using the year list.
                if (!yearInit) { yearInit = true; return }
                selectedYear = yr[pos]
                reloadReport()
            }
            override fun onNothingSelected(p: AdapterView<*>) {}
        }
    }
}
