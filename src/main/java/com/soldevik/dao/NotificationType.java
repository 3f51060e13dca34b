/*
 * Plain data holder for one NOTIFICATION_TYPE row, with one field per column. NotificationTypeDao
 * fills it through the six-argument constructor or the setters and reads it back through the
 * getters. It holds no DAO session, so it has no relation or delete helpers of its own.
 */
package com.soldevik.dao;

/**
 * Entity mapped to table NOTIFICATION_TYPE.
 */
public class NotificationType {

    /**
     * Null until the row is inserted; NotificationTypeDao then writes the SQLite row id back here.
     */
    private Long id;
    private String code;
    private String name;
    private String description;
    /**
     * Primitive flag, so it is never null; the table keeps it in a NOT NULL INTEGER column as 0 or
     * 1.
     */
    private boolean mutable;
    private boolean muted;

    public NotificationType() {
    }

    public NotificationType(Long id) {
        this.id = id;
    }

    public NotificationType(Long id, String code, String name, String description, boolean mutable, boolean muted) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.description = description;
        this.mutable = mutable;
        this.muted = muted;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getMutable() {
        return mutable;
    }

    public void setMutable(boolean mutable) {
        this.mutable = mutable;
    }

    public boolean getMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

}
