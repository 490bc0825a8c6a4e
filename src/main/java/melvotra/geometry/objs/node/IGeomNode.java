/*
 * Describes a tree node made of a transform, a geometry, an element property set and child nodes.
 * Only the four accessors are abstract. Every other method is a default that either delegates to
 * GeomNodeUtil or rebuilds the node through GeomNodeUtil.newNode. That means a rebuilt node may
 * come back as a leaf, a group or the shared empty node, depending on its children and geometry.
 * The rebuilding methods return this when their argument is the identical instance already held.
 */
package melvotra.geometry.objs.node;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.TransformInfo;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.IPropertySet;
import melvotra.util.MappedIterator;
import melvotra.util.Pair;

public interface IGeomNode {
	
	static final int QFOPT_FLATTEN_GEOM_GROUPS = 1;
	/**
	 * Both constants equal 1 but are read by different operations: QFOPT_FLATTEN_GEOM_GROUPS by
	 * quickFlatten and FOPT_EXCLUDE_ROOT_XFORM by flatten.
	 */
	static final int FOPT_EXCLUDE_ROOT_XFORM = 1;
	
	ITransform getTransform();
	
	IGeom getGeom();

	IPropertySet getElements();
	Collection<? extends IGeomNode> getChildren();
	
	/**
	 * Puts t outside the current transform, so t applies after it. The node is reused only when
	 * concatenate returns the current transform instance itself.
	 */
	default IGeomNode transform(ITransform t) {
		ITransform cTransform = getTransform();
		t = t.concatenate(cTransform);
		if (t == cTransform) {
			return this;
		}
		return GeomNodeUtil.newNode(t, getGeom(), 
				getElements(), getChildren());
	}
	
	/**
	 * Uses identity comparison, so an equal but distinct geometry still produces a new node. The
	 * same holds for applyTransform and applyElements.
	 */
	default IGeomNode applyGeom(IGeom newG) {
		if (newG == getGeom()) {
			return this;
		}
		return GeomNodeUtil.newNode(getTransform(), newG, getElements(), 
				getChildren());
	}
	
	default IGeomNode applyTransform(ITransform newT) {
		if (newT == getTransform()) {
			return this;
		}
		return GeomNodeUtil.newNode(newT, getGeom(), getElements(), 
				getChildren());
	}
	
	default IGeomNode applyElements(IPropertySet newE) {
		if (newE == getElements()) {
			return this;
		}
		return GeomNodeUtil.newNode(getTransform(), getGeom(), newE, 
				getChildren());
	}
	
	/**
	 * Wraps box in a transformer for this node's transform. Children add into the wrapper, so
	 * their transforms compose with this one. The caller's box is returned, grown by the whole
	 * subtree.
	 */
	default AABox getBoundingBox(AABox box) {
		AABox t = GeomUtil.getBoundsTransformer(
				new TransformInfo(getTransform()), box);
		
		getGeom().getBoundingBox(t);
		for (IGeomNode child : getChildren()) {
			child.getBoundingBox(t);
		}
		
		return box;
	}
	
	default IGeomNode flatten(int optsBits) {
		return GeomNodeUtil.flatten(this, optsBits);
	}
	
	default IGeomNode flatten() {
		return flatten(0);
	}
	
	default List<Pair<TransformInfo, IGeom>> quickFlatten(int optsBits) {
		return GeomNodeUtil.quickFlatten(this, optsBits);
	}
	
	default List<Pair<TransformInfo, IGeom>> quickFlatten() {
		return quickFlatten(0);
	}
	
	default <T> IElemSource<T> getElements(Elements.ElemProp<T> p) {
		return getElements().get(p);
	}

	/**
	 * Counts this node's primitives and then every descendant's, in the same pre-order that
	 * applyElements uses to number primitives.
	 */
	default int getNumPrims(int typeBits) {
		int result = getGeom().getNumPrims(typeBits);
		
		for (IGeomNode child : getChildren()) {
			result += child.getNumPrims(typeBits);
		}
		return result;
	}

	default IDOF getDOF() {
		return GeomNodeUtil.getDOF(this);
	}

	/**
	 * Also true for EMPTY_NODE and for any leaf, whatever its geometry.
	 */
	default boolean isLeaf() {
		return getChildren().isEmpty();
	}
	
	default void pickPoints(IIsectCollector isects, 
			IIsectFilter isecFilter, Object gen, Point3d l1, Point3d l2, Vector3d dir, 
			ITest<AABox> pathTester) {
		
		GeomNodeUtil.pickPoints(this, isects, isecFilter, gen, l1, l2, dir,
				pathTester);
	}

	default boolean intersectsBox(Object gen, IIsectFilter isf, ConvexHull global) {
		return GeomNodeUtil.intersectsBox(this, gen, isf, global);
	}
	
	default <T> IGeomNode applyElements(Elements.ElemProp<T> p, 
			BiFunction<Integer, IElemSource<T>, IElemSource<T>> fEl) {
		return GeomNodeUtil.applyElements(p, this, fEl);
	}
	
	default IGeomNode applyUVElements(String uvId, 
			BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> fEl) {
		return GeomNodeUtil.applyUVElements(uvId, this, fEl);
	}
	
	default <T> IGeomNode applyUniformElements(IPropertySet.Prop<T> p, T v) {
		return GeomNodeUtil.applyUniformElementsVal(p, this, v);
	}
	
	default IGeomNode prune() {
		return GeomNodeUtil.prune(this);
	}
	
	default void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
		GeomNodeUtil.find(this, test, result);
	}
	
	default void getAll(IResult<? super IPrimitive> result) {
		GeomNodeUtil.getAll(this, result);
	}
	
	default IGeomNode modify(Function<IGeom, IGeom> geomMod, Function<IPropertySet, IPropertySet> elemMod) {
		return GeomNodeUtil.modify(this, geomMod, elemMod);
	}
	
	/**
	 * Yields this node first, then each child's subtree in turn.
	 */
	default Iterator<IGeomNode> flatIterator() {
		return new GeomNodeUtil.FlatIterator(this);
	}
	
	default Iterator<IGeom> flatGeomIterator() {
		// All the flat iterators follow the same traversal, so the i-th items from any two of them
		// refer to the same node.
		return new MappedIterator<>(this.flatIterator(), n -> n.getGeom());
	}
	
	default Iterator<IPropertySet> flatElemIterator() {
		return new MappedIterator<>(this.flatIterator(), n -> n.getElements());
	}
	
	default <T> Iterator<IElemSource<T>> flatElemIterator(final Elements.ElemProp<T> p) {
		return new MappedIterator<>(this.flatIterator(), n -> n.getElements(p));
	}
	
	default Iterator<ITransform> flatTransformIterator() {
		return new MappedIterator<>(this.flatIterator(), n -> n.getTransform());
	}

}
