/*
 * Translates a wildcard into an anchored regular expression. Each character is handled on its own,
 * and everything except '*' and '?' is quoted literally.
 */
package com.lanvadex.airspeed.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/** Accepts file names matching a shell wildcard pattern: '*' any run, '?' one character. */
public class ShellFilter implements FilenameFilter
{
    private final Pattern pattern;

    public ShellFilter(String wildcard)
    {
        StringBuilder re = new StringBuilder();
        for (char c : wildcard.toCharArray())
        {
            // For example, "*.txt" becomes ".*" followed by literal ".txt", so it matches "a.txt"
            // and also ".txt".
            if (c == '*') re.append(".*");
            else if (c == '?') re.append('.');
            else re.append(Pattern.quote(String.valueOf(c)));
        }
        // Matching ignores case only where the file separator is a backslash.
        pattern = Pattern.compile(re.toString(), File.separatorChar == '\\' ? Pattern.CASE_INSENSITIVE : 0);
    }

    @Override
    public boolean accept(File dir, String name)
    {
        // The whole name must match, so "a?c" accepts "abc" but not "abcd".
        return pattern.matcher(name).matches();
    }
}
