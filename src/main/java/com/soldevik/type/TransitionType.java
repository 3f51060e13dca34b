package com.soldevik.type;

import com.soldevik.R;

public enum TransitionType {
    NONE(R.string.transition_type_none, ""),
    FADE(R.string.transition_type_fade, "fade"),
    CROSSFADE(R.string.transition_type_dissolve, "crossfade");

    public final int transitionNameResId;
    public final String transitionValue;

    private TransitionType(int transitionNameResId, String transitionValue) {
        this.transitionNameResId = transitionNameResId;
        this.transitionValue = transitionValue;
    }
    
    /**
     * Linear search over all constants, comparing with equals. An unknown value or null returns
     * null, and the empty string matches NONE.
     */
    public static TransitionType findByValue(String transitionValue) {
        for (TransitionType type : TransitionType.values()) {
            if (type.transitionValue.equals(transitionValue)) {
                return type;
            }
        }
        return null;
    }
}
