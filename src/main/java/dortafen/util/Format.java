/*
 * Right-justifies numbers in fixed-width columns and replaces a value too wide for its column with
 * a padded "?".
 */
package dortafen.util;

public class Format {
	public static String i(int i, int length) {
		String s = Integer.valueOf(i).toString();
				
		if ( length==0 ) return s ;
		
		if ( s.length() > length ) s = "?" ;

		String pad = "" ;
		for (int j=1; j<=length-s.length(); j++) pad += " " ;
		s = pad+s ;
		
		return s;
	}


	public static String f(double d, int length, int decimals) {
		// Zero decimals truncate through an int cast: f(2.7,4,0) gives "   2".
		if ( decimals == 0 ) return i((int)d,length) ;

                
		int i0 ;
		String s;
		
		long l = Math.round(d * Math.pow(10,decimals)) ;
		// Rounds to the given decimals, then pads with zeros: f(2.5,6,3) becomes "2.5", then
		// "2.500", then " 2.500".
		d = l / (Math.pow(10,decimals)) ;
		
		s = Double.valueOf(d).toString();
		
		int i1 = s.indexOf("E") ;
		if (i1>=0) {
			if (s.indexOf("E-")>=0) {
				s = "0.0" ;
			} else {
				s = "?" ;
			}
		}
		
		i0 = s.indexOf('.');
		if ( i0<0 ) {
			s += "." ;
			i0 = s.indexOf('.');
		}
		int l0 = s.length() ;
		for (int j=1; j<=decimals-l0+i0+1; j++) s += "0" ;
		

		if ( length==0 ) return s;
		
		if ( s.length() > length ) s = "?" ;

		String pad = "" ;
		for (int j=1; j<=length-s.length(); j++) pad += " " ;
		s = pad+s ;
		
		return s;
	}

   
}
