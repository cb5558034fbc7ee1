/*
 * Holds a mutable 3-D point and builds points from internal coordinates: a distance from a1, an
 * angle to a2 and a torsion against a reference. The six-number constructor does the placement,
 * and the bond-set and shorter constructors pick its angle, torsion and references and copy its
 * result. distance, angle and dihedral measure these quantities back, and position uses both sides
 * to rebuild a coordinate map in a frame fixed by three atoms.
 */
package dortafen.mdk;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import dortafen.util.Format;

public class Point3
{
	public double x=0.0,y=.0,z=0.0;
	private static double PI=Math.PI;

	public Point3(double x, double y, double z)
	{
		this.x=x;
		this.y=y;
		this.z=z;
	}

	public Point3(double distance, Point3 a1, Set bonds, boolean planar)
	{
		this(distance,a1,bonds,planar,0);
	}

	/**
	 * Each bond is replaced by the point 2.0 from a1 toward it, so the centroid pcs reflects bond
	 * directions only. farPoint0 starts as the first bond seen. A later bond longer than farDist
	 * takes its place and pushes it to farPoint1, but the first bond never sets farDist.
	 */
	public Point3(double distance, Point3 a1, Set bonds, boolean planar, int chirality)
	{
		Set        points=new HashSet();
		Iterator   iter;
		Point3     p;
		Point3     pcs;
		double     farDist=0.0;
		double     dist;
		Point3     farPoint0=null;
		Point3     farPoint1=null;
		Point3     pt;
		double     rv;

		for (iter=bonds.iterator(); iter.hasNext();)
		{
			p=(Point3)iter.next();
			Point3 p1=new Point3(a1,p,2.0);
			points.add(p1);
			if (farPoint0==null)
			{
				farPoint0=p1;
				continue;
			}

			if ((dist=distance(a1,p))>farDist)
			{
				farDist=dist;
				farPoint1=farPoint0;
				farPoint0=p1;
			}
		}

		pcs=new Point3(points);

		// With two bonds and a non-planar centre, the point goes 126 degrees from the centroid
		// with torsion 90 degrees against farPoint0, or minus 90 degrees when chirality is 1.
		if (bonds.size()==2 && !planar)
		{
			rv=PI/2;
			if (chirality==1) rv=-PI/2;
			pt=new Point3(distance, 126.0*PI/180.0, rv, a1, pcs, farPoint0);
		}
		else if ((dist=distance(a1,pcs))<0.1)
		{
			// Bond directions that cancel, such as two opposite bonds, leave the centroid at a1,
			// so the point goes 90 degrees from farPoint1 instead.
			pt=new Point3(distance,PI/2,PI/2, a1, farPoint1, farPoint0);
		}
		else
		{
			// Angle PI puts the point beyond a1 on the line from the centroid, pointing away from
			// the bonds.
			pt=new Point3(distance, PI,0, a1, pcs, a1);
		}

		x=pt.x;
		y=pt.y;
		z=pt.z;
	}

	public Point3(double distance, Point3 a1, Point3 a2)
	{
		// Angle PI extends the line from a2 through a1: a1 at the origin, a2 at (1,0,0) and
		// distance 1.5 give (-1.5,0,0).
		this(distance, PI, 0, a1, a2, a1);
	}

	public Point3(double distance, Point3 a1, Point3 pref, Point3 pref2)
	{
		Set a1Bonds=new HashSet();
		a1Bonds.add(pref);
		a1Bonds.add(pref2);

		// Passing planar as true skips the two-bond branch, so the point lands opposite the two
		// references or, if they cancel, at 90 degrees.
		Point3 p=new Point3(distance,a1,a1Bonds,true);
		x=p.x;
		y=p.y;
		z=p.z;
	}

	// places a point at the given distance from a1, with bond angle a1a2Val (to a2)
	// and torsion a1a2Tors (relative to pref)
	public Point3(double distance, double a1a2Val, double a1a2Tors, Point3 a1, Point3 a2, Point3 pref)
	{
		if (pref==null) pref=new Point3(-10.0,10.0,0.0);

		double bx=a2.x-a1.x;
		double by=a2.y-a1.y;
		double bz=a2.z-a1.z;

		double lenSq;
		if ((lenSq=bx*bx+by*by+bz*bz)<0.0001) lenSq=0.0001;
		double invLen=1.0/Math.sqrt(lenSq);

		double rx=pref.x-a1.x;
		double ry=pref.y-a1.y;
		double rz=pref.z-a1.z;

		// a bond nearly parallel to z is handled in a frame with x and z exchanged
		boolean swapped=false;
		double bxy=Math.sqrt(bx*bx+by*by);
		if (bxy<0.1)
		{
			swapped=true;
			double tmp=rz;
			rz=-rx;
			rx=tmp;
			tmp=bz;
			bz=-bx;
			bx=tmp;
			bxy=Math.sqrt(bx*bx+by*by);
		}

		// phi turns the bond about z into the xz plane and theta is its angle from z. The
		// reference goes through the same turns, and psi, left at zero when the reference lies
		// within 0.02 of the axis, fixes where torsion 0 points.
		double cosPhi=bx/bxy;
		double sinPhi=by/bxy;
		double rx1=rx*cosPhi+ry*sinPhi;
		double ry1=ry*cosPhi-rx*sinPhi;
		double cosTheta=bz*invLen;
		double sinTheta=Math.sqrt(Math.abs(1.0-cosTheta*cosTheta));
		double rz1=rz*sinTheta-rx1*cosTheta;

		double cosPsi=1.0;
		double sinPsi=0.0;
		double rLen;
		if ((rLen=Math.sqrt(ry1*ry1+rz1*rz1))>0.02)
		{
			cosPsi=ry1/rLen;
			sinPsi=rz1/rLen;
		}

		double sinVal=Math.sin(a1a2Val);
		double cosVal=Math.cos(a1a2Val);
		// pz runs along the bond and px, py around it, then the turns are undone in reverse order.
		// With a1 at the origin, a2 at (1,0,0), pref at (0,1,0) and distance 1: angle PI/2 with
		// torsion 0 gives (0,1,0), torsion PI/2 gives (0,0,-1), and angle 0 gives (1,0,0).
		double sinTors=-Math.sin(a1a2Tors);
		double cosTors=Math.cos(a1a2Tors);

		double pz=distance*cosVal;
		double px=distance*sinVal*cosTors;
		double py=distance*sinVal*sinTors;

		double qx=px*cosPsi-py*sinPsi;
		double qy=py*cosPsi+px*sinPsi;
		double sx=pz*sinTheta-qy*cosTheta;
		double resZ=qy*sinTheta+pz*cosTheta;
		double resX=sx*cosPhi-qx*sinPhi;
		double resY=qx*cosPhi+sx*sinPhi;

		if (swapped)
		{
			double tmp=-resZ;
			resZ=resX;
			resX=tmp;
		}

		x=resX+a1.x;
		y=resY+a1.y;
		z=resZ+a1.z;
	}

	/**
	 * Steps distance along the unit vector from initial to terminal: the origin, (4,0,0) and 2
	 * give (2,0,0), and a negative distance goes backward.
	 */
	public Point3(Point3 initial, Point3 terminal, double distance)
	{
		double x0=terminal.x-initial.x;
		double y0=terminal.y-initial.y;
		double z0=terminal.z-initial.z;

		double ds=Math.sqrt(x0*x0+y0*y0+z0*z0);
		x=initial.x+x0*distance/ds;
		y=initial.y+y0*distance/ds;
		z=initial.z+z0*distance/ds;
	}

	public Point3(Point3 point)
	{
		x=point.x;
		y=point.y;
		z=point.z;
	}

	public Point3(Point3 point1, Point3 point2)
	{
		x=(point1.x+point2.x)/2.0;
		y=(point1.y+point2.y)/2.0;
		z=(point1.z+point2.z)/2.0;
	}

	public Point3(Collection points)
	{
		Iterator iter;
		Point3 point;

		// An empty collection divides 0.0 by 0, which leaves every coordinate NaN.
		for (iter=points.iterator(), x=0.0,y=0.0,z=0.0; iter.hasNext();)
		{
			point=(Point3)iter.next();
			x+=point.x;
			y+=point.y;
			z+=point.z;
		}
		x/=points.size();
		y/=points.size();
		z/=points.size();
	}

	public void move(double shiftX, double shiftY, double shiftZ)
	{
		x+=shiftX;
		y+=shiftY;
		z+=shiftZ;
	}

	public static double distance(Point3 a1, Point3 a2)
	{
		double xx;
		double yy;
		double zz;

		xx=a1.x-a2.x;
		yy=a1.y-a2.y;
		zz=a1.z-a2.z;
		return Math.sqrt(xx*xx+yy*yy+zz*zz);
	}

	/**
	 * Returns the angle at a2 by the law of cosines on squared sides: (0,1,0), the origin and
	 * (2,0,0) give 1, 4 and 5, so cos = 0.5*(1+4-5)/2 = 0 and the result is PI/2. The floor on val
	 * and the clamp keep acos defined for coincident points and rounding.
	 */
	public static double angle(Point3 a1, Point3 a2, Point3 a3)
	{
		double xx;
		double yy;
		double zz;
		double distance;
		double val;

		xx=a1.x-a2.x;
		yy=a1.y-a2.y;
		zz=a1.z-a2.z;
		distance=xx*xx+yy*yy+zz*zz;

		xx=a2.x-a3.x;
		yy=a2.y-a3.y;
		zz=a2.z-a3.z;
		double distance2=xx*xx+yy*yy+zz*zz;

		xx=a1.x-a3.x;
		yy=a1.y-a3.y;
		zz=a1.z-a3.z;
		double distance3=xx*xx+yy*yy+zz*zz;
		if ((val=Math.sqrt(distance*distance2))<0.00001) val=0.00001;
		double cos=0.5*(distance+distance2-distance3)/val;
		if (cos>1.0) cos=1.0;
		if (cos<-1.0) cos=-1.0;
		return Math.acos(cos);
	}

	public Point3 minus(Point3 point)
	{
		Point3 result=new Point3(this);
		result.x-=point.x;
		result.y-=point.y;
		result.z-=point.z;
		return result;
	}

	/**
	 * Returns the torsion about the a3–a2 axis between a1 and a4, in [0, 2*PI). It is 0 when a1 or
	 * a4 lies on the axis or when the result is NaN.
	 */
	public static double dihedral(Point3 a1, Point3 a2, Point3 a3, Point3 a4)
	{
		double xxa1;
		double xxa2;
		double xxa4;
		double yya1;
		double yya2;
		double yya4;
		double zza1;
		double zza2;
		double zza4;

		xxa1=a1.x-a3.x;
		xxa2=a2.x-a3.x;
		xxa4=a4.x-a3.x;
		yya1=a1.y-a3.y;
		yya2=a2.y-a3.y;
		yya4=a4.y-a3.y;
		zza1=a1.z-a3.z;
		zza2=a2.z-a3.z;
		zza4=a4.z-a3.z;

		double val1=Math.sqrt(xxa2*xxa2+yya2*yya2+zza2*zza2);
		if ((zza2=zza2/val1)>1.0) zza2=1.0;
		if (zza2<(-1.0)) zza2=-1.0;
		double sa2=1.0-zza2*zza2;

		// coordinates after rotating the a3-a2 axis into a fixed plane
		double xa1;
		double ya1;
		double xa4;
		double ya4;
		double sinA2;

		if (sa2>0.01)
		{
			double sq=val1*Math.sqrt(sa2);
			if (sq>0.01)
			{
				double yyfactor=yya2/sq;
				double xxfactor=xxa2/sq;

				xa1=xxa1*yyfactor-yya1*xxfactor;
				xa4=xxa4*yyfactor-yya4*xxfactor;
				ya1=xxa1*xxfactor+yya1*yyfactor;
				double xa2=xxa2*xxfactor+yya2*yyfactor;
				ya4=xxa4*xxfactor+yya4*yyfactor;
				sinA2=xa2/val1;
			}
			else
			{
				xa1=xxa1;
				xa4=xxa4;
				ya1=yya1;
				ya4=yya4;
				sinA2=0.0;
			}
		}
		else
		{
			xa1=xxa1;
			xa4=xxa4;
			ya1=yya1;
			ya4=yya4;
			sinA2=0.0;
		}

		double za1=ya1*zza2-zza1*sinA2;
		double za4=ya4*zza2-zza4*sinA2;

		double torsion;
		if (Math.abs(xa4)<0.00001 && Math.abs(za4)<0.00001)
		{
			torsion=0.0;
		}
		else if (Math.abs(xa1)<0.00001 && Math.abs(za1)<0.00001)
		{
			torsion=0.0;
		}
		else
		{
			double norm4=1.0/Math.sqrt(xa4*xa4+za4*za4);
			double norm1=1.0/Math.sqrt(xa1*xa1+za1*za1);
			double ux4=xa4*norm4;
			double uz4=za4*norm4;
			double ux1=xa1*norm1;
			double uz1=za1*norm1;
			double cross=ux4*uz1-uz4*ux1;
			double cos;
			if ((cos=ux4*ux1+uz4*uz1)>1.0) cos=1.0;
			if (cos<-1.0) cos=-1.0;
			double ang;
			if (Math.abs(ang=Math.acos(cos))<0.0004)
			{
				torsion=0.0;
			}
			else
			{
				// 4*asin(1) is 2*PI, so after the wrap below a positive cross gives ang and any
				// other cross gives 2*PI-ang.
				if (cross>0.0) ang=4.0*Math.asin(1.0)-ang;
				torsion=-ang;
			}
		}

		double result=torsion;
		if (torsion<0.0) result=2.0*PI+result;
		if (result>(2.0*PI)) result=result-2.0*PI;
		if (Double.isNaN(result)) result=0.0;
		return result;
	}

	public static void main(String args[])
	{
		Point3 p1,p2,p3,p4;
		p1=new Point3(0.0,1.0,0.0);
		p2=new Point3(0.0,0.0,0.0);
		p3=new Point3(2.0,0.0,0.0);
		double xVal=Double.parseDouble(args[0]);
		double dist=distance(p1,p2);
		double ang=angle(p1,p2,p3);
		p4=new Point3(dist,ang,xVal,p1,p2,p3);
		System.err.println(xVal+" "+dihedral(p4,p1,p2,p3));
	}

	public void print()
	{
		System.out.println(toString());
	}

	public String toString()
	{
		StringBuffer sb=new StringBuffer();
		sb.append("Point3 "+Format.f(x,7,3));
		sb.append(Format.f(y,7,3));
		sb.append(Format.f(z,7,3));
		return sb.toString();
	}

	/**
	 * coords must hold points for all three atoms. Atom1 goes to the origin, atom2 onto +x and
	 * atom3 into the xy plane, keeping their old distances and angle. Each other atom is rebuilt
	 * from its distance, angle and dihedral, measured on the old points ip1..ip3.
	 */
	public static void position(Atom atom1, Atom atom2, Atom atom3, Map coords)
	{
		Point3 ip1=(Point3)coords.get(atom1);
		Point3 ip2=(Point3)coords.get(atom2);
		Point3 ip3=(Point3)coords.get(atom3);

		double xDist=distance(ip1, ip2);
		double yDist=distance(ip2, ip3);
		double zDist=angle(ip1, ip2, ip3);

		Point3 p1=new Point3(0.0,0.0,0.0);
		coords.put(atom1,p1);

		Point3 p2=new Point3(xDist,0.0,0.0);
		coords.put(atom2,p2);
		// With xDist 1, yDist 1 and zDist PI/2 this gives (1,1,0).
		Point3 p3=new Point3(xDist - yDist*Math.cos(zDist),yDist*Math.sin(zDist), 0.0);
		coords.put(atom3,p3);

		for (Iterator i=coords.keySet().iterator(); i.hasNext();)
		{
			Atom current=(Atom)i.next();
			Point3 pi=(Point3)coords.get(current);

			if (current!=atom1 && current!=atom2 && current!=atom3)
			{
				double idist=distance(pi,ip1);
				double iangle=angle(pi,ip1, ip2);
				double idihedral=dihedral(pi, ip1, ip2, ip3);
				coords.put(current, new Point3(idist,iangle,idihedral, p1, p2, p3));
			}
		}
	}
}
