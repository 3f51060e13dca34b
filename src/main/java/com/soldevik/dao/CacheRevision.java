/*
 * Holds an id and a revision number, both boxed so either may be null; the constructors set
 * neither, only the id, or both.
 */
package com.soldevik.dao;

/**
 * Entity mapped to table CACHE_REVISION.
 */
public class CacheRevision {

    private Long id;
    private Integer revision;

    public CacheRevision() {
    }

    public CacheRevision(Long id) {
        this.id = id;
    }

    public CacheRevision(Long id, Integer revision) {
        this.id = id;
        this.revision = revision;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }

}
