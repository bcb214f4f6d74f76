/*
 * Passes the filter list held by UserManager to a view that builds its list adapter from it.
 * initDefaultValues does nothing until a view is attached.
 */
package com.talrerio.rsvp.ui.tables

import com.talrerio.rsvp.framewrok.managers.UserManager
import com.talrerio.rsvp.framewrok.models.Filter
import com.talrerio.rsvp.framewrok.mvp.presenter.BasePresenter
import com.talrerio.rsvp.framewrok.mvp.view.BaseView
import io.reactivex.disposables.CompositeDisposable

class SelectFilterPresenter(compositeDisposable: CompositeDisposable): BasePresenter<SelectFilterPresenter.SelectFilterView>(compositeDisposable) {

    interface SelectFilterView: BaseView {
        fun initRvAdapter(filters: List<Filter>)
    }

    fun initDefaultValues() {
        view?.initRvAdapter(UserManager.filters)
    }
}
