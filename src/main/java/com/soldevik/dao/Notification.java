/*
 * Holds the thirteen columns of one NOTIFICATION row: text fields, two dates, two flags and an int
 * tag. NotificationDao fills it from cursors and binds it into statements, so the field types here
 * must match its column types.
 */
package com.soldevik.dao;

/**
 * Entity mapped to table NOTIFICATION.
 */
public class Notification {

    /**
     * Left null for a new row so SQLite assigns the key, which
     * NotificationDao.updateKeyAfterInsert then writes here.
     */
    private Long id;
    private String code;
    private String name;
    private String text;
    private String typeCode;
    private String phaseCode;
    private String item;
    private String image;
    /**
     * Both dates are stored as epoch milliseconds and may be null. Setters and getters pass the
     * same Date object, so changing that object later changes this entity.
     */
    private java.util.Date createDate;
    private java.util.Date expireDate;
    /**
     * These primitive flags default to false and are stored as 1 or 0 in NOT NULL columns.
     */
    private boolean fresh;
    private boolean read;
    /**
     * Primitive, so it is 0 unless set; its column is also NOT NULL.
     */
    private int tag;

    public Notification() {
    }

    public Notification(Long id) {
        this.id = id;
    }

    /**
     * The argument order follows the column order, which NotificationDao.readEntity relies on.
     */
    public Notification(Long id, String code, String name, String text, String typeCode, String phaseCode, String item, String image, java.util.Date createDate, java.util.Date expireDate, boolean fresh, boolean read, int tag) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.text = text;
        this.typeCode = typeCode;
        this.phaseCode = phaseCode;
        this.item = item;
        this.image = image;
        this.createDate = createDate;
        this.expireDate = expireDate;
        this.fresh = fresh;
        this.read = read;
        this.tag = tag;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getPhaseCode() {
        return phaseCode;
    }

    public void setPhaseCode(String phaseCode) {
        this.phaseCode = phaseCode;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public java.util.Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(java.util.Date createDate) {
        this.createDate = createDate;
    }

    public java.util.Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(java.util.Date expireDate) {
        this.expireDate = expireDate;
    }

    public boolean getFresh() {
        return fresh;
    }

    public void setFresh(boolean fresh) {
        this.fresh = fresh;
    }

    public boolean getRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

}
