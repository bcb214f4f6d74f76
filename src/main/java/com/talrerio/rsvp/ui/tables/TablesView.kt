/*
 * The tables screen that PresenterTables drives: a sorted table list, a header with optional
 * seventh-wave timing, the time after a reschedule, the empty-state welcome, and hiding while
 * loading.
 */
package com.talrerio.rsvp.ui.tables

import com.talrerio.rsvp.framewrok.models.Table
import com.talrerio.rsvp.framewrok.mvp.view.BaseView
import java.util.Calendar

interface TablesView: BaseView {
    fun updateTables(tables: List<Table>)
    fun updateHeader(infoText: String?, showTiming: Boolean, timingText: String?, date: Calendar?, isQueued: Boolean = false)
    fun updateTime(timingText: String?)
    fun showWelcome()
    fun showHideUI(isNeedToHide: Boolean)
}
