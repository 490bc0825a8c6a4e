/*
 * Stores a transform, a geometry and a property set of elements exactly as given, without copying
 * or null checks, and returns them unchanged. It has no children: getChildren returns an empty
 * list, which GeomNodeGroup overrides to supply its own.
 */
package melvotra.geometry.objs.node;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/**
 * A node without children.
 */
public class GeomNodeLeaf implements IGeomNode, Serializable {
	private final ITransform transform;
	private final IGeom geom;
	private final IPropertySet elements;
	
	public GeomNodeLeaf(ITransform transform, IGeom geom, IPropertySet elements) {
		this.transform = transform;
		this.geom = geom;
		this.elements = elements;
	}
	
	@Override
	public ITransform getTransform() {
		return transform;
	}
	
	@Override
	public IGeom getGeom() {
		return geom;
	}
	
	@Override
	public IPropertySet getElements() {
		return elements;
	}
	
	@Override
	public Collection<? extends IGeomNode> getChildren() {
		// Collections.emptyList is immutable, so callers cannot add children through it.
		return Collections.emptyList();
	}
	
	static final long serialVersionUID = 1L;
}
