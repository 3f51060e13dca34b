/*
 * Holds the nine columns of one EVENT row. EventDao fills it from cursors and binds it into
 * statements, so the field types here must match the column types there.
 */
package com.soldevik.dao;

/**
 * Entity mapped to table EVENT.
 */
public class Event {

    /**
     * Left null for a new row so SQLite assigns the key, which EventDao.updateKeyAfterInsert then
     * copies back here.
     */
    private Long id;
    private String eventType;
    private String eventData;
    private String element;
    private String pageType;
    private String platform;
    private String userAlias;
    /**
     * Stored as epoch milliseconds, and null stays NULL in the table. The setter and getter pass
     * the same Date object, so changing that object later changes this entity.
     */
    private java.util.Date time;
    /**
     * Primitive, so it is 0 unless set and can never be null, matching the NOT NULL TAG column.
     */
    private long tag;

    public Event() {
    }

    public Event(Long id) {
        this.id = id;
    }

    /**
     * The argument order follows the column order, which EventDao.readEntity relies on.
     */
    public Event(Long id, String eventType, String eventData, String element, String pageType, String platform, String userAlias, java.util.Date time, long tag) {
        this.id = id;
        this.eventType = eventType;
        this.eventData = eventData;
        this.element = element;
        this.pageType = pageType;
        this.platform = platform;
        this.userAlias = userAlias;
        this.time = time;
        this.tag = tag;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public String getElement() {
        return element;
    }

    public void setElement(String element) {
        this.element = element;
    }

    public String getPageType() {
        return pageType;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getUserAlias() {
        return userAlias;
    }

    public void setUserAlias(String userAlias) {
        this.userAlias = userAlias;
    }

    public java.util.Date getTime() {
        return time;
    }

    public void setTime(java.util.Date time) {
        this.time = time;
    }

    public long getTag() {
        return tag;
    }

    public void setTag(long tag) {
        this.tag = tag;
    }

}
