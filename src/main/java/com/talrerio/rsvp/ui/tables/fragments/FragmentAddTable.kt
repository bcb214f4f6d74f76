/*
 * A form for creating a table or editing an existing one. `initViews` hands the arguments to the
 * presenter, which answers through the view callbacks. `initEditMode` fills the fields and turns
 * the lower button into a delete button. `initDefault` wires both buttons to `saveTable`,
 * differing only in a boolean flag. The navigation callbacks open the guest picker, pop one
 * back-stack entry, or pop the whole stack.
 */
package com.talrerio.rsvp.ui.tables.fragments

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.mvp.view.BaseFragment
import com.talrerio.rsvp.framewrok.utils.extensions.hideKeyboard
import com.talrerio.rsvp.framewrok.utils.extensions.replaceFragment
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableButton
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableEditText
import com.talrerio.rsvp.ui.custom_views.fontable_views.FontableTextView
import com.talrerio.rsvp.ui.tables.AddTableView
import com.talrerio.rsvp.ui.tables.PresenterAddTable

class FragmentAddTable : BaseFragment<AddTableView, PresenterAddTable>(), AddTableView {

    override val mvpView: AddTableView = this
    override var presenter: PresenterAddTable = PresenterAddTable(compositeDisposable)

    override val layoutResource: Int get() {
        return R.layout.fragment_add_table
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Hides a host-activity view while keeping its space in the layout; nothing in this
        // fragment makes it visible again.
        activity?.findViewById<RelativeLayout>(R.id.relativeLayout)?.visibility = View.INVISIBLE
    }

    override fun initViews() {
        presenter.checkArguments(arguments)

        // Left button behaves the same in both modes: hide the keyboard, then go back.
        getView()!!.findViewById<FontableTextView>(R.id.btnLeft).setOnClickListener {
            it.hideKeyboard()
            returnToPrevious()
        }
    }

    /**
     * Edit mode reuses `btnAddGuests` as the delete button, with its text supplied by the
     * presenter.
     */
    override fun initEditMode(title: String, tableName: String, tableNumber: String, btnDeleteText: String, chairNumber: String) {
        getView()!!.findViewById<FontableTextView>(R.id.tvTitle).text = title
        getView()!!.findViewById<FontableEditText>(R.id.edtTableName).setText(tableName)
        getView()!!.findViewById<FontableEditText>(R.id.edtTableNumber).setText(tableNumber)
        getView()!!.findViewById<FontableEditText>(R.id.edtChairNumber).setText(chairNumber)

        getView()!!.findViewById<FontableButton>(R.id.btnAddGuests).apply {
            text = btnDeleteText
            setOnClickListener {
                // The host must be an `AppCompatActivity`; otherwise the cast throws.
                presenter.deleteTable(activity as AppCompatActivity)
            }
        }
        getView()!!.findViewById<FontableTextView>(R.id.btnRight).setOnClickListener {
            it.hideKeyboard()
            // Field contents are passed as raw strings; any parsing or validation is up to the
            // presenter.
            presenter.updateTable(
                    getView()!!.findViewById<FontableEditText>(R.id.edtTableName)?.text.toString(),
                    getView()!!.findViewById<FontableEditText>(R.id.edtTableNumber)?.text.toString(),
                    getView()!!.findViewById<FontableEditText>(R.id.edtChairNumber)?.text.toString())
        }
    }

    override fun initDefault() {
        getView()!!.findViewById<FontableButton>(R.id.btnAddGuests).setOnClickListener {
            it.hideKeyboard()
            // This button passes `true` and `btnRight` passes `false`; the three field values are
            // read the same way in both.
            presenter.saveTable(getView()!!.findViewById<FontableEditText>(R.id.edtTableName)?.text.toString(),
                    getView()!!.findViewById<FontableEditText>(R.id.edtTableNumber)?.text.toString(),
                    true,
                    getView()!!.findViewById<FontableEditText>(R.id.edtChairNumber)?.text.toString())
        }
        getView()!!.findViewById<FontableTextView>(R.id.btnRight).setOnClickListener {
            it.hideKeyboard()
            presenter.saveTable(getView()!!.findViewById<FontableEditText>(R.id.edtTableName)?.text.toString(),
                    getView()!!.findViewById<FontableEditText>(R.id.edtTableNumber)?.text.toString(),
                    false,
                    getView()!!.findViewById<FontableEditText>(R.id.edtChairNumber)?.text.toString())
        }
    }

    override fun showAddGuests(tableId: Int?) {
        activity?.let {
            // Opens the guest picker for this table; a null `tableId` reaches
            // `FragmentAddGuestsToTable.newInstance`, which then omits the key.
            it.replaceFragment(FragmentAddGuestsToTable.newInstance(tableId), R.id.main_act_container, false, true)
        }
    }

    override fun returnToPrevious() {
        activity?.onBackPressed()
    }

    /**
     * Pops only the top back-stack entry.
     */
    override fun returnToGuestsList(tableId: Int) {
        activity?.let {
            it.supportFragmentManager?.let { fragmentManager ->
                fragmentManager.popBackStack()
            }
        }

    }

    override fun returnToTablesList() {
        activity?.let {
            it.supportFragmentManager?.let { fragmentManager ->
                // POP_BACK_STACK_INCLUSIVE: clears the whole back stack
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }
    }


    companion object {
        /**
         * Argument key for the flag that `newInstanceToEdit` always sets to true.
         */
        const val EDIT_MODE = "edit_mode"
        /**
         * Same literal key that `FragmentAddGuestsToTable.newInstance` writes, so both screens
         * store the table id under one name.
         */
        const val TABLE_ID = "table_id"

        /**
         * The only factory here, and it always produces edit mode; a fragment built without
         * arguments gets no `EDIT_MODE` flag.
         */
        fun newInstanceToEdit(tableId: Int): FragmentAddTable {
            return FragmentAddTable().apply {
                val bundle = Bundle()
                bundle.putBoolean(EDIT_MODE, true)
                bundle.putInt(TABLE_ID, tableId)
                arguments = bundle
            }
        }

    }


}
