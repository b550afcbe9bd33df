package com.ixrivia.graphics.vector;

import com.ixrivia.util.List;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;

/**
 * <p>This graphics object contains a group of graphics objects</p>
 *
 */

public class GraphicGroup extends GraphicObject implements Cloneable {

	/** This class represents the graphics objects contained by this group */
	public List children = new List();
	/** This class represents the clippath for this group */
	public GraphicGroup clippath = null;
	/** This class represents the opacity of this group */
	public double opacity = 1.;
	/** This class represents the user coordinate system transformation applied
	 * to this object, as the six components of an affine matrix.
	 */
	public double[] matrix = { 1, 0, 0, 1, 0, 0 };
	/** Fill color specification for this group */
	public PaintSpec fill = null;
	/** Stroke specification for this group */
	public StrokeSpec stroke = null;

	/** A group is simple if it holds at most one child, and that child, when
	 * it is a group itself, is simple as well.
	 */
	public boolean isSimple() {
		// An empty group is simple. A group whose single child is a group holding one path is
		// simple. A group with two children, or with a single child group holding two, is not.
		if (children.length() > 1) return(false);
		if ((children.length() == 1) &&
			(children.car() instanceof GraphicGroup)){
			return(((GraphicGroup)(children.car())).isSimple());
		}
		return true;
	}

	public boolean isIdentityTransform() {
		return GraphicObject.isIdentityTransform(matrix);
	}

	public void reverseMatrix() {
		matrix = GraphicObject.reverseMatrix(matrix);
	}

	public void transform(double a, double b, double c, double d, double e, double f) {
		// Matrix products are not commutative, so the order of transform, rotate, translate, scale
		// and skew calls changes the result.
		matrix = GraphicObject.multipleMatrix(matrix,new double[]{a,b,c,d,e,f});
	}

	/** The following method adds a rotation transformation to this graphics
	 * object. The actual transformation is kept inside 'matrix'.
	 * @see GraphicGroup#matrix
	 */

	public void rotate(double angle) {
		matrix = GraphicObject.rotate(matrix, angle);
	}

	/** The following method adds a translation transformation to this graphics
	 * object. The actual transformation is kept inside 'matrix'.
	 * @see GraphicGroup#matrix
	 */

	public void translate(double tx, double ty) {
		matrix = GraphicObject.translate(matrix, tx, ty);
	}

	/** The following method adds a scaling transformation to this graphics
	 * object. The actual transformation is kept inside 'matrix'.
	 * @see GraphicGroup#matrix
	 */

	public void scale(double sx, double sy) {
		matrix = GraphicObject.scale(matrix, sx, sy);
	}

	/** The following method adds a skewing transformation to this graphics
	 * object. The actual transformation is kept inside 'matrix'.
	 * @see GraphicGroup#matrix
	 */

	public void skew(double sx, double sy) {
		matrix = GraphicObject.skew(matrix, sx, sy);
	}

	/** The following method adds a rectangle path to the clippath of this
	 * group, creating the clippath if there is none yet.
	 */

	public void clipRect(double x, double y, double width, double height) {
		Path path = new Path();
		path.rectangle(x,y,width,height);
		// The clip group is created on first use; later calls add further rectangles to the same
		// clip group.
		if (clippath == null) clippath = new GraphicGroup();
		clippath.append(path);
	}

	/** The following method simply appends a child graphics object to this
	 * group.
	 */

	public void append(GraphicObject gro) {
		children.append(gro);
	}

	/** The following method prints out debugging information for this object.
	 */

	public void dump(PrintStream out, String ind) throws IOException {
		out.println(ind + "%<group opacity=\"" + opacity + "\" " +
			"matrix=\"" + matrix[0] + " " + matrix[1] + " " +
			matrix[2] + " " + matrix[3] + " " +
			matrix[4] + " " + matrix[5] + "\">");

		// gsave and grestore bracket the group, so its matrix and clip apply only to this group
		// and its children and never reach siblings.
		out.println(ind + "  gsave");
		// The matrix is printed in a b c d e f order, the six-operand form PostScript concat
		// expects.
		out.println(ind + "  " + "[" +
			matrix[0] + " " + matrix[1] + " " +
			matrix[2] + " " + matrix[3] + " " +
			matrix[4] + " " + matrix[5] + "] concat");

		if (clippath != null) {
			out.println(ind + "  %<clippathref>");
			clippath.dump(out, ind + "  ");
			out.println(ind + "  %</clippathref>");
		}

		Enumeration e = children.elements();
		while (e.hasMoreElements()) {
			GraphicObject child = (GraphicObject)e.nextElement();
			child.dump(out, ind + "  ");
		}
		out.println(ind + "  grestore");
		out.println(ind + "%</group>");
	}

	/** The following method gives out a shallow copy of this object */
	public Object clone() {
		GraphicGroup cc = new GraphicGroup();
		// Because children are shared, appending to the clone's children also changes this group.
		cc.children = this.children; // shared, not copied
		cc.clippath = this.clippath; // shared, not copied
		cc.opacity = this.opacity;
		cc.fill = this.fill; // shared, not copied
		cc.stroke = this.stroke; // shared, not copied
		// The matrix array is shared as well, so in-place edits to its elements show in both
		// groups.
		cc.matrix = this.matrix;
		return(cc);
	}
}
