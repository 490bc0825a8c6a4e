/*
 * Adds an ordered list of children to the leaf node while keeping its transform, geometry and
 * element set. The constructor copies the given collection, so later changes to that collection do
 * not reach the node, and getChildren hands out a read-only view of the copy.
 */
package melvotra.geometry.objs.node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.util.IPropertySet;

/**
 * A node with children, whose transforms are relative to this node.
 */
public class GeomNodeGroup extends GeomNodeLeaf {
	private final List<IGeomNode> children;
	
	public GeomNodeGroup(ITransform transform, IGeom geom, IPropertySet elements, 
			Collection<? extends IGeomNode> children) {
		super(transform, geom, elements);
		this.children = new ArrayList<>(children);
	}
	
	@Override
	public Collection<? extends IGeomNode> getChildren() {
		return Collections.unmodifiableList(children);
	}
	
	static final long serialVersionUID = 1L;
}
