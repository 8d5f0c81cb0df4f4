/*
 * Wires the form views to FeedbackFragmentViewModel. sendingProperty turns the send button on and
 * off. After each finished send, feedbackSentProperty decides between popping the screen and
 * revealing the status line.
 */
package com.dranevio.presentation.screens.feedback

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.github.greennick.properties.android.onClick
import com.github.greennick.properties.androidx.bind
import com.github.greennick.properties.androidx.bindNonNull
import com.dranevio.R
import com.dranevio.presentation.hide
import com.dranevio.presentation.show
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * A rating, an e-mail, a message and "attach my image". Sent, it says so and goes back; failed,
 * it says so and keeps what was typed.
 */
class FeedbackFragment : Fragment() {

    private val viewModel: FeedbackFragmentViewModel by viewModel()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_feedback, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireViewById throws if the layout lacks any of these ids.
        val ratingBar = ViewCompat.requireViewById<RatingBar>(view, R.id.feedback_rating_bar)
        val email = ViewCompat.requireViewById<EditText>(view, R.id.feedback_email)
        val message = ViewCompat.requireViewById<EditText>(view, R.id.feedback_message)
        val attachImage = ViewCompat.requireViewById<CheckBox>(view, R.id.feedback_attach_image)
        val status = ViewCompat.requireViewById<TextView>(view, R.id.feedback_status)
        val send = ViewCompat.requireViewById<View>(view, R.id.feedback_send)

        // Disabled while a send runs, so a second tap cannot start another one.
        bind(viewModel.sendingProperty) { send.isEnabled = !it }
        // The null set when a send starts is skipped, so only a finished send acts here.
        bindNonNull(viewModel.feedbackSentProperty) { sent ->
            if (sent) {
                Toast.makeText(requireContext(), R.string.feedback_sent, Toast.LENGTH_LONG).show()
                findNavController().popBackStack()
            } else {
                // The typed fields are left untouched, so the user can try again.
                status.show()
                Toast.makeText(requireContext(), R.string.feedback_failed, Toast.LENGTH_LONG).show()
            }
        }

        send.onClick {
            // Clears any earlier failure line before a new try.
            status.hide()
            // The fraction of the rating is dropped, so 3.5 stars is sent as 3.
            viewModel.sendClicked(
                ratingBar.rating.toInt(),
                email.text.toString(),
                message.text.toString(),
                attachImage.isChecked
            )
        }
    }
}
