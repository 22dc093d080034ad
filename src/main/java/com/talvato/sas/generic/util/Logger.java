/*
 * Abstract logging front end whose subclasses decide where a formatted line goes. getLogger lazily
 * builds a prototype for the configured Type and clones it for the requested class.
 * updateLoggerType clears the prototype so the next getLogger rebuilds it, and setPrototype
 * replaces it outright. Every level method funnels into log(Level, String, Throwable), which adds
 * thread id, class tag and level before calling the subclass's log. With a Throwable, the message
 * and stack trace go into a buffering stream that logs them as one entry on close.
 */
package com.talvato.sas.generic.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class Logger
{
    public enum Type
    {
        NONE,
        LOGCAT,
        FILE,
    }

    public enum Level
    {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        NONE,
    }

    /**
     * Defaults to NONE, so until updateLoggerType is called, getLogger hands out the silent
     * logger.
     */
    private static Type mType = Type.NONE;
    private static Logger mPrototype;

    /**
     * Shared no-op logger whose clone returns itself, so every class gets this same instance with
     * a null tag.
     */
    private static final Logger NULL_LOGGER = new Logger ()
    {
        @Override
        protected Logger clone (Class<?> clazz)
        {
            return this;
        }

        @Override
        protected void log (Level level, String message)
        {
        }
    };

    protected final String mTag;

    private Logger ()
    {
        mTag = null;
    }

    public static synchronized void updateLoggerType (Type type)
    {
        mType = type;
        mPrototype = null;
    }

    public static synchronized void setPrototype (Logger prototype)
    {
        mPrototype = prototype;
    }

    public static synchronized Logger getLogger (Class<?> clazz)
    {
        if (mPrototype == null)
        {
            // The prototype is built with the first caller's class, but only its kind matters,
            // because clone is called right after with the requested class.
            mPrototype = getLogger (mType, clazz);
        }

        return mPrototype.clone (clazz);
    }

    protected Logger (final Class<?> clazz)
    {
        mTag = clazz.getName ();
    }

    public void log (Level level, String message, Throwable t)
    {
        if (t == null)
        {
            log (level, formatMessage (level, message));
        }
        else
        {
            // Closing the stream in the finally block is what emits the entry; println and
            // printStackTrace only fill its buffer, and the single log call with a null Throwable
            // adds the usual prefix.
            PrintStream ps = new PrintStream (getAsOutputStream (level));
            try
            {
                ps.println (message);
                t.printStackTrace (ps);
            }
            finally
            {
                ps.close ();
            }
        }
    }

    public final void trace (String message)
    {
        log (Level.TRACE, message, null);
    }

    public final void debug (String message)
    {
        log (Level.DEBUG, message, null);
    }

    public final void info(String message)
    {
        log (Level.INFO, message, null);
    }

    public final void warn (String message)
    {
        log (Level.WARN, message, null);
    }

    public final void error (String message)
    {
        log (Level.ERROR, message, null);
    }

    public final void trace (String message, Throwable t)
    {
        log (Level.TRACE, message, t);
    }

    public final void debug (String message, Throwable t)
    {
        log (Level.DEBUG, message, t);
    }

    public final void info(String message, Throwable t)
    {
        log (Level.INFO, message, t);
    }

    public final void warn (String message, Throwable t)
    {
        log (Level.WARN, message, t);
    }

    public final void error (String message, Throwable t)
    {
        log (Level.ERROR, message, t);
    }

    public final OutputStream getAsOutputStream (Level level)
    {
        return new LoggerOutputStream (level);
    }

    private static final Logger getLogger (Type type, Class<?> clazz)
    {
        switch (type)
        {
            case LOGCAT: return (new LogCatLogger (clazz));
            case FILE: return (new FileLogger (clazz));
            default: return NULL_LOGGER;
        }
    }

    private final String formatMessage (Level level, String message)
    {
        long threadId = Thread.currentThread ().getId ();
        // Example: thread 12, tag com.talvato.sas.kids.AboutActivity, level WARN and message x
        // give " thrd=12 com.talvato.sas.kids.AboutActivity [WARN] x"; the 256 is only spare
        // initial capacity.
        return (new StringBuilder (message.length () + 256))
            .append (" thrd=").append (threadId)
            .append (" ").append (mTag)
            .append (" [").append (level.toString ()).append ("] ")
            .append (message).toString ();
    }

    protected abstract Logger clone (Class<?> clazz);

    protected abstract void log (Level level, String message);

    /**
     * Non-static inner class, so close logs through the Logger that created the stream, with that
     * logger's tag.
     */
    private final class LoggerOutputStream
    extends OutputStream
    {
        final Level _level;
        // Bytes, decoded on close with the default charset that PrintStream encoded them in.
        final ByteArrayOutputStream _buffer;

        public LoggerOutputStream (Level level)
        {
            _level = level;
            _buffer = new ByteArrayOutputStream ();
        }

        @Override
        public void write (int i)
        throws IOException
        {
            _buffer.write (i);
        }

        @Override
        public void close ()
        {
            // An empty buffer logs nothing; otherwise the whole text, including the trailing
            // newline from println or the stack trace, goes out as one message.
            if (_buffer.size () > 0)
            {
                Logger.this.log (_level, _buffer.toString (), null);
            }
        }
    }
}
