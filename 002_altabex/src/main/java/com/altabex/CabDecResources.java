/*
 * Extracts chosen entries of an in-memory cabinet archive into a directory, serving as the
 * callback object of the cab decoder. The constructor parses the stream. extract records which
 * names need updating and where to write them, then runs the decoder, which calls openOutputStream
 * per entry and closeOutputStream afterwards. The callbacks read the arrays that extract stores,
 * so extract must run before any decoding.
 */
package com.altabex;

import com.ms.util.cab.CabDecoder;
import com.ms.util.cab.CabDecoderInterface;
import com.ms.util.cab.CabException;
import com.ms.util.cab.CabFileEntry;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CabDecResources implements CabDecoderInterface {
    private CabDecoder cabfile;
    private String[] srcfile;
    private boolean[] needupdate;
    private String windir;
    
    private static boolean debugOn = true;

    /**
     * If the decoder cannot be built, cabfile stays null and extract later returns false.
     */
    public CabDecResources(InputStream is) {
	try {
	    cabfile = new CabDecoder(is, this);
	} catch (CabException cabe) {
	    cabe.printStackTrace();
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	}
    }
    
    /**
     * srcFile and needUpdate are read by the same index, so needUpdate must be at least as long as
     * srcFile. winDir is prefixed to each name as is, so it needs its trailing separator.
     */
    public boolean extract(boolean[] needUpdate, String[] srcFile, String winDir) {
	needupdate = needUpdate;
	srcfile = srcFile;
	windir = winDir;
	if (cabfile == null) return false;
	
	try {
	    cabfile.extract();
	} catch (CabException cabe) {
	    cabe.printStackTrace();
	    return false;
	} catch(IOException ioe) {
	    ioe.printStackTrace();
	    return false;
	}
	
	return true;
    }

    public OutputStream openOutputStream(CabFileEntry file) {
	if (debugOn) System.out.println("open  Name : " + file.getName() + " Size : " + file.getSize());
	
	try {
	    for (int i=0; i<srcfile.length; i++) {
		// Names match ignoring case, and the file is written under the srcFile spelling. Entries
		// that are not listed, or are listed but up to date, get null.
		if (needupdate[i] && srcfile[i].equalsIgnoreCase(file.getName())) {
		    return new FileOutputStream(windir + srcfile[i]);
		}
	    }
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	}
	
	return null;
    }

    public boolean closeOutputStream(OutputStream out, CabFileEntry file,
                                     boolean success) {
	if (debugOn) System.out.println("close Name : " + file.getName() + " Size : " + file.getSize());
	
	try {
	    // The stream is closed whatever the success flag says, and true is always returned.
	    out.close();
	} catch (IOException ioe) {
	    ioe.printStackTrace();
	}
	
        return true;
    }

    public InputStream openCabinet(String cabfilename, String mode) {
	if (debugOn) System.out.println("openCabinet");
	
        return null;
    }

    public boolean reservedAreaData(int kind, byte[] data, int offset,
                                    byte[] extra, int extraLength) {
	if (debugOn) System.out.println("reservedAreaData");
	
        return false;
    }

    public Object progress(int kind, long current, long total, Object obj[]) {
	if (debugOn) System.out.println("progress");
	
        return null;
    }

}
