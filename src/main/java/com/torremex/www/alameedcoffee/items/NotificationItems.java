/*
 * Holds one page of the user's notifications as Gson reads them, each with an id, a subject, a
 * message, a creation date and a read flag.
 */
package com.torremex.www.alameedcoffee.items;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** One page of the user's notifications. */
public class NotificationItems {

    /**
     * Null when NotificationList is absent.
     */
    @SerializedName("NotificationList")
    @Expose
    private List<NotificationList> notificationList;

    public List<NotificationList> getNotificationList() {
        return notificationList;
    }

    /** One notification. */
    public static class NotificationList {

        /**
         * Primitive int, so a missing Id gives 0.
         */
        @SerializedName("Id")
        @Expose
        private int id;
        @SerializedName("Subject")
        @Expose
        private String subject;
        @SerializedName("Message")
        @Expose
        private String message;
        /**
         * The date is kept as the JSON string; nothing here parses it.
         */
        @SerializedName("CreationDate")
        @Expose
        private String creationDate;
        /**
         * The key is spelled IsReaded and must match the JSON; a missing key reads as false.
         */
        @SerializedName("IsReaded")
        @Expose
        private boolean isReaded;

        public int getId() {
            return id;
        }

        public String getSubject() {
            return subject;
        }

        public String getMessage() {
            return message;
        }

        public String getCreationDate() {
            return creationDate;
        }

        public boolean getIsReaded() {
            return isReaded;
        }
    }
}
