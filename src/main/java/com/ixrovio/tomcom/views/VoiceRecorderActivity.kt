/*
 * Runs a dialog-sized voice recording screen. Each button gets a ButtonClickListener with an int
 * code, and recording goes through startRecording and stopRecording, which switch the buttons
 * between record/stop and confirm/retake. startRecording makes a timestamped file path under the
 * app's external files directory and sets up a MediaRecorder to capture AAC from the microphone
 * into an MPEG-4 container. A main-thread timer refreshes the elapsed time while recording runs.
 * On destroy, the file is deleted unless keepFile is set.
 */
package com.ixrovio.tomcom.views

import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.ixrovio.tomcom.R
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import listeners.ButtonClickListener
import media.MediaRecorderFactory

class VoiceRecorderActivity : AppCompatActivity() {

    lateinit var recordButton: ImageButton
    lateinit var confirmButton: ImageButton
    lateinit var retakeButton: ImageButton
    lateinit var closeButton: ImageButton
    lateinit var durationText: TextView
    lateinit var actionButtonsLayout: LinearLayout

    /**
     * Non-null only while recording, from startRecording until stopRecording, a failed start or
     * onDestroy releases it.
     */
    var recorder: MediaRecorder? = null
    var isRecording = false
    var startTimeMillis: Long = 0
    /**
     * Path of the current recording file; deleteOutputFile sets it back to null.
     */
    var outputPath: String? = null
    var keepFile: Boolean = false
    /**
     * The handler is tied to the main looper, so timerTask runs on the UI thread and can update
     * durationText.
     */
    val handler = Handler(Looper.getMainLooper())

    // Updates the elapsed recording time while recording.
    val timerTask: Runnable = Runnable {
        // Stops rescheduling itself once isRecording is false, in addition to the removeCallbacks
        // in stopRecording.
        if (!isRecording) return@Runnable
        val elapsedMillis = System.currentTimeMillis() - startTimeMillis
        // Elapsed time is floored to whole seconds, so 125400 ms gives 125 s, shown as 02:05. The
        // display is refreshed every 500 ms.
        val seconds = (elapsedMillis / 1000).toInt()
        val minutes = seconds / 60
        val remainSeconds = seconds % 60
        durationText.text = String.format("%02d:%02d", minutes, remainSeconds)
        handler.postDelayed(timerTask, 500)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voice_recorder)
        // The window width is 90% of the screen, so a 1080 px screen gives 972 px; the height
        // wraps the content.
        val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
        window.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)

        recordButton = findViewById(R.id.record_button)
        confirmButton = findViewById(R.id.confirm_button)
        retakeButton = findViewById(R.id.retake_button)
        closeButton = findViewById(R.id.close_button)
        durationText = findViewById(R.id.recorder_duration_text)
        actionButtonsLayout = findViewById(R.id.action_buttons_layout)

        // Each button gets the same listener type with its own code: IDLE_STATE (0) for record,
        // then 1, 2 and 3.
        recordButton.setOnClickListener(ButtonClickListener(this,IDLE_STATE))

        confirmButton.setOnClickListener(ButtonClickListener(this,1))

        retakeButton.setOnClickListener(ButtonClickListener(this,2))

        closeButton.setOnClickListener(ButtonClickListener(this,3))
    }

    fun buildOutputPath(): String {
        // The timestamp goes down to the minute and has no year, so two recordings started in the
        // same minute get the same path.
        val format = SimpleDateFormat("dd_MM_HH_mm", Locale.US)
        val timestamp = format.format(Date())
        val fileName = "Aud_$timestamp.mp3"
        val dir = getExternalFilesDir(null)
        return File(dir, fileName).absolutePath
    }

    fun deleteOutputFile() {
        // Does nothing when outputPath is null; otherwise it deletes the file if it exists and
        // clears the path.
        outputPath?.let { path ->
            val file = File(path)
            if (file.exists()) file.delete()
            outputPath = null
        }
    }

    fun resetUi() {
        deleteOutputFile()
        durationText.text = "00:00"
        recordButton.setImageResource(R.drawable.ic_mic)
        recordButton.visibility = View.VISIBLE
        actionButtonsLayout.visibility = View.GONE
        closeButton.visibility = View.VISIBLE
    }

    fun startRecording() {
        try {
            outputPath = buildOutputPath()
            // From API 31 the recorder comes from MediaRecorderFactory with this activity as
            // context; older versions use the no-argument constructor.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorderFactory.create(this)
            } else {
                MediaRecorder()
            }
            // MediaRecorder needs the steps in this order: source, format, encoder, output file,
            // then prepare and start. Any exception here goes to the catch below.
            recorder!!.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(outputPath)
                prepare()
                start()
            }
            isRecording = true
            recordButton.setImageResource(R.drawable.ic_stop)
            closeButton.visibility = View.INVISIBLE
            startTimeMillis = System.currentTimeMillis()
            handler.post(timerTask)
        } catch (e: Exception) {
            e.printStackTrace()
            // The catch releases a half-built recorder, and resetUi deletes the file at the path
            // built above.
            recorder?.release()
            recorder = null
            Toast.makeText(this, "Recording failed to start", Toast.LENGTH_SHORT).show()
            resetUi()
        }
    }

    fun stopRecording() {
        // stop() throws a RuntimeException when no valid audio was captured, e.g. when stopped
        // right after starting. The recorder is released and the state below reset either way.
        try {
            recorder?.stop()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        recorder?.release()
        recorder = null
        isRecording = false
        // Removes any pending timerTask, so the shown time freezes at its last value.
        handler.removeCallbacks(timerTask)

        // Hides the record button and shows the confirm/retake row; resetUi brings the record
        // button back.
        recordButton.visibility = View.GONE
        actionButtonsLayout.visibility = View.VISIBLE
        closeButton.visibility = View.VISIBLE
    }

    fun vibrate() {
        val vibrator: Vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        // From API 26 a one-shot effect of 50 ms is used. Older versions vibrate for a fixed 50 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(50)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // An active recording is stopped first. The release below covers a recorder that exists
        // while isRecording is false.
        if (isRecording) {
            stopRecording()
        }
        recorder?.release()
        recorder = null
        if (!keepFile) {
            deleteOutputFile()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 201) {
            // Recording starts only when the first grant result is PERMISSION_GRANTED; an empty
            // result array counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording()
            } else {
                Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        /**
         * Code passed with the record button's listener; the other buttons use the numbers 1, 2
         * and 3.
         */
        const val IDLE_STATE = 0
    }
}
