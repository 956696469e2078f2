package fr.m2m.tests.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every byte to the log file, and a line to the console too only when it contains '@', the
 * mark of the lines meant for the operator.
 */
public class TeeOutputStreamCond extends OutputStream
{
    private final OutputStream console;
    private final OutputStream logFile;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    public TeeOutputStreamCond(OutputStream console, OutputStream logFile)
    {
        this.console = console;
        this.logFile = logFile;
    }

    @Override
    public void write(int b) throws IOException
    {
        logFile.write(b);
        line.write(b);
        if(b == '\n')
        {
            if(line.toString().indexOf('@') >= 0)
                line.writeTo(console);
            line.reset();
        }
    }

    @Override
    public void flush() throws IOException
    {
        console.flush();
        logFile.flush();
    }
}
