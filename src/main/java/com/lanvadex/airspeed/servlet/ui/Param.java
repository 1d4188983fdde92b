/*
 * Describes one query parameter of a navigation link: its name, XPath paths tried in order for a
 * value, a literal fallback value, and whether the link survives without it. clone copies the path
 * list but shares its Path entries.
 */
package com.lanvadex.airspeed.servlet.ui;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class Param {

    private static final Logger logger =
        Logger.getLogger(Param.class);

    public String name;
    public final List<Path> paths = new LinkedList<Path>();
    public String value;
    public boolean isOptional;

    @Override
    public Object clone() {
        Param param = new Param();
        param.isOptional = isOptional;
        param.name = name;
        param.paths.addAll(paths);
        param.value = value;
        return param;
    }


    @Override
    public String toString() {
        return "[" + name + ":" + paths + ":" + value + "]";
    }

    public static class Path {
        public String path;
        public Object xpath;
    }
}
