/*
 * Holds one notification's data (text, creation time, linked item fields, sender, type fields,
 * icon and read and seen flags) as plain fields with getters and setters and no logic of its own.
 * Instances belong to NotificationCache through getInstanceOfCache, and getType reports
 * Notification.class to BaseModel.
 */
package com.talrerio.rsvp.framewrok.models;

import com.talrerio.rsvp.framewrok.caches.NotificationCache;
import com.monkeytechy.framework.caches.BaseCache;
import com.monkeytechy.framework.models.BaseModel;

import java.util.Date;

public class Notification extends BaseModel {

    private String body;
    private Date createdAt;
    /**
     * The primitive fields (linkableId, notificationTypeId, read, seen) start at 0 or false until
     * set, while the object fields start as null.
     */
    private long linkableId;
    private String linkableType;
    private String notificationType;
    /**
     * Kept as a reference to the User object passed to setSender, not as an id.
     */
    private User sender;
    private String notificationActionType;
    private String icon;
    private int notificationTypeId;
    /**
     * read and seen are independent flags; setting one leaves the other unchanged.
     */
    private boolean read;
    private boolean seen;

    /**
     * Routes caching of notifications to NotificationCache for the BaseModel machinery.
     */
    @Override
    public BaseCache getInstanceOfCache() {
        return NotificationCache.getInstance();
    }

    @Override
    protected Class getType() {
        return Notification.class;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public long getLinkableId() {
        return linkableId;
    }

    public void setLinkableId(long linkableId) {
        this.linkableId = linkableId;
    }

    public String getLinkableType() {
        return linkableType;
    }

    public void setLinkableType(String linkableType) {
        this.linkableType = linkableType;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public void setNotificationActionType(String notificationActionType) {
        this.notificationActionType = notificationActionType;
    }

    public String getNotificationActionType() {
        return this.notificationActionType;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return this.icon;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isRead() {
        return this.read;
    }

    public void setSeen(boolean seen) {
        this.seen = seen;
    }

    public boolean isSeen() {
        return this.seen;
    }

    public int getNotificationTypeId() {
        return this.notificationTypeId;
    }

    public void setNotificationTypeId(int notificationTypeId) {
        this.notificationTypeId = notificationTypeId;
    }
}
