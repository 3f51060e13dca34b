/*
 * Lists project types with their parameter names; REGULAR and GIG share "classic".
 */
package com.soldevik.type;

public enum ProjectType {
    REGULAR("classic"),
    TLF("leftField"),
    GIG("classic"),
    SOLDEVIK_INSTANT("instant"),
    SOLDEVIK_X("soldevikX");

    public final String paramName;

    private ProjectType(String type) {
        paramName = type;
    }
}
