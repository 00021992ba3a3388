// Stand-in for the JPush push service, which cannot run here; see README.
package cn.jpush.android.data;

import java.util.Date;

public class JPushLocalNotification {
    private long builderId;
    private String content;
    private String title;
    private long notificationId;
    private Date broadcastTime;

    public void setBuilderId(long builderId) {
        this.builderId = builderId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public long getNotificationId() {
        return notificationId;
    }

    /**
     * This stub has only the Date form; JPush also takes the time as epoch milliseconds.
     */
    public void setBroadcastTime(Date broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public Date getBroadcastTime() {
        return broadcastTime;
    }
}
