/*
 * Ties a presenter's view binding to the fragment lifecycle: the presenter receives mvpView in
 * onAttach and drops it in onDetach, so subclasses must have presenter and mvpView ready before
 * onAttach. The layout comes from layoutResource, and initViews runs once the view exists.
 * Disposables in compositeDisposable are cleared when the view is destroyed. Loading and error
 * callbacks drive a progress bar that lives in the host activity.
 */
package com.talrerio.rsvp.framewrok.mvp.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.talrerio.rsvp.TalreRioApplication
import com.talrerio.rsvp.R
import com.talrerio.rsvp.framewrok.mvp.presenter.BasePresenter
import com.talrerio.rsvp.ui.activities.MainActivity

import io.reactivex.disposables.CompositeDisposable

import timber.log.Timber

abstract class BaseFragment<V : BaseView, P : BasePresenter<V>> : Fragment(), BaseView {
    protected val compositeDisposable = CompositeDisposable()
    protected abstract val layoutResource: Int
    protected abstract var presenter: P
    protected abstract val mvpView: V
    override fun onAttach(context: Context) {
        super.onAttach(context)
        presenter.attachView(mvpView)
        Timber.d("Attach. Presenter: ${presenter::class.java.simpleName}. View attached: ${mvpView::class.java.simpleName}")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(layoutResource, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    protected abstract fun initViews()


    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes the current subscriptions but leaves the container usable, so a recreated
        // view can add to it again.
        compositeDisposable.clear()
    }

    override fun onDetach() {
        presenter.detachView()
        Timber.d("Detach. Presenter: ${presenter::class.java.simpleName}. Is ${mvpView::class.java.simpleName}view detached? ${!presenter.isViewAttached}")
        super.onDetach()
    }

    override fun onLoading(trigger: Boolean) {
        (activity as MainActivity?)?.findViewById<View>(R.id.main_pb)?.visibility = if (trigger) View.VISIBLE else View.GONE
    }

    override fun onError(error: String?) {
        // Hides the progress bar first, so an error never leaves it showing.
        onLoading(false)
        Toast.makeText(TalreRioApplication.context, error, Toast.LENGTH_SHORT).show()
    }
}
