/*
 * Checks an authentication level string, where each level includes those below it. odin passes
 * isOdin, isStaff and isUser, staff passes isStaff and isUser, and user passes only isUser.
 * Strings rejected by EdbText.isValid, and unknown ones such as none, fail every check.
 */
package jp.ac.ixteria.edb;

public class EdbAuthentication {
    public static final String LEVEL_NONE = "none"; // No Entry
    public static final String LEVEL_USER = "user"; // Entry User
    public static final String LEVEL_STAFF = "staff"; // Entey Staff
    public static final String LEVEL_ODIN = "odin"; // Entey Officer ODIN

    public static final boolean isUser(final String al){
        if (!EdbText.isValid(al)) return(false);
        if (al.equals(LEVEL_USER)) return(true);
        if (al.equals(LEVEL_STAFF)) return(true);
        if (al.equals(LEVEL_ODIN)) return(true);
        return(false);
    }

    public static final boolean isStaff(final String al){
        if (!EdbText.isValid(al)) return(false);
        if (al.equals(LEVEL_STAFF)) return(true);
        if (al.equals(LEVEL_ODIN)) return(true);
        return(false);
    }

    public static final boolean isOdin(final String al){
        if (!EdbText.isValid(al)) return(false);
        if (al.equals(LEVEL_ODIN)) return(true);
        return(false);
    }
}
