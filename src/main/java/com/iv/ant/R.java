package com.iv.ant;

public final class R {

    public static final class array {
        
        public static final int nordevik_server=0x7f060001;
        
        public static final int internet_top_websites=0x7f060000;
    }
    
    public static final class raw {
        
        public static final int keystorereadme=0x7f050000;
    }
    
    public static final class string {
        
        public static final int ant_core_service_desc=0x7f070000;
    }
}
