/*
 * Keeps per-event messaging settings across numbered waves: SMS bodies, scheduled dates, queued
 * and stopped flags, two lists of chosen type numbers, a block flag and call and SMS counters. It
 * is a plain data holder; each field has a getter and setter, and no method checks one field
 * against another. getInstanceOfCache returns EventCache, so these objects are cached with events.
 * The class name hides java.lang.Package for code in this package, which must use the full name to
 * reach the JDK class.
 */
package com.talrerio.rsvp.framewrok.models;

import com.talrerio.rsvp.framewrok.caches.EventCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

import java.util.ArrayList;
import java.util.Date;

public class Package extends BaseModel {

    /**
     * Stop flags exist for waves 1 to 6 only; there is no wave 7 stop flag.
     */
    private boolean wave1Stoped;
    private boolean wave2Stoped;
    private boolean wave3Stoped;
    private boolean wave4Stoped;
    private boolean wave5Stoped;
    private boolean wave6Stoped;

    /**
     * Bodies exist for waves 1 to 5 and 7; wave 6 has queued and stopped flags but no body field.
     */
    private String smsWave1Body;
    private String smsWave2Body;
    private String smsWave3Body;
   private String smsWave4Body;
   private String smsWave5Body;
   private String smsWave7Body;

    /**
     * Dates are named by order (first, second, third, fourth, fifth, seventh) plus callDate; there
     * is no sixth date field, and nothing here orders them.
     */
    private Date firstSmsDate;
    private Date secondSmsDate;
    private Date callDate;
    private Date thirdWaveDate;
    private Date fourthSmsDate;
    private Date fifthSmsDate;
    private Date seventhWaveDate;

    /**
     * Queued flags cover all seven waves and start as false.
     */
    private boolean smsWave1Quesued;
    private boolean smsWave2Quesued;
    private boolean smsWave3Quesued;
    private boolean smsWave4Quesued;
    private boolean smsWave5Quesued;
    private boolean smsWave6Quesued;
    private boolean smsWave7Quesued;

    /**
     * The getters return these list objects themselves, not copies, so adding to a returned list
     * changes this package.
     */
    private ArrayList<Integer> choosedTypesFromWave4;
    private ArrayList<Integer> choosedTypesFromWave5;

    private boolean isShouldBlockQuests = false;

    private int callsCount = 0;
    private int smsCount = 0;


    /**
     * Creating both lists here means the getters return non-null lists until a setter passes null.
     */
    public Package() {
        choosedTypesFromWave4 = new ArrayList<>();
        choosedTypesFromWave5 = new ArrayList<>();
    }

    /**
     * Uses EventCache, the same cache as events, rather than a cache for packages.
     */
    @Override
    public BaseCache getInstanceOfCache() {
        return EventCache.getInstance();
    }

    @Override
    protected Class getType() {
        return Package.class;
    }

    public String getSmsWave1Body() {
        return smsWave1Body;
    }

    public void setSmsWave1Body(String smsWave1Body) {
        this.smsWave1Body = smsWave1Body;
    }

    public String getSmsWave2Body() {
        return smsWave2Body;
    }

    public void setSmsWave2Body(String smsWave2Body) {
        this.smsWave2Body = smsWave2Body;
    }

    public Date getFirstSmsDate() {
        return firstSmsDate;
    }

    public void setFirstSmsDate(Date firstSmsDate) {
        this.firstSmsDate = firstSmsDate;
    }

    public Date getSecondSmsDate() {
        return secondSmsDate;
    }

    public void setSecondSmsDate(Date secondSmsDate) {
        this.secondSmsDate = secondSmsDate;
    }

    public Date getCallDate() {
        return callDate;
    }

    public void setCallDate(Date callDate) {
        this.callDate = callDate;
    }

    public void setSmsWave1Quesued(boolean smsWave1Quesued) {
        this.smsWave1Quesued = smsWave1Quesued;
    }

    public boolean isSmsWave1Quesued() {
        return smsWave1Quesued;
    }

    public void setSmsWave2Quesued(boolean smsWave2Quesued) {
        this.smsWave2Quesued = smsWave2Quesued;
    }

    public boolean isSmsWave2Quesued() {
        return smsWave2Quesued;
    }

    public void setSmsWave3Quesued(boolean smsWave3Quesued) {
        this.smsWave3Quesued = smsWave3Quesued;
    }

    public boolean isSmsWave3Quesued() {
        return smsWave3Quesued;
    }

    /**
     * Takes a boxed Boolean and unboxes it into the primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setShouldBlockQuests(Boolean shouldBlockQuests) {
        this.isShouldBlockQuests = shouldBlockQuests;
    }

    public boolean isShouldBlockQuests() {
        return this.isShouldBlockQuests;
    }

    public String getSmsWave4Body() {
        return smsWave4Body;
    }

    public void setSmsWave4Body(String smsWave4Body) {
        this.smsWave4Body = smsWave4Body;
    }

    public String getSmsWave5Body() {
        return smsWave5Body;
    }

    public void setSmsWave5Body(String smsWave5Body) {
        this.smsWave5Body = smsWave5Body;
    }

    public Date getFourthSmsDate() {
        return fourthSmsDate;
    }

    public void setFourthSmsDate(Date fourthSmsDate) {
        this.fourthSmsDate = fourthSmsDate;
    }

    public Date getFifthSmsDate() {
        return fifthSmsDate;
    }

    public void setFifthSmsDate(Date fifthSmsDate) {
        this.fifthSmsDate = fifthSmsDate;
    }

    public boolean isSmsWave4Quesued() {
        return smsWave4Quesued;
    }

    public void setSmsWave4Quesued(boolean smsWave4Quesued) {
        this.smsWave4Quesued = smsWave4Quesued;
    }

    public boolean isSmsWave5Quesued() {
        return smsWave5Quesued;
    }

    public void setSmsWave5Quesued(boolean smsWave5Quesued) {
        this.smsWave5Quesued = smsWave5Quesued;
    }

    public ArrayList<Integer> getChoosedTypesFromWave4() {
        return choosedTypesFromWave4;
    }

    public void setChoosedTypesFromWave4(ArrayList<Integer> choosedTypesFromWave4) {
        this.choosedTypesFromWave4 = choosedTypesFromWave4;
    }

    public ArrayList<Integer> getChoosedTypesFromWave5() {
        return choosedTypesFromWave5;
    }

    public void setChoosedTypesFromWave5(ArrayList<Integer> choosedTypesFromWave5) {
        this.choosedTypesFromWave5 = choosedTypesFromWave5;
    }

    public String getSmsWave3Body() {
        return smsWave3Body;
    }

    public void setSmsWave3Body(String smsWave3Body) {
        this.smsWave3Body = smsWave3Body;
    }

    public Date getThirdWaveDate() {
        return thirdWaveDate;
    }

    public void setThirdWaveDate(Date thirdWaveDate) {
        this.thirdWaveDate = thirdWaveDate;
    }

    public boolean isSmsWave6Quesued() {
        return smsWave6Quesued;
    }

    public void setSmsWave6Quesued(boolean smsWave6Quesued) {
        this.smsWave6Quesued = smsWave6Quesued;
    }

    public boolean isWave1Stoped() {
        return wave1Stoped;
    }

    public void setWave1Stoped(boolean wave1Stoped) {
        this.wave1Stoped = wave1Stoped;
    }

    public boolean isWave2Stoped() {
        return wave2Stoped;
    }

    public void setWave2Stoped(boolean wave2Stoped) {
        this.wave2Stoped = wave2Stoped;
    }

    public boolean isWave3Stoped() {
        return wave3Stoped;
    }

    public void setWave3Stoped(boolean wave3Stoped) {
        this.wave3Stoped = wave3Stoped;
    }

    public boolean isWave4Stoped() {
        return wave4Stoped;
    }

    public void setWave4Stoped(boolean wave4Stoped) {
        this.wave4Stoped = wave4Stoped;
    }

    public boolean isWave5Stoped() {
        return wave5Stoped;
    }

    public void setWave5Stoped(boolean wave5Stoped) {
        this.wave5Stoped = wave5Stoped;
    }

    public boolean isWave6Stoped() {
        return wave6Stoped;
    }

    public void setWave6Stoped(boolean wave6Stoped) {
        this.wave6Stoped = wave6Stoped;
    }

    public Date getSeventhWaveDate() {
        return seventhWaveDate;
    }

    public void setSeventhWaveDate(Date seventhWaveDate) {
        this.seventhWaveDate = seventhWaveDate;
    }

    public String getSmsWave7Body() {
        return smsWave7Body;
    }

    public void setSmsWave7Body(String smsWave7Body) {
        this.smsWave7Body = smsWave7Body;
    }

    public boolean isSmsWave7Quesued() {
        return smsWave7Quesued;
    }

    public void setSmsWave7Quesued(boolean smsWave7Quesued) {
        this.smsWave7Quesued = smsWave7Quesued;
    }

    /**
     * Both counters start at 0, and nothing here increments them or checks their range; callers
     * set the values as given, negative ones included.
     */
    public int getCallsCount() {
        return callsCount;
    }

    public void setCallsCount(int callsCount) {
        this.callsCount = callsCount;
    }

    public int getSmsCount() {
        return smsCount;
    }

    public void setSmsCount(int smsCount) {
        this.smsCount = smsCount;
    }
}
