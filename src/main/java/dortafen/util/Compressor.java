/*
 * Turns strings into gzip bytes, Base64 text, or gzip wrapped in Base64, and back again, all
 * through in-memory byte streams. Each method catches IOException, prints a short code to stderr
 * and returns null. Converting from a String uses the platform default charset, and so does
 * decoding back into a String. main is a command-line filter that reads text from a file or an
 * argument and prints it compressed, decompressed or unchanged.
 */
package dortafen.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Compressor {

    /**
     * Base64-encodes the raw bytes with no gzip step; decompress64 reverses it.
     */
    public static final String compress64(String data) {
	try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
	    baos.write(data.getBytes());
	    byte[] data2 = baos.toByteArray();
            baos.close() ;

            char[] base64 = java.util.Base64.getEncoder().encodeToString(data2).toCharArray();
	    return new String(base64);

	} catch (IOException e) {
	    System.err.println("Error 0839aa");
	    return null;
	}
    }

    public static final byte[] compressgz(String data) {
	try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
	    BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(baos)) ;
	    bos.write(data.getBytes());
	    // Closing the gzip chain before toByteArray flushes the buffer and writes the gzip
	    // trailer; reading baos earlier would give incomplete data.
	    bos.close();
	    byte[] data2 = baos.toByteArray();
            baos.close() ;

	    return data2;

	} catch (IOException e) {
	    System.err.println("error u");
	    return null;
	}
    }

    /**
     * Applies gzip and then Base64 so the result is printable text; decompress reverses both
     * steps.
     */
    public static final String compress(String data) {
	try {
	    ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
	    BufferedOutputStream bos = new BufferedOutputStream(new GZIPOutputStream(baos)) ;
	    bos.write(data.getBytes());
	    bos.close();
	    byte[] data2 = baos.toByteArray();
            baos.close() ;

            char[] base64 = java.util.Base64.getEncoder().encodeToString(data2).toCharArray();
	    return new String(base64);

	} catch (IOException e) {
	    System.err.println("error u");
	    return null;
	}
    }

    public static final String decompress64(String data) {
	try {
	    byte[] base64 = data.getBytes("UTF-8") ;
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped text, such as a file read line by line, still decodes.
            byte[] bytes = java.util.Base64.getMimeDecoder().decode(base64);
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
            ByteArrayInputStream bis = new ByteArrayInputStream(bytes) ;
            byte[] buffer = new byte[1024] ;
            int n = -1 ;
            while ( (n=bis.read(buffer))!= -1) {
                baos.write(buffer,0,n) ;
            }
             
            String res = baos.toString() ;

	    bis.close();
	    baos.close();
	    return res ;
	} catch (IOException e) {
	    System.err.println("Error 0839bb");
            e.printStackTrace();
	    return null;
	}
    }

    public static final String decompressgz(byte[] data) {
	try {
	    ByteArrayInputStream bais = new ByteArrayInputStream(data) ;
	    BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(bais)) ;
	    ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
	    byte[] buffer = new byte[1024] ;
	    int n = -1 ;

	    while ( (n=bis.read(buffer))> 0) {
		baos.write(buffer,0,n) ;
            }

            String res = baos.toString() ;

	    bais.close();
	    bis.close();
	    baos.close();
	    return res ;
	} catch (IOException e) {
	    System.err.println("Error 0839bb");
            e.printStackTrace();
	    return null;
	}
    }

    public static final String decompress(String data) {
	try {
	    byte[] base64 = data.getBytes("UTF-8") ;
            byte[] gzip = java.util.Base64.getMimeDecoder().decode(base64);
            
	    ByteArrayInputStream bais = new ByteArrayInputStream(gzip) ;
	    BufferedInputStream bis = new BufferedInputStream(new GZIPInputStream(bais)) ;
	    ByteArrayOutputStream baos = new ByteArrayOutputStream() ;
	    byte[] buffer = new byte[1024] ;
	    int n = -1 ;
	    while ( (n=bis.read(buffer))> 0) {
		baos.write(buffer,0,n) ;
	    }

	    String res = baos.toString() ;
	    bais.close();
	    bis.close();
	    baos.close();
	    return res ;

	} catch (IOException e) {
	    System.err.println("Error 0839bb");
            e.printStackTrace();
	    return null;
	}
    }

    public static final void main(String[] args) {
	String data = null ;
        String file = null;
	// op codes: 0 is gzip+Base64, 10 is Base64 only, 1 and 11 are their reverses, and 2 (the
	// default) echoes the input unchanged.
	int op = 2 ;
	
	for (int i=0; i<args.length;i++) {
	    if (args[i].startsWith("-f")) {
                // -f and -s consume the following argument as their value.
                file = args[++i] ;
	    } else if (args[i].startsWith("-s")) {
		data = args[++i] ;
	    } else if (args[i].startsWith("-c64")) {
		op = 10 ;
	    } else if (args[i].startsWith("-c")) {
		op = 0 ;
	    } else if (args[i].startsWith("-d64")) {
		op = 11 ;
	    } else if (args[i].startsWith("-d")) {
		op = 1 ;
	    }
	}
        
        // A file takes precedence over -s; each line is re-terminated with "\n", so file text
        // always ends with a newline.
        if (file!=null) {
            try{
                BufferedReader br = new BufferedReader(new FileReader(file)) ;
                data = "" ;
                String line = null ;
                while ((line = br.readLine()) != null) {
                    data += line+"\n" ;
                }
                br.close() ;
            } catch (IOException ex) {
                ex.printStackTrace() ;
                System.exit(-1) ;
            }
        } else if (data==null) {
            System.err.println("-f or -s needed") ;
            System.exit(0) ;
        }
           

	String res = data ;
	if ((op==0)||(op==10)||(op==2)) {
	    if (op==0) res = compress(data) ;
	    if (op==10) res = compress64(data) ;
	    // With op 2 nothing is printed here; the second block prints the unchanged data once.
	    if (op!=2) System.out.print(res) ;
	}
	res = data ;
	if ((op==1)||(op==11)||(op==2)) {
	    if (op==1) res = decompress(data) ;
	    if (op==11) res = decompress64(data) ;
	    System.out.print(res) ;
	}
    }
}
