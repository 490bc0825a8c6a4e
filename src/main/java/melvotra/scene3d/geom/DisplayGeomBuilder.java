/*
 * Combines several geometries into one Rep whose geometry is a group of the inputs, with
 * per-primitive element sources and property sources. DisplayGeomBuilder collects inputs through
 * add and passes each input's primitive count to a PropsBuilder and to the nested ElementsBuilder,
 * so that element and property data stay aligned with the grouped geometry; finish then produces
 * the merged Rep. ElementsBuilder keeps one builder per fixed element property and one per named
 * UV set. It pads UV sets with no-UV values so that every set covers the same number of
 * primitives. merge returns empty and single-item collections directly, skips EMPTY_REP entries,
 * and builds only when two or more real inputs remain.
 */
package melvotra.scene3d.geom;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.vecmath.Point2d;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.ElementBuilder;
import melvotra.geometry.objs.elem.ElementBuilders;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.util.IPropertySet;
import melvotra.util.ListMap;

/**
 * Merges geometries together with their properties and elements.
 */
public class DisplayGeomBuilder
{
    /**
     * Shared empty result: merge recognises it by identity and finish returns it, so this exact
     * instance must be used.
     */
    public static final Rep EMPTY_REP = new Rep(EmptyGeom.INSTANCE, Elements.NONE, new FlattenedProps());
    
    /**
     * Builds elements in batch
     */
    public static class ElementsBuilder
    {
        /**
         * One builder per fixed element property, created on first use.
         */
        private final Map<Elements.ElemProp<?>, ElementBuilder<?>> d_elements = 
            new HashMap<>();
        /**
         * UV builders keyed by UV set name.
         */
        private final Map<String, ElementBuilder<Point2d>> d_uvElements =
            new ListMap<>();
        /**
         * Primitives added through add and addRange, which is the length that UV builders are
         * padded to; add(prop, ...) and addUV leave it unchanged.
         */
        private int d_primsAdded = 0;
        
        /**
         * Seeds each fixed-property builder with that property's default value.
         */
        private static final Function<Elements.ElemProp<?>, ElementBuilder<?>> s_newBuilder =
            (prop) -> new ElementBuilder<>(prop.defVal);
        /**
         * An instance field because it reads d_primsAdded: a UV set first seen after 10 primitives
         * starts with 10 no-UV entries.
         */
        private final Function<String, ElementBuilder<Point2d>> d_newUVBuilder = 
            (uvSet) -> {
                ElementBuilder<Point2d> uvBuilder = ElementBuilders.uv();
                matchPrimCount(uvBuilder); // backfill with no-uv values 
                return uvBuilder;
                };
        
        @SuppressWarnings({"rawtypes","unchecked"})
        public void add(final IPropertySet elements, final int numPrims) {
            for (Elements.ElemProp<?> prop : Elements.FIXED) {
                d_elements.computeIfAbsent(prop, s_newBuilder)
                .add((IElemSource)elements.get(prop), numPrims);
            }
            Map<String, IElemSource<Point2d>> uvElements = elements.get(Elements.UV);
            for (Map.Entry<String, IElemSource<Point2d>> entry : uvElements.entrySet()) {
                ElementBuilder<Point2d> uvBuilder = d_uvElements.computeIfAbsent(
                        entry.getKey(), d_newUVBuilder);
                // Pads a set that was absent from earlier inputs before appending, so that its
                // primitive indices line up with the fixed properties.
                matchPrimCount(uvBuilder);
                uvBuilder.add(entry.getValue(), numPrims);
            }
            // Advanced only after the UV loop, so the padding above targets the count before this
            // input.
            d_primsAdded += numPrims;
        }
        
        @SuppressWarnings({"rawtypes","unchecked"})
        public void addRange(final IPropertySet elements, final int start, final int count) {
            for (Elements.ElemProp<?> prop : Elements.FIXED) {
                d_elements.computeIfAbsent(prop, s_newBuilder)
                .add(((IElemSource)elements.get(prop)).subset(start, count), count);
            }
            Map<String, IElemSource<Point2d>> uvElements = elements.get(Elements.UV);
            for (Map.Entry<String, IElemSource<Point2d>> entry : uvElements.entrySet()) {
                ElementBuilder<Point2d> uvBuilder = d_uvElements.computeIfAbsent(
                        entry.getKey(), d_newUVBuilder);
                matchPrimCount(uvBuilder);
                uvBuilder.add(entry.getValue().subset(start, count), count);
            }
            d_primsAdded += count;
        }
        
        @SuppressWarnings({"rawtypes","unchecked"})
        private void matchPrimCount(ElementBuilder<Point2d> uvBuilder) {
            int uvPrims = uvBuilder.getNumPrims();
            if (uvPrims < d_primsAdded) {
                uvBuilder.add((IElemSource)Elements.NO_UV, d_primsAdded - uvPrims);
            }
        }

        @SuppressWarnings("unchecked")
        public <ElemT> void add(final Elements.ElemProp<ElemT> prop, final IElemSource<ElemT> elements, final int numPrims) {
            ((ElementBuilder<ElemT>)d_elements.computeIfAbsent(prop, s_newBuilder)).add(elements, numPrims);
        }

        /**
         * Appends directly, with no padding and no change to d_primsAdded.
         */
        public void addUV(String uvSet, IElemSource<Point2d> elements, int numPrims) {
            d_uvElements.computeIfAbsent(uvSet, d_newUVBuilder).add(elements, numPrims);
        }

        @SuppressWarnings({"rawtypes","unchecked"})
        public IPropertySet finish() {
            IPropertySet rep = Elements.newElements();
            for (Map.Entry<Elements.ElemProp<?>, ElementBuilder<?>> entry : d_elements.entrySet()) {
                rep.setIfNotDefault((IPropertySet.Prop)entry.getKey(), entry.getValue().finish());
            }
            ListMap<String, IElemSource<Point2d>> uvElements = new ListMap<>();
            for (Map.Entry<String, ElementBuilder<Point2d>> entry : d_uvElements.entrySet()) {
                matchPrimCount(entry.getValue());
                uvElements.put(entry.getKey(), entry.getValue().finish());
            }
            rep.setIfNotDefault(Elements.UV, uvElements);
            return Elements.finalizeElements(rep);
        }
    }
    
    /**
     * A single rep is returned as is, even when it is EMPTY_REP.
     */
    public static Rep merge(Collection<Rep> reps) {
        if (reps.isEmpty()) {
            return EMPTY_REP;
        } else if (reps.size() == 1) {
            return reps.iterator().next();
        }
        
        // The first non-empty rep is held back, so a lone one is returned unchanged; a builder is
        // created only when a second one appears, and the held rep is added first to keep the
        // input order.
        Rep singleton = null;
        DisplayGeomBuilder builder = null;
        for (Rep rep : reps) {
            if (rep == EMPTY_REP) {
                continue;
            } else if (singleton == null) {
                singleton = rep;
            } else {
                if (builder == null) {
                    builder = new DisplayGeomBuilder();
                    builder.add(singleton);
                }
                builder.add(rep);
            }
        }
        
        // Every entry was EMPTY_REP.
        if (builder == null && singleton == null) {
            return EMPTY_REP;
        } else if (builder == null) {
            return singleton;
        } else {
            return builder.finish();
        }
    }
    
    /**
     * Holder with final fields for the geometry, its per-primitive elements and its property
     * source.
     */
    public static class Rep
    {
        public final IGeom geom;
        public final IPropsSrc props;
        public final IPropertySet elements;
        
        public Rep(IGeom geom, IPropertySet elements, IPropsSrc props) {
            this.geom = geom;
            this.props = props;
            this.elements = elements;
        }
        
        /**
         * EmptyGeom maps to the shared empty display; any other geometry is wrapped with its
         * elements into one node.
         */
        public DisplayGeom toDisplay() {
            if (this.geom == EmptyGeom.INSTANCE) {
                return DisplayGeom.EMPTY;
            } else {
                return new DisplayGeom(
                        GeomNodeUtil.newNode(this.geom, this.elements),
                        this.props);
            }
        }
    }
    
    /**
     * Geometries in add order; their primitives line up with the props and elements appended
     * alongside them.
     */
    private final ArrayList<IGeom> d_geoms = new ArrayList<>();
    private final PropsBuilder d_props = new PropsBuilder();
    private final ElementsBuilder d_elements = new ElementsBuilder();
    
    public DisplayGeomBuilder() {
    }
    
    public void add(final Rep rep) {
        this.add(rep.geom, rep.props, rep.elements);
    }
    
    /**
     * Empty geometries and geometries with zero primitives are skipped entirely, so they add
     * nothing to props or elements either.
     */
    public void add(final IGeom geom, final IPropsSrc props, final IPropertySet elements) {
        if (geom == EmptyGeom.INSTANCE) {
            return;
        }
        int numPrims = geom.getNumPrims(7);
        if (numPrims == 0) {
            return;
        }
        d_geoms.add(geom);
        // The same numPrims goes to both builders, which keeps them aligned with d_geoms.
        d_props.add(props, numPrims);
        d_elements.add(elements, numPrims);
    }
    
    /**
     * If grouping yields EmptyGeom, the shared EMPTY_REP is returned and neither props nor
     * elements are finalized.
     */
    public Rep finish() { 
        final IGeom geom = GeomUtil.group(d_geoms);
        if (geom == EmptyGeom.INSTANCE) {
            return EMPTY_REP;
        }
        final IPropsSrc props = d_props.finalizeProps();
        final IPropertySet elements = d_elements.finish();
        return new Rep(geom, elements, props);
    }
}
