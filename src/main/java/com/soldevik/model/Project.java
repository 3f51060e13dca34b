/*
 * Response describing one project: text fields, int prize and restriction values, boolean state
 * flags, and start and end dates. It also nests the other model types: an array of Phase objects,
 * each of which may hold an Award, winning submissions and attributes, plus a CurrentPhase and an
 * array of ProjectAsset.
 */
package com.soldevik.model;

import java.util.Date;

public class Project extends Response {
    public String alias;
    public String name;
    public String geoRestriction;

    public int prizePurse;
    public int ageRestriction;
    public int tagPosition;

    public String description;
    public String objectives;
    public String details;
    public String requirements;
    public String synopsis;
    public String slideUrl;
    public String squareSlideUrl;
    public String projectType;
    public String subType;
    public String tagSection;
    public String leftFieldText;
    public String ndaDocument;
    public String customPrize;
    public String hash;

    public boolean upcoming;
    public boolean subscribed;
    public boolean gig;
    public boolean leftField;
    public boolean participationCodeUsed;
    public boolean ndaAccepted;
    public boolean bumperRequired;

    public Date startDate;
    public Date endDateTime;

    /**
     * Kept apart from currentPhase, whose CurrentPhase type does not extend Response and has a
     * different field set.
     */
    public Phase[] phases;
    public CurrentPhase currentPhase;
    public ProjectAsset[] projectAssetData;
}
