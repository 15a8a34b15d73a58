package com.nordevik.scriptprovider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Convenience definitions for the script record provider
 */
public class ScriptRecord {

    public static final String AUTHORITY = "com.nordevik.provider.ScriptRecord";

    // This class cannot be instantiated
    private ScriptRecord() {}

    /**
     * Scripts table
     */
    public static final class Scripts implements BaseColumns {

        // This class cannot be instantiated
        private Scripts() {
        }

        /*
         * URI definitions
         */

        /**
         * The scheme part for this provider's URI
         */
        private static final String SCHEME = "content://";

        /**
         * Path parts for the URIs
         */

        /**
         * Path part for the scripts URI
         */
        private static final String PATH_SCRIPTS = "/scripts";

        /**
         * Path part for the script ID URI
         */
        private static final String PATH_SCRIPTS_ID = "/scripts/";

        /**
         * 0-relative position of a script ID segment in the path part of a script ID URI
         */
        public static final int SCRIPT_ID_PATH_POSITION = 1;
        
        /**
         * The content:// style URL for this table
         */
        public static final Uri CONTENT_URI =  Uri.parse(SCHEME + AUTHORITY + PATH_SCRIPTS);

        /**
         * The content URI base for a single script. Callers must
         * append a numeric script id to this Uri to retrieve a script
         */
        public static final Uri CONTENT_ID_URI_BASE
            = Uri.parse(SCHEME + AUTHORITY + PATH_SCRIPTS_ID);

        /**
         * The content URI match pattern for a single script, specified by its ID.
         */
        public static final Uri CONTENT_ID_URI_PATTERN
            = Uri.parse(SCHEME + AUTHORITY + PATH_SCRIPTS_ID + "/#");
        
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of scripts.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single script.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.note";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "modified DESC";
        

        //column & table
        /**
         * The name of the scripts table
         */
        public static final String TABLE_NAME = "scripts";
        
        /**
         * The title of the script
         */
        public static final String COLUMN_NAME_TITLE = "title";

        /**
         * The script itself
         */
        public static final String COLUMN_NAME_SCRIPT = "SCRIPT";

        /**
         * The type of the script
         */
        public static final String COLUMN_NAME_TYPE = "type";

        /**
         * When the script was last used
         */
        public static final String COLUMN_NAME_LAST_USED_DATE = "last_used";

        /**
         * The usage frequency of the script
         */
        public static final String COLUMN_NAME_USE_FREQ = "use_freq";
    }
}
