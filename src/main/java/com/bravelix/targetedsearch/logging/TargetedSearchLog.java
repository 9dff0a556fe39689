package com.bravelix.targetedsearch.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class provides convenience methods for writing out information to the
 * log.  This uses "System.out.println()".  Use this instead of System.out.println.
 */
public class TargetedSearchLog {
        // ========================================================
        // 
        // Members
        //
        // ========================================================

        private static final String INFO    = "[ TARGETED_SEARCH : INFO ";
        /**
         * The prefixes leave the bracket open; log appends the timestamp and closes it with "]".
         */
        private static final String WARN    = "[ TARGETED_SEARCH : WARNING ";
        private static final String ERROR   = "[ TARGETED_SEARCH : ERROR ";

        // ========================================================
        // 
        // Methods
        //
        // ========================================================
        
        /**
         * Writes a message without an exception.
         * 
         * @param prefix
         * @param aMessage
         */
        private static synchronized void log(String prefix, String aMessage)
        {
        	// A null exception means only the message line is printed, with no "Caused by"
        	// section.
        	log(prefix, aMessage, null);
        }
        
        /**
         * The real direct access println method to all the methods.
         * 
         * @param prefix
         * @param aMessage
         */
        private static synchronized void log(String prefix, String aMessage, Exception ex)
        {
        	String aCompleteMessage = null;
        	String dateString = null;
        	SimpleDateFormat dateFormat;

        	// A new formatter is built on every call because SimpleDateFormat must not be shared
        	// between threads unguarded.
        	dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateString = dateFormat.format(new Date());
            
            // With the empty prefix and message from newline(), this yields just the timestamp
            // followed by "]  ".
            aCompleteMessage = prefix + dateString + "]  " + aMessage;
            
            // Both methods lock on the class, so callers of this class cannot interleave a message
            // with another call's stack trace.
            System.out.println(aCompleteMessage);
            if (ex != null) 
            {
            	System.out.println("Caused by:  ");
            	// printStackTrace writes to System.err, not System.out, so the trace may appear in
            	// a different stream from its message.
            	ex.printStackTrace();
            }
        }
        
        /**
         *  This writes an INFO line into the logfile
         * 
         * @param aMessage a message to be logged
         */
        public static void info(String aMessage)
        {
            log(INFO, aMessage);
        } 

        /**
         * Writes out a line containing only the timestamp.
         */
        public static void newline()
        {
            log("", "");
        } 

        /**
         *  This writes an WARNING line into the logfile
         * 
         * @param aMessage a message to be logged
         */
        public static void warn(String aMessage)
        {
            log(WARN, aMessage);
        } 

        /**
         *  This writes an ERROR line into the logfile
         * 
         * @param aMessage a message to be logged
         */
        public static void error(String aMessage)
        {
        	log(ERROR, aMessage);
        }

        /**
         *  This writes an ERROR line into the logfile along with an exception.
         * 
         * @param aMessage a message to be logged
         * @param e the exception that was caught
         */
        public static void error(String aMessage, Exception e)
        {
            log(ERROR, aMessage, e);
        } 
}
