package com.lanvadex.airspeed.util;

/**
 * Facts about Flash content: the parsed header facts of one SWF file, and the view in effect for
 * the current request thread (whether content is viewed as HTML and which kind of content it is),
 * which decides the asset entries offered.
 */
public final class SwfFileParser
{
    /** Content kinds whose Flash entries are replaced when viewing as HTML. */
    public enum ContentKind { MP3_MP4, COURSE_MP3_MP4, EVENT_MP3_MP4, EVENT_COURSE_MP3_MP4, CAPTIVATE_HYBRID, COURSE_CAPTIVATE_HYBRID, CURRICULUM_CAPTIVATE_HYBRID }

    private static final ThreadLocal<Object[]> VIEW = new ThreadLocal<Object[]>();

    private SwfFileParser() {}

    /** Sets the view for this thread's request; kind may be null. */
    public static void setRequestView(boolean viewInHtml, ContentKind kind)
    {
        VIEW.set(new Object[] {viewInHtml, kind});
    }

    private static boolean is(ContentKind kind)
    {
        Object[] v = VIEW.get();
        return v != null && v[1] == kind;
    }

    public static boolean isViewInHtml()
    {
        Object[] v = VIEW.get();
        return v != null && (Boolean) v[0];
    }

    public static boolean isIconMp3Mp4() { return is(ContentKind.MP3_MP4); }

    public static boolean isIconCourseMP3MP4() { return is(ContentKind.COURSE_MP3_MP4); }

    public static boolean isIconEventMP3MP4() { return is(ContentKind.EVENT_MP3_MP4); }

    public static boolean isIconEventCourseMP3MP4() { return is(ContentKind.EVENT_COURSE_MP3_MP4); }

    public static boolean isIconCaptivateHybrid() { return is(ContentKind.CAPTIVATE_HYBRID); }

    public static boolean isIconCourseCaptivateHybrid() { return is(ContentKind.COURSE_CAPTIVATE_HYBRID); }

    public static boolean isIconCurriculumCaptivateHybrid() { return is(ContentKind.CURRICULUM_CAPTIVATE_HYBRID); }

    /** Header facts of a SWF file, as stored in an asset's info bits. */
    public static class SWFFileInfo
    {
        private final boolean as3;
        private final boolean captivate;
        private final boolean flashPaper;
        private final int version;

        public SWFFileInfo(boolean as3, boolean captivate, boolean flashPaper, int version)
        {
            this.as3 = as3;
            this.captivate = captivate;
            this.flashPaper = flashPaper;
            this.version = version;
        }

        public boolean isAs3() { return as3; }

        public boolean isCaptivate() { return captivate; }

        public boolean isFlashPaper() { return flashPaper; }

        public int getVersion() { return version; }
    }
}
