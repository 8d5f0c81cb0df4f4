// Stand-in for the purchase screen: billing is a service that is not rebuilt here, so this screen
// only says that purchases are not available and offers a way back.
package com.dranevio.presentation.screens.purchase

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.github.greennick.properties.android.onClick
import com.dranevio.R

class PurchaseFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_purchase, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.purchase_back_btn)!!.onClick { findNavController().popBackStack() }
    }
}
