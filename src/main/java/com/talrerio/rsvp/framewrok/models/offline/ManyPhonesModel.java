/*
 * Pairs a phone number with an integer id and a checked flag, exposed through plain getters and
 * setters.
 */
package com.talrerio.rsvp.framewrok.models.offline;

public class ManyPhonesModel {

	private String mPhone;
    private int mId;
	private boolean isChecked;
	
	public ManyPhonesModel(String phoneNumber,int Id, boolean isChecked) {
		this.mPhone = phoneNumber;
        this.mId = Id;
		this.isChecked = isChecked;
	}
    /**
     * isChecked keeps its default of false, so this constructor acts like the three-argument one
     * given false.
     */
    public ManyPhonesModel(String phoneNumber,int Id) {
        this.mPhone = phoneNumber;
        this.mId = Id;

    }


    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
}
