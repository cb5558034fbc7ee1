/*
 * Reads molecules one at a time from a structure file and chooses the format and compression from
 * the file name. The constructor sets the file type and compression, opens a BufferedReader and,
 * if asked, consumes the header. hasNextMolecule and nextMolecule then share a one-molecule
 * lookahead in pendingMolecule, filled by readNext. readNext dispatches to the line reader for
 * SMILES, MI and JME, or to the record readers for SD and V3000. Line-based formats split each
 * line on a delimiter, take the structure from one column and pass the rest to the molecule's
 * data.
 */
package dortafen.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import dortafen.mdk.Control;
import dortafen.mdk.MolData;
import dortafen.mdk.Molecule;

public class MolReader {

    /**
     * Format codes, also passed to the Molecule constructors.
     */
    public static final int SDFILE = 1;
    public static final int V3000 = 3;
    public static final int SMILES = 2;
    public static final int MI = 8;
    public static final int JME = 7;

    private int fileType = 0;
    /**
     * 0 is plain, 1 is gzip, 2 is zip.
     */
    private int compressionType = 0 ;
    private String fileName = null;
    private Control control;
    private boolean namesFromHeader = false;
    /**
     * The structure column is 1-based; nameColumn is 1-based among the remaining fields, with 0
     * meaning no name column.
     */
    private int smilesColumn = 1;
    private int nameColumn = 0;
    private String nameKey = null;
    private BufferedReader reader;
    private String delimiter = "\t" ;
    private Molecule pendingMolecule = null;
    /**
     * Counts records delivered, not physical lines, and serves as the default molecule name;
     * readNext undoes its increment when nothing was read.
     */
    private int lineNumber = 0 ;

    public MolReader(String fileName) {
        this(fileName, new Control(), true);
    }

    public MolReader(String fileName, Control control, boolean withHeader) {

        this.fileName = fileName;

        if (control == null) {
            control = new Control();
        }
        this.control = control;

        // A delimiter from Control replaces the default tab; split uses it as a regular expression
        // and StringTokenizer as a set of characters.
        if (control.getInputLineDelimiter() != null) {
            delimiter = control.getInputLineDelimiter();
        }

        String fname = this.fileName.toLowerCase() ;

        if (fname.endsWith(".zip")) {
            compressionType = 2 ;
        } else if (fname.endsWith(".gz")||fname.endsWith(".gzip")) {
            compressionType = 1 ;
        }

        fileType = SMILES;

        // Later tests override earlier ones, so a name ending .v30 or .jme wins. Compressed names
        // such as x.sdf.gz count as SD only through the indexOf check, and any other name defaults
        // to SMILES.
        if (fname.endsWith(".sd") || fname.endsWith(".sdf") || fname.endsWith(".mol")) {
            fileType = SDFILE;
        }
	if (compressionType>0 && (fname.indexOf(".sdf.")>0 || fname.indexOf(".sd.")>0)) {
            fileType = SDFILE;
        }

        if (fname.endsWith(".mi")) {
            fileType = MI;
        }

        if (fname.endsWith(".jme")) {
            fileType = JME;
        }

        if (fname.endsWith(".v30")) {
            fileType = V3000;
        }

        open();

        if (withHeader) {
            readHeader();
        }

    }

    public MolReader(String fileName, Control control) {
        this(fileName, control, true);
    }

    private void open() {
        InputStream is = null;

        try {
            // A zip archive is read only from its first entry, since getNextEntry is called once;
            // any open failure ends the program.
            if (compressionType==0) {
                is = new FileInputStream(fileName) ;
            } else if (compressionType==1) {
                is = new GZIPInputStream(new FileInputStream(new File(fileName))) ;
            } else if (compressionType==2) {
                is = new ZipInputStream(new FileInputStream(new File(fileName))) ;
                ((ZipInputStream) is).getNextEntry() ;
            }

            reader = new BufferedReader(new InputStreamReader(is));
        } catch (IOException ex) {
            System.err.println("Cannot open data file " + fileName);
            System.exit(-1);
        }


    }

    public boolean hasNextMolecule() {
        // Repeated calls do not skip input: a molecule already read ahead is kept until
        // nextMolecule takes it.
        if (pendingMolecule != null) {
            return true;
        }
        readNext();
        if (pendingMolecule != null) {
            return true;
        } else {
            return false;
        }
    }

    private void readNext() {
        Molecule m = null;
       
        lineNumber++;

        if ((fileType == SMILES) || (fileType == MI)||(fileType == JME)){
            if (namesFromHeader) {
                namesFromHeader = false;
            }
            m = readSmilesLine();
        } else if (fileType == SDFILE) {
            m = readSdfMolecule();
        } else if (fileType == V3000) {
            m = readV3000Molecule();
        }
        if (m==null) lineNumber--;
        pendingMolecule = m;
    }

    private Molecule readSmilesLine() {
        List<String> vector = null;
        String line ;
        String[] slist ;
            
        while (true) {
            try {
                line = reader.readLine();
                if (line==null) return null ;
            } catch (IOException e) {
                throw new RuntimeException(e.toString());
            }
                
            // String.split drops trailing empty fields, so a line of nothing but delimiters gives
            // zero fields and is skipped, while a truly empty line gives one empty field and is
            // parsed.
            slist = line.split(delimiter) ;
            if (slist.length>0) {
                break ;
            } else {
                System.err.println("Skipping empty line") ;
            }
        }
        vector = new ArrayList<String>() ;
        for (int i=0; i<slist.length; i++) {
            vector.add(slist[i]) ;
        }
        // Too few fields yields an empty Molecule rather than null, so iteration continues past
        // the bad line.
        if (vector.size() < this.smilesColumn) {
            System.err.println(
		    "Not enough molDatas in line to get SMILES: " + line);
                return new Molecule("") ;
            }

            String molName = ""+lineNumber ;
            // Removing the structure column leaves the other fields in order: "CCO\tethanol\t46"
            // with SMILES column 1 and name column 1 gives smiles CCO, fields [ethanol, 46] and
            // name ethanol.
            String smiles = vector.remove(this.smilesColumn - 1);

            // A name key found among the global data names takes priority over nameColumn, and its
            // index in that list is used directly on the remaining fields.
            if ((nameKey != null) && (MolData.getGlobalDataNames()!=null)
                    && (MolData.getGlobalDataNames().indexOf(nameKey) >= 0)) {
                molName = vector.get(MolData.getGlobalDataNames().indexOf(nameKey));
            } else if ((nameColumn > 0) && (vector.size() >= nameColumn)) {
            molName = vector.get(nameColumn - 1);
	    }

            Molecule m = null;
            if (fileType == SMILES) {
                m = new Molecule(smiles, SMILES, control);
            } else if (fileType == MI) {
                m = new Molecule(smiles, MI, control);
            } else if (fileType == JME){
                m = new Molecule(smiles, JME, control);
            }

            MolData molData = m.getData() ;
            molData.setFromLine(vector) ;
            molData.setName(molName);

            return m;
        }

    private Molecule readSdfMolecule() {
	String line;
	ArrayList<String> lines = new ArrayList() ;
	try {
            for (;;) {
		line = reader.readLine() ;
                if (line==null) break ;
		lines.add(line) ;
		// The $$$$ terminator stays in the record; a final record without one is still returned at
		// end of file.
		if (line.startsWith("$$$$")) break ;
	    }
	} catch (IOException e) {
	    throw new RuntimeException(e.toString()) ;
	}
        // null is returned only when the stream ends before any line of a new record.
        if ((line==null)&&(lines.size()==0)) {
            return null ;
        }

        Molecule m = new Molecule(lines, MolReader.SDFILE, control);
        MolData md = m.getData() ;
        md.setOriginalListStructure(lines) ;

        md.setName(""+lineNumber);

        return m;
    }

    private Molecule readV3000Molecule() {
        String line;
        ArrayList<String> lines = new ArrayList<String>() ;
        try {
            for (;;) {
                line = reader.readLine() ;
                if (line==null) break ;
                lines.add(line) ;
                if (line.startsWith("$$$$")) break ;
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString()) ;
        }
        if ((line==null)&&(lines.size()==0)) {
            return null ;
        }

        Molecule m = new Molecule(lines, MolReader.V3000, control);
        MolData md = m.getData() ;
        md.setOriginalListStructure(lines) ;

        md.setName(""+lineNumber);

        return m;
    }

    private void readHeader() {
	if ((fileType == SMILES) || (fileType == MI)||(fileType == JME)) {
                namesFromHeader = true;
                String line ;
		try {
	    		// The mark lets a first line that turns out to be data, not a header, be pushed
	    		// back; it stays valid for 18000 characters.
	    		reader.mark(18000) ;
	    		line = reader.readLine();
	    		if (line == null) return ;
		    	String[] slist = line.split(delimiter);
			String smType = slist[smilesColumn - 1].toLowerCase() ;
		    	// A header is recognized when the structure column's title starts with smi or
		    	// struct; otherwise the columns get generated names data0, data1 and so on.
		    	if ( !(smType.startsWith("smi") || (smType.startsWith("struct"))) ) {
				reader.reset() ;
				namesFromHeader = false ;
			}
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString()) ;
		}
		
                List<String> vector = new ArrayList<String>();
                StringTokenizer st = new StringTokenizer(line, delimiter);
                int cnt = 0 ;
                while (st.hasMoreTokens()) {
                    String val = st.nextToken();
                    if (namesFromHeader) {
                        while (vector.contains(val)) val += "~" ;
                        vector.add(val);
                    } else {
                        val = "data"+(cnt++) ;
                        vector.add(val) ;
                    }
                }
                // Drops the first column's name; with the default SMILES column of 1, this keeps
                // the names aligned with the fields left after readSmilesLine removes the
                // structure.
                if (vector.size() > 0) vector.remove(0);
                MolData.addGlobalDataNames(vector) ;
                
            } else if (fileType == SDFILE) {

                
                // Reads up to ten records and discards them, then resets lineNumber and reopens
                // the file so the first record is delivered again.
                for (int i=0;i<10;i++) {
                    Molecule m = readSdfMolecule();
                    if (m==null) break ;
                }
                lineNumber = 0 ;

                try {
                    reader.close() ;
                } catch (IOException ex) {
                    throw new RuntimeException(ex.toString()) ;
                }
                open() ;
            }
    }

    public int getFileType() {
        return fileType;
    }

    public void setNameKey(String str) {
        this.nameKey = str ;
    }

    public void setNamePosition(int n) {
        this.nameColumn = n;
    }

    public void setSmilesPosition(int n) {
        this.smilesColumn = n;
    }

    public Molecule nextMolecule() {

        if (pendingMolecule == null) {
            readNext();
        }

        if (pendingMolecule == null) {
            // Past the end this throws instead of returning null, so callers check hasNextMolecule
            // first.
            throw new RuntimeException("End of file");
        }

        Molecule res = pendingMolecule;
        pendingMolecule = null;

        return res;
    }

    public static void main(String[] args) {
        MolReader mr = new MolReader(args[0]);

        while (mr.hasNextMolecule()) {
            Molecule m = mr.nextMolecule();
            System.out.println(m.getSmiles());
        }
    }

}
