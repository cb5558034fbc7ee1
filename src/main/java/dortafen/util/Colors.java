/*
 * Converts between color descriptions and java.awt.Color through one static name table that is
 * filled when the class loads. parseColor accepts a table name, an rgb(r,g,b) string, a #rrggbb
 * hex string or a Color object. color2string goes the other way: it gives a table name when it
 * finds the same Color instance there and a hex string otherwise.
 */
package dortafen.util;

import java.awt.Color;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

public class Colors {
    /**
     * Maps lowercase names to colors; gray and grey share one instance, so a reverse lookup for it
     * may return either key, depending on HashMap iteration order.
     */
    private static Map colorMap ;
    
    static {
        colorMap = new HashMap() ;
        colorMap.put("black",Color.black) ;
            colorMap.put("red",Color.red) ;
            colorMap.put("orange",Color.orange) ;
            colorMap.put("green",Color.green) ;
            colorMap.put("cyan",Color.cyan) ;
            colorMap.put("blue",Color.blue) ;
            colorMap.put("magenta", Color.magenta) ;
        colorMap.put("pink",Color.pink) ;
            colorMap.put("yellow",Color.yellow) ;
            colorMap.put("gray",Color.lightGray) ;
        colorMap.put("lgray",new Color(221,221,221)) ;
        colorMap.put("grey",Color.lightGray) ;
        colorMap.put("white",Color.white) ;
            colorMap.put("brown",new Color(165,42,42)) ;
            colorMap.put("lred",new Color(0xff,0x99,0x99)) ;
            colorMap.put("lorange",new Color(255,204,102)) ;
            colorMap.put("lyellow",new Color(255,255,153)) ;
            colorMap.put("lgreen",new Color(220,255,220)) ;
            colorMap.put("lblue",new Color(51,204,255)) ;
            colorMap.put("lmagenta",new Color(255,153,255)) ;
        colorMap.put("brown3",new Color(0xff,0x55,0x00)) ;
        colorMap.put("brown2",new Color(0xff,0xcc,0x65)) ;
        colorMap.put("brown1",new Color(0xff,0xff,0xcc)) ;
        colorMap.put("blue1",new Color(0xcc,0xff,0xff)) ;
        colorMap.put("blue2",new Color(0x65,0xcc,0xff)) ;
        colorMap.put("blue3",new Color(0x00,0x54,0xff)) ;
        colorMap.put("green3",new Color(0x00,0xbb,0x00)) ;
        colorMap.put("green2",new Color(0x50,0xff,0x50)) ;
        colorMap.put("green1",new Color(0xbb,0xff,0xbb)) ;
        colorMap.put("magenta1",new Color(255,187,255)) ;
            colorMap.put("magenta2",new Color(255,80,255)) ;
        colorMap.put("magenta3", new Color(187,0,187)) ;
    }
        
    public static Color parseColor(Object o) {
        Color color = null ;
        try{
            if (o instanceof String) {
                String s = (String)o ;
                // Lowercasing makes names and prefixes case-insensitive, e.g. "RGB(255, 0, 0)" or
                // "#FF9900".
                s = s.toLowerCase() ;
                if (colorMap.containsKey(s)) {
                    color = (Color)colorMap.get(s) ;
                } else if (s.startsWith("rgb")) {
                    // Strips "rgb(" and the first ")", then needs exactly three comma-separated
                    // integers with spaces removed: "rgb(255, 128, 0)" gives 255,128,0, and any
                    // other count leaves the result null.
                    s = s.replaceFirst("rgb\\(","") ;
                    s = s.replaceFirst("\\)","") ;
                    StringTokenizer tok  = new StringTokenizer(s,",") ;
                    if (tok.countTokens()==3) {
                        int r = Integer.parseInt(tok.nextToken().replaceAll("\\s+","")) ;
                        int g = Integer.parseInt(tok.nextToken().replaceAll("\\s+","")) ;
                        int b = Integer.parseInt(tok.nextToken().replaceAll("\\s+","")) ;
                        color = new Color(r,g,b) ;
                    }
                } else if ((s.startsWith("#")) && (s.length()==7)) {
                        int r = Integer.parseInt(s.substring(1,3),16) ;
                        int g = Integer.parseInt(s.substring(3,5),16) ;
                        int b = Integer.parseInt(s.substring(5,7),16) ;
                        color = new Color(r,g,b) ;
                }
                    
            } else {
                // A non-Color object makes this cast throw, and the catch below turns that into a
                // null result; components outside 0..255 fail the same way in the Color
                // constructor.
                color = (Color)o;
            }
        } catch (Exception ex) {
            ex.printStackTrace() ;
            System.err.println("Problem when parsing color "+o) ;
        }
        return color ;
    }

    public static String color2string(Color color) {
	if (colorMap.containsValue(color)) {
	    	Iterator it = colorMap.keySet().iterator() ;
		while (it.hasNext()) {
		    String key = (String)it.next() ;
		    // Compares by identity, so an equal Color built elsewhere is not matched and gets the
		    // hex form instead.
		    if (colorMap.get(key)==color) return key ; 
		}
	}
	// getRGB packs alpha into the top byte, so an opaque color gives eight hex digits and dropping
	// the first two leaves rrggbb, e.g. 0xff0000ff becomes "#0000ff".
	String res = Integer.toHexString(color.getRGB());
	res = "#"+res.substring(2);
	return res ;
    }

    public static void main(String[] args) {
	// Prints "blue", since Color.blue is the very instance stored in the table.
	System.err.println(color2string(Color.blue)) ;
    }
}
