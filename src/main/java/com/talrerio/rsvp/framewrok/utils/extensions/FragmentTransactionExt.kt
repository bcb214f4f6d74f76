/*
 * Replaces whatever is in container id with fragment in a single transaction. The fragment's
 * simple class name tags both the fragment and, when isBackStack is set, its back-stack entry, and
 * animate adds the standard open transition.
 */
package com.talrerio.rsvp.framewrok.utils.extensions

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction

fun FragmentActivity.replaceFragment(fragment: Fragment,
                                     @IdRes id: Int,
                                     isBackStack : Boolean,
                                     animate : Boolean = false){

    val transaction = supportFragmentManager.beginTransaction()
    transaction.replace(id,fragment,fragment.javaClass.simpleName)

    if(isBackStack)
        transaction.addToBackStack(fragment.javaClass.simpleName)

    if(animate){
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
    }
    // commit() runs the transaction later, not at once, and throws IllegalStateException if the
    // activity has already saved its state.
    transaction.commit()
}
