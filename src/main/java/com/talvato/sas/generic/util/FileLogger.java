/*
 * Appends log lines to one file, sas.log at the root of external storage, which every instance
 * shares. A static initializer creates the file if it is absent and opens a single writer in
 * append mode. Each log call writes a month-day and millisecond timestamp, the message and a
 * newline under a class-wide lock, then flushes. If opening or any write fails, the writer becomes
 * null and later calls write nothing. The level argument is never written.
 */
package com.talvato.sas.generic.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public class FileLogger
extends Logger
{
    private final static String PATH =
        Environment.getExternalStorageDirectory () + "/sas.log";
    /**
     * Static, so every instance and every tag shares one open file; null means file logging is
     * off.
     */
    private static FileWriter _writer;

    static
    {
        try
        {
            (new File (PATH)).createNewFile ();
            // true opens in append mode, so lines from earlier runs are kept.
            _writer = new FileWriter (PATH, true);
        }
        catch (Exception e)
        {
            _writer = null;
        }
    }

    public FileLogger (final Class<?> clazz)
    {
        super (clazz);
    }

    @Override
    protected void log (final Level level, final String message)
    {
        try
        {
            // The lock is on the class because the writer is static, so lines from different
            // instances cannot interleave.
            synchronized (FileLogger.class)
            {
                if (_writer != null)
                {
                    _writer.write (String.format ("%1$tm-%1$td %1$tT.%1$tL ",
                        new Date (System.currentTimeMillis ())));
                    _writer.write (message);
                    _writer.write ("\n");
                    _writer.flush ();
                }
            }
        }
        catch (IOException e)
        {
            // After one failed write the file is closed and this logger stays silent for the rest
            // of the process.
            try
            {
                _writer.close ();
            }
            catch (Exception ignored)
            {
            }
            _writer = null;
        }
    }

    @Override
    protected Logger clone (Class<?> clazz)
    {
        return new FileLogger (clazz);
    }
}
