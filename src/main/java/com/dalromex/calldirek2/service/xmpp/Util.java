package com.dalromex.calldirek2.service.xmpp;

public class Util
{
    /**
     * True for null, empty or whitespace-only strings.
     */
    public static boolean isNullOrEmpty(String string)
    {
        return string == null || string.trim().equals("");
    }
    
    /**
     * Compares two strings after trimming them; two nulls are equal,
     * a null and a non-null string are not.
     */
    public static boolean compareStringsIncludingNulls(String s1, String s2)
    {
        // Each clause rules out one kind of mismatch, so only two nulls or two equal trimmed
        // strings pass. For example, " a" and "a " are equal.
        return 
            !(s1 == null && s2 != null) &&
            !(s1 != null && s2 == null) && 
            !(s1 != null && s2 != null && !s1.trim().equals(s2.trim()));
    }
}
