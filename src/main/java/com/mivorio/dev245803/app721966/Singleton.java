package com.mivorio.dev245803.app721966;

/**
 * Lazily initialized singleton using the holder idiom.
 * 
 */
public final class Singleton {
    
    /**
     * The JVM creates instance on first access to Holder, thread-safely.
     */
    static final class Holder {
        public static final Singleton instance = new Singleton();
    }
    
    private Singleton(){};
}
