package stubs;

// Stand-in for the vendor's recognition engine, the native library libSmdtCnrKit.so, which cannot
// be had: a Robolectric shadow of com.brivilin.NCRLib.SmdtCnrKit's native methods
// (robolectric.properties names it). It checks no licence and needs no host file.

import com.brivilin.NCRLib.SmdtCnrKit;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SmdtCnrKit.class)
public class ShadowSmdtCnrKit
{
    private String logPath;

    @Implementation
    protected int NatSetPath(byte[] nLogPath, byte[] nConfigPath, byte[] nTempPath)
    {
        logPath = new String(nLogPath, StandardCharsets.UTF_8);
        return 1;
    }

    /** The host file is the vendor's; the stand-in reads none and knows no host. */
    @Implementation
    protected String NatReadHostData(byte[] sFilePathData)
    {
        return "";
    }

    @Implementation
    protected int NatWriteServerInfo(byte[] sFileName, int nPortNo, byte[] sFileData)
    {
        return write(new String(sFileName, StandardCharsets.UTF_8), new String(sFileData, StandardCharsets.UTF_8) + ":" + nPortNo, false);
    }

    @Implementation
    protected int NatDumpLog(byte[] sDumpData)
    {
        return logPath == null ? 0 : write(logPath, new String(sDumpData, StandardCharsets.UTF_8) + "\n", true);
    }

    private static int write(String path, String text, boolean append)
    {
        try (FileOutputStream out = new FileOutputStream(path, append))
        {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return 1;
        }
        catch (IOException e)
        {
            return 0;
        }
    }
}
