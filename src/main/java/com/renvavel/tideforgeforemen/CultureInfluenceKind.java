package com.renvavel.tideforgeforemen;

/** Participation families which contribute to a culture's cumulative influence. */
public enum CultureInfluenceKind {
    PROSPERITY("prosperity", "prosperity"),
    DEFENSE("defense", "defense readiness"),
    RESEARCH("research", "research"),
    COMMUNITY("community", "community confidence");

    public final String id;
    public final String displayName;

    CultureInfluenceKind(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public static CultureInfluenceKind fromId(String id) {
        if (id != null) for (CultureInfluenceKind kind : values()) {
            if (kind.id.equalsIgnoreCase(id)) return kind;
        }
        return COMMUNITY;
    }
}
