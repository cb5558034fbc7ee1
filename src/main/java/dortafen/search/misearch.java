/*
 * Command-line molecular database tool that builds a tab-separated database of structures with
 * their encoded StructureCode descriptors, and searches such a database or a plain molecule file
 * by substructure, similarity, exact structure or name text. main parses the arguments into the
 * fields of one instance and checks that exactly one job flag was given. It then dispatches to
 * createDatabase, dbSearchLoop, fileSubstructureLoop or fileSimilarityLoop, to a one-molecule
 * substructure test, or to one of two direct two-molecule comparisons. The search methods share
 * the query fields, the hit limits and hitList, which collects Hit objects when they cannot be
 * printed as they are found. setSmartsMode must run before setQuerySmiles, because the query is
 * parsed as SMILES unless SMARTS mode is already on.
 */
package dortafen.search;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import dortafen.mdk.Control;
import dortafen.mdk.MolData;
import dortafen.mdk.Molecule;
import dortafen.mdk.SubstructureSearch;
import dortafen.util.AC;
import dortafen.util.Format;
import dortafen.util.MolReader;

/*
   similarity and substructure search in databases
*/

public class misearch {

  private static String version = "2021.04";
  private static AC authChecker = new AC();

  public static final int SUBSTRUCTURE = 1;
  public static final int SIMILARITY = 2;
  public static final int EXACT = 3;
  public static final int NAME = 4;

  /**
   * Zero until a job flag is parsed. Besides the four public constants, main stores 8 for database
   * creation, 19 for -simi2 and 20 for -t2, values that setSearchType would reject.
   */
  private int searchType = 0;

  private String querySmiles = null;
  private String queryText = null; // for name search
  private boolean smartsMode = false;

  /**
   * Built by setQuerySmiles only outside SMARTS mode, so it stays null for SMARTS queries;
   * dbSearchLoop screens or scores each record's stored code against it.
   */
  private StructureCode queryCode = null;

  /**
   * Number of leading records discarded before searching; skipLines clamps negative counts to
   * zero.
   */
  private int skipCount = 0;
  /**
   * Zero means no limit. For similarity it keeps the best maxHits records; for the other searches
   * it stops reading once that many hits are found.
   */
  private int maxHits = 0;
  private boolean jmeOutput = false;  // output hits as JME strings

  /**
   * Minimum similarity reported when maxHits is zero; main makes -slimit and -nhits mutually
   * exclusive.
   */
  private double similarityLimit = 0.65;
  /**
   * Holds Hit objects when results must be sorted or their printing is deferred; dbSearchLoop and
   * fileSimilarityLoop clear it at their start.
   */
  private List hitList = new ArrayList();
  private String databaseName = null;
  private String molFile = null;
  private String singleSmiles = null;  // single molecule for a one-line substructure test

  private BufferedReader reader = null;
  /**
   * main sets this to true before dispatching, so deferred hits are printed and the run summary
   * goes to standard error.
   */
  private boolean printHits = false;

  private boolean allowRAtoms = false;
  private boolean fragmentMode = false;
  private boolean printToStdout = true;
  /**
   * When true, fileSubstructureLoop selects the records that the query does not match.
   */
  private boolean revert = false;

  private boolean keepNonstandardValence = false;

  static boolean tautomerMode = false;
  private String nameKey = null;

  /**
   * Static and set from main; only fileSubstructureLoop passes the delimiter and the SMILES column
   * to its Control and MolReader.
   */
  private static String inputDelimiter = null;

  private static int smilesPosition = 1;

//---------
  public misearch() {
    DateFormat form = DateFormat.getDateInstance(DateFormat.MEDIUM);
    form.format(new Date());
  }

//---------
  public misearch(String databaseName) {
    this.databaseName = databaseName;
  }

//--------
  public void setQuerySmiles(String smi) {
    querySmiles = smi;
    // A SMARTS pattern is not parsed as a molecule here, so no StructureCode is built for it.
    if (smartsMode) return;

    // The query is encoded once, so every record in a search loop is screened or scored against
    // the same code.
    Molecule mol = new Molecule(smi);
    if (!mol.isOK()) throw new RuntimeException("Error in query SMILES: " + smi);
    queryCode = new StructureCode(mol);
  }

//--------
  public void setQueryText(String name) {
    queryText = name;
  }


//--------
  public void setSmartsMode(boolean p) {
    smartsMode = p;
  }


//-------
  public void setSearchType(int p) {
    if (!(p == SIMILARITY || p == SUBSTRUCTURE || p == EXACT || p == NAME)) {
      throw new RuntimeException("Not known search type " + p);
    } else {
      searchType = p;
    }
  }

//------
  public void skipLines(int count) {
    if (count < 0) count = 0;
    skipCount = count;
  }

//--------
  public void setSimilarityLimit(double p) {
    // Values outside 0..1 fall back to 0.7 rather than keeping the previous limit; for example,
    // 1.5 becomes 0.7.
    if (p < 0) p = 0.7;
    if (p > 1) p = 0.7;
    similarityLimit = p;
  }

//---------
  public void setMaxHits(int p) {
    maxHits = p;
  }

//===========================================
  public static void main(String[] args) {

    // With no arguments, the usage text is printed and the program exits with status 0.
    if (args.length <= 0) {
      System.err.println("misearch - Acme Molecular Software molecular database engine");
      System.err.println("version " + version);

      String year = version.substring(0, 4);
      System.err.println("(c) Acme Molecular Software - " + year);

      System.err.println("Create database: java -jar misearch.jar -create -f smilesFile > database");
      System.err.println("Search: java -jar misearch.jar -db database -smi 'SMILES' -searchType [options]");
      System.err.println("where -searchType may be -simisearch | -sssearch | -exactsearch");
      System.err.println("For additional options see www.acme-molsoft.example/docu/misearch/index.html");

      authChecker.print();
      System.exit(0);
    }

    authChecker.check();

    misearch searcher = new misearch();
    String smi1 = null;     //  for -t2 or  -simi2  options
    String smi2 = null;

    int jobNumber = 0;
    int criterionNumber = 0; // number of criteria limiting hitlist length

    // Options are tested in order, and several tests use startsWith, so the order matters: -simi2
    // must come before -simi, and -smipos is excluded from the -smi test. Options that take a
    // value read args[++i], so a trailing flag with no value throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < args.length; i++) {
      if (args[i].startsWith("-db")) {
        searcher.databaseName = args[++i];
        continue;
      }

      if (args[i].equals("-f") || args[i].startsWith("-fi")) {
        searcher.molFile = args[++i];
        continue;
      }

      if (args[i].equals("-singlesmi")) {
        searcher.singleSmiles = args[++i];
        continue;
      }

      if (args[i].startsWith("-create")) {
        searcher.searchType = 8;     // var  CREATE  not yet defined
        jobNumber++;
        continue;
      }


      if (args[i].startsWith("-key")) {    // property key for molecule naming
        searcher.nameKey = args[++i];
        continue;
      }

      if (args[i].startsWith("-kmwnv")) {
        searcher.keepNonstandardValence = true;
        continue;
      }

      if (args[i].startsWith("-ss")) {
        searcher.setSearchType(SUBSTRUCTURE);
        jobNumber++;
        continue;
      }

      if (args[i].equals("-simi2")) {
        searcher.searchType = 19;
        jobNumber++;
        smi1 = args[++i];
        smi2 = args[++i];
        continue;
      }


      if (args[i].startsWith("-simi")) {
        searcher.setSearchType(SIMILARITY);
        jobNumber++;
        continue;
      }

      if (args[i].startsWith("-exact") || args[i].startsWith("-esea")) {
        searcher.setSearchType(EXACT);
        jobNumber++;
        continue;
      }

      if (args[i].startsWith("-name")) {
        searcher.setSearchType(NAME);
        jobNumber++;
        continue;
      }

      if (args[i].startsWith("-jme")) { //  output for Java Molecule Editor
        searcher.jmeOutput = true;
        continue;
      }

      if (args[i].equals("-revert")) {
        searcher.revert = true;
        continue;
      }


      if (args[i].startsWith("-smi") && !args[i].equals("-smipos")) {
        searcher.setQuerySmiles(args[++i]);
        continue;
      }

      // SMARTS mode is switched on first, so setQuerySmiles stores the pattern without trying to
      // parse it as SMILES.
      if (args[i].startsWith("-smarts")) {
        searcher.setSmartsMode(true);
        searcher.setQuerySmiles(args[++i]);
        continue;
      }


      if (args[i].startsWith("-text")) {
        searcher.setQueryText(args[++i]);
        continue;
      }


      // criterionNumber counts each -nhits and -slimit, so giving either option twice is also
      // rejected below.
      if (args[i].equals("-nhits")) {
        searcher.setMaxHits(Integer.parseInt(args[++i]));
        criterionNumber++;
        continue;
      }


      if (args[i].equals("-skip")) {
        searcher.skipLines(Integer.parseInt(args[++i]));
        continue;
      }

      if (args[i].equals("-slimit")) {
        criterionNumber++;
        double value = Double.parseDouble(args[++i]);

        // An out-of-range value is reported and ignored, which leaves the earlier limit in place
        // (0.65 by default).
        if (value < 0 || value > 1) {
          System.err.println("similarity limit must be between 0 and 1 - reset to " + searcher.similarityLimit);
        } else {
          searcher.setSimilarityLimit(value);
        }

        continue;
      }


      // Like -simi2, this reads two SMILES from the following arguments and needs no database.
      if (args[i].equals("-t2")) {
        searcher.searchType = 20;
        jobNumber++;
        tautomerMode = true;
        smi1 = args[++i];
        smi2 = args[++i];
        continue;
      }

      // Accepted and ignored.
      if (args[i].equals("-ts")) {
        continue;
      }


      if (args[i].equals("-allowr")) {
        searcher.allowRAtoms = true;
        continue;
      }

      if (args[i].startsWith("-frag")) {
        searcher.fragmentMode = true;
        continue;
      }


      if (args[i].startsWith("-delimit") || args[i].startsWith("-separ")) {
        inputDelimiter = args[++i];
        continue;
      }

      if (args[i].equals("-smipos")) {
        smilesPosition = Integer.parseInt(args[++i]);
        continue;
      }


      System.err.println("Unrecognized key " + args[i]);
      System.exit(-1);

    }// for i

    // Database creation and the two direct comparisons need no database; every search needs -db,
    // -f or -singlesmi.
    if (searcher.databaseName == null && searcher.molFile == null && searcher.singleSmiles == null && searcher.searchType != 8 && searcher.searchType != 20 && searcher.searchType != 19) {
      System.err.println("ERROR - no database name (-db parameter)!");
      System.exit(-1);
    }

    if (jobNumber <= 0) {
      System.err.println("ERROR - no job type!");
      System.exit(-1);
    }

    if (jobNumber > 1) {
      System.err.println("ERROR - multiple job types!");
      System.exit(-1);
    }

    if (criterionNumber > 1) {
      System.err.println("Use either -slimit or -nhits, not both!");
      System.exit(-1);
    }

    if (searcher.smartsMode && searcher.searchType != SUBSTRUCTURE) {
      System.err.println("SMARTS input allowed only for substructure search!");
      System.exit(-1);
    }

    // This test runs after the job checks, so a job flag such as -ss is still required. The
    // molecule is parsed with R atoms allowed, and the program prints match or nope and then
    // exits.
    if (searcher.singleSmiles != null) {  // one-liner substructure search
      misearch ms = searcher;

      Control ctrl = new Control();
      ctrl.allowRAtoms(true);

      Molecule mol = new Molecule(ms.singleSmiles, Molecule.SMILES, ctrl);
      if (!mol.isOK()) {
        System.err.println("Error in the molecule\n");
        System.exit(-1);
      }

      int smi_type = Molecule.SMILES;
      if (ms.smartsMode) smi_type = Molecule.SMARTS;

      Molecule query = new Molecule(ms.querySmiles, smi_type);
      if (!query.isOK()) {
        System.err.println("Error in the query smiles/smarts\n");
        System.exit(-1);
      }

      SubstructureSearch ss = new SubstructureSearch();
      ss.defineQuery(query);

      boolean hit = ss.match(mol);
      if (hit) System.out.println("match");
      else System.out.println("nope");
      System.exit(0);

    }


    searcher.printHits = true;

    // Database creation reads its molecules from the -f file.
    if (searcher.searchType == 8) {
      if (searcher.molFile == null) {
        System.err.println("ERROR - no molecule file (-f parameter)!");
        System.exit(-1);
      }
      searcher.createDatabase();
      return;
    }

    if (searcher.searchType == SIMILARITY || searcher.searchType == SUBSTRUCTURE || searcher.searchType == EXACT || searcher.searchType == NAME) {
      if (searcher.querySmiles == null && searcher.searchType != NAME) {
        System.err.println("ERROR - no query smiles/smarts (-smi parameter)!");
        System.exit(-1);
      }

      if (searcher.searchType == NAME && searcher.queryText == null) {
        System.err.println("ERROR - no query text (-text parameter)!");
        System.exit(-1);
      }


      // When both -db and -f are given, the database takes precedence.
      if (searcher.databaseName != null) {
        searcher.dbSearchLoop();
        return;
      }

      if (searcher.molFile == null) {
        System.err.println("ERROR - No -db or -f parameter for the search.");
        System.exit(-1);
        return;
      }

      // Exact and name search are implemented only in dbSearchLoop, so only substructure and
      // similarity can run on a plain molecule file.
      if (searcher.searchType == EXACT || searcher.searchType == NAME) {
        System.err.println("ERROR - exact and name search need a database (-db parameter)!");
        System.exit(-1);
      }

      // No return follows this call, but none of the later type checks match SUBSTRUCTURE, so main
      // ends after this loop.
      if (searcher.searchType == SUBSTRUCTURE) searcher.fileSubstructureLoop();
      if (searcher.searchType == SIMILARITY) {
        searcher.fileSimilarityLoop();
        return;
      }
    } //if simi, sss, exact

    // Prints the first molecule's structure code, its similarity to itself and its component
    // codes, then its similarity to the second molecule and the second molecule's components.
    if (searcher.searchType == 20) {
      String smiles1 = smi1;    //molecules to be compared
      String smiles2 = smi2;

      Molecule mol1 = new Molecule(smiles1);
      StructureCode scode1 = new StructureCode(mol1);
      scode1.print();
      System.out.println(scode1.shapeCode.toString(true));

      double[] simi = scode1.similarity(scode1);
      System.out.println(Arrays.toString(simi));

      scode1.countCode.print(true);
      scode1.shapeCode.print(true);
      scode1.fingerprint.print(true);

      Molecule mol2 = new Molecule(smiles2);
      StructureCode scode2 = new StructureCode(mol2);

      simi = scode1.similarity(scode2);
      System.out.println(Arrays.toString(simi));
      scode2.countCode.print(true);
      scode2.shapeCode.print(true);
      scode2.fingerprint.print(true);

      return;
    }


    if (searcher.searchType == 19) {
      String smiles1 = smi1;    //molecules to be compared
      String smiles2 = smi2;

      Molecule mol1 = new Molecule(smiles1);
      Molecule mol2 = new Molecule(smiles2);

      // -9. is printed when either SMILES fails to parse; otherwise only the first element of the
      // similarity array is printed.
      if (!mol1.isOK() || !mol2.isOK()) {
        System.out.println("-9.");
        System.exit(-1);
      }

      StructureCode scode1 = new StructureCode(mol1);
      StructureCode scode2 = new StructureCode(mol2);

      double[] values = scode1.similarity(scode2);
      System.out.println(values[0]);
    }

  }// main

//_____________________________________________
//_____________________________________________
  public void openDatabaseFile(String filename) {
    // On failure the program exits, so callers can rely on reader being open after this returns.
    try {
      FileInputStream in = new FileInputStream(filename);
      reader = new BufferedReader(new InputStreamReader(in));
    } catch (IOException e) {
      System.err.println("Cannot open database file " + filename);
      System.exit(-1);
    }
  }


//----------
  public void dbSearchLoop() {
    openDatabaseFile(databaseName);
    hitList.clear();
    int hits = 0;
    int count = 0;
    String fullText = "";  //for count of records skipping the beginning

    // prn selects immediate printing. It is forced off for limited similarity search because the
    // best maxHits records are known only after the whole file has been read.
    int prn = 1;          //Boolean
    if (!printHits) prn = 0;
    if (maxHits > 0 && searchType == SIMILARITY) prn = 0; //must be sorted


    if (searchType == SUBSTRUCTURE) {
      fullText = "Substructure search, ";
    }

    if (searchType == SIMILARITY) {
      fullText = "Similarity search, ";
    }

    if (searchType == EXACT) {
      fullText = "Exact search, ";
    }

    if (searchType == NAME) fullText = "Name search, ";

    SubstructureSearch ss = null;

    String smi_ex = null;

    Control ctrl = null;

    // Substructure queries are parsed with hydrogen removal off and may be SMARTS. Exact search
    // instead canonicalises the query with stereo and isotope normalisation off, and reuses the
    // same ctrl for every candidate so both sides are compared under the same settings.
    if (searchType == SUBSTRUCTURE) {

      ss = new SubstructureSearch();

      ctrl = new Control();
      ctrl.setRemoveHydrogensOption(Control.H_NONE);
      if (allowRAtoms) ctrl.allowRAtoms(true);

      int smi_type = Molecule.SMILES;
      if (smartsMode) smi_type = Molecule.SMARTS;

      ss.defineQuery(new Molecule(querySmiles, smi_type, ctrl));

      fullText = "Substructure search, ";
    } else if (searchType == EXACT) {

      ctrl = new Control();
      ctrl.doStereo(false);
      ctrl.normalizeIsotopes(false);

      fullText = "Exact search, ";
      Molecule qmol = new Molecule(querySmiles, Molecule.SMILES, ctrl);
      smi_ex = qmol.getSmiles();
    } else if (searchType == NAME) {
      fullText = "Name search, ";
    }

    long time0 = System.currentTimeMillis();


    String messageText = "";   //if the search is not ended
    String line;
    try {   // read database loop

      // Skipped lines are read and discarded and are not included in count.
      if (skipCount > 0) {
        for (int i = 0; i < skipCount; i++) {
          line = reader.readLine();
        }
        fullText += skipCount + " molecules skipped, ";
      }

      while ((line = reader.readLine()) != null) {
        count++;

        // Each database line holds the structure, the encoded code, an optional name and any
        // further columns, which are rejoined with tabs into zdroj; this is the layout
        // createDatabase writes.
        StringTokenizer st = new StringTokenizer(line, "\t");   // tab separator
        String structure = st.nextToken();
        String code = st.nextToken();

        String name = null;
        if (st.hasMoreTokens()) {
          name = st.nextToken();
        }

        String zdroj = null;
        if (st.hasMoreTokens()) {
          zdroj = st.nextToken();
          while (st.hasMoreTokens()) zdroj += "\t" + st.nextToken();
        }

        // The stored code is decoded from the line, so similarity and fingerprint screening work
        // without parsing the structure.
        StructureCode hitCode = new StructureCode(code);
        if (searchType == SIMILARITY) {

          double simi[] = queryCode.similarity(hitCode);

          String simiText = Format.f(simi[1], 0, 3) + " " + Format.f(simi[2], 0, 3) + " " + Format.f(simi[3], 0, 3);

          double value = simi[0];

          // Records are appended unsorted until maxHits exist, and the list is sorted once when it
          // fills. For example, with maxHits 3 and kept values 0.9, 0.8 and 0.7, a record at 0.75
          // is appended, the four are sorted and the entry at index 3 is removed, leaving three.
          if (maxHits > 0) {  // hitlist length limited
            if (hits >= maxHits) {
              // The list holds exactly maxHits entries here and was sorted when it filled or at the
              // last replacement, so index maxHits-1 is the weakest kept hit. A candidate that
              // only ties it is dropped, which keeps the earlier record.
              if (value > ((Hit) hitList.get(maxHits - 1)).getSimilarityValue()) {
                Hit hit = new Hit(structure, name, zdroj, value);
                if (jmeOutput) hit.changeSmilesToJMEString();
                hitList.add(hit);

                Collections.sort(hitList);
                hitList.remove(maxHits);
              }
            } else {  // hits <maxHits
              Hit hit = new Hit(structure, name, zdroj, value);
              if (jmeOutput) hit.changeSmilesToJMEString();
              hitList.add(hit);                 //append to end
              hits++;
              if (hits == maxHits) Collections.sort(hitList);
            }

          } else {     // no hitlist limit
            // Without a limit, each record at or above similarityLimit is printed as soon as it is
            // found, since no ranking is needed.
            if (value >= similarityLimit) {  //no sorting - print it here

              Hit hit = new Hit(structure, name, zdroj, value);
              if (jmeOutput) hit.changeSmilesToJMEString();
              if (prn != 0) hit.print();
              else hitList.add(hit);
              hits++;
            }
          }

        } else if (searchType == EXACT) {
          // The fingerprint comparison is a cheap prefilter; only records that pass it are parsed
          // and their canonical SMILES compared with the query's.
          boolean ok = queryCode.fingerprint.fullScreen(hitCode.fingerprint);
          if (ok) {
            String smiles_ex = new Molecule(structure, Molecule.SMILES, ctrl).getSmiles();
            if (smiles_ex.equals(smi_ex)) {
              Hit hit = new Hit(structure, name, zdroj, -1.00);
              if (jmeOutput) hit.changeSmilesToJMEString();
              if (prn != 0) hit.print();
              else hitList.add(hit);
              hits++;
            }
          }

        } else if (searchType == SUBSTRUCTURE) {

          boolean sel = true;
          // In SMARTS mode queryCode is null, so the fingerprint screen is skipped and every
          // record goes to the full match.
          if (!smartsMode) sel = queryCode.fingerprint.substructureScreen(hitCode.fingerprint);
          if (!sel) continue;

          Molecule mol = new Molecule(structure);
          if (ss.match(mol)) {
            Hit hit = new Hit(structure, name, zdroj, -1.00);
            if (jmeOutput) hit.changeSmilesToJMEString();

            if (prn != 0) hit.print();
            else hitList.add(hit);
            hits++;
          }

        } else if (searchType == NAME) {

          // Case-sensitive substring test against the third column of the line.
          if (name.indexOf(queryText) >= 0) {
            Hit hit = new Hit(structure, name, zdroj, -1.00);
            if (jmeOutput) hit.changeSmilesToJMEString();

            if (prn != 0) hit.print();
            else hitList.add(hit);
            hits++;
          }
        }

        // Similarity search must see every record to rank it, so the early stop below applies only
        // to the other search types.
        if (searchType == SIMILARITY) continue;

        if (maxHits > 0 && hits == maxHits) {
          messageText = ", hitlist limit reached, search terminated";
          break;
        }

      }   // while reader.readline
    } catch (IOException e) {
      System.err.println("Cannot read database file");
      System.err.println(e);
    } finally {
      // The reader is closed even when reading fails partway.
      try { reader.close(); } catch (IOException e) { }
    }

    long time1 = System.currentTimeMillis();
    double timeSeconds = (time1 - time0) / 1000.0;


    // Deferred hits are printed here after reading ends; for similarity search, getHitlist sorts
    // them first.
    if (printHits && prn == 0) {
      List hitlist = getHitlist();
      for (Iterator it = hitlist.iterator(); it.hasNext();) {
        Hit hit = (Hit) it.next();
        hit.print();
      }
    }

    if (prn != 0 || printHits) {
      // When no record reached the limit, the message states the threshold that was used.
      if (hits == 0 && searchType == SIMILARITY) messageText = " with similarity to target >= " + similarityLimit;

      System.err.print(count + " molecules processed");
      if (skipCount > 0) System.err.print(", " + skipCount + " at the start skipped");
      System.err.println();

      System.err.println(hits + " hits" + messageText);
      System.err.println("Search time = " + timeSeconds + "s");
    }

  }// dbSearchLoop


//---------
  public void fileSubstructureLoop() {
    System.err.println("Substructure search from a file ...");
    int count = 0;
    String text = "Substructure search, ";

    // The reader's Control carries the input-file options; a separate ctrlS parses the query with
    // all hydrogens removed.
    Control ctrl = new Control();
    ctrl.keepMoleculesWithNonstandardValence(keepNonstandardValence);

    if (allowRAtoms) ctrl.allowRAtoms(true);
    if (fragmentMode) ctrl.setFragment();
    if (inputDelimiter != null) ctrl.setInputLineDelimiter(inputDelimiter);

    MolReader mr = new MolReader(molFile, ctrl);

    if (smilesPosition != 1) mr.setSmilesPosition(smilesPosition);

    // The reader parses skipped records, but they are not counted because count is reset below.
    if (skipCount > 0) {
      for (int i = 0; i < skipCount; i++) mr.nextMolecule();
      text += skipCount + " molecules skipped, ";
    }

    SubstructureSearch ss = new SubstructureSearch();
    Control ctrlS = new Control();
    ctrlS.setRemoveHydrogensOption(Control.H_ALL);

    int smi_type = Molecule.SMILES;
    if (smartsMode) smi_type = Molecule.SMARTS;
    ss.defineQuery(new Molecule(querySmiles, smi_type, ctrlS));

    long time0 = System.currentTimeMillis();
    count = 0;
    int hits = 0;

    while (mr.hasNextMolecule()) {

      count++;
      // Progress is printed every 100 records with a carriage return, so the counter overwrites
      // itself on the terminal.
      if (count % 100 == 0) System.err.print(count + "\r");

      Molecule molec = mr.nextMolecule();

      if (!molec.isOK()) {
        System.err.println("Error in record " + count + " - skipping it.");
        continue;
      }

      // revert inverts the outcome: with revert on, a molecule that lacks the substructure is
      // written and a matching one is dropped.
      boolean selectThis = false;
      boolean match = ss.match(molec);
      if (match && !revert) selectThis = true;
      if (revert && !match) selectThis = true; // not fit - selected
      if (!selectThis) continue;

      // Writes the structure's original input text when the reader kept it, otherwise the
      // canonical SMILES, or a JME string when -jme was given.
      String hit = molec.getData().getOriginalLineStructure();
      if (hit == null) hit = molec.getSmiles();   // write canonic SMILES if no other data given

      if (jmeOutput) hit = molec.getJMEString();

      // The output line is the structure text followed by a tab and the record's data fields, if
      // there are any.
      String record = hit;
      String zdroj = molec.getData().getDataAsString(false);
      if (zdroj.length() > 0) record += "\t" + zdroj;

      hits++;

      if (printToStdout) System.out.println(record);
      else {
        String name = molec.getData().getName();
        Hit ht = new Hit(hit, name, record, -1.0);  //-1 no similarity value

        if (printHits) ht.print();
        else hitList.add(ht);
      }

      // Unlike similarity search, this keeps the first maxHits matches in file order and then
      // stops reading.
      if (maxHits > 0 && hits == maxHits) {
        System.err.println("Hitlist limit reached, search terminated");
        break;
      }
    }

    System.err.println(count + " molecule processed, " + hits + " hits found");

    long time1 = System.currentTimeMillis();

    double timeSeconds = (time1 - time0) / 1000.0;

    System.err.println("Elapsed time = " + timeSeconds + "s");


  }//fileSubstructureLoop

//--------
  public void fileSimilarityLoop() {

    Molecule queryMol = new Molecule(querySmiles);
    StructureCode querySC = new StructureCode(queryMol);

    hitList.clear();
    int hits = 0;

    Control ctrl = new Control();
    ctrl.keepMoleculesWithNonstandardValence(keepNonstandardValence);

    if (allowRAtoms) ctrl.allowRAtoms(true);

    MolReader mr = new MolReader(molFile, ctrl);
    int count = 0;

    // Every record that parses is scored, and records that fail are reported and skipped. Ranking
    // follows the same bounded-list scheme as dbSearchLoop, and hits are printed only after the
    // whole file has been read.
    while (mr.hasNextMolecule()) {
      count++;
      Molecule mol = mr.nextMolecule();

      if (!mol.isOK()) {
        System.err.println("Error in record " + count + " - skipping it.");
        continue;
      }

      String shortDesc = mol.getData().getOriginalLineStructure();
      if (shortDesc == null) shortDesc = mol.getSmiles();   // no structure text in the record, e.g. SD file
      String name = mol.getData().getName();
      String zdroj = mol.getData().getDataAsString(false);

      StructureCode hitCode = new StructureCode(mol);
      double simi[] = querySC.similarity(hitCode);
      double value = simi[0];

      if (maxHits > 0) {  //  limit length of hitlist
        if (hits < maxHits) {
          Hit hit = new Hit(shortDesc, name, zdroj, value);
          if (jmeOutput) hit.changeSmilesToJMEString();

          hitList.add(hit);
          hits++;
          if (hits == maxHits) Collections.sort(hitList);
        } else { //  hitlist length is maxHits

          // A candidate that only ties the weakest kept hit does not replace it.
          if (value > ((Hit) hitList.get(maxHits - 1)).getSimilarityValue()) {
            Hit hit = new Hit(shortDesc, name, zdroj, value);
            if (jmeOutput) hit.changeSmilesToJMEString();

            hitList.add(hit);
            Collections.sort(hitList);
            hitList.remove(maxHits);
          }
        }

      } else {               // no limit on hitlist length
        if (value >= similarityLimit) {

          Hit hit = new Hit(shortDesc, name, zdroj, value);
          if (jmeOutput) hit.changeSmilesToJMEString();
          hitList.add(hit);
          hits++;
        }
      }
    }  //while


    // getHitlist sorts the list here because searchType is SIMILARITY.
    List hitlist = getHitlist();   // sorted list

    for (Iterator it = hitlist.iterator(); it.hasNext();) {
      Hit hit = (Hit) it.next();
      hit.print();
    }

  }// fileSimilarityLoop

//---------
  public List getHitlist() {
    // Only similarity results are sorted; other hit lists stay in reading order. The field itself
    // is returned, so any change the caller makes to the list changes hitList.
    if (searchType == SIMILARITY) Collections.sort(hitList);
    return hitList;
  }

//----------
  private void createDatabase() {
    // Reads molFile and writes one database line per molecule to standard output. Each line holds
    // the stored structure text or canonical SMILES, the encoded StructureCode, and the record's
    // data fields or, when there are none, its name.
    System.err.println("Creating molecular database ...");

    Control ctrl = new Control();
    ctrl.keepMoleculesWithNonstandardValence(keepNonstandardValence);

    MolReader mr = new MolReader(molFile, ctrl);


    // The name key is applied only for SD file input; for other types -key is silently
    // ignored.
    if (mr.getFileType() == MolReader.SDFILE
            && nameKey != null) {

      ArrayList userKeys = new ArrayList();
      userKeys.add(nameKey);

      MolData.addGlobalDataNames(userKeys);
      ctrl.setKeepProperties(userKeys);

      mr.setNameKey(nameKey);
    }

    long time0 = System.currentTimeMillis();

    int count = 0;
    while (mr.hasNextMolecule()) {
      count++;
      if (count % 100 == 0) System.err.print(count + "\r");


      // An exception while reading or encoding one entry is reported and only that entry is
      // skipped; count still includes it.
      try {
        Molecule molec = mr.nextMolecule();

        if (!molec.isOK()) {
          System.err.println("Error in record " + count + " - skipping it.");
          continue;
        }

        String smiles = molec.getData().getOriginalLineStructure();
        if (smiles == null) smiles = molec.getSmiles();

        // keepNonstandardValence is passed both to the reader's Control and to the encoder.
        StructureCode sc = new StructureCode(molec, keepNonstandardValence);
        String codeDescriptor = sc.toString();

        String record = smiles + "\t" + codeDescriptor;

        String zdroj = molec.getData().getDataAsString(false);
        if (zdroj.length() > 0) record += "\t" + zdroj;
        else {    // record=smiles -> zdroj or molname
          String name = molec.getName();
          record += "\t" + name;
        }

        System.out.println(record);
      } catch (Exception e) {
        System.err.println("Error in entry " + count + " - skipped");
      }
    }

    System.err.println(count + " molecule processed");
    long time1 = System.currentTimeMillis();

    double timeSeconds = (time1 - time0) / 1000.0;

    System.err.println("Elapsed time = " + timeSeconds + "s");

  }// createDatabase

}//class
