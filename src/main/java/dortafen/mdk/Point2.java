package dortafen.mdk;

import java.util.Iterator;
import java.util.Set;

import dortafen.util.Format;

public class Point2 {
	public double x = 0.0;
	public double y = 0.0;
	int serial = 0;
	private static int nextSerial = 1;
	static int templateSerial = 9;

	Point2(){};

	Point2(Point2 p) {
		x = p.x;
		y = p.y;
		serial = p.serial;
		}

	public Point2(double _x, double _y) {
		x = _x;
		y = _y;
		// nextSerial is never incremented, so every new point gets the same serial.
		serial = nextSerial;
		}

// midpoint of two points
	Point2(Point2 p1, Point2 p2) {
		x = 0.5 * (p1.x + p2.x);
		y = 0.5 * (p1.y + p2.y);
		serial = nextSerial;
		}

// cog of a set of points
	public Point2(Set set) {
		double sumx = 0.0;
		double sumy = 0.0;
		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			Point2 p = (Point2) iter.next();
			sumx += p.x;
			sumy += p.y;
			}
		// An empty set divides by zero and gives NaN coordinates.
		x = sumx / set.size();
		y = sumy / set.size();
		serial = nextSerial;
		}

// point at distance 'length' from a, pointing away from the midpoint of b
// and the point on a-c at the distance of b from a
	public Point2(double length, Point2 a, Point2 b, Point2 c) {
		double rx = b.x - a.x;
		double ry = b.y - a.y;
		double r1 = Math.sqrt(rx * rx + ry * ry);
		rx = c.x - a.x;
		ry = c.y - a.y;
		double r2 = Math.sqrt(rx * rx + ry * ry);
		// Zero distances are replaced by 0.001 to avoid dividing by zero, giving a valid but
		// arbitrary direction.
		if (r2 == 0.0) {
			r2 = 0.001;
			}
		double f = r1 / r2;
		double centerx = 0.5 * (b.x + a.x + f * rx);
		double centery = 0.5 * (b.y + a.y + f * ry);
		rx = a.x - centerx;
		ry = a.y - centery;
		r1 = Math.sqrt(rx * rx + ry * ry);
		if (r1 == 0.0) {
			r1 = 0.001;
			}
		f = length / r1;
		x = a.x + f * rx;
		y = a.y + f * ry;
		serial = nextSerial;
		}

// point given by radial coordinates - length of the radius and angle (radians) of the radius,
// relative to the direction b-a, around the center point a
	Point2(double length, double angleRad, Point2 a, Point2 b, Point2 c) {
		Angle2 angle = new Angle2(b, a);
		double ax = length * Math.cos(angleRad);
		double ay = length * Math.sin(angleRad);
		if (c != null) {
			// don't put the point on the same side as the direction point
			double dx = c.x - b.x;
			double dy = c.y - b.y;
			// The sign of the cross product tells which side of line b-a the point c lies; the new
			// point is mirrored onto the other side.
			double dir = dy * angle.getCos() - dx * angle.getSin();
			if (dir > 0.0) {
				ay = -ay;
				}
			}
		x = a.x + ax * angle.getCos() - ay * angle.getSin();
		y = a.y + ay * angle.getCos() + ax * angle.getSin();
		serial = nextSerial;
		}

// polar angle of vector p2 - p1 in radians
	public static double getAngle(Point2 p1, Point2 p2) {
		double x = p2.x - p1.x;
		double y = p2.y - p1.y;
		return Math.atan2(y, x);
		}

	public void scale(double factor) {
		x *= factor;
		y *= factor;
		}

	public void move(double dx, double dy) {
		x += dx;
		y += dy;
		}

// distance between two points
	public static double distance(Point2 p1, Point2 p2) {
		double rx = p1.x - p2.x;
		double ry = p1.y - p2.y;
		return Math.sqrt(rx * rx + ry * ry);
		}

	public static double angle(Point2 a, Point2 b, Point2 c) {
		// atan2(cross, dot) turns from a - b to c - b; it is wrapped into 0..2pi.
		double angle = Math.atan2((a.x - b.x) * (c.y - b.y) - (a.y - b.y) * (c.x - b.x),
								  (a.x - b.x) * (c.x - b.x) + (a.y - b.y) * (c.y - b.y));

		if (angle < 0.0) {
			angle += 2.0 * Math.PI;
			}
		return angle;
		}

    public void print() {
    	System.out.println(this.toString());
    }

	@Override
	public String toString() {
		return "Point " +  Format.f(x, 7, 3) +  Format.f(y, 7, 3);
		}

//=====================================================================

	public static void main(String[] args) {
	
		double a = Math.atan2(0.0, -2.0);
		System.out.println(a);
	}

}  // end Point2
