/*
 * Sends each message to the Android system log under one fixed tag, mapping TRACE to verbose and
 * DEBUG, INFO, WARN and ERROR to their matching priorities. Level.NONE has no case, so those
 * messages are dropped.
 */
package com.talvato.sas.generic.util;

import android.util.Log;

final class LogCatLogger
extends Logger
{
    private final static String TAG = "com.talvato.sas";

    public LogCatLogger (final Class<?> clazz)
    {
        super (clazz);
    }

    @Override
    protected void log (final Level level, final String message)
    {
        switch (level)
        {
            case DEBUG:
            {
                Log.d (TAG, message);
                break;
            }
            case ERROR:
            {
                Log.e (TAG, message);
                break;
            }
            case INFO:
            {
                Log.i (TAG, message);
                break;
            }
            case TRACE:
            {
                Log.v (TAG, message);
                break;
            }
            case WARN:
            {
                Log.w (TAG, message);
                break;
            }
        }
    }

    @Override
    protected Logger clone (final Class<?> clazz)
    {
        // The new logger gets the class name in mTag, but the system log tag stays the fixed TAG.
        return new LogCatLogger (clazz);
    }
}
