/*
 * Computes a 2D layout for one Connectivity when constructed: a LayoutEngine, given the templates
 * if any, lays it out, and its coordinate map, ring list, total width and height are copied into
 * this object. The origin always starts at 0, 0. print lists each atom with its point from that
 * map.
 */
package dortafen.mdk;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PartLayout {

	private Connectivity connectivity;
    Map coordinates;
    List rings;
	double width = 0.0;
	double height = 0.0;
	Point2 origin;
	
    PartLayout(Connectivity connectivity, Map templates) {

        this.connectivity = connectivity;
        LayoutEngine layoutEngine = new LayoutEngine();
		if (templates != null) {
			layoutEngine.setTemplates(templates);
        }
        layoutEngine.layout(connectivity);
        coordinates = layoutEngine.coords;
        rings = layoutEngine.rings;

		width = layoutEngine.totalWidth;
		height = layoutEngine.totalHeight;
		origin = new Point2(0.0, 0.0);
	}

	public void print() {
		System.out.println("PartLayout");
		System.out.println("dimensions " + width + " " + height + " origin " + origin);
		Iterator atIter = connectivity.atomIterator();
		while (atIter.hasNext()) {
			Atom at = (Atom)atIter.next();
			Point2 pp = (Point2)coordinates.get(at);
			System.out.println(at + " " + pp);
		}
	}

}
