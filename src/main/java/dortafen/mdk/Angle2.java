package dortafen.mdk;

/**
 * <b>Two-dimensional angle.</b>
 * <p>
 * For a chain of points in a two-dimensional coordinate system, it calculates the
 * local coordinates of a new point in the local coordinate system of the chain.
 * The local coordinate system has its X-axis along the chain. The user has access
 * to the local Y-coordinate (which is the signed distance from the chain) and to
 * the absolute coordinate transformation matrix [cos sin;-sin cos].
 */
public class Angle2 {

    private double localX;
    private double localY;
    private double sin;
    private double cos;
    
    /**
     * <b>Constructor for three points.</b>
     * Second and third points make the chain that defines the local system.
     * First point is the point whose coordinates are calculated in the chain's system.
     */
    public Angle2(final Point2 p1,final Point2 p2,final Point2 p3){
        final double a=p3.x-p2.x;
        final double b=p3.y-p2.y;
        double length=Math.sqrt(a*a+b*b);
        // Clamping the length avoids division by zero when p2 and p3 coincide; sin and cos then
        // come out as zero, so both local coordinates become zero.
        if(length<0.001)length=0.001;
        sin=b/length;
        cos=a/length;
        final double a1=p1.x-p2.x;
        final double b1=p1.y-p2.y;
        // Rotates p1-p2 by the chain's angle. For example, with p2=(0,0), p3=(2,0) and p1=(1,1),
        // cos=1 and sin=0, so localX=1 and localY=1.
        localX=a1*cos+b1*sin;
        localY=-a1*sin+b1*cos;            
    }
    /**
     * <b>Constructor for two points.</b>
     */
    public Angle2(final Point2 p1,final Point2 p2){
        // Here the local coordinates are just the raw offset p1-p2, with no rotation; sin and cos
        // give that offset's direction.
        localX=p1.x-p2.x;
        localY=p1.y-p2.y;
        double length=Math.sqrt(localX*localX+localY*localY);
        // The same clamp applies: identical points give sin=cos=0.
        if(length<0.001)length=0.001;
        sin=localY/length;
        cos=localX/length;
    }
    /**
     * <b>Gets local Y-coordinate.</b>
     * @return local Y-coordinate of the new point after transformation
     */
    final double getLocalY(){
        return localY;
    }
    /**
     * <b>Gets absolute coordinate transformation sine.</b>
     * @return sine of the absolute coordinate transformation matrix.
     * [cos sin;-sin cos]
     */
    public double getSin(){
        return sin;
    }
    /**
     * <b>Gets absolute coordinate transformation cosine.</b>
     * @return cosine of the absolute coordinate transformation matrix.
     * [cos sin;-sin cos]
     */
    public double getCos(){
        return cos;
    }
    
    /** Prints the local X and Y coordinates and the derived angle for three points given as six numbers. */
    public static void main(final String[] args) {
        // At least six numeric arguments are needed, or parsing or indexing throws.
        final Point2 p1=new Point2(Double.parseDouble(args[0]),Double.parseDouble(args[1]));
        final Point2 p2=new Point2(Double.parseDouble(args[2]),Double.parseDouble(args[3]));
        final Point2 p3=new Point2(Double.parseDouble(args[4]),Double.parseDouble(args[5]));
        final Angle2 angle=new Angle2(p1, p2, p3);
        // Adding 2π when the sum is negative keeps the printed angle in [0, 2π).
        System.out.println(angle.localX+" "+angle.localY+" "+(Math.atan2(angle.localX,angle.localY)+Math.PI/2.0+(Math.atan2(angle.localX,angle.localY)+Math.PI/2.0<0.0?2*Math.PI:0.0)));
    }
}
