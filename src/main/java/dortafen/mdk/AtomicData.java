/*
 * Holds static per-element tables indexed by atomic number: mass, valence and symbol, plus a map
 * from symbol back to number and sets of symbols grouped by role. The static block fills
 * everything through register before any method can run, so no setup call is needed. Numbers 120
 * to 122 and 129 to 159 carry non-element codes such as query, star, error and typed atom classes,
 * all with mass 0. getSymbol and getAtomicNumber translate between the two keys, and getMass reads
 * the mass table.
 */
package dortafen.mdk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AtomicData {
	/**
	 * Slots run 0 to 159, the highest code registered; an index of 160 or more throws
	 * ArrayIndexOutOfBoundsException in every array lookup.
	 */
	private static double[] masses=new double[160];
	private static int[] valences=new int[160];
	private static String[] symbols=new String[160];
	/**
	 * Keys are symbols exactly as registered, case included, and values are boxed atomic numbers.
	 */
	private static Map numbersBySymbol=new HashMap();
	/**
	 * These sets hold symbol strings, not numbers, so membership is tested with a symbol such as
	 * one returned by getSymbol.
	 */
	static Set metalSymbols=new HashSet();
	static Set electronegativeSymbols=new HashSet();
	static Set heteroSymbols=new HashSet();
	static Set valenceSymbols=new HashSet();
	static Set nobleGasSymbols=new HashSet();

	public final static int H=1;
	public final static int B=5;
	public final static int C=6;
	public final static int N=7;
	public final static int O=8;
	public final static int Si=14;
	public final static int P=15;
	public final static int S=16;
	public final static int F=9;
	public final static int Cl=17;
	public final static int Br=35;
	public final static int I=53;
	public final static int Se=34;
	public final static int Te=52;
	public final static int K=19;
	public final static int Li=3;
	public final static int Na=11;
	public final static int Ca=20;
	public final static int Mg=12;
	public final static int As=33;

	/**
	 * These codes match the register calls below; for example, Car=134 is registered as "Car" and
	 * Nar=152 as "Nar".
	 */
	public final static int Cal=129;
	public final static int Car=134;
	public final static int Nar=152;
	public final static int Oar=144;
	public final static int Sar=149;
	public final static int Xar=153;

	public final static int Xx=150;
	public final static int Crg=154;

	/**
	 * The first three are registered as "Q", "*" and "?". C_ALIPHATIC and C_AROMATIC are never
	 * registered, so getSymbol gives null for them.
	 */
	public final static int QUERY_ATOM=120;
	public final static int STAR=121;
	public final static int ERROR_ATOM=122;
	public final static int C_ALIPHATIC=123;
	public final static int C_AROMATIC=124;



	/**
	 * Registered below as "L", "D", "A" and "Z" respectively.
	 */
	public final static int HALOGENE=159;
	public final static int DONOR=158;
	public final static int ACCEPTOR=157;
	public final static int POLAR=156;
	
	
	static{
		// Because slot 0 is registered, "X" maps to 0 in getAtomicNumber. getSymbol never returns
		// it, since numbers up to 0 give "?".
		register(0,"X",0,0);
		register(1,"H",1.008,1);
		register(2,"He",4.003,0);
		register(3,"Li",6.941,1);
		register(4,"Be",9.012,2);
		register(5,"B",10.812,3);
		register(6,"C",12.011,4);
		register(7,"N",14.007,4);
		register(8,"O",15.999,2);
		register(9,"F",18.998,1);
		register(10,"Ne",20.180,0);
		register(11,"Na",22.990,1);
		register(12,"Mg",24.305,2);
		register(13,"Al",26.982,6);
		register(14,"Si",28.086,6);
		register(15,"P",30.974,5);
		register(16,"S",32.067,6);
		register(17,"Cl",35.453,1);
		register(18,"Ar",39.948,0);
		register(19,"K",39.098,1);
		register(20,"Ca",40.078,2);
		register(21,"Sc",44.956,6);
		register(22,"Ti",47.867,6);
		register(23,"V",50.942,6);
		register(24,"Cr",51.996,6);
		register(25,"Mn",54.938,8);
		register(26,"Fe",55.845,6);
		register(27,"Co",58.933,6);
		register(28,"Ni",58.693,6);
		register(29,"Cu",63.546,6);
		register(30,"Zn",65.39,6);
		register(31,"Ga",69.723,3);
		register(32,"Ge",72.610,4);
		register(33,"As",74.922,3);
		register(34,"Se",78.960,2);
		register(35,"Br",79.904,1);
		register(36,"Kr",83.800,0);
		register(37,"Rb",85.468,1);
		register(38,"Sr",87.620,2);
		register(39,"Y",88.906,6);
		register(40,"Zr",91.224,6);
		register(41,"Nb",92.906,6);
		register(42,"Mo",95.940,6);
		register(43,"Tc",98.000,6);
		register(44,"Ru",101.070,6);
		register(45,"Rh",102.906,6);
		register(46,"Pd",106.420,6);
		register(47,"Ag",107.868,6);
		register(48,"Cd",112.412,6);
		register(49,"In",114.818,3);
		register(50,"Sn",118.711,4);
		register(51,"Sb",121.760,3);
		register(52,"Te",127.600,2);
		register(53,"I",126.904,1);
		register(54,"Xe",131.290,0);
		register(55,"Cs",132.905,1);
		register(56,"Ba",137.328,2);
		register(57,"La",138.906,12);
		register(58,"Ce",140.116,6);
		register(59,"Pr",140.908,6);
		register(60,"Nd",144.240,6);
		register(61,"Pm",145.000,6);
		register(62,"Sm",150.360,6);
		register(63,"Eu",151.964,6);
		register(64,"Gd",157.250,6);
		register(65,"Tb",158.925,6);
		register(66,"Dy",162.500,6);
		register(67,"Ho",164.930,6);
		register(68,"Er",167.260,6);
		register(69,"Tm",168.934,6);
		register(70,"Yb",173.040,6);
		register(71,"Lu",174.967,6);
		register(72,"Hf",178.490,6);
		register(73,"Ta",180.948,6);
		register(74,"W",183.840,6);
		register(75,"Re",186.207,6);
		register(76,"Os",190.230,6);
		register(77,"Ir",192.217,6);
		register(78,"Pt",195.078,6);
		register(79,"Au",196.967,6);
		register(80,"Hg",200.590,6);
		register(81,"Tl",204.383,3);
		register(82,"Pb",207.200,4);
		register(83,"Bi",208.980,3);
		register(84,"Po",209.000,2);
		register(85,"At",210.000,1);
		register(86,"Rn",222.000,0);
		register(87,"Fr",223.000,1);
		register(88,"Ra",226.000,2);
		register(89,"Ac",227.000,6);
		register(90,"Th",232.038,6);
		register(91,"Pa",231.036,6);
		register(92,"U",238.029,6);
		register(93,"Np",237.000,6);
		register(94,"Pu",244.000,6);
		register(95,"Am",243.000,6);
		register(96,"Cm",247.000,6);
		register(97,"Bk",247.000,6);
		register(98,"Cf",251.000,6);
		register(99,"Es",252.000,6);
		register(100,"Fm",257.000,6);
		register(101,"Md",258.000,6);
		register(102,"No",259.000,6);
		register(103,"Lr",262.000,6);
		register(104,"Rf",261.000,6);
		register(105,"Db",262.000,6);
		register(106,"Sg",263.000,6);
		register(107,"Bh",264.000,6);
		register(108,"Hs",265.000,6);
		register(109,"Mt",268.000,6);



		// Numbers 110 to 119 and 123 to 128 stay unregistered, so their symbol is null and their
		// mass 0.
		register(QUERY_ATOM,"Q",0,6);
		register(STAR,"*",0,6);
		register(ERROR_ATOM,"?",0,6);

		register(129,"Cal",0,1);
		register(130,"Cal1",0,1);
		register(131,"Cal2",0,1);
		register(132,"Cal3",0,1);
		register(133,"Cal4",0,1);
		register(134,"Car",0,1);
		register(135,"Nal1",0,1);
		register(136,"Nal2",0,1);
		register(137,"Nal3",0,1);
		register(138,"Nal+",0,1);
		register(139,"Nar2",0,1);
		register(140,"Nar3",0,1);
		register(141,"Nar+",0,1);
		register(142,"O1",0,1);
		register(143,"O2",0,1);
		register(144,"Oar",0,1);
		register(145,"S1",0,1);
		register(146,"S2",0,1);
		register(147,"S3",0,1);
		register(148,"S4",0,1);
		register(149,"Sar",0,1);
		register(150,"Xx",0,1);
		register(151,"Px",0,1);
		register(152,"Nar",0,1);
		register(153,"Xar",0,1);
		register(154,"Crg",0,1);
		// 155 is never registered, so getSymbol(155) returns null.
		register(156,"Z",0,1);   // Polar
		register(157,"A",0,1);
		register(158,"D",0,1);
		register(159,"L",0,1);


		metalSymbols.add("K");
		metalSymbols.add("Li");
		metalSymbols.add("Na");
		metalSymbols.add("Ca");
		metalSymbols.add("Mg");

		electronegativeSymbols.add("O");
		electronegativeSymbols.add("N");
		electronegativeSymbols.add("S");
		electronegativeSymbols.add("F");
		electronegativeSymbols.add("Cl");
		electronegativeSymbols.add("Br");
		electronegativeSymbols.add("I");

		heteroSymbols.add("C");
		heteroSymbols.add("N");
		heteroSymbols.add("O");
		heteroSymbols.add("P");
		heteroSymbols.add("S");
		heteroSymbols.add("Se");
		heteroSymbols.add("Te");
		heteroSymbols.add("QUERY_ATOM");
		heteroSymbols.add("Q");

		valenceSymbols.add("B");
		valenceSymbols.add("C");
		valenceSymbols.add("N");
		valenceSymbols.add("O");
		valenceSymbols.add("P");
		valenceSymbols.add("S");
		valenceSymbols.add("F");
		valenceSymbols.add("Cl");
		valenceSymbols.add("Br");
		valenceSymbols.add("I");

		nobleGasSymbols.add("He");
		nobleGasSymbols.add("Ne");
		nobleGasSymbols.add("Ar");
		nobleGasSymbols.add("Kr");
		nobleGasSymbols.add("Xe");
		nobleGasSymbols.add("Rn");


	}


	/**
	 * Zero and negative numbers give "?", the same symbol ERROR_ATOM has. An unregistered number
	 * between 1 and 159 gives null.
	 */
	static String getSymbol(int atomNumber){
		if(atomNumber<=0){
			return "?";
		}
		return symbols[atomNumber];
	}


	/**
	 * Unregistered numbers give 0.0, the default of a new double array; a negative number throws.
	 */
	static double getMass(int atomNumber){
		return masses[atomNumber];
	}


	/**
	 * Only the second letter of a two-letter symbol is lower-cased, by adding 32 to an upper-case
	 * ASCII letter. So "SE" becomes "Se" and gives 34, while "se" is looked up unchanged and gives
	 * -1, as does any other unknown symbol. A null symbol fails at length().
	 */
	public static int getAtomicNumber(String symbol){
		Integer val;
		int atNo;
		if(symbol.length()==2){
			char c1=symbol.charAt(0),c2=symbol.charAt(1);
			if(c2>='A' && c2<='Z'){
				symbol=""+c1+(char)(c2+32);
			}
		}
		// The cast works because register stores autoboxed Integer values.
		if((val=(Integer)numbersBySymbol.get(symbol))==null){
			return -1;
		}
		atNo=val.intValue();
		if(atNo==STAR) return atNo;
		return atNo;
	}


	/**
	 * Fills one slot of each array plus the reverse entry; if two numbers shared a symbol, only
	 * the later one would be found by symbol.
	 */
	private static void register(int atNo,String symbol,double mass,int valence){
		masses[atNo]=mass;
		valences[atNo]=valence;
		symbols[atNo]=symbol;
		numbersBySymbol.put(symbol,atNo);
	}


	/**
	 * Prints -1, 34 and 34, showing the case handling in getAtomicNumber.
	 */
	public static void main(String[] args){
		System.out.println(getAtomicNumber("se"));
		System.out.println(getAtomicNumber("Se"));
		System.out.println(getAtomicNumber("SE"));
	}

}
