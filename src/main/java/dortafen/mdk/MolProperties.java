/*
 * Computes molecular descriptors for a Molecule: logP, TPSA, rotatable bonds, rule-of-five counts,
 * molecular weight, volume, fraction of four-connected carbons, molecular formula and several
 * tab-separated count strings. The main constructor keeps the caller's molecule for weight,
 * formula and the count strings. It builds a single-part, stereo-free copy for most other
 * descriptors, stores every named property as a string in a map, and records warnings in a message
 * set that getReport joins. logP, TPSA and volume are additive: a Fragmentizer turns the structure
 * into fragment strings, which are looked up in static contribution tables, and fragments missing
 * from the tables get element-based estimates. toString and getHeader walk the same names list, so
 * values line up with header columns.
 */
package dortafen.mdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dortafen.util.AC;
import dortafen.util.Format;

/**
 * <p>Calculation of various properties and descriptors of organic molecules.</p>
 *
 * <p> logP: calculated by an atom-based algorithm with fragment corrections.</p>
 *
 * <p> TPSA: topological polar surface area calculated from polar fragments.</p>
 * 
 * <p> Rotatable bonds: atom-based algorithm, considering the environment of the s-bond</p>
 *
 * <p> Rule-of-five: Number of acceptors, donors and violations</p>
 * <br>Here, acceptors
 * <br>are defined simply as N and O atoms and the donors are counted as the total 
 * <br>number of all N and O bonded hydrogens (NH and OH).
 *
 */
public class MolProperties {

    /** Either Molecule or Connectivity can be associated with MolProperties */
    private Molecule molecule;
    /**
     * Graph that most descriptors read. The main constructor sets it to the rebuilt main-part
     * copy, and the two-argument constructor sets it to the molecule itself. getMolecularWeight,
     * getFormula, getFpProperties and the count strings read molecule instead.
     */
    private Connectivity connectivity;
    /**
     * Control of the source molecule. It decides whether R and '*' atoms are rejected and whether
     * getLogP builds a neutralised copy.
     */
    private Control molControl = null;
    /**
     * A set, so a warning raised by many atoms is stored once; HashSet iteration order is
     * unspecified, so getReport may list messages in any order.
     */
    private Set messages = new HashSet();

    private static String version = "2016.02";

    /**
     * Stays null until fillMap runs: in the main constructor that happens at once, and in the
     * two-argument constructor only on the first toString call.
     */
    private Map propertyMap = null;
    /**
     * The order of this list fixes the column order of both getHeader and toString.
     */
    private static List names = null;
    
    /**
     * NaN marks "not yet computed". getLogP stores the softened but unrounded value here, and
     * getRo5ViolationCount compares against that stored value.
     */
    private double logP = Double.NaN;
    /**
     * Set by getMolecularWeight to its rounded result and read by getRo5ViolationCount.
     */
    private double molWeight = Double.NaN;
    /**
     * Written by getRo5DonorCount and getRo5AcceptorCount and only read afterwards by
     * getRo5ViolationCount, so those counters must run first.
     */
    private int donorCount;
    private int acceptorCount;
    /**
     * Filled only by getLogP(true), from the coloured molecule; otherwise it stays null or keeps
     * the value from the last such call.
     */
    private String miPropertyString = null;
    /**
     * Maps each Atom to a Double. It is rebuilt on every getLogP(true) and holds the atoms of
     * whichever graph getLogP used, which can be a neutralised copy rather than connectivity.
     */
    private Map atomContributions = null;
    /**
     * Counters and flags below are reset and refilled by countAtoms or getFpProperties on each
     * call, so they reflect the last such call only.
     */
    private int nonHalogenCount;
    private int aromaticCount;
    private int nonRingCount;
    private int halogenCount;
    private int nonCarbonCount;
    private int hydrogenBearingCount;
    private int carbonThreeBonds;
    private int carbonFourBonds;
    /**
     * Seven slots: slot 0 for rings larger than 8, slots 1 to 6 for ring sizes 3 to 8.
     */
    private boolean[] ringSizeFlags;
    private int ringMultipleBonds;
    private boolean hasIsotopes;
    private boolean hasNonOrganic;
    private boolean multipart;
    private int oxygenCount;
    private int nitrogenCount;
    private int sulphurCount;
    
    /**
     * Values are stored as strings and parsed on every use; keys are compared to Fragmentizer
     * output by exact string equality, so spelling and bracket form must match character for
     * character.
     */
    private static Map tpsaContributions;
    private static Map logPContributions;
    private static Map volumeContributions;
    private static AC levelChecker;
    
    static {
        
        // Exactly ten names, each of which fillMap puts into propertyMap, so toString never prints
        // a missing entry.
        names = new ArrayList();
        names.add("logP");
        names.add("TPSA");
        names.add("natoms");
        names.add("MW");
        names.add("nON");
        names.add("nOHNH");
        names.add("nviolations");
        names.add("nrotb");
        names.add("volume");
        names.add("fCsp3");
        
        levelChecker = new AC();
                
        // TPSA keys describe a bracketed polar atom with '*' neighbours and bond symbols. Each
        // matching fragment adds its value times the number of times it occurs.
        tpsaContributions = new HashMap();
        tpsaContributions.put("[O]=*", "17.071");
        tpsaContributions.put("[O](*)*" , "9.234");
        tpsaContributions.put("[O]1**1" , "12.528");
        tpsaContributions.put("[OH]*" , "20.228");
        tpsaContributions.put("[O-]*" , "23.057");
        tpsaContributions.put("[o](:*):*" , "13.140");
        tpsaContributions.put("[N](*)(*)*" , "3.238");
        tpsaContributions.put("[N]1(*)**1" , "3.006");
        tpsaContributions.put("[N](*)(=*)=*" , "11.682");
        tpsaContributions.put("[N](*)=*" , "12.364");
        tpsaContributions.put("[N](=*)#*" , "13.599");
        tpsaContributions.put("[N]#*" , "23.792");
        tpsaContributions.put("[NH](*)*" , "12.027");
        tpsaContributions.put("[NH]1**1" , "21.938");
        tpsaContributions.put("[NH]=*" , "23.852");
        tpsaContributions.put("[NH2]*" , "26.023");
        tpsaContributions.put("[N+](*)(*)(*)*" , "0.000");
        tpsaContributions.put("[N+](*)(*)=*" , "3.005");
        tpsaContributions.put("[N+](*)#*" , "4.362");
        tpsaContributions.put("[NH+](*)(*)*" , "4.436");
        tpsaContributions.put("[NH+](*)=*" , "13.972");
        tpsaContributions.put("[NH2+](*)*" , "16.605");
        tpsaContributions.put("[NH2+]=*" , "25.591");
        tpsaContributions.put("[NH3+]*" , "27.642");
        tpsaContributions.put("[n](:*):*" , "12.892");
        tpsaContributions.put("[n](:*)(:*):*" , "4.415");
        tpsaContributions.put("[n](*)(:*):*" , "4.934");
        tpsaContributions.put("[n](=*)(:*):*" , "8.388");
        tpsaContributions.put("[nH](:*):*" , "15.791");
        tpsaContributions.put("[n+](*)(:*):*" , "3.885");
        tpsaContributions.put("[n+](:*)(:*):*" , "4.103");
        tpsaContributions.put("[nH+](:*):*" , "14.137");

        // Volume keys give the element, its hydrogen count after H and its neighbour count after
        // X, e.g. "CH3X" is a methyl carbon with one neighbour. The intercept is added once per
        // molecule.
        volumeContributions = new HashMap();
        volumeContributions.put("intercept", "1.7931");
        volumeContributions.put("CHX3", "11.4068");
        volumeContributions.put("CX3", "8.2875");
        volumeContributions.put("CH2X2", "16.8018");
        volumeContributions.put("CH3X", "21.9819");
        volumeContributions.put("CHX2", "13.7084");
        volumeContributions.put("OX", "10.6960");
        volumeContributions.put("ClX", "18.9567");
        volumeContributions.put("NX2", "9.5520");
        volumeContributions.put("FX", "10.3522");
        volumeContributions.put("SX2", "18.1285");
        volumeContributions.put("OHX", "13.4387");
        volumeContributions.put("OX2", "8.9847");
        volumeContributions.put("NHX2", "12.4024");
        volumeContributions.put("NH2X", "16.7095");
        volumeContributions.put("BrX", "23.3063");
        volumeContributions.put("CX2", "11.0719");
        volumeContributions.put("IX", "29.4110");
        volumeContributions.put("SX", "19.5740");
        volumeContributions.put("CH2X", "19.4437");
        volumeContributions.put("NX3", "7.3630");
        volumeContributions.put("CX4", "5.6618");
        volumeContributions.put("SX4", "10.0394");
        volumeContributions.put("SiX4", "18.7067");
        volumeContributions.put("PX4", "12.2298");
        volumeContributions.put("SHX", "23.0813");
        volumeContributions.put("SX3", "14.9804");
        volumeContributions.put("NHX", "14.0105");
        volumeContributions.put("NHX3", "10.4764");
        volumeContributions.put("CHX", "16.6073");
        volumeContributions.put("NX", "11.2085");
        volumeContributions.put("SiHX3", "24.2877");
        volumeContributions.put("PX3", "14.2392");
        volumeContributions.put("CH4", "26.8509");
        volumeContributions.put("PHX3", "16.5926");
        volumeContributions.put("ClH", "23.2809");
        volumeContributions.put("NX4", "5.3766");
        volumeContributions.put("OH2", "17.5389");

        // The intercept is the starting total of every logP sum. The single-atom keys below and
        // the larger environment keys further down are not alternatives: every key found among an
        // atom's fragments adds to that atom.
        logPContributions = new HashMap();
        logPContributions.put("intercept", "0.1740");

        logPContributions.put("[Cl]", "0.6621");
        logPContributions.put("[cH]", "0.1222");
        logPContributions.put("[n+]", "-3.9677");
        logPContributions.put("[CH3]", "0.0820");
        logPContributions.put("[CH2]", "0.0128");
        logPContributions.put("[O]", "-0.0412");
        logPContributions.put("[NH2]", "-0.5328");
        logPContributions.put("[OH]", "-0.2351");
        logPContributions.put("[NH]", "-0.2404");
        logPContributions.put("[c]", "0.2618");
        logPContributions.put("[n]", "-0.2158");
        logPContributions.put("[F]", "0.1478");
        logPContributions.put("[Br]", "0.7932");
        logPContributions.put("[N+]", "-4.1368");
        logPContributions.put("[N]", "-0.0776");
        logPContributions.put("[nH]", "-0.2015");
        logPContributions.put("[CH]", "-0.0694");
        logPContributions.put("[s]", "0.5433");
        logPContributions.put("[C]", "-0.0681");
        logPContributions.put("[S]", "0.4997");
        logPContributions.put("[Pt]", "-3.2584");
        logPContributions.put("[Si]", "-0.1668");
        logPContributions.put("[I]", "1.0671");
        logPContributions.put("[Sn]", "-1.9375");
        logPContributions.put("[PH]", "-2.0051");
        logPContributions.put("[o]", "-0.0985");
        logPContributions.put("[Pb]", "2.7542");
        logPContributions.put("[Hg]", "-0.4323");
        logPContributions.put("[P]", "-0.6897");
        logPContributions.put("[Tc]", "-0.8511");
        logPContributions.put("[Au]", "-0.6855");
        logPContributions.put("[Re]", "0.3886");
        logPContributions.put("[Se]", "0.6166");
        logPContributions.put("[Te]", "-.35");
        logPContributions.put("[SH]", "0.3774");
        logPContributions.put("[se]", "0.2988");
        logPContributions.put("[te]", "-.67");

        // Environment fragments: the bracketed first atom is the atom that receives the value, and
        // the rest is its neighbourhood up to the maximum fragment size.
        logPContributions.put("[CH2](C)C", "0.2578");
        logPContributions.put("[CH3]C", "0.3632");
        logPContributions.put("[O]=c", "-0.6654");
        logPContributions.put("[O]=C(C)N", "-0.5569");
        logPContributions.put("[O]=S", "-0.5212");
        logPContributions.put("[cH](:c):c", "0.1957");
        logPContributions.put("[cH](:c(F):c):c(:c):c", "-0.9729");
        logPContributions.put("[CH2](CC)CC", "0.2346");
        logPContributions.put("[CH3]CC", "0.2320");
        logPContributions.put("[O]=C(c)N", "-0.4396");
        logPContributions.put("[C](O)(=O)C(C)N", "-1.4563");
        logPContributions.put("[O]=N(O)=O", "0.4436");
        logPContributions.put("[CH3]C(C)=C", "0.2336");
        logPContributions.put("[CH3]c(:c):c", "0.4660");
        logPContributions.put("[CH](C)(C)O", "0.0001");
        logPContributions.put("[O]=N(C)=C", "-1.5276");
        logPContributions.put("[O]=C(C)C", "-0.7212");
        logPContributions.put("[cH](:c:c):[n+](C):c", "-0.9678");
        logPContributions.put("[NH](N=C)c(:c):c", "1.5335");
        logPContributions.put("[c](I)(:c(C):c):c(N):c", "-0.9522");
        logPContributions.put("[O]=n(:c):c", "-1.5908");
        logPContributions.put("[CH2]=C", "0.4413");
        logPContributions.put("[NH](N(C)C)C(c)=O", "-1.0119");
        logPContributions.put("[S]=P", "1.2452");
        logPContributions.put("[F]C(F)(F)S", "0.8786");
        logPContributions.put("[c](=O)(:c:c):c(O):c", "-0.6848");
        logPContributions.put("[c](NC)(:n:c):n:c", "0.4209");
        logPContributions.put("[NH2]C(C)C", "-0.5346");
        logPContributions.put("[S]=c", "-0.8639");
        logPContributions.put("[N](c)=N", "0.2760");
        logPContributions.put("[O]=N(c)=O", "0.0515");
        logPContributions.put("[OH]C(C)c", "-0.1366");
        logPContributions.put("[CH3]N(C)(C)=O", "-1.2541");
        logPContributions.put("[c]:1(:c(N):n):n:c:n:c:1:n", "0.8065");
        logPContributions.put("[CH](CO)(OC)C(C)(C)C", "0.2311");
        logPContributions.put("[S]=C=N", "0.9968");
        logPContributions.put("[C](=NC)(c(:c):c)c(:c):c", "-0.5905");
        logPContributions.put("[CH3]C(N)=O", "-0.3358");
        logPContributions.put("[NH2]C(C)c", "-1.8784");
        logPContributions.put("[O]=C(C)c", "-0.3379");
        logPContributions.put("[CH2](C)CC", "0.2887");
        logPContributions.put("[c](O)(:c:c):c(C):c", "0.2076");
        logPContributions.put("[c](:c:c)(:c:c)C(O)=O", "0.3386");
        logPContributions.put("[CH]1(C)CC1", "0.4917");
        logPContributions.put("[C](#N)CC", "-0.5982");
        logPContributions.put("[c](NC)(:c(C):c):c(C):c", "-0.9366");
        logPContributions.put("[OH]S", "-1.9999");
        logPContributions.put("[O]1C(C)CCC1=O", "-1.4014");
        logPContributions.put("[N](O)=Cc", "0.8999");
        logPContributions.put("[O](C(C)=O)c(:c):c", "-0.5925");
        logPContributions.put("[CH]12SCCN1CC2N", "2.4477");
        logPContributions.put("[c](OC)(:c:c):c(O):c", "-0.1974");
        logPContributions.put("[O]=S(C)c", "-1.0319");
        logPContributions.put("[O]=N(C)C", "-1.1525");
        logPContributions.put("[CH3]C(C)N", "-0.0330");
        logPContributions.put("[CH2]1CNCN1", "-0.3480");
        logPContributions.put("[C](O)(=O)CN", "-0.9129");
        logPContributions.put("[CH2](c)N", "-0.1962");
        logPContributions.put("[CH3]C(C)(N)N", "-0.5588");
        logPContributions.put("[CH](CC)(CC)CC", "0.1826");
        logPContributions.put("[CH](C)=C", "0.3290");
        logPContributions.put("[c](N)(:c:c):c:c", "-0.4071");
        logPContributions.put("[NH2]CC", "-0.6063");
        logPContributions.put("[C](C)(C)=C", "0.1963");
        logPContributions.put("[CH2](C)c", "0.1965");
        logPContributions.put("[NH2]NC", "-0.8341");
        logPContributions.put("[C](=O)(NC)C(C)(C)C", "0.3298");
        logPContributions.put("[CH]1(O)C(C)OCC1O", "0.9575");
        logPContributions.put("[c](OC)(:c:n):n:c", "0.5551");
        logPContributions.put("[cH](:c(C):c):n(-c):c", "-0.9875");
        logPContributions.put("[c](C=N)(:c(C):c):c(O):c", "0.8300");
        logPContributions.put("[CH](C)(C)C", "0.3704");
        logPContributions.put("[C](C)#C", "0.3664");
        logPContributions.put("[CH3][Si]", "0.7639");
        logPContributions.put("[C]1(=O)CCCN1c", "-0.4632");
        logPContributions.put("[NH](C(C)=N)S(c)(=O)=O", "-0.6513");
        logPContributions.put("[O]1C(=O)CCC1(C)C", "-1.6797");
        logPContributions.put("[O]1CC=CC1=O", "-1.3922");
        logPContributions.put("[c](:c:c)(C(O)=O):c(N):c", "0.5193");
        logPContributions.put("[c](C=C)(:c:c):c:c", "0.1796");
        logPContributions.put("[CH3]C(C)(C)C", "0.1681");
        logPContributions.put("[F]C", "0.2065");
        logPContributions.put("[O]=N(C)c", "-1.0821");
        logPContributions.put("[C](CC)(CC)(C(C)=O)c(:c):c", "-1.1673");
        logPContributions.put("[c](:c:c)(:c:c):c(:c):n", "-0.3030");
        logPContributions.put("[CH](CC)(NC)c(:c):c", "-0.9022");
        logPContributions.put("[C](=O)(CC)N(C)c", "-0.6698");
        logPContributions.put("[CH2]1CC1", "0.2457");
        logPContributions.put("[c](=O)(:n(C):c):c(:c):n", "0.9463");
        logPContributions.put("[O](CC)C(N)=O", "0.2245");
        logPContributions.put("[c](=O)(:c(:c):c):c(:c):c", "0.4450");
        logPContributions.put("[c](:c:c)(:c:c)C(C)C", "0.4731");
        logPContributions.put("[O]=N(c)=C", "-1.7331");
        logPContributions.put("[CH](O)(C(C)O)C(C)O", "0.2181");
        logPContributions.put("[OH]C(c)=C", "1.3989");
        logPContributions.put("[cH](:c:c):n:c", "-0.2180");
        logPContributions.put("[c](:n:c)(:n:c)N(C)C", "0.5371");
        logPContributions.put("[C](=O)(NC)N(C)C", "0.5521");
        logPContributions.put("[C](=O)(NC)N(C)N", "0.6620");
        logPContributions.put("[c](:c:c)(C(O)=O):c(O):c", "0.4203");
        logPContributions.put("[C](O)(=O)C(C)(C)N", "-1.9792");
        logPContributions.put("[NH](C(C)C)C(O)=O", "1.7992");
        logPContributions.put("[NH]=c", "-1.5661");
        logPContributions.put("[n]:1:n(C):n:c:c:1:c", "0.1371");
        logPContributions.put("[o](:n):n", "0.5075");
        logPContributions.put("[C](=O)(CN)NC", "0.5012");
        logPContributions.put("[C](C)(c)(c)O", "-0.6228");
        logPContributions.put("[c](S)(:c):c", "-0.1640");
        logPContributions.put("[O]=S(C)C", "-0.9652");
        logPContributions.put("[c](:c:c)(C(N)=O):c(O):c", "0.5482");
        logPContributions.put("[n](:c(N):n):c(O):n", "0.4047");
        logPContributions.put("[c](=O)(:c(=O):n):c(=O):n", "1.1517");
        logPContributions.put("[CH](=CC)C(C)C", "-0.4842");
        logPContributions.put("[CH3]C(C)(C)c", "0.1794");
        logPContributions.put("[n]:1(C):c:n:c:c:1C", "-0.8432");
        logPContributions.put("[N](=C(N)N)c(:n):s", "0.9915");
        logPContributions.put("[NH](C(C)C)c(:c):c", "0.6672");
        logPContributions.put("[NH](c)c", "0.4370");
        logPContributions.put("[C](=O)(N(C)C)c(:c):c", "-0.4713");
        logPContributions.put("[C](C)(N)=C", "0.3796");
        logPContributions.put("[cH](:c:c):c:c", "-0.0240");
        logPContributions.put("[N]#N=N", "0.9911");
        logPContributions.put("[CH2](C(C)c)C(O)=O", "-1.7974");
        logPContributions.put("[n](:c:c):n:c", "-0.4133");
        logPContributions.put("[cH](:c:c):c(-n):c", "-0.2115");
        logPContributions.put("[CH](c)=C", "0.3866");
        logPContributions.put("[C](C)(O)=C", "0.5695");
        logPContributions.put("[C](=O)(CO)C(C)(C)O", "0.6801");
        logPContributions.put("[OH]C", "-0.3405");
        logPContributions.put("[OH]C(c)=O", "0.3565");
        logPContributions.put("[C](=O)(CC)OC", "-0.3085");
        logPContributions.put("[c](C)(:n):n", "-0.3307");
        logPContributions.put("[CH2](CO)OC", "-0.0942");
        logPContributions.put("[CH2](C(C)N)C(N)=O", "1.2227");
        logPContributions.put("[cH](:c:c):c(C):n", "-0.3863");
        logPContributions.put("[c](:c:c)(:c(=O):c):c(:c):n", "-0.8430");
        logPContributions.put("[c](:c:c)(:c:c)S(C)(=O)=O", "-0.4392");
        logPContributions.put("[cH](:n):n", "-0.1967");
        logPContributions.put("[C](N)(=O)C(C)N", "0.5613");
        logPContributions.put("[CH2]1CCCC1", "0.2343");
        logPContributions.put("[N](=Nc)N(C)C", "0.5398");
        logPContributions.put("[nH](:c(=O):c):c(:c):c", "-0.4472");
        logPContributions.put("[S]=C(C)N", "-0.9138");
        logPContributions.put("[C](c)(N)=N", "-0.6732");
        logPContributions.put("[NH](CC)CC", "-0.3506");
        logPContributions.put("[CH2](C(C)c)C(C)=C", "0.9568");
        logPContributions.put("[CH2](C)c(:c):c", "0.3595");
        logPContributions.put("[CH2](CC)c(:c):c", "0.2473");
        logPContributions.put("[CH2](CN)C(C)O", "-0.3661");
        logPContributions.put("[cH](:c:c):n(C):c", "-0.3223");
        logPContributions.put("[O]1CCCC1=O", "-1.1483");
        logPContributions.put("[c](-c)(:c):n", "-0.2461");
        logPContributions.put("[C](=O)(OC)C(C)c", "-0.6397");
        logPContributions.put("[c](O)(:c:c):c:c", "-0.2600");
        logPContributions.put("[c](O)(:c:c):c(O):c", "-0.2290");
        logPContributions.put("[CH](C)(C=C)C(C)O", "-1.4631");
        logPContributions.put("[c](C)(:c):c", "-0.1153");
        logPContributions.put("[CH2](c)c", "0.3836");
        logPContributions.put("[O](C(N)=O)c(:c):c", "-0.3279");
        logPContributions.put("[c](C)(:n):s", "-0.5071");
        logPContributions.put("[NH](C(N)=S)c(:c):c", "-0.6371");
        logPContributions.put("[N](C)(C)C(N)=O", "-0.3895");
        logPContributions.put("[O]=CN", "-0.4236");
        logPContributions.put("[O](C)C(C)=C", "-1.2862");
        logPContributions.put("[CH3]C(O)=O", "-0.1662");
        logPContributions.put("[cH](:n:c):c(C):c", "-0.1654");
        logPContributions.put("[C](=O)(NN)NS", "-1.1690");
        logPContributions.put("[Si](C)(C)(O)O", "-1.1350");
        logPContributions.put("[C](NC)(NS)=NC", "-0.5799");
        logPContributions.put("[n]:1:n:c:o:c:1C", "-0.6858");
        logPContributions.put("[CH3]C(C)c", "0.1588");
        logPContributions.put("[C](=O)(CN)Nc", "0.3675");
        logPContributions.put("[CH2]1C(C)CNC1C", "0.8979");
        logPContributions.put("[CH](C)(C)C(C)C", "0.7554");
        logPContributions.put("[C](N)(=O)c(:n):[n+]", "1.5405");
        logPContributions.put("[NH](N)C(c)=O", "0.6385");
        logPContributions.put("[CH](C)(C)CC", "0.2601");
        logPContributions.put("[C](N)(N)=C", "-0.6477");
        logPContributions.put("[c]:1(:c:c):c(=O):n:c:c:1:c", "0.3135");
        logPContributions.put("[c](SC)(:n:c):n:c", "0.5571");
        logPContributions.put("[c](=N)(:n):s", "0.7505");
        logPContributions.put("[N](NC)=Cc", "0.5329");
        logPContributions.put("[CH2](CC)C=C", "0.2374");
        logPContributions.put("[c](:c(Cl):c)(:c(Cl):c)-c(:c):c", "-0.3680");
        logPContributions.put("[F]S(c)(=O)=O", "1.2364");
        logPContributions.put("[N](C)(C)C(C)=O", "-0.4418");
        logPContributions.put("[CH](=NO)C(C)=O", "1.1921");
    }
 
    /**
     * This constructor takes the molecule as it is, without the main-part copy; the property map
     * is filled on the first toString.
     */
    public MolProperties(Molecule m, boolean b) {
        // Runs before any field is assigned, so if it throws, no object is built.
        levelChecker.checkLevel();
        molecule = m;
        // The molecule serves as its own graph here, so properties cover all parts and keep stereo
        // and isotopes; unlike the other constructor, no map is filled and no warnings or R-atom
        // checks are made.
        connectivity = m;
        molControl = m.control;
    }

    public MolProperties(Molecule molecule) {
            
        levelChecker.checkLevel();
        // properties are calculated for the main part without stereo
        this.molecule = molecule;
        molControl = molecule.control;
        // Stereo is dropped, isotopes are normalised and only a single part is kept, so
        // connectivity can give different SMILES, weights or counts than the caller's molecule.
        Control control = new Control();
        control.singlepart(true);
        control.normalizeIsotopes(true);
        control.doStereo(false);
        // The copy is built from the SMILES string, so it is a separate object, and atom colouring
        // in getLogP changes this copy rather than the caller's atoms.
        connectivity = new Molecule(molecule.getSmiles(), Molecule.SMILES, control);
        // All properties are computed here, before the warnings and the R-atom check below; if
        // that check throws, this work is discarded.
        fillMap();
        
        // for multipart structures, only the main part is used
        if (molecule.partCount() > 1) {
            messages.add("Properties calculated only for the main part of a multipart system");
        }    

        // check the main fragment for isotopes, charged atoms and metals
        Iterator iterator;
        Atom atom;
        // Takes the first part by calling next() without hasNext(), so at least one part must
        // exist; only that part's atoms can raise the isotope, charge and metal warnings.
        iterator = ((Connectivity)(molecule.partIterator().next())).atomIterator();
        while (iterator.hasNext()) {
            atom = (Atom) iterator.next();
            if (atom.getIsotopeMass() != 0) {
                messages.add("Molecule has isotopes");
            }

            if (atom.getFormalCharge() != 0) {
                messages.add("Properties calculated for the charged form, consider calculation for neutral form if possible");
            }

            if (atom.isMetal()) {
                messages.add("Molecule contains metal atom(s) - take results with care");
            }
        }

        // throw the exception when * atoms are not allowed
        iterator = molecule.atomIterator();
        while (iterator.hasNext()) {
            atom = (Atom) iterator.next();
            // The nested if has no braces: the exception is thrown only when the atom is an R or
            // '*' atom and the control disallows such atoms.
            if (atom.isRatom() || atom.isStar())
            if (!molControl.allowRAtoms()) {
                throw new RuntimeException("Properties cannot be calculated for structures with '*' atoms");
            }
        }            
    }
    
    /**
     * Order matters: the donor and acceptor counts are computed before nviolations, because
     * getRo5ViolationCount reads the fields those methods store. Each value is stored as its
     * string form, e.g. the int 3 becomes "3".
     */
    private void fillMap() {
        propertyMap = new HashMap();
        propertyMap.put("natoms" , ""+getHeavyAtomCount());    
        propertyMap.put("MW" , ""+getMolecularWeight());    
        propertyMap.put("TPSA" , ""+getTPSA());    
        propertyMap.put("logP" , ""+getLogP());    
        propertyMap.put("nrotb" , ""+getRotbCount());   
        propertyMap.put("nON" , ""+getRo5AcceptorCount());    
        propertyMap.put("nOHNH" , ""+getRo5DonorCount());  
        propertyMap.put("nviolations" , ""+getRo5ViolationCount());    
        propertyMap.put("volume" , ""+getVolume());
        propertyMap.put("fCsp3" , ""+getFCsp3());
    
    }
    /**
     * The propertyMap contains entries natoms, nviolations etc. with property names
     * as keys and property values as strings
     */
    public Map getMap() {
        // Returns the live map, not a copy, and null for the two-argument constructor until
        // toString has run.
        return propertyMap;
    }
    
    /**
     * For the main constructor this is the single-part, stereo-free SMILES; for the two-argument
     * constructor it is the molecule's own SMILES.
     */
    public String getMainPartNoStereoSmiles() {
        return connectivity.getSmiles();
    }

    /**
    * The header for properties (tab delimited tag line)
    */
    public String getHeader() {
        // Joins the names with tabs, and no tab is placed before the first name, e.g.
        // "logP\tTPSA\t...\tfCsp3".
        String header = "";
        Iterator i = names.iterator();
        String name;
        while (i.hasNext()) {
            if (header.length() > 0) {
                header += "\t";
            }
            name = (String) i.next();
            header += name;
        }
        return header;
    }

    /**
    * The names of all calculable properties
    */
    public static List getNames() {
        return names;
    }

    /**
    * The values of properties (tab delimited values line)
    */
    public String toString() {
        // Fills the map lazily, which is the only way the two-argument constructor gets values;
        // the tab joining mirrors getHeader so each value sits under its column.
        String result = "";
        if (propertyMap == null) {
            fillMap();
        }
        Iterator i = names.iterator();
        String name;
        while (i.hasNext()) {
            if (result.length() > 0) {
                result += "\t";
            }
            name = (String) i.next();
            result += propertyMap.get(name);
        }
        return result;
    }

    public void print() {
        System.out.println(toString());
    }

    /**
    * A non-empty report contains messages which may reduce the reliability of properties
    */
    public String getReport() {
        // Messages are joined with ';' and no trailing separator; an empty string means no warning
        // was recorded.
        String s = "";
       
        Iterator i = messages.iterator();
        while (i.hasNext()) {
            String message = (String) i.next();
            if (s.length() > 0) {
                s += ";";
            }
            s += message;
        }    
        return s;             
    }

    public static String getVersion() {
        return version;
    }

    /**
     * Reads the full molecule, all parts included. It returns six atom counts, seven 0/1 ring-size
     * flags, the count of ring multiple bonds and three booleans, all tab-separated.
     */
    public String getFpProperties() {
        countAtoms();
        // A fresh array on each call, so flags from an earlier molecule or call cannot leak in.
        ringSizeFlags = new boolean[7];
        ringMultipleBonds = 0;
        multipart = false;
        Iterator iterator = molecule.bondIterator();
        while (iterator.hasNext()) {
            Bond bond = (Bond) iterator.next();
            int ringSize = bond.getSmallestRingSize();
            // Bonds with a smallest ring size below 3 count as not being in a ring. For example, a
            // bond whose smallest ring has 6 members sets slot 6-2 = 4, and one in a 10-membered
            // ring sets slot 0.
            if (ringSize >= 3) {
                if (ringSize > 8) {
                    ringSizeFlags[0] = true;
                } else {
                    ringSizeFlags[ringSize-2] = true;
                }
                // Only ring bonds that are neither aromatic nor single count, e.g. the C=C of
                // cyclohexene adds one.
                if (bond.isAromatic() || bond.order() == 1) {
                    continue;
                }
                ringMultipleBonds++;
            }
        }
        if (molecule.partCount() > 1) {
            multipart = true;
        }
        String separator = "\t";
        String s = ""+nonHalogenCount+separator+aromaticCount+separator
                +nonRingCount+separator+halogenCount+separator
                +nonCarbonCount+separator+hydrogenBearingCount;
        for (int i=0; i<7; i++) {
            int j = 0;
            if (ringSizeFlags[i]) {
                j = 1;
            }
            s += separator + j;  
        }
        // The separator after the count is followed directly by the first boolean, which prints as
        // "true" or "false" rather than 1 or 0.
        s += separator + ringMultipleBonds + separator;
        s += hasNonOrganic + separator + hasIsotopes + separator + multipart;
        return s;
    }

    /**
     * Explicit hydrogen atoms are skipped entirely. Halogens count toward halogenCount but never
     * toward nonHalogenCount or nonCarbonCount. Every other heavy atom counts once in
     * nonHalogenCount, so nonHalogenCount + halogenCount is the heavy-atom total.
     */
    private void countAtoms() {
        nonHalogenCount = 0;
        aromaticCount = 0;
        nonRingCount = 0;
        halogenCount = 0;
        nonCarbonCount = 0;
        hydrogenBearingCount = 0;
        carbonThreeBonds = 0;
        carbonFourBonds = 0;
        oxygenCount = 0;
        nitrogenCount = 0;
        sulphurCount = 0;
        // Isotopes are checked before the hydrogen test, so a labelled explicit hydrogen still
        // sets hasIsotopes.
        hasIsotopes = false;
        hasNonOrganic = false;
        Iterator iterator = molecule.atomIterator();
        while (iterator.hasNext()) {
            Atom atom = (Atom) iterator.next();
            if (atom.getIsotopeMass() != 0) {
                hasIsotopes = true;
            }
            if (!atom.isHydrogen()) {
                if (atom.isHalogene()) {
                    halogenCount++;
                } else {
                    nonHalogenCount++;
                    if (!atom.isCarbon()) {
                        nonCarbonCount++;
                    }
                }
                if (atom.isOxygen()) {
                    oxygenCount++;
                }
                if (atom.isNitrogen()) {
                    nitrogenCount++;
                }
                if (atom.isSulphur()) {
                    sulphurCount++;
                }
                if (atom.isAromatic()) {
                    aromaticCount++;
                }
                // Counted for halogens too, which is why ring-atom counts elsewhere subtract this
                // from the sum of both halogen classes.
                if (!atom.isInRing()) {
                    nonRingCount++;
                }
                if (atom.getHydrogenCount() > 0) {
                    hydrogenBearingCount++;
                }
                if (!atom.isOrganic()) {
                    hasNonOrganic = true;
                }
                // Three- and four-bonded carbons are counted here but read by none of the string
                // builders.
                if (atom.isCarbon()) {
                    int bondCount = atom.bondCount();
                    if (bondCount == 3) {
                        carbonThreeBonds++;
                    } else if (bondCount == 4) {
                        carbonFourBonds++;
                    }
                }
            }
        }
    }

    /**
     * Reads the full molecule. It prints eight tab-separated integers: non-halogen heavy atoms, O,
     * N, S, halogens, non-carbon non-halogens, ring atoms and aromatic atoms.
     */
    public String getAtomCountString() {
        countAtoms();
        String separator = "\t";
        String s = "";
        s += nonHalogenCount + separator;
        s += oxygenCount + separator;
        s += nitrogenCount + separator;
        s += sulphurCount + separator;
        s += halogenCount + separator;
        s += nonCarbonCount + separator;
        // Ring atoms; nonRingCount includes the halogens outside rings.
        s += (nonHalogenCount+halogenCount-nonRingCount) + separator;
        s += aromaticCount;
        return s;
    }
    
    /**
     * Gives the same ratios as getAtomCountString but divided by the non-halogen heavy-atom count,
     * without the first column. For example, 2 oxygens among 8 non-halogen atoms give 0.25. With
     * no such atom, the double divisions are by 0.0 and give NaN or infinity before formatting.
     */
    public String getScaledAtomCountString() {
        countAtoms();
        String separator = "\t";
        String s = "";
        double rangeFactor = nonHalogenCount * 1.0;
        s += Format.f(oxygenCount/rangeFactor,0,3) + separator;
        s += Format.f(nitrogenCount/rangeFactor,0,3) + separator;
        s += Format.f(sulphurCount/rangeFactor,0,3) + separator;
        s += Format.f(halogenCount/rangeFactor,0,3) + separator;
        s += Format.f(nonCarbonCount/rangeFactor,0,3) + separator;
        s += Format.f((nonHalogenCount+halogenCount-nonRingCount)/rangeFactor,0,3) + separator;
        s += Format.f(aromaticCount/rangeFactor,0,3);
        return s;
    }


    /**
     * Formulas of the parts are joined with '.', in the order partIterator returns them.
     */
    public String getFormula() {
        String formula = "";
        Iterator i = molecule.partIterator();
        while (i.hasNext()) {
            Connectivity c = (Connectivity)i.next();
            if (formula.length() > 0) {
                formula += ".";
            }
            formula += formula(c);
        }
        return formula;
    }
    
    /** 
     * Molecular formula of one part, implicit hydrogens included
     */
    private static String formula(Connectivity c) {
        int carbons = 0;
        int atomsH = 0;
        int i;
        String symbol;
        Map map = new HashMap();
        Atom atom;
        Iterator iterator = c.atomIterator();
        while (iterator.hasNext()) {
            atom = (Atom)iterator.next();
            // Implicit hydrogens are added for every atom, and an explicit hydrogen atom then adds
            // one more.
            atomsH += atom.getImplicitHydrogenCount();
            if (atom.isHydrogen()) {
                atomsH++;
            } else if (atom.isCarbon()) {
                carbons++;
            } else {
                symbol = atom.getSymbol();
                Object o = map.get(symbol);
                if (o == null) {
                    map.put(symbol, 1);
                } else {
                    i = ((Integer)o).intValue();
                    map.put(symbol, new Integer(++i));
                }
            }
        }
        String s = "";
        if (carbons > 0) {
            s += "C";
        }
        if (carbons > 1) {
            s += carbons;
        }
        if (carbons > 0) {
            if (atomsH > 0) {
                s += "H";
            }
            if (atomsH > 1) {
                s += atomsH;
            }
        } else {
            // no carbon -> place hydrogens at proper a-b-c position
            if (atomsH > 0) {
                map.put("H", atomsH);
            }
        }
        // Sorting plain symbol strings puts upper case before lower case and compares letter by
        // letter, e.g. "Br" before "Cl" before "N".
        List list = new ArrayList(map.keySet());
        Collections.sort(list);
        Iterator i2 = list.iterator();
        while (i2.hasNext()) {
            symbol = (String) i2.next();
            s += symbol;
            Integer in = (Integer) map.get(symbol);
            i = in.intValue();
            if (i > 1) {
                s += i;
            }
        }
        return s;
    }
    
    /**
     * Count rule-of-five violations
     */    
     public int getRo5ViolationCount() {
        if (donorCount < 0) getRo5DonorCount();
        if (acceptorCount < 0) getRo5AcceptorCount();
        if (Double.isNaN(logP)) getLogP();
        if (Double.isNaN(molWeight)) getMolecularWeight();
        int nv = 0;
        if (logP > 5.0) {
            nv++;
        }
        if (molWeight > 500.0) {
            nv++;
        }
        if (donorCount > 5) {
            nv++;
        }
        if (acceptorCount > 10) {
            nv++;
        }
        return nv;
    } 

     /**
      * Donors are hydrogens, not atoms: a hydroxyl adds 1 and an NH2 adds 2, so HOCH2CH2NH2 gives
      * 3.
      */
     public int getRo5DonorCount() {
        int h = 0;
        Atom atom;
        Iterator iterator = connectivity.atomIterator();
        while (iterator.hasNext()) {
            atom = (Atom)iterator.next();
            if (atom.isNorO()) {
                 h += atom.getHydrogenCount();
            }
        }
        donorCount = h;
        return donorCount;   
     }

    /**
     * Every N and O counts as an acceptor whatever its charge or hydrogens, e.g. HOCH2CH2NH2 gives
     * 2.
     */
    public int getRo5AcceptorCount() {
        int acceptors = 0;
        Atom atom;
        Iterator iterator = connectivity.atomIterator();
        while (iterator.hasNext()) {
            atom = (Atom)iterator.next();
            if (atom.isNorO()) {
                acceptors++;
            }
        }
        acceptorCount = acceptors;
        return acceptorCount;
    }

    /**
     * Uses the main part of the original molecule, not connectivity, so isotopes that connectivity
     * normalised away still count here.
     */
    public double getMolecularWeight() {
        double d = 0.0;
        Connectivity c = molecule.getMainPart();
        Atom a;
        Iterator iterator = c.atomIterator();
        while (iterator.hasNext()) {
            a = (Atom) iterator.next();
            // An atom with an isotope mass set contributes that mass instead of the element's
            // standard mass; implicit hydrogens always use the standard mass of element 1.
            if (a.getIsotopeMass() > 0) {
                d += a.getIsotopeMass();
            } else {
                d += AtomicData.getMass(a.getAtomicNumber());
            }
            d += a.getImplicitHydrogenCount() * AtomicData.getMass(1);
        }
        // Formatted with Format.f and parsed back, so both the cached field and the return value
        // are the rounded form.
        d = Double.valueOf(Format.f(d,0,3)).doubleValue();
        molWeight = d;
        return d;
    }

    public int getHeavyAtomCount() {
        Atom atom;
        int atoms = 0;
        Iterator iterator = connectivity.atomIterator();
        while (iterator.hasNext()) {
            if ((atom = (Atom) iterator.next()).isRatom() || atom.isStar() || atom.isHydrogen()) {
                continue; // disregard 'R' and '*' wildcard atoms and hydrogens
            }
            atoms++;
        }
        return atoms;
    }

    /**
     * Fragments of exactly two atoms, with neighbours written as '*', are counted; the map holds
     * each fragment string and how many times it occurs.
     */
    public double getTPSA() {
        Fragmentizer f = new Fragmentizer(connectivity);
        f.setMinimumSize(2);
        f.setMaximumSize(2);
        f.setHoseStarLevel(2);
        f.getHoseFragments();
        Map tpsaMap = f.getSmilesMap();
            
        double tpsa = 0.0;
        
        Iterator iterator = tpsaMap.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            String s = key.toString().toLowerCase();
            
            // The count is parsed from the value's string form, so the map value may be any object
            // that prints as an integer.
            int i = Integer.valueOf(tpsaMap.get(key).toString()).intValue();

            if (tpsaContributions.get(key) != null) {
                tpsa += Double.valueOf((String)tpsaContributions.get(key)).doubleValue() * i;
            } else {
                // The lower-cased prefix test lets both aliphatic and aromatic N and O fragments
                // reach the estimate; fragments of any other element that are not tabulated add
                // nothing.
                if (s.startsWith("[o") || s.startsWith("[n")) {
                    // N and O fragments without a tabulated value: estimate from connections and hydrogens
                    String fragmentString = key.toString();
                    String element = "";
                    int connections = 0;
                    int hydrogens = 0;
                    char c;
                    char c2;
                    // Parsing starts after '['. Charge signs and ']' are skipped, an 'H' sets the
                    // hydrogen count to 1 or to the digit that follows, each '*' is a neighbour,
                    // and only characters at positions 1 and 2 can form the element. Bond symbols
                    // such as '=' and ':' are ignored, so bond order does not change the estimate.
                    for (int j=1; j<fragmentString.length(); j++) {
                        c = fragmentString.charAt(j);
                        if (c == '-' || c == '+' || c == ']') {
                            continue;
                        }
                        if (c=='H') {
                            hydrogens = 1;
                            c2 = fragmentString.charAt(j+1);
                            if (c2 >= 48 && c2 <= 57) {
                                hydrogens = c2 - 48;
                            }
                        } else if (c=='*') {
                            connections++;
                        } else if (j < 3) {
                            element += c;
                        }
                    }
                    double x = 0.0;
                    element = element.toLowerCase();
                    // For example, "[N](*)(*)(*)*" has 4 neighbours and no H, so x = 30.44 -
                    // 4*8.17 = -2.24, which is clamped to 0 below.
                    if (element.equals("n")) {
                        x = 30.44  - 8.17*connections + 1.25*hydrogens;
                    } else if (element.equals("o")) {
                        x = 22.95 - 5.89*connections + 3.16*hydrogens;
                    }
                    if (x < 0) {
                        x = 0;
                    }
                    tpsa += x * i;
                }
            }
        }
        
        // A single atom has no two-atom fragments, so its value replaces the sum. For example,
        // water's O with 0 bonds and 2 hydrogens gives 22.95 + 2*3.16 = 29.27.
        if (connectivity.atomCount() == 1) { // single atom: no fragments of size 2
            Atom atom = (Atom)(new ArrayList(connectivity.getAtoms())).get(0);
            int connections = atom.bondCount();
            int hydrogens = atom.getHydrogenCount();
            if (atom.isOxygen()) {
                    tpsa = 22.95 - 5.89*connections + 3.16*hydrogens;
            
            } else if (atom.isNitrogen()) {
                    tpsa = 30.44  - 8.17*connections + 1.25*hydrogens;
            }
            if (tpsa < 0) {
                tpsa = 0.0;
            }
        }        
        tpsa = Double.valueOf(Format.f(tpsa,0,3)).doubleValue();
        return tpsa;
    }
     
    /**
     * Counts acyclic single bonds between two non-terminal atoms that are not excluded by the
     * amide or triple-bond rules below; for example, only the central bond of an n-butane chain
     * whose hydrogens are not graph atoms qualifies.
     */
    public int getRotbCount() {
        int rotb = 0;
        Bond bond;
        Iterator abondi = connectivity.bondIterator();
        nextBond:
        while (abondi.hasNext()) {
            bond = (Bond)abondi.next();
            if (bond.isInRing()) continue;
            if (bond.isSingle()) {
                Atom atom1;
                Atom atom2;
                Atom atom = null;
                
                atom1 = bond.atom1();
                atom2 = bond.atom2();
                // no rotatable bonds to terminal atoms
                if (atom1.bondCount() ==1 || atom2.bondCount() == 1) continue;

                // Picks the carbon end of a C-N bond; for other element pairs atom stays null and
                // the carbonyl rule is skipped.
                if (atom1.isNitrogen() && atom2.isCarbon()) {
                    atom = atom2;
                } else if (atom2.isNitrogen() && atom1.isCarbon()) {
                    atom = atom1;
                }

                //  no rotatable C-N bond when the carbon carries a carbonyl
                if (atom != null) {
                    Bond b;
                    Iterator cbondi = atom.bondIterator();
                    while (cbondi.hasNext()) {
                        b = (Bond)cbondi.next();
                        if (b.isCarbonyl()) {
                            // The labelled continue abandons the whole outer bond, so the bond is
                            // not counted even though the inner loop has more bonds to check.
                            continue nextBond;
                        }
                    }
                }
                //  no rotatable bond next to a triple bond
                if (atom1.bondCount() == 2) {
                    Bond b;
                    Iterator cbondi = atom1.bondIterator();
                    while (cbondi.hasNext()) {
                        b = (Bond)cbondi.next();
                        if (b.isTriple()) {
                            continue nextBond;
                        }
                    }
                }
                if (atom2.bondCount() == 2) {
                    Bond b;
                    Iterator cbondi = atom2.bondIterator();
                    while (cbondi.hasNext()) {
                        b = (Bond)cbondi.next();
                        if (b.isTriple()) {
                            continue nextBond;
                        }
                    }
                }
                rotb++;
            }
        }
       return rotb;
    }

    public double getLogP() {
        return getLogP(false);
    }
    
    /**
     * The no-argument form skips the per-atom map, colouring and info string; with true,
     * atomContributions and miPropertyString are rebuilt and the atoms of the graph used get
     * background colours.
     */
    public double getLogP(boolean withContributionMap) {
        if (withContributionMap) {
            atomContributions = new HashMap();
        }
            
        Connectivity n = connectivity;
        // A neutralised single-part copy is built from the full original molecule only when
        // neutral logP is requested and the molecule's own control does not already normalise
        // charges; otherwise the main-part copy is used.
        if (molControl.doNeutralLogP() && !molControl.normalizeCharges()) {
            Control control = new Control();
            control.normalizeCharges(true);
            control.singlepart(true);
            control.doStereo(false);
            n = new Molecule(molecule, control);
        }

        Fragmentizer f = new Fragmentizer(n);
        
        f.setMinimumSize(1);
        f.setMaximumSize(3);
        // Fragments of one to three atoms are grouped per atom; the loop below expects the hose
        // map to hold a collection for every atom of n.
        f.doHoseMap(true);
        f.getHoseFragments();
        Map hoseMap = f.getHoseMap();

        
        double logPTotal = Double.parseDouble((String) logPContributions.get("intercept"));
        Set defaultAtoms = new HashSet();
        Collection fragments;
        Set chargedDefaultAtoms = new HashSet();
        Object key;
        String value;
        Atom atom;
        Iterator iterator = n.atomIterator();
        double d;
        while (iterator.hasNext()) {
            atom = (Atom)iterator.next();
            fragments = (Collection)hoseMap.get(atom);
            
            boolean fragmentFound = false;
            double atomTotal = 0;
            Iterator i = fragments.iterator();
            // Every tabulated key among the atom's fragments adds up. For example, if an atom's
            // fragments include both "[CH3]" and "[CH3]C", it gets 0.0820 + 0.3632 = 0.4452.
            while (i.hasNext()) {
                key = i.next();
                    value = (String)logPContributions.get(key.toString());
                    if (value != null) {
                        atomTotal += Double.parseDouble(value);
                        fragmentFound = true;
                    }                        
            }  
            logPTotal += atomTotal;
            if (withContributionMap) {
                atomContributions.put(atom, new Double(atomTotal));
            }                    
            // Atoms with no tabulated fragment fall back to the element values below; an atom with
            // a match skips them, even though its total may be zero.
            if (!fragmentFound) {
                defaultAtoms.add(atom);
            }
        }

        boolean chargesFound = false;
        String s;
        Iterator i = defaultAtoms.iterator();
        while (i.hasNext()) {
            atom = (Atom) i.next();
            if (atom.getFormalCharge() != 0) {
                chargesFound = true;
                chargedDefaultAtoms.add(atom);
            } 
            // Unlisted elements get -0.888, while R and '*' atoms add nothing. Each implicit
            // hydrogen then lowers the value by 0.018, e.g. an unmatched N with two implicit
            // hydrogens gives -0.355 - 0.036 = -0.391.
            d = 0.0;
            s = atom.getSymbol();
            if (s.equals("H")) {
                d = -0.018;
            } else if (s.equals("Au")) {
                d = -2.908;
            } else if (s.equals("As")) {
                d = -0.780;
            } else if (s.equals("B")) {
                d = -0.501;
            } else if (s.equals("Br")) {
                d = 0.612;
            } else if (s.equals("C")) {
                d = 0.241;
            } else if (s.equals("Cl")) {
                d = 0.545;
            } else if (s.equals("Cu")) {
                d = -1.285;
            } else if (s.equals("Cd")) {
                d = -1.288;
            } else if (s.equals("F")) {
                d = 1.160;
            } else if (s.equals("Fe")) {
                d = -1.566;
            } else if (s.equals("Ga")) {
                d = -3.398;
            } else if (s.equals("Hg")) {
                d = -0.667;
            } else if (s.equals("I")) {
                d = 0.020;
            } else if (s.equals("N")) {
                d = -0.355;
            } else if (s.equals("O")) {
                d = -0.426;
            } else if (s.equals("P")) {
                d = 0.683;
            } else if (s.equals("Pt")) {
                d = -2.606;
            } else if (s.equals("Pb")) {
                d = 1.968;
            } else if (s.equals("S")) {
                d = 0.296;
            } else if (s.equals("Sn")) {
                d = -0.166;
            } else if (s.equals("Se")) {
                d = 0.106;
            } else if (s.equals("Te")) {
                d = -0.860;
            } else if (s.equals("Si")) {
                d = 1.015;
            } else if (s.equals("Zn")) {
                d = -0.565;
            } else if (s.equals("Tc")) {
                d = -0.336;
            } else if (atom.isRatom()) {
                d = 0.0;
            } else if (atom.isStar()) {
                d = 0.0;
            } else {
                d =  -0.888;
            }
            // remove contribution from implicit hydrogens
            d = d - atom.getImplicitHydrogenCount() * 0.018;
            if (withContributionMap) {
                atomContributions.put(atom, new Double(d));
            }                    
            logPTotal += d;
        }            
                
        // correction for charged atoms
        if (chargesFound) {
            // The charge penalty is subtracted once from the total, however many charged fallback
            // atoms there are. In the per-atom map it is split evenly, e.g. two charged atoms each
            // lose 1.432.
            logPTotal = logPTotal - 2.864;
            i = chargedDefaultAtoms.iterator();
            while (i.hasNext()) {
                atom = (Atom)i.next();  
                if (withContributionMap) {
                    double v = ((Double)atomContributions.get(atom)).doubleValue();
                    atomContributions.put(atom, new Double(v-2.864/chargedDefaultAtoms.size()));
                }                    
            }
        } 
        
        // colour atoms by their contribution and build the mol info string
        if (withContributionMap) {
            double contribution;
            iterator = n.atomIterator();
            while (iterator.hasNext()) {
                atom = (Atom)iterator.next();
                contribution = ((Double)atomContributions.get(atom)).doubleValue();
                // The tests are sequential, so the strongest matching shade wins. For example,
                // -0.5 gets BLUE1 and then BLUE2, while an atom at exactly 0.0 keeps its previous
                // colour.
                if (contribution < 0.0) {
                    atom.setBgColor("BLUE1");
                }
                if (contribution < -0.3) {
                   atom.setBgColor("BLUE2");
                }
                if (contribution < -0.6){
                   atom.setBgColor("BLUE3");
                }  
                if (contribution > 0.0) {
                    atom.setBgColor("BROWN1");
                }
                if (contribution > 0.3) {
                   atom.setBgColor("BROWN2");
                }
                if (contribution > 0.6){
                   atom.setBgColor("BROWN3");
                }  
            }   
            // The cast assumes n is a Molecule, which holds for both the neutralised copy and the
            // connectivity set by either constructor.
            miPropertyString = ((Molecule)n).getMiString();
        }
    
        // "softening" for large molecules (normal logP seldom exceed 8)
        if (logPTotal > 8.0) {
            // For example, a raw 10.0 becomes 8 + ln(3), about 9.099; values grow only
            // logarithmically beyond 8.
            logPTotal = 8.0 + Math.log(logPTotal-8.0 +1);      
        }
        // "softening" for small molecules (normal logP should not be lower then -4
        if (logPTotal < -4.0) {
            // For example, a raw -6.0 becomes -4 - ln(3), about -5.099, mirroring the upper
            // softening.
            logPTotal = -4.0 - Math.log(-4.0 - logPTotal +1.0);
        }
        logP = logPTotal;
        // The field keeps the unrounded softened value, while callers receive the value rounded
        // through Format.f.
        return Double.valueOf(Format.f(logPTotal,0,3)).doubleValue();        
    }
    
    /**
     * Null until getLogP(true) has run; the keys are atoms of the graph used for that call.
     */
    public Map getAtomContributionMap() {
        return atomContributions;
    }

    public String getMiPropertyString() {
        return miPropertyString;
    }
    
    /**
     * Each atomic fragment occurrence adds its tabulated value. Untabulated fragments are parsed
     * as element, optional H count and optional X count, and estimated from a sphere volume of the
     * van der Waals radius, plus 1.51 per hydrogen and minus 2.62 per neighbour.
     */
    public double getVolume() {
        Fragmentizer f = new Fragmentizer(connectivity);
        f.getAtomicFragments();
        Map volumeMap = f.getSmilesMap();

        double b = Double.parseDouble((String) volumeContributions.get("intercept"));
        Set defaultAtoms = new HashSet();
        Iterator iterator = volumeMap.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            int i = ((Integer)volumeMap.get(key)).intValue();
            Object o = volumeContributions.get(key);
            if (o != null) {
                b += i * Double.parseDouble((String) o);
                defaultAtoms.add(key);
                continue;
            } 

                String fragment = key.toString();
                int freeValences = 0;
                int h = 0;
                
                char ch[] = fragment.toCharArray();
                // A second character counts as part of the element only if it is lower case, so
                // "SeX2" gives "Se" but "SX2" gives "S".
                String element = ""+ch[0];
                int j = 1;
                if (j < ch.length && ch[j] >= 97 && ch[j] <= 122) {
                    element += ch[j];
                    j++;
                }
                if (j < ch.length) {
                if (ch[j] == 'H') {
                    h = 1;
                    j++;
                }
                // Only digits 1 to 9 are read, and only one, so counts of 10 or more are not
                // parsed.
                if (j < ch.length && ch[j] >= 49 && ch[j] <= 57) {
                    h = ch[j] - 48;
                    j++;
                }
                }
                if (j < ch.length) {
                if (ch[j] == 'X') {
                    freeValences = 1;
                    j++;
                }
                if (j < ch.length && ch[j] >= 49 && ch[j] <= 57) {
                    freeValences = ch[j] - 48;
                    j++;
                }
                }
                // van der Waals radius of the element
                double rad = 2.1;
                if (element.equals("H")) {
                    rad = 1.2;
                } else if (element.equals("As")) {
                    rad = 1.85;
                } else if (element.equals("B")) {
                    rad = 2.13;
                } else if (element.equals("Br")) {
                    rad = 1.85;
                } else if (element.equals("C")) {
                    rad = 1.7;
                } else if (element.equals("Cl")) {
                    rad = 1.75;
                } else if (element.equals("F")) {
                    rad = 1.47;
                } else if (element.equals("I")) {
                    rad = 1.98;
                } else if (element.equals("N")) {
                    rad = 1.55;
                } else if (element.equals("O")) {
                    rad = 1.52;
                } else if (element.equals("P")) {
                    rad = 1.8;
                } else if (element.equals("S")) {
                    rad = 1.8;
                } else if (element.equals("Se")) {
                    rad = 1.9;
                } else if (element.equals("Te")) {
                    rad = 2.06;
                } else if (element.equals("Si")) {
                    rad = 2.1;
                } else if (element.equals("R")) {
                    rad = 0.0;
                } else if (element.equals("*")) {
                    rad = 0.0;
                }
                double atomicVolume = rad * (4.0 / 3.0) * rad * rad * Math.PI;
                // For example, "SeX2" with radius 1.9 gives 4/3*pi*6.859, about 28.731, minus
                // 2*2.62, so about 23.491 per occurrence.
                double x = atomicVolume + h * 1.51 - freeValences * 2.62;
                if (x < 0) x = 0;
                b += i * x;
        }        
        b = Double.valueOf(Format.f(b,0,3)).doubleValue();

        return b;
    }
    
    /**
     * Reads connectivity, so for the main constructor only the main part's carbons count.
     */
    public double getFCsp3() {
        double d = 0;
        int c = 0;
        int c3 = 0;
        Iterator iterator = connectivity.atomIterator();
        while (iterator.hasNext()) {
            Atom atom =(Atom)iterator.next();
            if (atom.isCarbon()) {
                c++;
                if (atom.getTotalConnectionCount() == 4) {
                    c3++;
                }
            }
        }
        if (c > 0) {
            // Counts carbons with four connections as sp3; the float division gives, for example, 3
            // of 4 carbons = 0.75. With no carbon the result stays 0.
            d = c3/(float)c;
        }
        d = Double.valueOf(Format.f(d,0,3)).doubleValue();
        return d;
    }
}
