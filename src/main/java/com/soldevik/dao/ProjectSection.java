/*
 * Plain data holder for one PROJECT_SECTION row, filled and read by ProjectSectionDao through its
 * constructors, getters and setters. It keeps no DAO session, so it cannot update or delete
 * itself. id and projectCount are nullable Longs, while tag is a primitive int that defaults to 0.
 */
package com.soldevik.dao;

/**
 * Entity mapped to table PROJECT_SECTION.
 */
public class ProjectSection {

    private Long id;
    private String name;
    private Long projectCount;
    private int tag;

    public ProjectSection() {
    }

    public ProjectSection(Long id) {
        this.id = id;
    }

    public ProjectSection(Long id, String name, Long projectCount, int tag) {
        this.id = id;
        this.name = name;
        this.projectCount = projectCount;
        this.tag = tag;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getProjectCount() {
        return projectCount;
    }

    public void setProjectCount(Long projectCount) {
        this.projectCount = projectCount;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

}
