package com.ibm.servicestation.taddm.utils;

import com.collation.platform.model.AttributeNotSetException;
import com.collation.platform.model.topology.meta.ObjectAttribute;
import com.collation.platform.model.topology.meta.ObjectClass;
import com.ibm.servicestation.logging.Log;
import com.ibm.servicestation.taddm.Messages;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
    Abstraction of the TADDM model meta structures to facilitate
    swift retrieval of schema substructure details without resorting to
    verbose information retrieval APIs.
 */
public abstract class ModelMetaNode
{
    static final String COPYRIGHT =
        "IBM Confidential\n" //$NON-NLS-1$
      + "Technical Support Appliance " //$NON-NLS-1$
      + "Version 2 Release 11 Modification 0\n"
      + "(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$ //$NON-NLS-2$

    private static Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

    /**
        Utility to obtain the object-attribute meta information safely.

        @param clazz the object class to interrogate
        @return the object attribute collection (safe)
     */
    private static ObjectAttribute[] getObjectAttributes(ObjectClass clazz)
    {
        try {
            ObjectAttribute[] attrs = clazz.getObjectAttributes();
            return attrs.length > 0 ? attrs : null;
        } catch(Exception e) {
            return null;
        }
    }
    /**
        This is the node that corresponds to the object-attribute meta component.
     */
    public static class AttributeNode extends ModelMetaNode
    {
        private String type;
        private Boolean array;
        private String rtype;
        private Boolean rrtype;

        /**
            Contructor.
         */
        private AttributeNode(ObjectAttribute attr)
            throws AttributeNotSetException
        {
            this.name = attr.getName();

            // extract sufficient meta information

            this.type = attr.getType();
            // The array type and relationship details are optional; if they cannot be read they
            // stay null and come out as empty attributes.
            try {
                this.array = attr.getArrayType();
            } catch(Exception e) {
            }
            try {
                this.rtype = attr.getRelationshipType();
                this.rrtype = attr.getReverseRelationship();
            } catch(Exception e) {
            }

            // Shortens the Java string class name so the XML shows "string".
            if("java.lang.String".equals(type))
                type = "string";

            // Treats the literal text "null" as absent.
            if("null".equals(rtype))
                rtype = null;
        }
        @Override
        protected void emitXML(PrintWriter pw, int index, int level)
        {
            indent(pw, level);
            pw.print("<attribute name=\"");
            pw.print(name);

            pw.print("\" index=\"");
            pw.print(index);

            pw.print("\" type=\"");
            pw.print(type);

            pw.print("\" array=\"");
            pw.print(safe(array));

            pw.print("\" reltype=\"");
            pw.print(safe(rtype));

            pw.print("\" reverse=\"");
            pw.print(safe(rrtype));

            pw.println("\" />");
        }
    }

    /**
        This is the node that corresponds to the object class meta
        component.
     */
    public static class ElementNode extends ModelMetaNode
    {
        protected List<AttributeNode> attributes;
        protected List<ElementNode> elements;
        private Boolean persistable;

        /**
            Contructor.
         */
        private ElementNode(String name)
        {
            this.name = name;
        }
        /**
            Adds a child attribute substructure to the node.

            @param node the child attribute substructure
         */
        private void addAttribute(AttributeNode node)
        {
            // The child lists stay null until the first add; the emit and getter code relies on
            // null meaning "no children".
            if(attributes == null)
                attributes = new ArrayList<AttributeNode>();
            attributes.add(node);
            node.parent = this;
        }
        /**
            Adds a child element substructure to the node.

            @param node the child element substructure
         */
        protected void addElement(ElementNode node)
        {
            if(elements == null)
                elements = new ArrayList<ElementNode>();
            elements.add(node);
            node.parent = this;
        }
        /**
            Binds the node to the associated object class meta-information.

            @param clazz the corresponding class meta-information
         */
        private void bind(ObjectClass clazz)
        {
            // needs to deal with the majority case that the optional indicator is always absent
            try {
                this.persistable = clazz.getPersistable();
            } catch(Exception e) {
            }
            // now the attributes are enumerated
            ObjectAttribute[] attrs = getObjectAttributes(clazz);
            if(attrs != null) {
                for(ObjectAttribute attr : attrs) {
                    try {
                        // One bad attribute is skipped without stopping the rest of the class.
                        addAttribute(new AttributeNode(attr));
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        protected void emitAttributes(PrintWriter pw, int level)
        {
            if(attributes != null) {
                // Sorts the live list, so every emit leaves the children ordered by name; the
                // index starts at 1.
                Collections.sort(attributes, OrderByName);
                int inx = 0;
                for(AttributeNode attr : attributes) {
                    inx += 1;
                    attr.emitXML(pw, inx, level);
                }
            }
        }
        protected void emitElements(PrintWriter pw, int level)
        {
            if(elements != null) {
                Collections.sort(elements, OrderByName);
                int inx = 0;
                for(ElementNode node : elements) {
                    inx += 1;
                    node.emitXML(pw, inx, level);
                }
            }
        }
        @Override
        protected void emitXML(PrintWriter pw, int index, int level)
        {
            indent(pw, level);
            pw.print("<object name=\"");
            pw.print(name);

            pw.print("\" index=\"");
            pw.print(index);

            pw.print("\" persist=\"");
            pw.print(safe(persistable));
            pw.print("\"");
            // A node with no children is closed in one tag.
            if((attributes == null) && (elements == null)) {
                pw.println(" />");
            } else {
                pw.println(">");
                // The closing tag is written even if a child throws, so the nesting stays
                // balanced.
                try {
                    emitAttributes(pw, level+1);
                    emitElements(pw, level+1);
                } finally {
                    indent(pw, level);
                    pw.println("</object>");
                }
            }
        }
        /**
            Returns the attribute with the given name.

            @param name the attribute name
            @return the attribute node with the given name; else null
         */
        public AttributeNode getAttribute(String name)
        {
            if(attributes != null) {
                for(AttributeNode node : attributes) {
                    if(name.equals(node.name))
                        return node;
                }
            }
            return null;
        }
        /**
            Returns the base element in the object tree containing this element.

            <p>The root node is ignored, since it is assumed to not be pertinent
            to the current context.
         */
        public ElementNode getBaseElement()
        {
            // Walks up to the child of the root; null for the root itself or for a detached node.
            if(isBase())
                return this;
            if(parent != null)
                return parent.getBaseElement();
            return null;
        }
        /**
            Returns the element names.

            @return the element names
         */
        public List<String> getElementNames()
        {
            List<String> list = new ArrayList<String>();
            if(elements != null) {
                for(ElementNode node : elements)
                    list.add(node.getName());
                Collections.sort(list);
            }
            return list;
        }
        /**
            Returns the elements.

            @return the elements
         */
        public List<ElementNode> getElements()
        {
            List<ElementNode> list = new ArrayList<ElementNode>();
            if(elements != null) {
                list.addAll(elements);
                Collections.sort(list, OrderByName);
            }
            return list;
        }
        /**
            Returns the persist indicator.

            @return the persist indicator, if set; else null
         */
        public Boolean getPersistable()
        {
            return persistable;
        }
        /**
            Returns true/false to indicate whether this node is a base
            class for the object heirarchy being navigated.

            <p>Note that the description of "base class" is from the perspective
            of the parsed schema document, <i>not</i> of the model class
            hierarchy itself.
         */
        public boolean isBase()
        {
            // A base node is a direct child of the root, one whose class had no base class.
            return (parent != null)
                && (parent.isRoot())
                   ;
        }
        /**
            Returns true/false to indicate whether this node is a root
            node.
         */
        public boolean isRoot()
        {
            return false;
        }
    }
    /**
        This node corresponds to the structure root.
     */
    public static class RootNode extends ElementNode
    {
        /**
         * One node per class name, including placeholders made for base classes not yet seen, so
         * each name has a single shared node.
         */
        private Map<String,ElementNode> map;

        /**
            Constructor.
         */
        private RootNode()
        {
            // The root has no name.
            super(null);
            this.map = new HashMap<String,ElementNode>();
        }
        @Override
        protected void emitXML(PrintWriter pw, int index, int level)
        {
            indent(pw, level);
            pw.println("<schema>");

            try {
                emitElements(pw, level+1);
            } finally {
                indent(pw, level);
                pw.println("</schema>");
            }
        }
        /**
            Finds the element having the given name.

            @param name the element name
            @return the corresponding element node, if found; else null
         */
        public ElementNode findElement(String name)
        {
            return ((map == null) ? null : map.get(name));
        }
        /**
            Returns the elements in the map.

            @return the elements
         */
        public List<ElementNode> getAllElements()
        {
            List<ElementNode> list = new ArrayList<>();
            if(map != null) {
                list.addAll(map.values());
                Collections.sort(list, OrderByName);
            }
            return list;
        }
        /**
            Returns the total number of elements in the map.

            @return the total number of elements
         */
        public int getTotalNumberOfElements()
        {
            return (map == null) ? 0 : map.size();
        }
        @Override
        public boolean isRoot()
        {
            return true;
        }
        /**
            Populates the root node from the given model schema.

            @param classes the object classes in the node
         */
        private void populate(ObjectClass[] classes)
        {
            if(classes != null) {
                for(ObjectClass clazz : classes) {
                    // collect the resources
                    String name = null, base = null;
                    try {
                        // Classes whose name cannot be read are skipped.
                        name = clazz.getName();
                    } catch(Exception e) {
                        continue;
                    }
                    try {
                        base = clazz.getBaseClass();
                    } catch(Exception e) {
                        // allow this to fail, since the base class annotation is not always present
                        base = null;
                    }
                    // create the node in the map
                    ElementNode node = map.get(name);
                    if(node == null) {
                        node = new ElementNode(name);
                        map.put(name, node);
                    }
                    // Bind adds attributes each time, so a class listed twice gets duplicate
                    // attributes and is added twice to its parent.
                    node.bind(clazz); // node "owns" the class resource reference
                    if(base == null)
                        addElement(node);
                    else {
                        // lookup the parent node in the map and insert the current node as a child
                        ElementNode parent = map.get(base);
                        if(parent == null) {
                            // Makes a placeholder for a base class not yet listed; a later bind
                            // fills it in, and if the base never appears it stays empty and
                            // unattached.
                            parent = new ElementNode(base);
                            map.put(base, parent);
                        }
                        parent.addElement(node);
                    }
                }
            }
        }
    }
    /**
        Compares two nodes by name.
     */
    public static final Comparator<ModelMetaNode> OrderByName =  new Comparator<ModelMetaNode>()
    {
        public int compare(ModelMetaNode first, ModelMetaNode second)
        {
            return first.compareName(second);
        }
    };
    /**
        Extracts the model element meta structure into a tree format.

        @param classes the corresponding object classes
     */
    public static RootNode getRoot(ObjectClass[] classes)
    {
        RootNode root = new RootNode();
        root.populate(classes);
        return root;
    }
    /**
        Writes indentation for the given level.

        @param pw the print writer
        @param level the nesting level to convey
     */
    private static void indent(PrintWriter pw, int level)
    {
        for(int i = 0; i < level; i++)
            pw.print("  ");
    }
    /**
        Converts the given object to string if non-null; otherwise, simply
        returns the empty string.

        @param o the object to be converted
        @return safe string
     */
    private static String safe(Object o)
    {
        return (o == null) ? "" : o.toString();
    }
    /**
        The node name.
     */
    protected String name;
    /**
        The parent.
     */
    protected ElementNode parent;
    /**
        Compares two nodes by stored name.

        @param that that node
        @return -1 if this precedes that; 0 if the same; +1 if this follows that
     */
    private int compareName(ModelMetaNode that)
    {
        // A null name sorts last; two null names give 1 both ways, which Comparator does not
        // allow.
        if(this.name == null)
            return 1;
        if(that.name == null)
            return -1;
        return this.name.compareTo(that.name);
    }
    /**
        Emit schema in easier-to-read XML format.

        @param file the file in which to emit the XML
        @throws IOException if some disk access fails
     */
    public final void emitXML(File file) throws IOException
    {
        FileWriter fw = null;
        PrintWriter pw = null;

        try {
            fw = new FileWriter(file);
            // The print writer flushes on each println; closing it also closes fw, and the second
            // close does nothing.
            pw = new PrintWriter(fw, true);
            pw.println(Messages.xml_preamble);
            emitXML(pw);
        } finally {
            if(pw != null) {
                try {
                    pw.close();
                } catch(Exception e) {
                }
            }
            if(fw != null) {
                try {
                    fw.close();
                } catch(Exception e) {
                }
            }
        }
    }
    /**
        Emit the object in easier-to-read XML format.
        @param pw the print writer
     */
    public final void emitXML(PrintWriter pw)
    {
        // The top node is written with index 0 and no indent.
        emitXML(pw, 0, 0);
    }
    /**
    Emit the object in easier-to-read XML format.

    @param pw the print writer
     */
    protected abstract void emitXML(PrintWriter pw, int index, int level);
    /**
        Returns the node name.

        @return the node name
     */
    public String getName()
    {
        return name;
    }
    /**
        Returns the node parent.

        @return the node parent
     */
    public ElementNode getParent()
    {
        return parent;
    }
}
