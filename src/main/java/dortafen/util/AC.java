/*
 * Holds license details (owner, type, an optional expiry date and a mode level) and enforces them
 * by printing a message and ending the JVM with status -1. The constructor fixes a permanent
 * license with no end date and mode 0. As built, check() therefore returns at once and
 * checkLevel() never exits. toString(), print() and the getters only report the stored values.
 */
package dortafen.util;

import java.text.DateFormat;
import java.util.GregorianCalendar;

public class AC  {
    private String licenseType = null ;
    private String owner = null;
    /**
     * Null means no expiry; check() and getEndDate() both treat it that way.
     */
    private GregorianCalendar endDate = null ;
    private String expiredMessage = "Licence expired, contact info@chemvendor.example for renewal !" ;
    
    /**
     * Any value above zero makes checkLevel() terminate the program.
     */
    private int mode = 0;

    public AC() {
        
        {
            String licenseType = "Permanent commercial license" ;
            String owner = "Example Reagents Inc., Springfield";
            mode = 0;
                this.endDate = null ;
            this.licenseType = licenseType ;
            this.owner = owner ;
        }

    }

    public void check() {
        if ( endDate == null ) return ;

        GregorianCalendar cal = new GregorianCalendar() ;
        // Expiry is strict: the run stops only once the current time is later than endDate, after
        // the license summary has been printed.
        if ( cal.after(endDate) ) {
            print() ;
            System.err.println(expiredMessage) ;
            System.exit(-1);
        }
    }

    public void checkLevel() {
        if ( mode>0 ) {
            System.err.println("License mismatch, contact Chemvendor") ;
            System.exit(-1) ;
        }
    }


    public String toString() {
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM) ;
        String res = "" ;
        if (owner!=null) res += "License owner: "+owner+", ";

        if (licenseType!=null) res += licenseType+"," ;
        if (endDate!=null) res += " valid until "+df.format(endDate.getTime()) ;
        return res ;
    }

    public void print() {
        System.out.println(toString()) ;
    }

    public String getOwner() {
        return this.owner ;
    }

    public String getType() {
        return this.licenseType ;
    }

    public String getEndDate() {
        if (endDate==null) return null ;
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM) ;
        return df.format(endDate.getTime()) ;
    }

    public int getMode() {
        return this.mode ;
    }
}
