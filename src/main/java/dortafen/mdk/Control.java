/*
 * Holds the options for parsing and processing molecules as private fields with accessor methods,
 * usually an overloaded pair where the boolean-argument form sets and the no-argument form reads.
 * Some setters change more than one field: fixErrors also turns on fixCharges, setHose also marks
 * fragment, and standardize and isostandardize switch several options together. The hydrogen
 * options are limited to the H_ constants, which their setters check. Defaults come from the field
 * initializers.
 */
package dortafen.mdk;

import java.util.List;

public class Control
{
   /**
    * inputType has no initializer, so it is 0 until setInputType stores a value, which is not
    * checked.
    */
   private int inputType;
   private boolean smarts = false;
   private boolean pharmacophore = false;
   private boolean fragment = false;
   private boolean hose = false;
   private boolean ringPerception = false;
   private boolean rsmarts = false;
   /**
    * cleaningEnabled starts true and is assigned nowhere else in the class, so isCleaningEnabled
    * returns true.
    */
   private boolean cleaningEnabled = true;
   private boolean allowProcessingErrors = false;
   private boolean allowRAtoms = false;
   private boolean processPolymers = true;
   private boolean keepOriginalCoordinates = true;
   private List keepProperties = null;
   private boolean keepAllProperties = false;
   private String inputLineDelimiter = null;
   private boolean ignoreSdfAtomLabels = false;
   private boolean doCleaning = true;
   private boolean singlePart = false;
   private boolean cleanBadStereoAtoms = true;
   private boolean keepMoleculesWithNonstandardValence = false;
   private boolean normalizeCharges = false;
   private boolean normalizeIsotopes = false;
   private boolean doTautocan = false;
   private boolean normalize = false;
   private boolean ionize = false;
   private boolean fixErrors = false;
   private boolean fixCharges = false;
   private boolean polarNitro = false;
   private boolean cleanAtomNumbers = false;
   private boolean doStereo = true;
   private boolean doNeutralLogP = false;
   /**
    * rawMode and smilesPosition are public and are set directly, without accessors.
    */
   public boolean rawMode = false;
   /**
    * frameMode is 0 until setFrameMode maps a mode string to one of its codes.
    */
   private int frameMode = 0;
   private boolean fullH = false;
   private boolean scaffoldSmarts = false;
   private boolean alternateAromaticBonds = false;
   /**
    * By default every hydrogen is removed (H_ALL) and none are added (H_NONE).
    */
   private int removeHydrogensOption = H_ALL;
   private int addHydrogensOption = H_NONE;
   /**
    * The H_ codes run from 0 to 6; each setter accepts only its own subset of them.
    */
   public static final int H_NONE = 0;
   public static final int H_ALL = 1;
   public static final int H_STEREO = 2;
   public static final int H_DEPICT = 3;
   public static final int H_NOSTEREO = 4;
   public static final int H_NODEPICT = 5;
   public static final int H_NONSMILES = 6;
   private boolean mimlp = false;
   public int smilesPosition = 1;

   public void doCleaning(boolean enable)
   {
      doCleaning = enable;
   }

   public boolean doCleaning()
   {
      return doCleaning;
   }

   public void normalizeCharges(boolean enable)
   {
      normalizeCharges = enable;
   }

   public boolean normalizeCharges()
   {
      return normalizeCharges;
   }

   public void normalizeIsotopes(boolean enable)
   {
      normalizeIsotopes = enable;
   }

   public boolean normalizeIsotopes()
   {
      return normalizeIsotopes;
   }

   public void doTautocan(boolean enable)
   {
      doTautocan = enable;
   }

   public boolean doTautocan()
   {
      return doTautocan;
   }

   public void cleanAtomNumbers(boolean enable)
   {
      cleanAtomNumbers = enable;
   }

   public boolean cleanAtomNumbers()
   {
      return cleanAtomNumbers;
   }

   public boolean cleanBadStereoAtoms()
   {
      return cleanBadStereoAtoms;
   }

   public void doStereo(boolean enable)
   {
      doStereo = enable;
   }

   public boolean doStereo()
   {
      return doStereo;
   }

   public void polarNitro(boolean enable)
   {
      polarNitro = enable;
   }

   public boolean polarNitro()
   {
      return polarNitro;
   }

   public boolean fixCharges()
   {
      return fixCharges;
   }

   /**
    * fixErrors sets fixCharges to true whatever the argument, so fixErrors(false) still leaves
    * fixCharges on; no other method in the class sets fixCharges.
    */
   public void fixErrors(boolean enable)
   {
      fixErrors = enable;
      fixCharges = true;
   }

   public boolean fixErrors()
   {
      return fixErrors;
   }

   public void keepMoleculesWithNonstandardValence(boolean enable)
   {
      keepMoleculesWithNonstandardValence = enable;
   }

   public boolean keepMoleculesWithNonstandardValence()
   {
      return keepMoleculesWithNonstandardValence;
   }

   public void singlepart(boolean enable)
   {
      singlePart = enable;
   }

   public boolean singlepart()
   {
      return singlePart;
   }

   /**
    * standardize(true) turns on singlePart and normalizeCharges and turns off doStereo;
    * standardize(false) changes nothing, so it cannot undo an earlier call.
    */
   public void standardize(boolean enable)
   {
      if (enable)
      {
         singlePart = true;
         normalizeCharges = true;
         doStereo = false;
      }
   }

   public void normalize(boolean enable)
   {
      normalize = enable;
   }

   public boolean normalize()
   {
      return normalize;
   }

   public void ionize(boolean enable)
   {
      ionize = enable;
   }

   public boolean ionize()
   {
      return ionize;
   }

   /**
    * isostandardize(true) applies standardize(true) and also turns on normalizeIsotopes; false
    * does nothing.
    */
   public void isostandardize(boolean enable)
   {
      if (enable)
      {
         standardize(enable);
         normalizeIsotopes = true;
      }
   }


   /**
    * Only H_ALL, H_NONE, H_NOSTEREO and H_NODEPICT are accepted. Any other value, for example
    * H_STEREO (2), throws and leaves the current option unchanged.
    */
   public void setRemoveHydrogensOption(int option)
   {
      if (option == H_ALL || option == H_NONE || option == H_NOSTEREO || option == H_NODEPICT)
         removeHydrogensOption = option;
      else
         throw new RuntimeException("Wrong hydrogen parameter");
   }


   /**
    * Values 0 to 3 and H_NONSMILES (6) are accepted. Negative values and 4 or 5 throw, so
    * H_NOSTEREO is valid for removal but not for addition.
    */
   public void setAddHydrogensOption(int option)
   {
      if (option >= 0 && (option <= 3 || option == H_NONSMILES))
         addHydrogensOption = option;
      else
         throw new RuntimeException("Wrong hydrogen parameter");
   }


   public int removeHydrogensOption()
   {
      return removeHydrogensOption;
   }


   public int addHydrogensOption()
   {
      return addHydrogensOption;
   }


   public void setInputType(int t)
   {
      inputType = t;
   }


   public int getInputType()
   {
      return inputType;
   }


   /**
    * setSmarts, setPharmacophore, setFragment and setHose only switch their flags on; the class
    * has no way to clear them again.
    */
   public void setSmarts()
   {
      smarts = true;
   }


   public boolean isSmarts()
   {
      return smarts;
   }


   public void setPharmacophore()
   {
      pharmacophore = true;
   }

   public boolean isPharmacophore()
   {
      return pharmacophore;
   }


   public void setRsmarts(boolean rs)
   {
      rsmarts = rs;
   }


   public boolean isRsmarts()
   {
      return rsmarts;
   }


   public void setFragment()
   {
      fragment = true;
   }


   public boolean isFragment()
   {
      return fragment;
   }


   /**
    * A hose request also marks the input as a fragment, so isFragment returns true afterwards.
    */
   public void setHose()
   {
      hose = true;
      fragment = true;
   }


   public boolean getHose()
   {
      return hose;
   }


   public void setFullH(boolean i)
   {
      fullH = i;
   }


   public boolean doFullH()
   {
      return fullH;
   }


   public void setScaffoldSmarts(boolean i)
   {
      scaffoldSmarts = i;
   }


   public boolean doScaffoldSmarts()
   {
      return scaffoldSmarts;
   }


   public void setAlternateAromaticBonds(boolean on)
   {
      alternateAromaticBonds = on;
   }


   public boolean alternateAromaticBonds()
   {
      return this.alternateAromaticBonds;
   }


   final boolean isCleaningEnabled()
   {
      return cleaningEnabled;
   }


   public void allowProcessingErrors(boolean enable)
   {
      allowProcessingErrors = enable;
   }


   public boolean allowProcessingErrors()
   {
      return allowProcessingErrors;
   }


   public void allowRAtoms(boolean enable)
   {
      allowRAtoms = enable;
   }


   public boolean allowRAtoms()
   {
      return allowRAtoms;
   }


   public void processPolymers(boolean enable)
   {
      processPolymers = enable;
   }


   public boolean processPolymers()
   {
      return processPolymers;
   }


   /**
    * The delimiter must be exactly one character. A null or any other length only prints to stderr
    * and keeps the previous value, which is null at first.
    */
   public void setInputLineDelimiter(String delimiter)
   {
      if (delimiter == null || delimiter.length() != 1)
      {
         System.err.println("Error - bad delimiter, must be 1 symbol");
      }
      else
      {
         inputLineDelimiter = delimiter;
      }
   }


   public String getInputLineDelimiter()
   {
      return inputLineDelimiter;
   }


   public void setKeepProperties(List properties)
   {
      keepProperties = properties;
   }


   public List getKeepProperties()
   {
      return keepProperties;
   }


   public boolean ignoreSDFAtomLabels()
   {
      return ignoreSdfAtomLabels;
   }


   public void ignoreSDFAtomLabels(boolean enable)
   {
      ignoreSdfAtomLabels = enable;
   }


   public void setKeepAllProperties(boolean enable)
   {
      keepAllProperties = enable;
   }


   public boolean keepAllProperties()
   {
      return keepAllProperties;
   }


   public boolean doNeutralLogP()
   {
      return doNeutralLogP;
   }


   public void doNeutralLogP(boolean enable)
   {
      doNeutralLogP = enable;
   }


   /**
    * Each known mode string maps to a fixed code, for example "-framep" to 8. An unknown string
    * prints a message and ends the JVM with status -1, and a null mode throws NullPointerException
    * at the first equals.
    */
   public void setFrameMode(String mode)
   {
      if (mode.equals("-frame")) frameMode = 1;
      else if (mode.equals("-framec")) frameMode = 2;
      else if (mode.equals("-framex")) frameMode = 3;
      else if (mode.equals("-framed")) frameMode = 5;
      else if (mode.equals("-framep")) frameMode = 8;
      else if (mode.equals("-framem")) frameMode = 7;
      else if (mode.equals("-framer")) frameMode = 9;
      else
      {
         System.err.println("not supported mode " + mode);
         System.exit(-1);
      }
   }


   public int getFrameMode()
   {
      return frameMode;
   }


   public void setMimlp(boolean onOff)
   {
      mimlp = onOff;
   }

   public boolean getMimlp()
   {
      return mimlp;
   }


   public void print()
   {
      System.out.println(toString());
   }


   /**
    * Only keepOriginalCoordinates and keepAllProperties are reported, one per line.
    */
   public String toString()
   {
      String text = "";
      text += "keep original coordinates " + keepOriginalCoordinates + "\n";
      text += "keep all properties " + keepAllProperties + "\n";
      return text;
   }
}
