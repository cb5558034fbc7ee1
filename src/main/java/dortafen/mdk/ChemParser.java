/*
 * Turns a parsed connectivity into a finished molecule. prepareMolecule rejects an empty
 * connectivity and, when the stereo flag is unset, cleans it and prunes stereo marks that cannot
 * hold, recanonizing after changes. It then copies atoms, bonds, symmetry sets and flags into the
 * molecule. The connectivity, molecule and report fields are used without null checks, so they
 * must be assigned before the call; startAtom may stay null.
 */
package dortafen.mdk;

import java.util.Iterator;

public class ChemParser
{
   Connectivity connectivity;
   Molecule molecule;
   Control control;
   Atom startAtom = null;
   Report report;

   ChemParser()
   {
   }


   final void prepareMolecule() throws ParsingException
   {
      // An empty connectivity is rejected before any cleaning or canonization work starts.
      if (connectivity.atomCount() == 0)
         throw new ParsingException("Empty molecule");

      // Cleaning, like the stereo pruning below, runs only when the stereo flag is false.
      if (!connectivity.getStereoFlag())
         new ChemCleaner().clean(connectivity, molecule.data.getOriginalCoordinates());

      // A connectivity error becomes the report prefix, and the connectivity's info is appended
      // either way.
      if (connectivity.getError() != null)
         report.prefix = connectivity.getError();
      report.addInfo(connectivity.getReport().getInfo());

      if (!connectivity.getStereoFlag())
      {
         // Both checks always run, and the canonizer is rebuilt once if either of them changed
         // something.
         boolean recanonize = false;
         if (dortafen.mdk.Stereo.validateStereoAtoms(connectivity)) recanonize = true;
         if (dortafen.mdk.Stereo.removeAromaticEZStereo(connectivity)) recanonize = true;
         if (recanonize) new dortafen.mdk.Canonizer(connectivity);

         //clean up unused stereo data
         boolean changed;
         // Each pass recanonizes after a removal and then checks again, so the loop ends only
         // after a pass in which neither removal reports a change.
         do
         {
            changed = false;
            if (dortafen.mdk.Stereo.removeSymmetricEZStereo(connectivity))
            {
               changed = true;
               report.addInfoItem("Symmetrical EZ bonds marked as stereo - ignored");
            }
            if (dortafen.mdk.Stereo.removeSymmetricAtomStereo(connectivity))
            {
               changed = true;
               report.addInfoItem("Symmetrical atoms marked as stereo - ignored");
            }
            if (changed)
               new dortafen.mdk.Canonizer(connectivity);
         } while (changed);

         int stereoAtomCount = 0;
         Iterator iter = connectivity.atomIterator();
         while (iter.hasNext())
         {
            dortafen.mdk.Atom atom = (dortafen.mdk.Atom)iter.next();
            if (atom.isStereo()) stereoAtomCount++;
         }
         // A further canonization runs only when at least two stereo atoms remain.
         if (stereoAtomCount > 1)
            new dortafen.mdk.Canonizer(connectivity);
      }

      molecule.atoms = connectivity.getAtoms();
      molecule.bonds = connectivity.getBonds();
      molecule.symmetrySets = connectivity.symmetrySets;
      molecule.setFragment(connectivity.isFragment());
      molecule.setStereoFlag(connectivity.getStereoFlag());
      // fillParts runs after atoms and bonds are assigned, since it is called on the filled
      // molecule.
      molecule.fillParts();
      molecule.firstAtom = startAtom;
   }
}
