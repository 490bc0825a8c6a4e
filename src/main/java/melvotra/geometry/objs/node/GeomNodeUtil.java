/*
 * Implements the tree operations behind the IGeomNode default methods, for nodes that each hold a
 * transform, a geometry, per-primitive elements and child nodes. Most operations walk the tree
 * depth-first, a node before its children and children in collection order. Each child's transform
 * is relative to its parent. Flattening bakes the concatenated transforms into the geometry.
 * Picking and searching instead carry the query down into local space through inverse transforms,
 * and wrap collectors and testers so results come back in the caller's space. Rewriting operations
 * return the same node instance when nothing changed, and parents detect change by identity.
 */
package melvotra.geometry.objs.node;

import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.TransformInfo;
import melvotra.geometry.objs.elem.ElementBuilder;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.DisplayGeomBuilder;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectCollector;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.IPropertySet;
import melvotra.util.ListMap;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

public class GeomNodeUtil {
	
	/**
	 * Shared empty leaf. newNode returns this exact instance for any childless node with empty
	 * geometry, dropping the given transform and elements. prune drops children by comparing
	 * against it with identity.
	 */
	public static final IGeomNode EMPTY_NODE = 
			new GeomNodeLeaf(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE);

	public static GeomNodeLeaf newNode(IGeom geom) {
		return (GeomNodeLeaf)newNode(TransformUtil.IDENTITY, geom, Elements.NONE, Collections.emptyList());
	}
	
	public static GeomNodeLeaf newNode(ITransform transform, IGeom geom) {
		return (GeomNodeLeaf)newNode(transform, geom, Elements.NONE, Collections.emptyList());
	}
	
	public static GeomNodeLeaf newNode(ITransform transform, IGeom geom, IPropertySet elements) {
		return (GeomNodeLeaf)newNode(transform, geom, elements, Collections.emptyList());
	}
	
	public static GeomNodeLeaf newNode(IGeom geom, IPropertySet elements) {
		return (GeomNodeLeaf)newNode(TransformUtil.IDENTITY, geom, elements, Collections.emptyList());
	}
	
	public static GeomNodeGroup newNode(ITransform transform, 
			Collection<? extends IGeomNode> children) {
		// Callers must pass at least one child. With none, newNode returns a leaf and this cast
		// throws ClassCastException.
		return (GeomNodeGroup)newNode(transform, EmptyGeom.INSTANCE, Elements.NONE, children);
	}
	
	public static GeomNodeGroup newNode(Collection<? extends IGeomNode> children) {
		return (GeomNodeGroup)newNode(TransformUtil.IDENTITY, EmptyGeom.INSTANCE, Elements.NONE, children);
	}
	
	/**
	 * Chooses the node type from the children alone. Any non-empty collection gives a group, even
	 * with empty geometry. No children gives EMPTY_NODE for empty geometry and a leaf otherwise.
	 */
	public static IGeomNode newNode(ITransform transform, IGeom geom, 
			IPropertySet elements, Collection<? extends IGeomNode> children) {
		if (children.isEmpty()) {
			if (geom == EmptyGeom.INSTANCE) {
				return EMPTY_NODE;
			} else {
				return new GeomNodeLeaf(transform, geom, elements);
			}
		} else {
			return new GeomNodeGroup(transform, geom, elements, children);
		}
	}
	
	/**
	 * True only when every bit of opt is set in options. For example, options 3 and opt 1 gives
	 * true, while options 2 and opt 1 gives false.
	 */
	private static boolean test(int options, int opt) {
		return (options & opt) == opt;
	}
	
	/**
	 * Returns a childless node whose single geometry groups every node's geometry, transformed
	 * into root space. With FOPT_EXCLUDE_ROOT_XFORM, geometry is transformed into the root's local
	 * space instead, and the root transform stays on the result.
	 */
	public static IGeomNode flatten(IGeomNode node, int fopts) {
		final boolean removeXform = !test(fopts, IGeomNode.FOPT_EXCLUDE_ROOT_XFORM);
		// A leaf is already flat when its transform is identity or when the root transform is
		// kept.
		if (node.getChildren().isEmpty() && 
				(!removeXform || node.getTransform().isIdentity())) {
			return node;
		}
		
		// Starting from identity when the root transform is kept means descendants are baked only
		// relative to the root. The root transform is then put back on the result below.
		final ITransform totalXform = removeXform ? 
				node.getTransform() : TransformUtil.IDENTITY;
		
		// Reached only when removeXform is true, because the early return above catches the other
		// leaf case. The transform is baked into both geometry and elements, so they stay aligned.
		if (node.getChildren().isEmpty()) {
			TransformInfo flattenInfo = new TransformInfo(totalXform);
			return GeomNodeUtil.newNode(node.getGeom().transform(flattenInfo), 
					Elements.transform(node.getElements(), flattenInfo));
		}
		
		List<IGeom> flattened = new ArrayList<IGeom>();
		
		DisplayGeomBuilder.ElementsBuilder elemB = new DisplayGeomBuilder.ElementsBuilder();
		flatten(totalXform, node, flattened, elemB);
		
		IGeom reduced = GeomUtil.group(flattened);
		
		IPropertySet resultElements = elemB.finish();
		
		return GeomNodeUtil.newNode(removeXform ? 
				TransformUtil.IDENTITY : node.getTransform(), 
				reduced, resultElements, Collections.emptyList());
	}
	
	/**
	 * Pre-order walk that carries the accumulated transform down the tree. A node whose geometry
	 * is empty, or becomes empty once transformed, adds neither geometry nor elements, though its
	 * children are still visited.
	 */
	private static void flatten(ITransform unflattenedTotalXform, IGeomNode node, List<IGeom> geomsToGroup, 
			DisplayGeomBuilder.ElementsBuilder elems) {
		TransformInfo flattenInfo = new TransformInfo(unflattenedTotalXform);
		IGeom nodeGeom = node.getGeom();
		
		if (nodeGeom != EmptyGeom.INSTANCE) {
			IGeom flatNodeGeom = nodeGeom.transform(flattenInfo);
			if (flatNodeGeom != EmptyGeom.INSTANCE) {
				geomsToGroup.add(flatNodeGeom);

				// Elements follow the same transform as the geometry.
				// Elements are added with this geometry's primitive count and in the same order as
				// geomsToGroup, so the grouped geometry and the built elements line up primitive
				// for primitive.
				int numPrims = flatNodeGeom.getNumPrims(7);
				elems.add(Elements.transform(node.getElements(), flattenInfo), numPrims);
			}
		}
		
		for (IGeomNode child : node.getChildren()) {
			// The parent transform is concatenated with the child's, so the child's own transform
			// is applied first and the parent's outside it.
			flatten(unflattenedTotalXform.concatenate(child.getTransform()), child, geomsToGroup, elems);
		}
	}

	/**
	 * Moves the hull into this node's local space with the inverse transform, rather than
	 * transforming the geometry. The local hull is what gets passed to the children, whose
	 * transforms are relative to this node. The search stops at the first hit. A non-invertible
	 * transform prints a stack trace and reports the whole subtree as not intersecting.
	 */
	public static boolean intersectsBox(IGeomNode node, Object gen, IIsectFilter isf, ConvexHull global) {
		ConvexHull local = global;
		ITransform xform = node.getTransform();
		if (!xform.isIdentity()) {
			try {
				local = global.transform(xform.invert().toMatrix(false));
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
				return false;
			}
		}
		
		if (node.getGeom().intersectsBox(gen, isf, local)) {
			return true;
		}
		
		for (IGeomNode child : node.getChildren()) {
			if (intersectsBox(child, gen, isf, local)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Maps the pick line into local space and recurses with it. The collector and path tester are
	 * wrapped once per non-identity level, so a hit deep in the tree passes back through each
	 * ancestor's forward transform before reaching isectsBase. A non-invertible transform skips
	 * the subtree after printing a stack trace.
	 */
	public static void pickPoints(IGeomNode node, IIsectCollector isectsBase, 
			IIsectFilter isecFilter, Object gen, Point3d l1, Point3d l2, Vector3d dir, 
			ITest<AABox> pathTester) {
		IIsectCollector isects = isectsBase;
		Point3d l1l = l1, l2l = l2;
		Vector3d dirl = dir;
		ITest<AABox> tester = pathTester;
		
		ITransform xform = node.getTransform();
		if (!xform.isIdentity()) {
			final Matrix4d xformM;
			
			try {
				xformM = xform.invert().toMatrix(false);
			} catch (NoninvertibleTransformException e) {
				e.printStackTrace();
				return;
			}
			
			l1l = Util3D.xform(xformM, l1);
			l2l = Util3D.xform(xformM, l2);
			dirl = Util3D.xform(xformM, dir);
			// Renormalised because the inverse may scale. For example, under a transform that
			// scales by 2, the inverse turns a unit direction into one of length 0.5.
			dirl.normalize();
			
			// transform any intersects from child co-ords to global coords
			
			final TransformInfo xform2 = new TransformInfo(node.getTransform());

			isects = new IIsectCollector() {
				@Override
				public void add(Object gen, Point3d pt, GeomType type, IPrimitive prim) {
					// The forward transform undoes the inverse that was applied to the line, so
					// points and primitives reach isectsBase in the caller's coordinates.
					pt = Util3D.xform(xform2.getMatrix(), pt);
					prim = prim.transform(xform2);
					isectsBase.add(gen, pt, type, prim);
				}
				
				@Override
				public void addInfinite(Object gen, Point3d pt, GeomType type, IPrimitive prim) {
					pt = Util3D.xform(xform2.getMatrix(), pt);
					prim = prim.transform(xform2);
					isectsBase.addInfinite(gen, pt, type, prim);
				}
				
				@Override
				public TaskProgress getProgress() {
					return isectsBase.getProgress();
				}
			};
			
			tester = new XformTester(tester, xform2);
		}

		node.getGeom().pickPoints(isects, isecFilter, gen, l1l, l2l, dirl, tester);
		for (IGeomNode child : node.getChildren()) {
			pickPoints(child, isects, isecFilter, gen, l1l, l2l, dirl, tester);
		}
	}
	
	/**
	 * Adapts a test written for outer coordinates so it can be applied to boxes given in a node's
	 * local coordinates, by moving each box through the node's forward matrix.
	 */
	private static class XformTester implements ITest<AABox> {
		private final ITest<AABox> base;
		private final TransformInfo xform;
		
		public XformTester(ITest<AABox> base, TransformInfo xform) {
			this.base = base;
			this.xform = xform;
		}
		
		@Override
		public Containment test(AABox bb) {
			// apply xform to the bounding box that the inner geom is using,
			// as opposed to transform inner geom's points. This requires creating
			// a new bounding box per test() call.
			
			AABox xbb = new AABox(bb);
			xbb.transformEq(xform.getMatrix());
			return base.test(xbb);
		}
	}
	
	/**
	 * Collects the DOF of each node's geometry into a set, so equal DOFs count once, and then
	 * combines them with GeomUtil.groupDOFs. Transforms are not consulted.
	 */
	public static IDOF getDOF(IGeomNode node) {
		Set<IDOF> dofs = new HashSet<>();
		getDOF(node, dofs);
		return GeomUtil.groupDOFs(dofs);
	}
	
	private static void getDOF(IGeomNode node, Set<IDOF> dofs) {
		dofs.add(node.getGeom().getDOF());
		for (IGeomNode child : node.getChildren()) {
			getDOF(child, dofs);
		}
	}

	/**
	 * Sets property p to v on every node with non-empty geometry. Nodes with empty geometry keep
	 * their elements but are still recursed into.
	 */
	public static <T> IGeomNode applyUniformElementsVal(IPropertySet.Prop<T> p, IGeomNode node, T v) {
		IPropertySet elems = node.getElements();
		
		if (node.getGeom() != EmptyGeom.INSTANCE) {
			elems = applyElementsVal((e, el) -> e.setIfNotDefault(p, el), elems, v);
		}
		
		// Compared with equals rather than identity, because applyElementsVal always builds a new
		// set even when the value is unchanged.
		boolean elemChanged = !elems.equals(node.getElements());
		boolean childChanged = false;
		List<IGeomNode> newChildren = new ArrayList<>(node.getChildren().size());
		for (IGeomNode child : node.getChildren()) {
			IGeomNode newChild = applyUniformElementsVal(p, child, v);
			childChanged |= newChild != child;
			newChildren.add(newChild);
		}
		
		if (!elemChanged && !childChanged) {
			return node;
		}
		return newNode(node.getTransform(), node.getGeom(), elems, newChildren);
	}

	/**
	 * fEl receives each primitive's index across the whole tree, in pre-order, together with its
	 * current element source. Returning the same source instance leaves that primitive unchanged.
	 */
	public static <T> IGeomNode applyElements(Elements.ElemProp<T> p, IGeomNode node,
			BiFunction<Integer, IElemSource<T>, IElemSource<T>> fEl) {
		return applyElements(p.defVal, 
				n -> n.getElements().get(p), 
				(e, el) -> e.setIfNotDefault(p, el), 
				node, fEl);
	}

	public static IGeomNode applyUVElements(final String uvId, IGeomNode node,
			BiFunction<Integer, IElemSource<Point2d>, IElemSource<Point2d>> fEl) {
		// A missing uvId channel reads as NO_UV. Writing NO_UV back removes the key instead of
		// storing it.
		return applyElements(Elements.NO_UV, 
				n -> { 
					IElemSource<Point2d> el = n.getElements().get(Elements.UV).get(uvId); 
					return (el != null ? el : Elements.NO_UV); }, 
				(e, el) -> { 
					// uvMap starts from the current UV entries. Only uvId is set or removed there,
					// and the map is then stored back into e.
					final Map<String, IElemSource<Point2d>> uvMap = new ListMap<>(e.get(Elements.UV));
					if (el != Elements.NO_UV) {
						uvMap.put(uvId, el);
					} else {
						uvMap.remove(uvId);
					}
					e.setIfNotDefault(Elements.UV, uvMap);
					}, 
				node, fEl);
	}

	private static <T> IGeomNode applyElements(IElemSource<T> defEl,
			Function<IGeomNode, IElemSource<T>> curE, BiConsumer<IPropertySet, IElemSource<T>> setE, IGeomNode node,
			BiFunction<Integer, IElemSource<T>, IElemSource<T>> fEl) {
		// Builds the element source lazily. Nothing is built until a primitive changes. The
		// builder is then seeded with the untouched prefix, and every later primitive is added one
		// at a time, changed or not. For example, with 5 primitives where only index 2 changes,
		// the builder gets subset(0,2) with count 2, then primitives 2, 3 and 4 with count 1 each.
		int numPrims = node.getGeom().getNumPrims(7);
		
		IPropertySet elems = node.getElements();
		boolean elemChanged = false;
		if (numPrims > 0) {
			ElementBuilder<T> builder = null;
			IElemSource<T> celems = curE.apply(node);
			
			for (int i = 0; i < numPrims; i++) {
				IElemSource<T> prim = celems.getPrimSource(i);
				
				IElemSource<T> newPrim = fEl.apply(i, prim);
				
				if (prim != newPrim || builder != null) {
					if (builder == null) {
						builder = new ElementBuilder<>(defEl);
						builder.add(celems.subset(0, i), i);
					}
					builder.add(newPrim, 1);
				}
			}
			
			if (builder != null) {
				elemChanged = true;
				elems = applyElementsVal(setE, elems, builder.finish());
			}
		}
		
		// Children's indices continue after everything counted so far. For example, if this node
		// has 3 primitives and the first child's subtree has 4, the second child's primitive 0 is
		// passed to fEl as index 7.
		int subCount = numPrims;
		List<IGeomNode> newChildren = null;
		Collection<? extends IGeomNode> children = node.getChildren();
		int ci = 0;
		for (IGeomNode child : children) {
			final int offset = subCount;
			IGeomNode newChild = applyElements(defEl, curE, setE, child, 
				(i, el) -> fEl.apply(offset + i, el));
			
			if (newChild != child || newChildren != null) {
				// On the first changed child, the unchanged earlier children are copied from a
				// fresh iterator. From then on every child is appended, so order is preserved.
				if (newChildren == null) {
					newChildren = new ArrayList<>(children.size());
					Iterator<? extends IGeomNode> it = children.iterator();
					for (int i = 0; i < ci; i++) {
						newChildren.add(it.next());
					}
				}
				newChildren.add(newChild);
			}
			
			// Uses the subtree count from IGeomNode.getNumPrims, so the offset skips the child's
			// descendants as well, matching the pre-order numbering.
			subCount += child.getNumPrims(7);
			
			ci++;
		}
		
		boolean childChanged = (newChildren != null);
		
		if (!elemChanged && !childChanged) {
			return node;
		}
		return newNode(node.getTransform(), node.getGeom(), 
				elems, childChanged ? newChildren : children);
	}

	/**
	 * The setter runs on the result of Elements.copyOf rather than on elems, and the result is
	 * passed through Elements.finalizeElements.
	 */
	private static <T> IPropertySet applyElementsVal(BiConsumer<IPropertySet, T> c, IPropertySet elems, T v) {
		IPropertySet mel = Elements.copyOf(elems);
		c.accept(mel, v);
		return Elements.finalizeElements(mel);
	}
	
	/**
	 * Removes subtrees that reduce to EMPTY_NODE. A node left with no children and empty geometry
	 * becomes EMPTY_NODE through newNode, so its parent drops it in turn. A childless node other
	 * than EMPTY_NODE is returned unchanged.
	 */
	public static IGeomNode prune(IGeomNode node) {
		if (node == EMPTY_NODE) {
			return node;
		}
		
		boolean changedChildren = false;
		List<IGeomNode> newChildren = new ArrayList<>(node.getChildren().size());
		for (IGeomNode child : node.getChildren()) {
			IGeomNode newChild = prune(child);
			if (newChild == EMPTY_NODE) {
				changedChildren = true;
				continue;
			}
			changedChildren |= newChild != child;
			newChildren.add(newChild);
		}
		
		if (!changedChildren) {
			return node;
		}
		
		// A node with empty geometry and a single remaining child collapses into that child, with
		// this node's transform placed outside the child's. This node's elements are discarded in
		// that case.
		if (node.getGeom() == EmptyGeom.INSTANCE && newChildren.size() == 1) {
			return newChildren.get(0).transform(node.getTransform());
		}
		
		return newNode(node.getTransform(), node.getGeom(), 
				node.getElements(), newChildren);
	}

	/**
	 * Wraps the test and result so geometry is queried in local space and primitives are reported
	 * in outer space. Children receive the wrapped pair and add their own wrapping in turn.
	 */
	public static void find(IGeomNode node, ITest<AABox> test, IResult<? super IPrimitive> result) {
		if (!node.getTransform().isIdentity()) {
			TransformInfo xform = new TransformInfo(node.getTransform());
			test = new XformTester(test, xform);
			result = new XformResult(result, xform);
		}
		node.getGeom().find(test, result);
		for (IGeomNode c : node.getChildren()) {
			c.find(test, result);
		}
	}
	
	/**
	 * Maps each marked primitive through the node's forward transform before passing it on.
	 */
	private static class XformResult implements IResult<IPrimitive> {
		private final TransformInfo xform;
		private final IResult<? super IPrimitive> base;
		
		public XformResult(IResult<? super IPrimitive> base, TransformInfo xform) {
			this.xform = xform;
			this.base = base;
		}
		
		@Override
		public void mark(IPrimitive prim, Containment contain) {
			prim = prim.transform(xform);
			base.mark(prim, contain);
		}
	}

	/**
	 * Flattens with no options, so the root transform is baked in and primitives arrive in the
	 * parent space of the root.
	 */
	public static void getAll(IGeomNode node, IResult<? super IPrimitive> result) {
		IGeomNode flattened = node.flatten();
		flattened.getGeom().getAll(result);
	}
	
	/**
	 * Applies both functions to every node, while transforms are kept as they are. A node is
	 * reused only when its geometry, its elements and all its children come back as the identical
	 * instances.
	 */
	public static IGeomNode modify(IGeomNode node, 
			Function<IGeom, IGeom> geomMod, Function<IPropertySet, IPropertySet> elemMod) {
		IGeom g = geomMod.apply(node.getGeom());
		IPropertySet els = elemMod.apply(node.getElements());
		
		Collection<? extends IGeomNode> children = node.getChildren();
		List<IGeomNode> newChildren = null;
		int ci = 0;
		for (IGeomNode child : children) {
			IGeomNode newChild = child.modify(geomMod, elemMod);
			if (child != newChild || newChildren != null) {
				if (newChildren == null) {
					newChildren = new ArrayList<>(children.size());
					Iterator<? extends IGeomNode> it = children.iterator();
					for (int i = 0; i < ci; i++) {
						newChildren.add(it.next());
					}
				}
				newChildren.add(newChild);
			}
			ci++;
		}
		if (g == node.getGeom() && els == node.getElements() && newChildren == null) {
			return node;
		}
		
		return newNode(node.getTransform(), g, els, 
				newChildren != null ? newChildren : children);
	}
	
	/**
	 * Lists each node's accumulated transform paired with its geometry, in pre-order, without
	 * transforming any geometry. Empty geometries are included. With QFOPT_FLATTEN_GEOM_GROUPS, a
	 * GeomGroup is expanded into its members, which all share one TransformInfo.
	 */
	public static List<Pair<TransformInfo, IGeom>> quickFlatten(IGeomNode from, int optsBits) {
		List<Pair<TransformInfo, IGeom>> result = new ArrayList<>();
		quickFlatten(from, optsBits, result);
		return result;
	}
	
	public static void quickFlatten(IGeomNode from, int optsBits, List<Pair<TransformInfo, IGeom>> result) {
		quickFlatten(TransformUtil.IDENTITY, from, optsBits, result);
	}
	
	private static void quickFlatten(ITransform xFrm, IGeomNode from, int optsBits, 
			List<Pair<TransformInfo, IGeom>> result) {
		// Unlike flatten, the root's own transform is always included.
		ITransform nxFrm = xFrm.concatenate(from.getTransform());
		TransformInfo xFrmInfo = new TransformInfo(nxFrm);
		
		if (test(optsBits, IGeomNode.QFOPT_FLATTEN_GEOM_GROUPS) && 
				from.getGeom() instanceof GeomGroup) {
			for (IGeom g : GeomUtil.flatten(from.getGeom())) {
				result.add(new Pair<>(xFrmInfo, g));
			}
		} else {
			result.add(new Pair<>(xFrmInfo, from.getGeom()));
		}
		
		for (IGeomNode child : from.getChildren()) {
			quickFlatten(nxFrm, child, optsBits, result);
		}
	}
	
	/**
	 * Not thread safe.
	 */
	protected static class FlatIterator implements Iterator<IGeomNode> {
		private final IGeomNode node;
		/**
		 * Iterates the node's direct children. It stays null until the first next(), which marks
		 * that the node itself has not yet been returned.
		 */
		private Iterator<? extends IGeomNode> childIt;
		/**
		 * Iterates the current child's subtree.
		 */
		private Iterator<? extends IGeomNode> childItemIt;
		
		public FlatIterator(IGeomNode node) {
			this.node = node;
			childIt = null;
			childItemIt = null;
		}
		
		@Override
		public boolean hasNext() {
			// Before the first next() the node itself is still pending. Afterwards, next() moves
			// to the following child eagerly, so an exhausted childItemIt means every child has
			// been visited.
			return childItemIt == null || childItemIt.hasNext();
		}
		
		@Override
		public IGeomNode next() {
			if (childIt == null) {
				childIt = node.getChildren().iterator();
				if (childIt.hasNext()) {
					childItemIt = childIt.next().flatIterator();
					assert childItemIt.hasNext();
				} else {
					childItemIt = Collections.emptyIterator();
				}
				return node;
			}
			
			IGeomNode n = childItemIt.next();
			// Advances eagerly so that hasNext can rely on childItemIt alone. Each subtree yields
			// at least its own root, as the assert checks.
			if (!childItemIt.hasNext() && childIt.hasNext()) {
				childItemIt = childIt.next().flatIterator();
				assert childItemIt.hasNext();
			}
			return n;
		}
	}

}
