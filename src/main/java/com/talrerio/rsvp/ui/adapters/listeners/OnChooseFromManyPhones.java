/*
 * Callback that receives the phone-number choice picked from several options.
 */
package com.talrerio.rsvp.ui.adapters.listeners;

import com.talrerio.rsvp.framewrok.models.offline.ManyPhonesModel;

public interface OnChooseFromManyPhones {
    public void choosePhone(ManyPhonesModel phonesModel);
}
