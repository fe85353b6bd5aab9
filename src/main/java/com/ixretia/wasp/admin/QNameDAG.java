package com.ixretia.wasp.admin;

import com.garnetor.debug.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * This class orders packages on the whole classpath
 * with respect to their dependecies. This class creates Directed
 * Acyclic Graph from package which you do put to him using method
 * insertOrderInfo(Package pckg, QName depName). When all packages are
 * in the class the topological sort can be created by calling
 * getSortedObjects().
 */
class QNameDAG {
  
    /**
     * Orders packages so that each one follows every package it depends on. A node whose package
     * has not yet been inserted holds a null object, is skipped in the output, and still orders
     * its dependents.
     */
    private static final Category log =
        Category.getCategory(QNameDAG.class.getName());
 
    /**
     * Inserts the pckg and depName as dependency.
     */
    public void insertOrderInfo(org.ixretia.wasp.admin.Package pckg, QName depName) {
        
        // Nodes are keyed by namespace and name only, so the same name under different contexts
        // shares one node.
        QName pckgName = new QName(pckg.targetNamespace, pckg.name);
             

        // Create nodeB for pckgName (in case of cycles
        // it also creates and saves representation of depName
        // in case it has not been done already).
        GraphNode nodeB = getNode(pckgName, pckg);
        
        if (depName != null) {
            // Check whether depName is not already someones
            // dependencey.

            // If is not yet, we will create the node representation
            // for it.
            GraphNode nodeA = getNode(depName);
            // The edge runs from the dependency to the dependent, so dependencies come first in
            // the sort. Duplicate edges are ignored so inDegree stays correct.
            nodeA.addLink(nodeB);
        }
    }

    /*
     * Gets the node from the graph. Graph constains the node
     * if there already exists node for qName but the node is not
     * complete (object is null) it will complete the node
     * (id qName is already in graph) in zeroDegree list it will be already
     * there. If not it will creates new node node, and addes it to graph
     * addes it to zeroDegree list and returns it.
     *
     * qName is required.
     */
    private GraphNode getNode(QName qName, Object object) {
        if (qNames.containsKey(qName)) {
            GraphNode node = (GraphNode) qNames.get(qName);
            // Completes a placeholder that was created while it was named as a dependency; its
            // edges and in-degree are kept.
            node.object = object;
            
            objects.put(object, node);
            return node;
        }
                        
        GraphNode node = new GraphNode(qName, object);
        
        objects.put(object, node);
        qNames.put(qName, node);
       
        
        return node;
    }
    
    /*
     * It returns graphNode for qname if it exists.
     * If it does not it returns partitial node object == null
     * and is inserted to zerodegree list. This method is used
     * when the source node is created previous to taget (which
     * has the pckg informed so it is a complete node) and target
     * node should be just partitial one.
     */
    private GraphNode getNode(QName qName) {
        if (qNames.containsKey(qName)) {
            return (GraphNode) qNames.get(qName);
        }
            
        GraphNode node = new GraphNode(qName, null);
        qNames.put(qName, node);
        return node;
    }
    
    /**
     * getSortedObjects - returns topological sort oredered objects.
     *
     * @return  sorted packages
     */
    public List getSortedObjects() {
        // Kahn's algorithm run on a copy of the zero list, but inDegree counters are decremented
        // in place, so a second call on the same graph gives wrong results.
        ArrayList sorted = new ArrayList();

        LinkedList zeroInDegreeNodes = new LinkedList(); 
        zeroInDegreeNodes.addAll(this.zeroInDegreeNodes);

        while(!zeroInDegreeNodes.isEmpty()) {
            // remove one (first) from nodes with zero indegree. 
            GraphNode node = (GraphNode) zeroInDegreeNodes.getFirst();
            // push it to result.
            zeroInDegreeNodes.remove(node);

            if (node.object != null) {
                sorted.add(node.object);
            }
            
            Iterator children = node.next.iterator();
            while (children.hasNext()) {
                GraphNode child = (GraphNode) children.next();
                
                // Nodes that sit in a cycle never reach zero and are left out of the result
                // without any error.
                if (--child.inDegree == 0) { 
                    // push node which has inDegre == 0 to the list.
                    zeroInDegreeNodes.add(child);
                }
            }
        } 
        graph = null;
        return sorted;
    }
        
    /**
     * Empties the maps and list; nodes already in use keep their edges and counters.
     */
    public void clear() {
        qNames.clear();
        objects.clear();
        zeroInDegreeNodes.clear();
        if (graph != null) {
            graph.next.clear();
        }
    }
    
    class GraphNode {
        public int inDegree = 0;
        public ArrayList next = new ArrayList();
        public QName key;
        public Object object;
 
        public GraphNode(QName key, Object object) {
            this.key = key;
            this.object = object;
    
            // Every new node is a root until addLink gives it an incoming edge.
            zeroInDegreeNodes.add(this); 
        }
            
        public void addLink(GraphNode child) {
            // Do not insert reduntant links to dependencies
            if (!next.contains(child)) {
                // if the indegre is 0 it is in zeroindegree list
                // therefore we remove it from it until it
                // gets some indegre. 
                if (child.inDegree == 0) {
                    zeroInDegreeNodes.remove(child);
                }
                // and link it, and increase the indegre
                ++child.inDegree;
                next.add(child); 
     
            }
        }

    }

    // Top level mapping between qNames and graph nodes. If node 
    // representation for qName is created, save it here 
    // (by method getNode).
    private HashMap qNames = new HashMap();
    private HashMap objects = new HashMap();
    // zeroInDegreeNodes is used to hold nodes from which
    // we could starts in topological sort. If there is more than 
    // one element in this list at the end of the execution
    // all elements in the list are roots of trees.
    private ArrayList zeroInDegreeNodes = new ArrayList(); 
    GraphNode graph;
}
