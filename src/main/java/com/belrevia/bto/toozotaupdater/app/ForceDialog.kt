/*
 * Shows a dialog for forcing an update for device type 0, 1 or 2, then asks for confirmation in a
 * second yes/no alert. It reaches the host through ResultListener, taken from the context in
 * onAttach. Yes passes the chosen type and No passes null, and both then close this dialog. Cancel
 * closes it with no callback.
 */
package com.belrevia.bto.toozotaupdater.app

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.belrevia.toozotaupdater.R
import com.belrevia.toozotaupdater.databinding.ForceDialogBinding
import timber.log.Timber

class ForceDialog : DialogFragment() {

    private var _binding: ForceDialogBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; used outside that window, the !! throws.
     */
    private val binding get() = _binding!!
    private var resultListener: ResultListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ForceDialogBinding.inflate(inflater, container, false)

        binding.type0Button.setOnClickListener {
            areYouSureToForce(0)
        }

        binding.type1Button.setOnClickListener {
            areYouSureToForce(1)
        }

        binding.type2Button.setOnClickListener {
            areYouSureToForce(2)
        }

        binding.cancelButton.setOnClickListener { dismiss() }

        return binding.root
    }

    override fun onStart() {
        super.onStart()

        // Sizes the window to 85% of the screen width, so a 1080 px wide screen gives 918.
        val width = (resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog!!.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement ResultListener only gets a log line; the dialog still
            // works but reports no result.
            resultListener = context as ResultListener
        } catch (e: ClassCastException) {
            Timber.d("ForceDialog: Activity doesn't implement the ResultListener interface")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun areYouSureToForce(deviceType: Int) {
        val alertDialog = AlertDialog.Builder(context)
        alertDialog.setTitle(R.string.text_forced_update)
        // The device type number is filled into the confirmation text as a format argument.
        alertDialog.setMessage(getString(R.string.text_are_you_sure_to_force, deviceType))
        alertDialog.setNegativeButton(R.string.text_no) { _, _ ->
            resolveResult(null)
        }
        alertDialog.setPositiveButton(R.string.text_yes) { _, _ ->
            resolveResult(deviceType)
        }
        val dialog = alertDialog.create()
        dialog.show()
    }

    private fun resolveResult(deviceType: Int?) {
        resultListener?.result(deviceType)
        dismiss()
    }

    interface ResultListener {
        fun result(deviceType: Int?)
    }

}
